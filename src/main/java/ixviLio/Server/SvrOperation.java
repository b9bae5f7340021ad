/*
 * Pairs a museum id with the content-update and program-update flags that getOpAvailabilityFromSvr
 * reads from the get_operation reply. All three values can be changed afterwards through the
 * setters.
 */
package ixviLio.Server;

public class SvrOperation {
	
	private String musId;
	private boolean contentUpdate;
	private boolean programUpdate;
	
	public SvrOperation(String musId, boolean contentUpdate, boolean programUpdate) {
		super();
		this.musId = musId;
		this.contentUpdate = contentUpdate;
		this.programUpdate = programUpdate;
	}

	public String getMusId() {
		return musId;
	}
	public void setMusId(String musId) {
		this.musId = musId;
	}
	public boolean isContentUpdate() {
		return contentUpdate;
	}
	public void setContentUpdate(boolean contentUpdate) {
		this.contentUpdate = contentUpdate;
	}
	public boolean isProgramUpdate() {
		return programUpdate;
	}
	public void setProgramUpdate(boolean programUpdate) {
		this.programUpdate = programUpdate;
	}
}
