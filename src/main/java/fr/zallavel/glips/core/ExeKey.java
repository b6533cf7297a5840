package fr.zallavel.glips.core;

import java.util.Date;
import java.util.Random;

/**
 * Export of the Cadic executable key. This key allows the software to run.
 */
public class ExeKey
{
	// identification of the converter activated states
	public static final int G2G = 1;
	public static final int GLIPS2PL7 = 2;
	public static final int GLIPS2S7 = 3;
	public static final int GLIPS2UNITY = 4;
	public static final int ORPHEE2GLIPS = 5;
	public static final int PL7DEP = 6;
	public static final int PL7QUAL = 7;
	public static final int PL7TOGLIPS = 8;
	public static final int S72GLIPS = 9;
	public static final int S7QUAL = 10;
	public static final int SMC2GLIPS = 11;
	public static final int TSX2GLIPS = 12;
	public static final int TSXDEP = 13;
	public static final int PB2GLIPS = 14;
	public static final int S52GLIPS = 15;
	public static final int PBDEP = 16;
	public static final int SMCDEP = 17;
	public static final int UNITY2GLIPS = 18;
	public static final int UNITYQUAL = 19;
	public static final int ALSPA2GLIPS = 20;
	public static final int GLIPS2SVG = 21;
	public static final int SMC2SVG = 22;
	public static final int ALSPADEP = 23;
	public static final int ROCKWELL2GLIPS = 24;
	public static final int ROCKWELLQUAL = 25;
	public static final int UNITYDEP = 26;
	public static final int UNITY2UNITYS = 27;
	public static final int ORPHEEDEP = 28;
	public static final int AB2GLIPS = 29;
	public static final int ABDEP = 30;
	public static final int PLC52GLIPS = 29;
	public static final int PLC5DEP = 30;
	public static final int GLIPS2ADA = 31;
	public static final int GLIPS2C = 32;
	public static final int PLCOPEN2GLIPS = 33;
	public static final int CODESYS2GLIPS = 34;
	public static final int S5DEP = 35;
	public static final int S5QUAL = 36;
	public static final int MORS2GLIPS = 37;

	private static int[] buffer;
	private static int[] xor;
	private static int[] offset;
	private static int[] encodedTime;

	/**
	 * Constructor.
	 */
	private ExeKey()
	{}

	/**
	 * init random generation
	 * 
	 * @return An array of random hexadecimal digits (0-15)
	 */
	private static int[] initRandom(int count)
	{
		int[] returnValue = new int[count];

		Random randomGenerator = new Random();
		for (int i = 0; i < count; i++)
		{
			// Keeps the low four bits, so each element is one hex digit from 0 to 15.
			returnValue[i] = randomGenerator.nextInt() & 0xF;
		}

		return returnValue;
	}

	/**
	 * Encode the given time on 8 bytes, version on 2 bytes and id on 2 bytes by using XORs
	 * 
	 * @param time The time to be encoded
	 * @param version The version to be encoded
	 * @param id The id to be encoded
	 * 
	 * @return The encoded bytes as a hexadecimal String
	 */
	private static String encodeTime(long time, int version, int id, int[] xor, int[] offset)
	{
		String returnValue = "";
		int byteValue;
		int payloadIndex = 0;

		for (payloadIndex = 0; payloadIndex < 8; payloadIndex++)
		{
			// Bytes are taken least significant first. For example, time 0x1234 gives 0x34 and
			// then 0x12.
			byteValue = (int) (time & 255);
			time = time / 256;
			byteValue = byteValue ^ xor[payloadIndex];
			// The offset is 0 to 255, so the sum stays at most 510. Subtracting 256 below makes
			// this addition modulo 256.
			byteValue += offset[payloadIndex];

			if (byteValue > 255)
			{
				byteValue -= 256;
			}
			// Two hex digits per byte, high nibble first, with a leading zero kept. Twelve bytes
			// give 24 digits.
			returnValue += Integer.toHexString((byteValue & 240) / 16) + Integer.toHexString(byteValue & 15);
		}

		for (; payloadIndex < 10; payloadIndex++)
		{
			// The version takes two bytes, and any higher bits are dropped. The id below is
			// handled the same way.
			byteValue = version & 255;
			version = version / 256;
			byteValue = byteValue ^ xor[payloadIndex];
			byteValue += offset[payloadIndex];

			if (byteValue > 255)
			{
				byteValue -= 256;
			}
			returnValue += Integer.toHexString((byteValue & 240) / 16) + Integer.toHexString(byteValue & 15);
		}

		for (; payloadIndex < 12; payloadIndex++)
		{
			byteValue = id & 255;
			id = id / 256;
			byteValue = byteValue ^ xor[payloadIndex];
			byteValue += offset[payloadIndex];
			if (byteValue > 255)
			{
				byteValue -= 256;
			}
			returnValue += Integer.toHexString((byteValue & 240) / 16) + Integer.toHexString(byteValue & 15);
		}

		return returnValue;
	}

