/*
 * Immutable holder for the server host, root path and museum id that handleAction posts with
 * msg_TryCheckin and verifyCheckin reads back. Any field may be null. toString joins them with
 * hyphens.
 */
package ixviLio.Action;

import ixviLio.Util.DosaMix.U;

public class SiteToCheckin {
	private final String svrIp;
	private final String svrRoot;
	private final String musId;
	
	public SiteToCheckin(String svrIp, String svrRoot, String musId) {
		this.svrIp = svrIp;
		this.svrRoot = svrRoot;
		this.musId = musId;
	}
	
	@Override
	public String toString() {
		return U.concatenate(svrIp, "-", svrRoot, "-", musId);
	}
	
	public String getSvrIp() {
		return svrIp;
	}
	
	public String getSvrRoot() {
		return svrRoot;
	}
	
	public String getMusId() {
		return musId;
	}
}
