package com.zenlelor.iap;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One session holds a single Cipher and IV, and every call re-initialises that Cipher, so one
 * instance must not be used from several threads at once.
 */
public class CrypterSession
{
	private static final String DEBUG_TAG = "[NwIAPLib][Java][CrypterSession]";

	private Random randomiser = null;
	private Cipher cipher = null;
	private byte[] bytesIV = null;
	
	/**
	 * Shared by every getHash call, which resets it first.
	 */
	private static CRC32 crc32CheckSum = new CRC32();	
	private static final String HEX = "0123456789ABCDEF";
	
	/* Constructor: Creates a new instance to pass stream(s) through encryption(or decryption). */
	public CrypterSession()
	{
		try
		{
			if(AppConfig.isDebugEnabled()){
				Log.d(DEBUG_TAG, "----- Creating CrypterSession -----");
			}
			randomiser = new SecureRandom();
			
			// The IV is drawn before the Cipher is created. If getInstance fails, cipher stays
			// null and later calls end in their catch blocks, returning null.
			refreshIV();
			bytesIV = getIV();
			
			if(AppConfig.isDebugEnabled()){
				Log.d(DEBUG_TAG, "Generated IV: " + new String(bytesIV));
			}
			
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		}
		catch(Exception ex)
		{
			if(AppConfig.isDebugEnabled())
			{
				Log.d(DEBUG_TAG, "Error instantiating CrypterSession!");
				Log.d(DEBUG_TAG, "Error message: " + ex.getMessage());
			}
		}
	}
	
	/*
	** Encrpyts message using AES encryption algorithm with IV (use default IV).
	** NOTE: If error, return null.
	*/
	public byte[] encrypt(byte[] secretKey, byte[] clearBytes)
	{
		// Uses the session IV, so the matching decrypt needs this same IV, either from this
		// session or kept from getIV().
		return encrypt(secretKey, bytesIV, clearBytes);
	}
	
	/*
	** Encrpyts message using AES encryption algorithm with provided IV.
	** NOTE: If error, return null.
	*/
	public byte[] encrypt(byte[] secretKey, byte[] initialVec, byte[] clearBytes)
	{
		byte[] encrypted = null;
		
		// Null or empty input returns null, not an empty cipher text.
		if(clearBytes == null || clearBytes.length == 0) return null;
		
		try
		{
			if(AppConfig.isDebugEnabled()){
				Log.d(DEBUG_TAG, "----- Encryption STARTED -----");
			}
			long lNow = System.currentTimeMillis();
			
			// The key must be 16, 24 or 32 bytes; any other length makes init throw and the method
			// return null.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey, "AES"), new IvParameterSpec(initialVec));
			
			// PKCS5 padding always adds 1 to 16 bytes, so 20 plain bytes give 32 and 16 give 32.
			encrypted = cipher.doFinal(clearBytes);
				
			if(AppConfig.isDebugEnabled()){
				Log.d(DEBUG_TAG, "Elapsed time: " + (System.currentTimeMillis() - lNow));
				Log.d(DEBUG_TAG, "Plain text: " + new String(clearBytes));
				Log.d(DEBUG_TAG, "Encrypted text (hex): " + encrypted);
				Log.d(DEBUG_TAG, "------ Encryption DONE -----");
			}
  		} catch(Exception ex) {
			if(AppConfig.isDebugEnabled()) {
				Log.d(DEBUG_TAG, "Error encrypting text: \n\t" + clearBytes);
				Log.d(DEBUG_TAG, "Error message: " + ex.getMessage());
			}
			
			encrypted = null;
	    }
		
		return encrypted;
	}
	
	/*
	** Decrypts raw bytes using AES decryption algorithm with initialization vector (use default IV).
	** NOTE: If error, return null.
	*/
	public byte[] decrypt(byte[] secretKey, byte[] rawBytes)
	{
		return decrypt(secretKey, bytesIV, rawBytes);
	}
	
	/*
	** Decrypts raw bytes using AES decryption algorithm with provided initialization vector.
	** NOTE: If error, return null.
	*/
	public byte[] decrypt(byte[] secretKey, byte[] initialVec, byte[] rawBytes)
	{
		byte[] clearText = null;
		
		if(rawBytes == null || 
		   rawBytes.length == 0)
		{
			return null;
		}
		
		try
		{
			if(AppConfig.isDebugEnabled()){
				Log.d(DEBUG_TAG, "----- Decryption STARTED -----");
			}
			
			long lNow = System.currentTimeMillis();
			
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey, "AES"), new IvParameterSpec(initialVec));
			
			clearText = cipher.doFinal(rawBytes);
			
