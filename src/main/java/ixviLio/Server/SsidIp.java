/*
 * Holds one entry of network SSID, IP, numeric level and key. The level is parsed from text; it
 * becomes 0 when the text is null, empty or not an integer, so "-65" gives -65 and "abc" gives 0.
 */
package ixviLio.Server;

import ixviLio.Util.DosaMix.U;

public class SsidIp {
	
	private final String SSID;
	private final String IP;
	private int level;
	private final String pskey;
	
	public SsidIp(String ssid, String ip, String levelText, String pskey) {
		
		SSID = ssid;
		IP = ip;
		try {
			if( levelText!= null && levelText.length()>0 )
				level = Integer.parseInt(levelText);
			else
				level = 0;
		}
		catch( Exception e ) {
			U.dumpException(e);
			level = 0;
		}
		this.pskey = pskey;
	}
	
	@Override
	public String toString() {
		
		// Joins the fields with underscores; for example "net", "host", 3, "k" gives
		// "net_host_3_k".
		return U.concatenate(SSID, "_", IP, "_", level, "_", pskey);
	}
	
	public String getSSID() {
		return SSID;
	}
	
	public String getIP() {
		return IP;
	}
	
	public int getLevel() {
		return level;
	}
	
	public String getPskey() {
		return pskey;
	}
	
}
