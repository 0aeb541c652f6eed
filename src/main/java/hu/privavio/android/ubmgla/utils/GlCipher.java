/*
 * Static helpers that encrypt and decrypt strings with AES and Base64, using one key and IV fixed
 * in the class. Every method derives the key the same way, as the UTF-8 bytes of the hex MD5 of
 * PRIVATE_KEY, and uses INITIAL_VECTOR's bytes as the IV. Output therefore round-trips only
 * through the matching method with the same mode: encrypt with decrypt in CFB8, and
 * encryptForServer with decryptFromServer in CBC. Failures are logged and returned as null, never
 * thrown.
 */
package hu.privavio.android.ubmgla.utils;

import hu.privavio.android.utils.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class GlCipher {

	private static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";
	/**
	 * Its UTF-8 bytes become the IV, and AES needs exactly 16 of them.
	 */
	private static final String INITIAL_VECTOR = "d5bet6ubruc8ejEx";

	/**
	 * Hex MD5 digest, left-padded with zeros to a multiple of 16 characters.
	 */
	public static String md5(String input) throws NoSuchAlgorithmException {
		String result;
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(input.getBytes());
		// Signum 1 keeps the 16 digest bytes as a non-negative number. toString then drops leading
		// zero digits, which the loop puts back, so a digest normally comes back as 32 characters.
		BigInteger hash = new BigInteger(1,md.digest());
		result = hash.toString(16);
		while(result.length()%16 != 0 ){
			result = "0"+result;
		}
		return result;
	}


	public static String decrypt(String encryptedData) {
		String decryptedData = null;
		try {
			// The 32 hex characters become a 32-byte key, so AES runs with a 256-bit key.
			SecretKeySpec skeySpec = new SecretKeySpec(md5(PRIVATE_KEY).getBytes("UTF-8"), "AES");
			IvParameterSpec iv = new IvParameterSpec(INITIAL_VECTOR.getBytes("UTF-8"));

			// CFB8 works one byte at a time, so NoPadding accepts input of any length and the
			// ciphertext is as long as the input.
			Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

			byte[] encryptedByteArray = new Base64().decode(encryptedData.getBytes());
			byte[] decryptedByteArray = cipher.doFinal(encryptedByteArray);
			decryptedData = new String(decryptedByteArray, "UTF8");
		} catch (Exception e) {
			Log.e("Problem decrypting the data", e);
		}

		return decryptedData;
	}

	public static String encrypt(String rawData) {
		String res = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(md5(PRIVATE_KEY).getBytes("UTF-8"), "AES");
			IvParameterSpec iv = new IvParameterSpec(INITIAL_VECTOR.getBytes("UTF-8"));

			Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			// rawData.getBytes uses the platform default charset, while decrypt decodes the result
			// as UTF-8.
			byte[] encryptedByteArray = cipher.doFinal(rawData.getBytes());
			res = new String( new Base64().encode(encryptedByteArray) , "UTF8" );
		} catch (Exception e) {
			Log.e("Problem decrypting the data", e);
		}
		return res;
	}

	public static String encryptForServer(String rawData) {
		String res = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(md5(PRIVATE_KEY).getBytes("UTF-8"), "AES");
			IvParameterSpec iv = new IvParameterSpec(INITIAL_VECTOR.getBytes("UTF-8"));

			// ZeroBytePadding fills the last block with zero bytes up to a multiple of 16.
			Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			byte[] encryptedByteArray = cipher.doFinal(rawData.getBytes());
			res = new String( new Base64().encode(encryptedByteArray) , "UTF8" );
			// Every slash becomes the marker -sL-, so the text holds no slashes. decryptFromServer
			// does not undo this, so its input must already be plain Base64.
			res = res.replace("/", "-sL-");
		} catch (Exception e) {
			Log.e("Problem decrypting the data", e);
		}
		return res;
	}

	public static String decryptFromServer(String encryptedData) {
		String decryptedData = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(md5(PRIVATE_KEY).getBytes("UTF-8"), "AES");
			IvParameterSpec iv = new IvParameterSpec(INITIAL_VECTOR.getBytes("UTF-8"));

			Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

			byte[] encryptedByteArray = new Base64().decode(encryptedData.getBytes());
			byte[] decryptedByteArray = cipher.doFinal(encryptedByteArray);
			decryptedData = new String(decryptedByteArray, "UTF8");
		} catch (Exception e) {
			Log.e("Problem decrypting the data", e);
		}

		return decryptedData;
	}

	public static String passencrypt(String pass) {
		String res = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(md5(PRIVATE_KEY).getBytes("UTF-8"), "AES");
			IvParameterSpec iv = new IvParameterSpec(INITIAL_VECTOR.getBytes("UTF-8"));

			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			// The hex MD5 of the password is always a multiple of 16 ASCII bytes, normally 32,
			// which is two full AES blocks; that is why CBC without padding accepts it.
			byte[] encryptedByteArray = cipher.doFinal( md5(pass).getBytes() );
			res = new String( new Base64().encode(encryptedByteArray) , "UTF8" );
			res = res.replace("/", "-sL-");

		} catch (Exception e) {
			Log.e("Problem decrypting the data", e);
		}
		return res;
	}
}
