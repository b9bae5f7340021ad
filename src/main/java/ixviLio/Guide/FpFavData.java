/*
 * Holds one footprint or favorite record, read from or written to a dash-separated line. The
 * parsing constructor accepts the two-, three- and five-field forms, while toLine writes five
 * fields, so a record read and saved again takes the longer form. objName and musName never come
 * from the line; callers fill them in for display.
 */
package ixviLio.Guide;

import ixviLio.Util.DosaMix.TimeUtil;
import ixviLio.Util.DosaMix.U;

import java.security.InvalidParameterException;

/**
 * A lightweight class for displaying Footprint and Favorite list
 * format:
 * MusId-ObjId-LastViewedMsec 
 * or
 * MusId-ObjId-LastViewedMsec-IsFootPrint-IsFavorite
 */

public class FpFavData {
	private static final String dataSeparator = "-";
	private static final String KEY_YES = "y"; 
	private String musId, objId, lastViewed;
	private String objName, musName;
	private long lastViewedMsec;
	/**
	 * New records default to footprint yes and favorite no, which is also what the two- and
	 * three-field line forms mean.
	 */
	private boolean isFp = true, isFav = false;
	
	
	public FpFavData(final String rawStr) throws InvalidParameterException {
		if(rawStr == null || rawStr.length() == 0)
			throw new InvalidParameterException();

		// split takes a regular expression in which a dash is literal, so ids must not contain a
		// dash or every later field shifts. Example: m1-o7-1500-y-n gives musId m1, objId o7, time
		// 1500, footprint yes, favorite no.
		final String[] data = rawStr.split(FpFavData.dataSeparator);
		if(data.length < 2)
			throw new InvalidParameterException();
		
		if(data.length == 2) {// no last viewed time
			setData( data[0], data[1], null, true, false);
		} else if(data.length == 3) {// no isFp and Fav
			setData( data[0], data[1], data[2], true, false);
		} else if(data.length == 5) {
			// Only the exact flag y counts as true; any other text, not just n, reads as false.
			setData( data[0], data[1], data[2], (data[3].contentEquals(KEY_YES)), (data[4].contentEquals(KEY_YES)));
		}
	}
	
	public FpFavData(final String musId, final String objId) {
		setData(musId, objId,null, true, false);
	}

	
	private void setData( final String musId, final String objId, final String lastViewedTime, final boolean isFp, final boolean isFav ) {
		if(musId == null || musId.length() == 0 || objId == null || objId.length() == 0) {
			throw new InvalidParameterException();
		}
		this.musId = musId;
		this.objId = objId;
		this.lastViewed = lastViewedTime;
		this.isFp = isFp;
		this.isFav = isFav;
		
		// A missing time leaves lastViewedMsec at 0 and unparsable text sets it to 0, while
		// lastViewed keeps the raw text that toLine writes back.
		if(lastViewedTime != null) {
			try {
				this.lastViewedMsec = Long.parseLong(lastViewedTime);
			} catch (final Exception e) {
				this.lastViewedMsec = 0;
			}
		}
	}
	
	
	public void setObjName(final String name) {
		objName = name;
	}
	public void setMusName(final String name) {
		musName = name;
	}
	public void setIsFp(final boolean isFp) {
		this.isFp = isFp;
	}
	public void setIsFav(final boolean isFav) {
		this.isFav = isFav;
	}

	
	public String getMusId() {
		return musId;
	}
	public String getObjId() {
		return objId;
	}
	public long getLastViewedMsec() {
		return lastViewedMsec;
	}
	public String getLastViewedReadable() {
		return TimeUtil.toTimeStringNoSec(lastViewedMsec);
	}
	public boolean isFp() {
		return isFp;
	}
	public boolean isFav() {
		return isFav;
	}
	public String getObjName() {
		return objName;
	}
	public String getMusName() {
		return musName;
	}
	
	
	/**
	 * Get description for displaying in FpFav List.
	 * 
	 * @return Description text used in FootPrint List and Favorite List.
	 */
	public String getDescForFpFavTab() {
		return U.concatenate(musName, "  ", TimeUtil.toTimeStringNoSec(lastViewedMsec));
	}
	
	@Override
	public String toString() {
		return toLine();
	}
	
	/**
	 * Lookups match on this prefix with startsWith, so it must stay the first part of every line
	 * toLine writes. It ends with the separator, so object 1 does not match the line of object 12.
	 */
	public static String toLinePrefix(final String musId, final String objId) {
		return U.concatenate(musId, dataSeparator, objId, dataSeparator);
	}
	
	public String toLine() {
		return U.concatenate(
				musId, dataSeparator, 
				objId, dataSeparator, 
				lastViewed, dataSeparator, 
				(isFp? KEY_YES : "n"), dataSeparator,
				(isFav?KEY_YES : "n"));
	}
	
	public static String toLine(final String musId, final String objId, final String lastViewedTime) {
		return toLine( musId,  objId,  lastViewedTime,  true,  false);
	}
	
	public static String toLine(final String musId, final String objId, 
			final String lastViewed, final boolean isFp, final boolean isFav) {
		if(musId == null || musId.length() == 0 || objId == null || objId.length() == 0) {
			throw new InvalidParameterException();
		}
		
		// A null time is written as 0, so lines built here always carry all five fields.
		String lv = (lastViewed == null) ? "0" : lastViewed;
		return U.concatenate(
				musId, dataSeparator, 
				objId, dataSeparator,
				lv, dataSeparator,
				(isFp?KEY_YES : "n"), dataSeparator,
				(isFav?KEY_YES : "n"));
	}
}
