/*
 * Symmetric AES/CBC encryption without padding, using the key and IV fixed in the constructor for
 * every call. encryptMsg encrypts the UTF-8 bytes of a string. decryptMsg returns the plaintext
 * decoded as UTF-8. Because there is no padding, the input must be a whole number of 16-byte
 * blocks, or doFinal throws IllegalBlockSizeException. Any filler bytes the sender added remain in
 * the decrypted string.
 */
package it.solmenia;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypter{
	private SecretKey key;
	byte[] iv;
	IvParameterSpec ivspec;
	public Crypter(){
		key=new SecretKeySpec("".getBytes(),"AES");
		iv = "".getBytes();
		ivspec = new IvParameterSpec(iv);
	}
	public byte[] encryptMsg(String msg) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidAlgorithmParameterException 
	{
		// A fresh Cipher is created on each call, so calls share no cipher state.
		Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
	    c.init(Cipher.ENCRYPT_MODE, key,ivspec);
	    return c.doFinal(msg.getBytes("UTF-8"));
	}
	public String decryptMsg(byte[] cipherText) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidParameterSpecException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException 
	{
	    Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
	    c.init(Cipher.DECRYPT_MODE,key,ivspec);
	    return new String(c.doFinal(cipherText),"UTF-8");
	}
	/**
	 * Hex-encodes the digest with toHexString, which does not zero-pad. For example, byte 0x0A
	 * becomes "a", so the output can be shorter than two characters per byte. On
	 * NoSuchAlgorithmException it prints the trace and returns "".
	 */
	private String md5(String in) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("");
			digest.update(in.getBytes());
			byte[] hash = digest.digest();
			int len = hash.length;
			// The capacity reserves two characters per hash byte.
			StringBuilder sb = new StringBuilder(len << 1);
			for (int i = 0; i < len; i++) {
				sb.append(Integer.toHexString(hash[i] & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

}
