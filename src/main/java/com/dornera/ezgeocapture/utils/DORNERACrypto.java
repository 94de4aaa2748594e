package com.dornera.ezgeocapture.utils;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles the methods for Cryptography. 
 */
public class DORNERACrypto {

	private static final String Encryption_Key = "1234567890ABCDEF";
	private static final String Encryption_sIV = "1234567890ABCDEF";
	private static IvParameterSpec IVParamSpec;
	private static String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static String CIPHER_ALGORITHM = "AES";
	private static Cipher AESCipher = null;
	private static SecretKey CryptoSecretKey = null;
	
	// AES encryption to the EZGeoCapture data. Exceptions during encryption are logged.
	public static String Encrypt(String clearData) {
		
		byte[] bEncryptedData = null;
		try {
			
			// Initialize Cryptography
			byte[] CryptoKey = Encryption_Key.getBytes("UTF-8");
			byte[] CryptoIV = Encryption_sIV.getBytes("UTF-8");
			// Create cipher
			AESCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			// Initialize Secret key spec.
			CryptoSecretKey = new SecretKeySpec(CryptoKey, CIPHER_ALGORITHM);
			// Initialize Parameter spec.
			IVParamSpec = new IvParameterSpec(CryptoIV);
			
			// Convert clear String to byte array.
			byte[] bClearData = clearData.getBytes("Cp1252");
			// Initialize cipher for Encryption.
			AESCipher.init(Cipher.ENCRYPT_MODE, CryptoSecretKey, IVParamSpec);
			// Get byte array of encrypted data.
			bEncryptedData = AESCipher.doFinal(bClearData);
		}
		catch(Exception ex) {
			Log.e("DORNERACrypto", ex.toString());
		}
		
		// Encode bEncryptedData (byte array) to Base64 (String).
		return Base64.encodeToString(bEncryptedData, Base64.DEFAULT);
	}
}
