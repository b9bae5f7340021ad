package ixviLio.Action;

import ixviLio.Util.Others.Conversion;

/**
 * Decodes the fixed-position tag layout, either from raw bytes (6-7 ip length, 8 action, 9-11
 * museum, 12-15 tag) or from a hex string. Museum ids are padded to 3 digits and tag ids to 4;
 * longer values are kept as they are.
 */
public class ActionUtil {
	
	public static int getAction(byte[] data) {
		byte[] temp = { data[ 8] };
		return Integer.valueOf(Conversion.toHexString(temp), 16);
	}
	
	/**
	 * get the museum id from the stream of the byte[]
	 * @param data
	 * @return museum_id
	 */
	public static String getMusId(byte[] data) {
		StringBuffer sub_museum_id = new StringBuffer();
		byte[] temp = { data[ 9], data[10], data[11] };
		int i = Integer.valueOf(Conversion.toHexString(temp), 16);
		sub_museum_id.append(Integer.toString(i));
		while(sub_museum_id.length() < 3) {
			sub_museum_id.insert(0, "0");
		}
		return sub_museum_id.toString();
	}
	
	/**
	 * get the space id from the stream of the byte[]
	 * @param data
	 * @return space_id
	 */
	public static String getTagId(byte[] data) {
		StringBuffer sub_space_id = new StringBuffer();
		byte[] temp = { data[12], data[13], data[14], data[15] };
		// Four bytes above 7FFFFFFF exceed int range, so Integer.valueOf throws
		// NumberFormatException.
		int i = Integer.valueOf(Conversion.toHexString(temp), 16);
		sub_space_id.append(Integer.toString(i));
		while(sub_space_id.length() < 4) {		// pad the tag id with leading zeros
			sub_space_id.insert(0, "0");
		}
		return sub_space_id.toString();
	}
	
	public static int getSvrIpLength(byte[] data) {
		byte[] temp = { data[6], data[7] };
		return Integer.valueOf(Conversion.toHexString(temp), 16);
	}
	
	public static String getSvrIp(byte[] data) {
		String temp = Conversion.toHexString(data);
		return new String(Conversion.fromHexString(temp));
	}
	
	public static int getAction(String in) {
		return Integer.valueOf(in.substring(0, 1), 16);
	}

	/**
	 * get the museum id from the hex string
	 * @param in
	 * @return museum_id
	 */
	public static String getMusId(String in) {
		StringBuffer sub_museum_id = new StringBuffer();
		int i = Integer.valueOf(in.substring(1, 4), 16);
		sub_museum_id.append(Integer.toString(i));
		while(sub_museum_id.length() < 3) {
			sub_museum_id.insert(0, "0");
		}
		return sub_museum_id.toString();
	}
	
	/**
	 * get the space id from the hex string
	 * @param in
	 * @return space_id
	 */
	public static String getTagId(String in) {
		StringBuffer sub_space_id = new StringBuffer();
		int i = Integer.valueOf(in.substring(4, 8), 16);
		sub_space_id.append(Integer.toString(i));
		while(sub_space_id.length() < 4) {
			sub_space_id.insert(0, "0");
		}
		return sub_space_id.toString();
	}
	
	public static int getSvrIpLength(String in) {
		return Integer.valueOf(in.substring(8, 10), 16);
	}
	
	public static String getSvrIp(String in, int length) {
		// Throws StringIndexOutOfBoundsException when the input is shorter than 10 + length.
		return in.substring(10, 10 + length);
	}
}