		if(AppConfig.isDebugEnabled()){
			Log.d(DEBUG_TAG, "Elapsed time: " + (System.currentTimeMillis() - lNow));
			Log.d(DEBUG_TAG, "Encrypted text (hex): " + rawBytes);
			Log.d(DEBUG_TAG, "Decrypted text: " + clearText);
			Log.d(DEBUG_TAG, "------ Decryption DONE -----");
		}
  		} catch(Exception ex) {
			if(AppConfig.isDebugEnabled()) {
				Log.d(DEBUG_TAG, "Error decrypting text: \n\t" + rawBytes);
				Log.d(DEBUG_TAG, "Error message: " + ex.getMessage());
			}
			
			return null;
	    }
		
		return clearText;
	}

	/* Creates new CipherOutputStream: where "os" is bytes output stream, and "sKey" is secret key. */
	public CipherOutputStream encryptOutputStream(OutputStream os, String secretKey)
	{
		CipherOutputStream out = null;
		
		try
		{
			// The key bytes come from String.getBytes() in the platform default charset, so both
			// sides must share that charset. Returns null if init fails.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey.getBytes(), "AES"), new IvParameterSpec(bytesIV));
			
			out = new CipherOutputStream(os, cipher);
		}catch(Exception e){}
		
		return out;
	}
	
	/* Create new CipherInputStream: where "is" is bytes input stream, and "sKey" is secret key. */
	public CipherInputStream decryptInputStream(InputStream is, String secretKey)
	{
		CipherInputStream in = null;
		
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey.getBytes(), "AES"), new IvParameterSpec(bytesIV));
			
			in = new CipherInputStream(is, cipher);
		}catch(Exception e){}
		
		return in;
	}
	
	/*
	** Returns encrypted text (hex), given cleartext and secret key.
	** NOTE: If error, return null.
	*/
	public static String encryptAES(String secretKey, String clearText) 
	{
		String strText = null;
		
		try
		{						
	        byte[] rawKey = secretKey.getBytes();
	        
	        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
	        
	        // Plain "AES" takes the provider's default mode and padding with no IV, so this output
	        // is only readable by decryptAES, not by decrypt().
	        Cipher cipher = Cipher.getInstance("AES");
	        
	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	        
	        byte[] encrypted = cipher.doFinal(clearText.getBytes());

	        strText = byteToHex(encrypted);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return strText;
	}
	
	/*
	** Returns decrypted text, given encrypted text (hex) and secret key.
	** NOTE: If error, return null.
	*/
    public static String decryptAES(String secretKey, String encryptedTextHex) 
    {
    	String strText = null;
    	
		if(encryptedTextHex == null || 
		   encryptedTextHex == "")
		{
			return null;			
		}

		try 
		{							
            byte[] rawKey = secretKey.getBytes();
            byte[] enc = hexToByte(encryptedTextHex);
            
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            
            Cipher cipher = Cipher.getInstance("AES");
            
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            
            byte[] decrypted = cipher.doFinal(enc);
		    	
		    strText = new String(decrypted);
		} 
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
		
		return strText;
    }
	
    /* Refresh initialization vector in memory. */
	public void refreshIV()
	{
		// A new 16-byte array is made on each refresh, so arrays returned earlier by getIV() keep
		// the old IV and stay valid for decrypting what was encrypted with it.
		bytesIV = new byte[16];
	
		randomiser.nextBytes(bytesIV);
		
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "----- Refreshed IV (hex) -----");
	}
	
    /* Gets initialization vector (IV), raw format (16 bytes). */
	public byte[] getIV()
	{
		return bytesIV;
	}

	/*
	** Gets initialization vector (IV) with "IV" burried in the middle at byte index specified.
	** IV is located in the middle: bytes [0, index), IV, bytes [index, 16)
	** Size of result is 32 bytes.
	*/
	public byte[] getIVWithOffset(int nOffset)
	{
		// Example with nOffset 4: bytes 0-3 are random, the IV fills 4-19, and 20-31 are
		// buff[4..15]. nOffset must be 0 to 16, or arraycopy throws IndexOutOfBoundsException.
		byte[] buffFinal = new byte[32];
		byte[] buff = new byte[16];
		
		randomiser.nextBytes(buff);
		System.arraycopy(buff, 0, buffFinal, 0, nOffset);
		System.arraycopy(bytesIV, 0, buffFinal, nOffset, 16);
		System.arraycopy(buff, nOffset, buffFinal, nOffset + 16, buffFinal.length - nOffset - 16);
		
		return buffFinal;
	}

	/* Encodes the specificed text using CRC32 Checksum algorithm. */
	public static long getHash(String strPlainText)
	{	
		if(AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "----- Hashing STARTED -----");

		// Null input returns 0. Otherwise the CRC32 value lies between 0 and 2^32-1 and is held in
		// a long.
		if(strPlainText == null || 
		   strPlainText == "")
		{
			return 0;			
		}
		
		long lNow = System.currentTimeMillis();
		
		crc32CheckSum.reset();
		crc32CheckSum.update(strPlainText.getBytes());
	
		long lHash = crc32CheckSum.getValue();
		
		if(AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "Elapsed time: " + (System.currentTimeMillis() - lNow));
			Log.d(DEBUG_TAG, "Text to hash: " + strPlainText);
			Log.d(DEBUG_TAG, "Hash value: " + lHash);
			Log.d(DEBUG_TAG, "----- Hashing DONE -----");
		}
		
		return lHash;
	}
	
	/* Returns hex converted form of the raw bytes (bytes to hex). */
	public static String byteToHex(byte[] rawBytes) 
	{
		if(rawBytes == null || rawBytes.length == 0) return null;
		
		final StringBuilder hexString = new StringBuilder(2 * rawBytes.length);
		
	    for(final byte rawByte : rawBytes) 
	    {
	        // High nibble first. Example: byte 0xA7 masks to 0xA0, shifts to 10 and gives 'A',
	        // then 0x07 gives '7'. The mask drops sign extension.
	        hexString.append(HEX.charAt((rawByte & 0xF0) >> 4))
	        		 .append(HEX.charAt((rawByte & 0x0F)));
	    }
	    
	    return hexString.toString();
	}

	/* Inverse of byteToHex(), the specified hex representation returned to normal array of raw bytes. */
	public static byte[] hexToByte(String hexString) 
	{
		// An odd-length string drops its last character. Upper and lower case both parse, and a
		// non-hex pair throws NumberFormatException. Example: "0aFF" gives {0x0A, (byte)0xFF}.
		final int nHexLength = hexString.length() >> 1;
		
		final byte[] byteData =  new byte[nHexLength];
		
		for (int i = 0; i < nHexLength; i++)
			byteData[i] = (byte) (Integer.valueOf(hexString.substring(i << 1, (i << 1) + 2), 16).intValue());
	
		return byteData;
	}
}
