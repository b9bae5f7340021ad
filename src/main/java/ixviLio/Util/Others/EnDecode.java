/*
 * Collects string helpers for Base64, URL encoding, MD5 and SHA-1, and each of them returns null
 * for null input instead of throwing. b64urlEncode and b64urlDecode chain the two encodings in
 * opposite orders, so each undoes the other. The two md5 overloads and md5_NIU render the digest
 * as 32 lowercase hex characters, while sha1 returns Base64.
 */
package ixviLio.Util.Others;

import ixviLio.Util.DosaMix.U;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EnDecode {
	
	//Base64 en/decode for string
	//str:source String for en/decode
	//return null if str is null or length less than 1
	public static String b64Encode(String str_in) {
		String s = null;
		// An empty string yields null here, not an empty result; b64urlEncode instead encodes it.
		if (str_in != null && str_in.length() > 0)
			s = new String(android.util.Base64.encode(str_in.getBytes(), android.util.Base64.NO_WRAP));
		return s;
	}
	public static String b64Decode(String str_in) throws IOException {
		String s = null;
		if (str_in != null && str_in.length() > 0){
			// The decoded bytes become a String in the platform default charset before the replace
			// call.
			String result = new String(android.util.Base64.decode(str_in, android.util.Base64.DEFAULT));
			s = U.replace("(\r\n|\r|\n|\n\r)"," ",result);
		}
		return s;
	}
	
	//url encode/decode for string
	public static String urlEncode(String str_in,String Encoding) throws UnsupportedEncodingException {
		String s = null;
		if (str_in != null && str_in.length() > 0)
			s = URLEncoder.encode(str_in,Encoding);
		return s;
	}
	public static String urlDecode(String str_in,String Encoding) throws UnsupportedEncodingException {
		String s = null;
		if (str_in != null && str_in.length() > 0)
			s = URLDecoder.decode(str_in,Encoding);
		return s;
	}
	
	//Base64 then url encode for string
	public static String b64urlEncode(String str_in) throws UnsupportedEncodingException {
		// Base64 output can contain '+', '/' and '=', which URL encoding turns into percent
		// escapes, so "=" becomes "%3D".
		return  str_in==null?null:             
                URLEncoder.encode(new String(android.util.Base64.encode(str_in.getBytes(), android.util.Base64.NO_WRAP)), "UTF-8");
	}
	//url then Base64 decode for string
	public static String b64urlDecode(String str_in) throws IOException{
		String s = null;
		if (str_in != null){
			// Undoes b64urlEncode in reverse order: URL decoding first restores the Base64
			// alphabet, then Base64 decoding yields the bytes.
			String urldecoded = URLDecoder.decode(str_in, "UTF-8");			
			s = U.replace("(\r\n|\r|\n|\n\r)"," ",new String(android.util.Base64.decode(urldecoded, android.util.Base64.DEFAULT)));
		}
		return s;
	}
 
    /*
     * MD5 hash for string
     * str_in:The MD5 hash target string
     * return null if str_in is null or empty
     */
    public static String md5(String str_in) throws NoSuchAlgorithmException {
    	String s = null;
        if (str_in != null && str_in.length() > 0){
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(str_in.getBytes());
            byte[] messageDigest = digest.digest();

            int mdlength = messageDigest.length;
            // MD5 yields 16 bytes, so the hex result is 32 characters.
            char[] hexChar = new char[mdlength * 2];
            
            char[] hexArray = { '0', '1', '2', '3', 
        		'4', '5', '6', '7', '8', '9', 
        		'a', 'b', 'c', 'd', 
        		'e', 'f' };
            for (int i = 0; i < mdlength; i++) {
                // Masking turns the signed byte into 0..255. Byte -85 becomes 171, whose high
                // nibble 171/16=10 gives 'a' and low nibble 171%16=11 gives 'b', so it prints
                // "ab".
                int hexInt = messageDigest[i] & 0xFF;
                hexChar[i * 2] = hexArray[hexInt / 16];
                hexChar[i * 2 + 1] = hexArray[hexInt % 16];
            }
            s = new String(hexChar);        	
        }        
        return s;
    } 
    
    /*
     * MD5 hash for bytes
     * byteAry_in:The MD5 hash target bytes
     * return null if byteAry_in is null
     */
    public static String md5(byte[] byteAry_in) throws NoSuchAlgorithmException {
    	String s = null;
        // Unlike the String overload, an empty array is hashed rather than rejected.
        if (byteAry_in != null){
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(byteAry_in);
            byte[] messageDigest = digest.digest();

            int mdlength = messageDigest.length;
            char[] hexChar = new char[mdlength * 2];
            
            char[] hexArray = { '0', '1', '2', '3', 
        		'4', '5', '6', '7', '8', '9', 
        		'a', 'b', 'c', 'd', 
        		'e', 'f' };
            for (int i = 0; i < mdlength; i++) {
                int hexInt = messageDigest[i] & 0xFF;
                hexChar[i * 2] = hexArray[hexInt / 16];
                hexChar[i * 2 + 1] = hexArray[hexInt % 16];
            }
            s = new String(hexChar);        	
        }        
        return s;
    } 
    
    /**
     * Gives the same hex as md5(String) but builds it with Integer.toHexString plus zero padding,
     * so byte 0x0A becomes "0a", not "a". An empty string is hashed instead of giving null.
     */
    public static final String md5_NIU(String str) throws NoSuchAlgorithmException {
        if (str != null){
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while(h.length()<2) h = "0"+h;
                hexString.append(h);
            }
            return hexString.toString();
        }
        return null;
    }    
    
    //SHA1, Base64 encoded
    public static String sha1(String str_in) {
    	String s = null;
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.reset();
			// Hashes the UTF-8 bytes and Base64-encodes the 20-byte digest to 28 characters. A
			// null input throws inside the try, so the method returns null.
			s = android.util.Base64.encodeToString(digest.digest(str_in.getBytes("UTF-8")), android.util.Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}     
}
