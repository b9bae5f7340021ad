/*
 * Wraps Android Base64 for strings, passing null through as null and using NO_WRAP so encoded
 * output has no line breaks.
 */
package ixviLio.Util.Others;

import java.io.IOException;

public class Base64Tmp {
    /**
     * * java 语言实现BASE64算法编码
     * 
     * @param str
     * @return
     */
    public static String base64Encode(String str) {

        return str==null?null:android.util.Base64.encodeToString(str.getBytes(), android.util.Base64.NO_WRAP);
    }
    
    /**
     * * java 语言实现BASE64算法解码
     * 
     * @param str
     * @return
     */
    public static byte[] base64Decode(String str)throws IOException {
        // Returns raw bytes rather than a string, so the caller chooses the charset.
        return str==null?null:android.util.Base64.decode(str,android.util.Base64.NO_WRAP);
    }
    
}
