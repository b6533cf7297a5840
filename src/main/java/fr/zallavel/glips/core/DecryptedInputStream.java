/*
 * Decrypts a whole input stream up front in the constructor, then hands the plaintext out one byte
 * at a time. The constructor reads the source in chunks of RSAKEYSIZE bytes through
 * readInputStream. Each chunk is first RSA-decrypted with the built-in private key, then decrypted
 * again with a PBEWithMD5AndDES key whose password is the serial number from USBKey. The results
 * are joined into buffer, and read() walks that array with readIndex.
 */
package fr.zallavel.glips.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class DecryptedInputStream extends InputStream {

	// PKCS#8-encoded RSA private key (placeholder)
	private static final byte[] PrivKeyEnc={
			(byte)0x00};
	
	/**
	 * Chunk length passed to readInputStream; each chunk goes to one RSA doFinal call, so it must
	 * match the key's ciphertext block size.
	 */
	private static final int RSAKEYSIZE=128;
	
	/**
	 * After construction this holds the full plaintext; an empty source gives an empty array, so
	 * read() returns -1 at once.
	 */
	private byte[] buffer=null;
	
	/**
	 * Index of the next byte read() returns; it only moves forward.
	 */
	private int readIndex=0;
	private static final boolean DEBUG=false;
	
	public DecryptedInputStream(InputStream is) {
		try {
			ByteArrayOutputStream os=new ByteArrayOutputStream();
			// placeholder salt
			byte[] salt = new byte[] {
					(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
					(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
			};
			// Iteration count for the PBE parameters, used together with the salt.
			int count=20;
			USBKey usbKey=new USBKey();
			char [] usbKeySn=usbKey.getUsbKeySn();
			
			KeyFactory keyFac =KeyFactory.getInstance("RSA");
			PKCS8EncodedKeySpec	decodingKeySpec=new PKCS8EncodedKeySpec(PrivKeyEnc);
			PrivateKey privateKey=keyFac.generatePrivate(decodingKeySpec);
			decodingKeySpec=null;
			keyFac=null;
			Cipher inputRSACipher=Cipher.getInstance("RSA");
			inputRSACipher.init(Cipher.DECRYPT_MODE, privateKey);
			PBEParameterSpec	pbeParamSpec = new PBEParameterSpec(salt, count);
			PBEKeySpec			pbeKeySpec = new PBEKeySpec(usbKeySn);
			SecretKeyFactory	secreteKeyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		    SecretKey			pbeKey = secreteKeyFac.generateSecret(pbeKeySpec);

		    Cipher pbeDecryptCipher=Cipher.getInstance("PBEWithMD5AndDES");
		    pbeDecryptCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
		    pbeKeySpec=null;
		    secreteKeyFac=null;
		    // each block is RSA-decrypted, then PBE-decrypted with the USB key serial number
		    buffer=readInputStream(is,RSAKEYSIZE);
		    while (buffer!=null) {
		    	// Both ciphers are re-initialised for every chunk, so each chunk is decrypted as a
		    	// separate message.
		    	inputRSACipher.init(Cipher.DECRYPT_MODE, privateKey);
		    	buffer=inputRSACipher.doFinal(buffer);
		    	pbeDecryptCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
		    	buffer = pbeDecryptCipher.doFinal(buffer);
		    	os.write(buffer);
		    	buffer=readInputStream(is,RSAKEYSIZE);
		    }
		    os.flush();
		    os.close();
		    // The loop stops when readInputStream returns null, so buffer now holds every
		    // decrypted chunk in input order.
		    buffer=os.toByteArray();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
	}
	
    @Override
    public int read() throws IOException {
    	int returnValue=-1;
    	if (buffer==null) 
    		throw new IOException();
    	else if(readIndex<buffer.length) {
    		// Masking keeps the value in 0..255, so a 0xFF byte returns 255 instead of -1, which
    		// would mean end of stream.
    		returnValue=buffer[readIndex] & 0xFF;
    		readIndex++;
    	}
    	return returnValue;
    }
    
    /**
     * Returns a full array of size bytes, a trimmed array when the stream ends partway, or null
     * when no byte is left; 300 bytes with size 128 give 128, 128, 44, then null.
     */
    protected byte[] readInputStream(InputStream is, int size) throws IOException {
		byte[] returnValue=new byte[size];
		int read;
		int index;
		for(index=0; index<size; index++) {
			read=is.read();
			if (read==-1) {
				if (index==0)
					returnValue=null;
				else {
					// Copies the bytes read so far into an array of exactly that length.
					size=index;
					index=0;
					byte[] newReturnValue=new byte[size];
					while (index<size) {
						newReturnValue[index]=returnValue[index];
						index++;
					}
					returnValue=newReturnValue;
				}
				break;
			}
			else
				returnValue[index]=(byte)read;
		}
		return returnValue;
    }

}