	/**
	 * Returns the hexadecimal string of the given number of elements in the given array, starting at the given offset
	 * 
	 * @param byteBuffer The array of digits
	 * @param offset Index of the first element
	 * @param start Number of elements
	 */
	private static String getKeyString(int[] byteBuffer, int offset, int start)
	{
		String returnValue = "";
		int keyCounter;

		for (keyCounter = 0; keyCounter < start; keyCounter++)
		{
			// Every element is 0 to 15, so toHexString yields exactly one digit.
			returnValue += Integer.toHexString(byteBuffer[offset + keyCounter]);
		}

		return returnValue;
	}

	/**
	 * Produces the Cadic kernel activation key. The key inludes, after ' --key ':
	 * <ul>
	 * <li>27 random hexadecimal digits (0-9 a-f)</li>
	 * <li>24 hexadecimal digits encoding the current time, the version and the id</li>
	 * <li>1 more hexadecimal digit, followed by a space character.</li>
	 * </ul>
	 * 
	 * @param version Version of the converter
	 * @param plate Identification number of the converter
	 * 
	 * @return the Cadic kernel activation key
	 */
	public static String getExeKey(int version, int plate)
	{
		String returnValue = " --key ";
		long now = new Date().getTime();

		// Dividing the time by 1000 for converting from ms to s
		now = now / 1000;

		// xor reads digits 1 to 24 and offset reads digits 3 to 26. Both lie inside the 27 digits
		// written first, so the key carries what is needed to undo the encoding.
		int[] tmpBuffer = initRandom(28);

		int[] xor = getSubBuffer(tmpBuffer, 1, 12);
		int[] offset = getSubBuffer(tmpBuffer, 3, 12);

		/* First part is the encoded buffer */
		returnValue += getKeyString(tmpBuffer, 0, 27);

		/* Second the encoded time */
		returnValue += encodeTime(now, version, plate, xor, offset);

		/* Third the 20th digit of the buffer */
		returnValue += getKeyString(tmpBuffer, 19, 1) + " ";

		// Total length is 7 + 27 + 24 + 1 + 1 = 60 characters.
		return returnValue;
	}

	/**
	 * Gets the Cadic kernel activation key.
	 * 
	 * @return the Cadic kernel activation key
	 */
	public static String getExeKey(int version)
	{
		return getExeKey(0, 0);
	}

	/**
	 * Returns bytes built from pairs of consecutive digits of the specified array.
	 * 
	 * @param start Start index
	 * @param size Number of bytes to extract
	 * 
	 * @return A subpart of the specified digit array as a byte array.
	 */
	private static int[] getSubBuffer(int[] buffer, int start, int size)
	{
		int i;
		int[] returnValue = new int[size];

		for (i = 0; i < size; i++)
		{
			// Requires start + 2 * size <= buffer.length. The first digit is the high nibble, so
			// 0xA and 0x3 give 163.
			returnValue[i] = 16 * buffer[start + 2 * i] + buffer[start + 2 * i + 1];

		}

		return returnValue;
	}

	/**
	 * Returns the format of the Cadic compliant license
	 * 
	 * @return the format of the Cadic compliant license
	 */
	public static int getVersion()
	{
		return 512;
	}

}
