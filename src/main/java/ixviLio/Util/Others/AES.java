/*
 * Encrypts and decrypts strings with AES, using a key string that selfKey fits to 16, 24 or 32
 * characters. selfEncode returns Base64 text without line breaks, and selfDecode reverses it with
 * the same key. Any failure, including a null key or value, is printed and returns null.
 */
package ixviLio.Util.Others;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {
	
	static final String raw = "what";

	/**
	 * Pads a short key with the digit of each missing position mod 10 and cuts a longer one to 32
	 * characters. For example, "abc" becomes "abc3456789012345", and a 16-character key falls into
	 * the next branch and grows to 24.
	 */
	public static String selfKey(String key){
		String k = key;
		int size = k.length();
		if(size<16){
			for(int i=size;i<16;i++)
				k+=i%10;
			return k;
		}else if(size<24){
			for(int i=size;i<24;i++)
				k+=i%10;	
			return k;
		}else if(size<32){
			for(int i=size;i<32;i++)
				k+=i%10;	
			return k;
		}else{		
			return key.substring(0, 32);
		}		
	}
	
	public static String selfEncode(String key, String value) {
		String res=null;
		try {
			final String encryptionKey = selfKey(key);
			// initialize the Cipher object

			final SecretKeySpec secretKey = new SecretKeySpec(encryptionKey.getBytes(), "AES");
			final Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);

			// finally encode string bytes
			final byte[] plainTextBytes = cipher.doFinal(value.getBytes());
			res = android.util.Base64.encodeToString(plainTextBytes, android.util.Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public static String selfDecode(String key, String value) {
		String res=null;
		try {
			final String encryptionKey = selfKey(key);
			// initialize the Cipher object

			final SecretKeySpec secretKey = new SecretKeySpec(encryptionKey.getBytes(), "AES");
			final Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);

			// finally decode string bytes
			final byte[] plainTextBytes = cipher.doFinal(android.util.Base64.decode(value, android.util.Base64.NO_WRAP));
			res = new String(plainTextBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}		

	
}
