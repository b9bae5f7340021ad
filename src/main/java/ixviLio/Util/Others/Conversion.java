/*
 * Static helpers: bytes to upper-case hex text and back, and a whole InputStream read into a UTF-8
 * string.
 */
package ixviLio.Util.Others;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Conversion {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Two hex digits a byte, no separator. */
	public static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask makes the shift work for negative bytes: -1 (0xFF) shifts to -1, which
			// masks to 15, so the output is "FF"; 0x3C gives "3C".
			sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		}
		return sb.toString();
	}

	/** The inverse of toHexString. */
	public static byte[] fromHexString(String hex) {
		// An odd-length string loses its last digit, for example "3C4" gives one byte.
		byte[] res = new byte[hex.length() / 2];
		for (int i = 0; i < res.length; i++) {
			// parseInt also takes lower-case digits; "FF" parses to 255, and the cast makes that
			// -1.
			res[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return res;
	}

	/** Reads the whole stream as UTF-8 and closes it. */
	public static String streamToString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// Decoding once at the end keeps a multi-byte character whole even when a read splits
			// it; an empty stream gives "".
			return out.toString("UTF-8");
		} finally {
			// The stream is closed even when a read fails.
			in.close();
		}
	}
}
