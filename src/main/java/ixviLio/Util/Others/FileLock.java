/*
 * Scrambles a file in place with a password, using a byte-wise additive chain that decodeFile
 * reverses. Both file methods step through the file 8192 bytes at a time, read up to 2048 bytes at
 * each step, transform them and write them back at the same offset. The chain restarts at every
 * step, so each block is decoded on its own.
 */
package ixviLio.Util.Others;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidParameterException;

public class FileLock {   
	   
    private final static int  BUFFER_SIZE = 2048;
    /**
     * With a step of 8192 and a buffer of 2048, a 10000-byte file has bytes 0–2047 and 8192–9999
     * changed, while bytes 2048–8191 stay as they are.
     */
    private final static long  OFFSET_INCREMENT = 8192;
   
    //encode
    public static void encodeFile(File file, String password) throws FileNotFoundException,IOException {  
        // An empty password is rejected, which also keeps j % pwd.length in the transforms from
        // dividing by zero.
        if (password == null || password.length() <= 0) {  
            throw new InvalidParameterException();  
        }  
        char[] pwd = password.toCharArray();
       
        RandomAccessFile rafile=new RandomAccessFile(file, "rw");  
        try {
        long filesize = rafile.length();  
       
        byte[] array = new byte[BUFFER_SIZE]; 
        for (long offset=0 ; offset < filesize ; offset+=OFFSET_INCREMENT){
            try {  
                rafile.seek(offset);
                int bytesRead = rafile.read(array);
                encode(array, bytesRead, pwd);
                // The read advanced the file pointer, so it is moved back to overwrite the bytes
                // just read. Only bytesRead bytes are written, so a short last block does not grow
                // the file.
                rafile.seek(offset);
                rafile.write(array, 0, bytesRead);
            } catch (Exception e) {  
                e.printStackTrace();  
                throw e; // a file left half encoded is no success
            }
        }
        } finally {
            rafile.close();
        }
    }
   
    private static void encode(byte[] array, int bytesRead, char[] pwd) {
        int IV=0;
        int encode_value;
        int n, m;
        for (int j=0; j<bytesRead; j++){
            //Get current char in password
            m = j % pwd.length;
            n = pwd[m];
            n = n & 0xff;

            //1.content of file add password
            //2.content of file add password and IV
            encode_value=array[j] + n + IV;
            //keep the lowest byte
            encode_value = encode_value & 255;
            array[j]=(byte)encode_value;
            // The chain feeds each output byte into the next. For example, byte 10 with password
            // char 'a' (97) and IV 0 gives 107, which becomes the IV for the next byte.
            IV = array[j];
        }
    }
   
   //decode
    public static void decodeFile(File file, String password) throws FileNotFoundException,IOException {  
        if (password == null || password.length() <= 0) {  
            throw new InvalidParameterException();  
        }  
        char[] pwd = password.toCharArray();
       
        RandomAccessFile rafile=new RandomAccessFile(file, "rw");  
        try {
        long fileSize = rafile.length();  
       
        byte[] buffer=new byte[BUFFER_SIZE];
       
        for (long offset=0 ; offset < fileSize ; offset+=OFFSET_INCREMENT){
            try {  
                rafile.seek(offset);
                int bytesRead = rafile.read(buffer);
                decode(buffer, bytesRead, pwd);
                rafile.seek(offset);
                rafile.write(buffer, 0, bytesRead);
            } catch (Exception e) {  
               e.printStackTrace();  
               throw e; // a file left half decoded is no success
            }
        }
        } finally {
            rafile.close();
        }
    }

    private static void decode(byte[] array, int bytesRead, char[] pwd) {
        int IV=0;
        int decode_value;
        byte b = 0;
        for (int j=0; j<bytesRead; j++){
            int m=j%pwd.length;
            int n=pwd[m];
            //get one byte
            n = n & 0xff;
            decode_value=array[j]- n- IV;
           
            if (decode_value < 0)
                decode_value= decode_value+256;
            b = array[j];
            array[j]=(byte)decode_value;
            // The IV is the ciphertext byte saved before overwriting, matching encode. The cast to
            // byte keeps the low 8 bits, so 107-97-0 gives back 10.
            IV = b;
        }
    }
}
