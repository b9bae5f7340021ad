/*
 * Immutable record linking a tag number to an object id within one site; all three values are set
 * once and only read afterwards.
 */
package ixviLio.Keypad;

import java.security.InvalidParameterException;

/**
 * A tagged object of a site: its tag number and object id.
 */
public class KeyListData {

	private final String musId;
	private final String tagId;
	private final String objId;

	public KeyListData(String musId, String tagId, String objId) {
		// An empty musId passes, but tagId and objId must be non-empty.
		if (musId == null || tagId == null || objId == null || tagId.length() == 0 || objId.length() == 0)
			throw new InvalidParameterException();
		this.musId = musId;
		this.tagId = tagId;
		this.objId = objId;
	}

	public String getMusId() {
		return musId;
	}

	public String getTagId() {
		return tagId;
	}

	public String getObjId() {
		return objId;
	}
}
