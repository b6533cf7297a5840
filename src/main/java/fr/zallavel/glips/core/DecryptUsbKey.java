/*
 * Decrypts a char buffer position by position, using xor and offset tables derived from a buffer
 * of 4-bit values (0..15). The nibble buffer comes from the caller, from random generation, or
 * from hex text read from a stream, and writeIntArray writes it back as uppercase hex. Each path
 * that sets the buffer rebuilds both tables afterwards, so the tables follow the current buffer.
 * The buffer needs at least 2*keySize+3 entries for the tables, and at least 255 for getKey.
 */
package fr.zallavel.glips.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

/**
 * the decyption of the key
 * 
 */
public class DecryptUsbKey {
	
	/**
	 * the buffer containing the hexa data read from the usb key
	 */
	private int[] buffer;
	
	/**
	 * the xor table
	 */
	private int[] xor;
	
	/**
	 * the offset table
	 */
	private int[] offset;
	
	/**
	 * the size of the buffer
	 */
	private int bufferSize;
	
	/**
	 * the size of the key
	 */
	private int keySize;
	
	/**
	 * the constructor of the class
	 * @param buff the buffer
	 * @param kSize the size of the key
	 */
	DecryptUsbKey(int[] buff, int kSize) {
		buffer = buff;
		bufferSize = buff.length;
		keySize = kSize;
		
		getXOR();
		getOffset();
	}
	
	/**
	 * the constructor of the class
	 * @param bSize the size of the buffer
	 * @param kSize the size of the key
	 */
	DecryptUsbKey(int bSize, int kSize) {
		buffer = initRandom(bSize);
		keySize = kSize;
		bufferSize = bSize;
		
		getXOR();
		getOffset();
	}
	
	/**
	 * creates the xor table from the read buffer
	 */
	private void getXOR() {
		xor = new int[keySize];
		int j = 1;
		
		for(int i = 0 ; i < keySize ; i++) {
			// Pairs are read low nibble first: buffer[1]=3 and buffer[2]=5 give 3+16*5=83.
			xor[i] = buffer[j] + (16 * buffer[j+1]);
			j = j + 2;
		}
	}
	
	/**
	 * creates the offset table from the read buffer
	 */
	private void getOffset() {
		offset = new int[keySize];
		int j = 3;
		
		for(int i = 0 ; i < keySize ; i++) {
			// Pairs start at index 3 and are read high nibble first, so offset[0] and xor[1]
			// combine the same two nibbles in opposite order.
			offset[i] = (16 * buffer[j]) + buffer[j+1];
			j = j + 2;
		}
	}
	
	/**
	 * the decryption of one integer
	 * @param x integer to decrypt
	 * @param xor xor value
	 * @param offs offset value
	 * @return the decrypted integer
	 */
	private char decryptInt(char x, int xor, int offs) {
		int back = x;
		
		// Subtracts modulo 256: x=10 and offs=20 give 266-20=246, which is then xored.
		if(offs > back)
			back += 256;
			
		back -= offs;
		back = back ^ xor;
		return((char) back);
	}
	
	/**
	 * decrypts a buffer of char
	 * and returns the result in another char array
	 * @param c char buffer to decrypt
	 * @return array containing the decrypted chars
	 */
	char[] decryptBuffer(char[] c) {
		// Only the first keySize chars are decrypted, so c must hold at least that many.
		char[] back = new char[keySize];
		
		for(int i = 0 ; i < keySize ; i++)
			back[i] = decryptInt(c[i], xor[i], offset[i]);
		return(back);
	}
	
	/**
	 * converts 4 bits integer buffer representation of an array into an single char array
	 * @param indexPos the index of the first 4 bits integer
	 * @param size size of the char buffer
	 * @return the char buffer
	 */
	private char[] fourBitsToCharArray(int indexPos, int size) {
		char[] back = new char[size];
		int j = indexPos;
		int i;
		int tmp;
		
		for(i = 0 ; i < size ; i++) {
			// Same low-first pairing as getXOR, consuming 2*size nibbles from indexPos.
			tmp = buffer[j] + (16 * buffer[j+1]);
			back[i] = (char) tmp;
			j = j + 2;
		}
			
		return(back);
	}
	
	/**
	 * returns the char array containing the key
	 * the length of the key is 63 chars
	 * @param j unused
	 * @return the char array containing the key
	 */
	char[] getKey(int j) {
		// Reads nibbles 129 through 254, so the buffer must hold at least 255 entries.
		return(fourBitsToCharArray(129, 63));
	}

	/**
	 * reads an array of integer from input stream is
	 * @param is the input stream containing the buffer to read
	 * @param s size of the buffer
	 */
	void readIntArray(InputStream is, int s) {
		int i;
		int h;
		
		buffer = new int[s];
		
		i = 0;
		
		// Bytes that are not hex digits are skipped without advancing i. End of stream or an
		// IOException stops the loop early, leaving the remaining entries zero.
		while(i < s) {
			try {
				h = is.read();
				if(h >= 0 && h <= 255) {
					if(h >= 48 && h <= 57) {		
						h -= 48;
						buffer[i++] = h;
					}
					else if(h >= 0x61 && h <= 0x66) {		
						h = h + 10 - 0x61;
						buffer[i++] = h;
					}
					else if(h >= 0x41 && h <= 0x46) {
						h = h + 10 - 0x41;
						buffer[i++] = h;
					}
				}
				else i = s;
			}
			catch(IOException ioe) {
				i = s;
			}
		getXOR();
		getOffset();
		
		}
	}
	
	/**
	 * writes an array of integer into output stream os
	 * @param os the output stream where the buffer will be written
	 */
	void writeIntArray(OutputStream os) {
		int i;
		try {
			for(i = 0 ; i < buffer.length ; i++) {
				// Only values 0..15 are written, as '0'-'9' or 'A'-'F', which readIntArray accepts
				// back.
				if(buffer[i] >= 0 && buffer[i] <= 9) os.write(buffer[i] + 48);
				else if(buffer[i] >= 0x0A && buffer[i] <= 0x0F) os.write((buffer[i] - 0x0A) + 0x41);
			}	
			// A CRLF ends the data, and write errors are ignored.
			os.write('\r');
			os.write('\n');
			os.flush();
		}
		catch(IOException ioe) {}
	}
	
	/**
	 * inits an integer array of random values
	 * @param s size of the array returned
	 * @return the integer array of random values
	 */
	private int[] initRandom(int s) {
		int[] back = new int[s];
		int i;
		Random r = new SecureRandom();
		
		for(i = 0 ; i < s ; i++)
			back[i] = (r.nextInt()) & 0x0F;
		return(back);
	}
}
