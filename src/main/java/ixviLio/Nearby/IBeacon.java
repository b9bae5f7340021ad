/*
 * Holds one iBeacon's identity (UUID, major, minor, transmit power) together with its signal
 * history and the database records linked to it. Each sighting goes through setRssi, which clamps
 * sudden jumps and stores the sample with its time. setupDistance later drops samples older than
 * five seconds before the latest sighting, blends the rest into a smoothed RSSI and turns it into
 * metres with calculateAccuracy. checkAndSetupNearbyInfo and checkAndSetupMiclocInfo look the
 * beacon up for the current musId, which must be set first, and copy the stored object id, radius
 * or location id; tag, name and icon are then loaded from those ids. Equality uses only UUID,
 * major and minor.
 */
package ixviLio.Nearby;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import ixviLio.Action.ActionHandler;
import ixviLio.Const;
import ixviLio.Data.IxviLioDb;
import ixviLio.Data.ObjContent;
import ixviLio.License.PlayStoreLicense;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.BleCantGetDistanceException;
import ixviLio.Util.Exception.TagHasNoObjectException;
import ixviLio.Util.Exception.TagNotAllowedException;
import ixviLio.Util.Others.Conversion;
import ixviLio.jenwen.kidcards.free.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * The class to store iBeacon information. 
 */
public class IBeacon implements NearbyIF {
	/**
	 * Default radius for both the nearby and the microlocation checks until a stored record
	 * supplies its own value.
	 */
	public static final int RADIUS = 1; // m
	public static final int VALID_DIST_MULTIPLIER = 2;
	/**
	 * Samples older than this, measured back from the latest sighting rather than from the current
	 * time, are dropped by setupDistance.
	 */
	public static final long VALID_RSSI_PERIOD = 5 * 1000; // ms 
	/**
	 * A new reading that differs from the last smoothed RSSI by more than this is pulled back by
	 * this amount before it is stored.
	 */
	public static final int RSSI_MAX_DELTA = 25; // decibels	
	/**
	 * The two weights add up to 1: the latest sample counts for 40% and the mean of all valid
	 * samples for 60%.
	 */
	private static final float RSSI_FACTOR_A = 0.4f;
	private static final float RSSI_FACTOR_B = 0.6f;
	
	private final int type = NearbyIF.OBJ;
	private final String UUID;	
	private final int major;
	private final int minor;
	private final int txPower;
	/**
	 * -1 means no smoothed value yet, and while it stays -1 setRssi applies no clamping.
	 */
	private int rssi = -1;
	private int rssiRaw = -1;
	private int rssiDelta = 0;
	private long timestamp;
	private long count;
	/**
	 * Distance in metres, or -1 while it is unknown.
	 */
	private double distance = -1;
	/**
	 * Clamped samples with their arrival times. setupDistance adds to and removes from this list.
	 */
	private final ArrayList<Rssi> listRssi = new ArrayList<>();
	
	// Ignored devices are skipped when distances are updated
	private boolean isIgnore = false;
	
	// For nearby 
	private boolean isNearby = false;
	private String musId;
	private String objId;
	private String tagId;
	private String tagIdFormatted;
	private String btDeviceName;
	private String name;
	private Bitmap icon;
	private int radiusNearby = RADIUS;
	
	// For microlocation
	private boolean isMicLoc = false;
	private int radiusMicloc = RADIUS;	
	private String miclocId;
	
	/**
	 * Constructor
	 * @param UUID From iBeacon buffer
	 * @param major From iBeacon buffer
	 * @param minor From iBeacon buffer
	 * @param txPower From iBeacon buffer
	 */
	public IBeacon(String UUID, int major, int minor, int txPower) {
		// A 32-character UUID is 16 bytes written as hex, matching what the byte-array constructor
		// extracts.
		if (UUID == null || UUID.length() != 32)
			throw new InvalidParameterException();
		this.UUID = UUID;
		this.major = major;
		this.minor = minor;
		this.txPower = txPower;
	}
	
	/**
	 * Constructor
	 * @param record From iBeacon buffer
	 */
	public IBeacon(byte[] record) {
		// The offsets below are positions in the hex string: 18 to 50 gives the 32 UUID
		// characters, then 4 characters each for major and minor and 2 for the power byte.
		String hexstr = Conversion.toHexString(record);
		this.UUID = hexstr.substring(18, 50);
		this.major = Integer.valueOf(hexstr.substring(50, 54), 16);
		this.minor = Integer.valueOf(hexstr.substring(54, 58), 16);
		// The power byte is a signed dBm value: 0xC5 (197) gives 197 - 256 = -59.
		this.txPower = Integer.valueOf(hexstr.substring(58, 60), 16) - 256;		
	}
	
	public void setBluetoothDeviceName(String name) {
		this.btDeviceName = name;
	}
	
	public void setMusId(String musId) {
		this.musId = musId;
	}
	
	/**
	 * Updates the sighting time and count on every call, then stores a possibly clamped sample.
	 * Example: if the last smoothed RSSI is -60 and -95 arrives, the delta is -35, so -95 + 25 =
	 * -70 is stored, while rssiRaw keeps -95.
	 */
	public void setRssi(int rssi) {
		timestamp = System.currentTimeMillis();
		count++;
		rssiRaw = rssi;
		int limited = rssi;
		if (this.rssi != -1) {
			rssiDelta = rssi - this.rssi;
			if (rssiDelta > RSSI_MAX_DELTA) {
				limited = rssi - RSSI_MAX_DELTA;
			} else if (rssiDelta < -RSSI_MAX_DELTA) {
				limited = rssi + RSSI_MAX_DELTA;
			}
		}
		listRssi.add(new Rssi(limited, timestamp));
	}
	
	/**
	 * Must run after setRssi has set timestamp, because sample ages are taken from it. If
	 * calculateAccuracy throws, the previous distance is kept.
	 */
	public void setupDistance() {
		// Drop expired Rssi from the list and sum the valid ones
		int rssiSum = 0;
		// Iterates over a copy so that samples can be removed from the real list inside the loop.
		for (final Rssi sample : new ArrayList<Rssi> (listRssi)) {
			final long age = timestamp - sample.t;
			if (age > VALID_RSSI_PERIOD) 
				this.listRssi.remove(sample);
			else
				rssiSum += sample.val;
		}
		
		final int size = this.listRssi.size();
		if (size == 1) {
			this.rssi = this.listRssi.get(0).val;
			try {
				this.distance = calculateAccuracy(this.rssi, this.txPower);
			} catch (BleCantGetDistanceException e) {
			}
		} else if (size > 1) {
			final int a = this.listRssi.get(size - 1).val; 
			// Integer mean of the kept samples. Example: -60, -70 and -80, with -80 the latest,
			// give b = -70 and rssi = (int)(0.4*-80 + 0.6*-70) = -74.
			final int b = rssiSum / size;
			this.rssi = (int) ((RSSI_FACTOR_A * a) + (RSSI_FACTOR_B * b));
			try {
				this.distance = calculateAccuracy(this.rssi, this.txPower);
			} catch (BleCantGetDistanceException e) {
			}
		} else {
			// With every sample expired, both values go back to their unknown markers, and
			// isInRadiusNearby and isInRadiusMicloc then report false.
			this.rssi = -1;
			this.distance = -1;
		}
	}
	
	/**
	 * Returns whether the database knows this beacon for the current musId. On a match, objId is
	 * copied before setupTagId and setupName run, because both read it.
	 */
	public boolean checkAndSetupNearbyInfo(Activity a, int lang, int substring) {
		final IBeacon known = IxviLioDb.hasIBeacon(a, UUID, major, minor, txPower, musId);
		if (known != null) {
			this.isNearby = true;
			this.radiusNearby = known.getRadiusNearby();
			this.objId = known.getObjId();
			this.setupTagId(a, substring);
			this.setupName(a, lang);
		}
		return known != null;
	}
	
	/**
	 * The tag id is fetched only once and then reused. The formatted form keeps characters from
	 * substring up to 4. With no tag it becomes 4 - substring spaces, so the column width stays
	 * the same; for example, substring 1 gives three spaces. Any exception leaves tagIdFormatted
	 * unchanged.
	 */
	private void setupTagId(Activity a, int substring) {
		try {
			if (this.tagId == null)
				this.tagId = IxviLioDb.getTagId(a, this.musId, this.objId);
			if (this.tagId != null)
				this.tagIdFormatted = this.tagId.substring(substring, 4);
			else {
				if (substring == 0)
					this.tagIdFormatted = "    ";
				else if (substring == 1)
					this.tagIdFormatted = "   ";
				else if (substring == 2)
					this.tagIdFormatted = "  ";
				else if (substring == 3)
					this.tagIdFormatted = " ";
				else
					this.tagIdFormatted = "";
			}
		} catch (Exception e) {
		}

	}
	
	/**
	 * Without both ids, name stays null and getName falls back to the Bluetooth device name.
	 */
	public void setupName(Activity a, int lang) {
		try {
			if (this.musId != null && this.objId != null)
				this.name = ObjContent.getNameInAnyLang(a, this.musId, this.objId, lang);
		} catch (Exception e) {
			U.dumpException(a, e);
		}
	}

	/**
	 * On failure the error is logged and the previous icon is kept.
	 */
	public void setupIcon(Activity a) {
		try {
			final ObjContent oc = new ObjContent(a, musId, objId);
			icon = oc.getIcon();
		} catch (Exception e) {
			U.dumpException(a, e);
		}
	}
	
	public void setObjIdAndRadius(String objId, int radius) {
		this.objId = objId;
		this.radiusNearby = radius;
	}
	
	public boolean isInRadiusNearby() {
		// Distance in metres compared with radiusNearby; the > 0 check excludes the unknown value
		// -1.
		return this.distance <= this.radiusNearby && this.distance > 0;
	}
	
	/**
	 * On a match, copies the stored location id and radius into this instance and marks it as a
	 * microlocation beacon.
	 */
	public boolean checkAndSetupMiclocInfo(Activity a) {
		final IBeacon known = IxviLioDb.hasMicroLocationId(a, UUID, major, minor, txPower, musId);
		if (known != null) {
			this.isMicLoc = true;
			this.setMicLocIdAndRadius(known.miclocId, known.radiusMicloc);
		}
		return known != null;
	}
	
	public void setMicLocIdAndRadius(String miclocId, int radius) {
		this.miclocId = miclocId;
		this.radiusMicloc = radius;
	}
	
	public boolean isInRadiusMicloc() {
		// The radius is in centimetres; an unknown distance (-1) is in no radius.
		return this.distance > 0 && (int) (this.distance * 100) <= this.radiusMicloc;
	}

	public void setIsIgnore(boolean b) {
		this.isIgnore = b;
	}
	
	public String getBluetoothDeviceName() {
		return this.btDeviceName;
	}
	
	public String getUUID() {
		return this.UUID;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getTxPower() {
		return txPower;
	}

	public int getRssi() {
		return rssi;
	}

	public int getRssiRaw() {
		return rssiRaw;
	}

	public int getRssiDelta() {
		return rssiDelta;
	}

	public long getLastFoundTime() {
		return timestamp;
	}

	public long getCount() {
		return count;
	}

	public double getDistance() {
		return distance;
	}

	public String getReadableDistance() {
		return toDistanceForUI(this.distance);
	}
	
	public boolean isIgnore() {
		return this.isIgnore;
	}
	
	public boolean isMicLoc() {
		return this.isMicLoc;
	}
	
	public boolean isNearby() {
		return this.isNearby;
	}
	
	public int getRadiusNearby() {
		return this.radiusNearby;
	}
	
	/**
	 * Key made of the musId and the objId, joined by a hyphen.
	 */
	public String getNearbyId() {
		return U.concatenate(musId, "-", objId);
	}
	
	public int getType() {
		return this.type;
	}
	
	public String getMusId() {
		return this.musId;
	}
	
	public String getObjId() {
		return this.objId;
	}

	public String getTagId() {
		return this.tagId;
	}
	
	public String getTagIdFormatted() {
		return this.tagIdFormatted;
	}
	
	public String getName() {
		return this.name == null ? this.btDeviceName : this.name;
	}
	
	public Bitmap getIcon() {
		return this.icon;
	}
	
	public int getIconDefaultResource() {
		return R.drawable.icon_ibeacon;
	}
	
	/**
	 * Uses the musId from Const, not this beacon's field. A tag that is not allowed opens the
	 * paid-version prompt, and a tag with no object shows a toast.
	 */
	public void onNearClicked(Activity a, Handler handler) {
		try {
			final String musId = Const.getMusId(a);
			Const.startActivityObj(a, ActionHandler.actionViewObj(a, musId, objId, tagId, ActionHandler.SOURCE_NUM, true));
		} catch (final TagNotAllowedException e) {
			PlayStoreLicense.popupGetPaidVersionPrompt(a);
		} catch (final TagHasNoObjectException e) {
			Msg.toast(a, R.array.msg_ObjectNotFound);
		}
	}
	
	public int getRadiusMicloc() {
		return this.radiusMicloc;
	}
	
	public String getMicroLocationId() {
		return this.miclocId;
	}
	
	/**
	 * The identity used by equals: txPower, RSSI and database fields play no part, so a fresh
	 * parse of the same beacon matches an entry already in a list.
	 */
	public String toIdentifier() {
		return U.concatenate(UUID, "-", major, "-", minor);
	}
	
	public String toString() {
		return U.concatenate(major, "-", minor, "_", txPower, "_", rssi, "_", toDistanceForDebug(distance));
	}
	
	public boolean equals(Object o) {
		return o instanceof IBeacon && this.toIdentifier().contentEquals(((IBeacon) o).toIdentifier());
	}
	
	/**
	 * @param rssi with a negative value
	 * @param txPower of another device
	 * @return distance in meters
	 */
	public static double calculateAccuracy(int rssi, int txPower) throws BleCantGetDistanceException {
	    if (rssi == 0)
	    	throw new BleCantGetDistanceException();
	    // Both values are negative dBm, so ratio is positive. Example with txPower -59: rssi -50
	    // gives 0.847^10 ≈ 0.19 m, rssi -59 gives 1.01 m, and rssi -70 gives 0.89976*1.186^7.71 +
	    // 0.111 ≈ 3.47 m.
	    double ratio = rssi * 1.0 / txPower;
	    if (ratio < 1.0) {
	        return Math.pow(ratio, 10);
	    }
	    else {
	        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
	    }
	}
	
	/**
	 * Turns the dB loss into a linear power ratio and takes its square root, which is the
	 * inverse-square distance in units of the reference distance. Example: txPower -59 and rssi
	 * -79 give 20 dB, 100 and then 10.
	 */
	public static double getRange(int txPower, int rssi) {
	    final double ratio_db = txPower - rssi;
	    final double ratio_linear = Math.pow(10, ratio_db / 10);
	    return Math.sqrt(ratio_linear);
	}
	
	/**
	 * Removes the decimal point from the number's text, then re-inserts it after the digits of the
	 * integer part and keeps one decimal. Examples: 3.47 becomes "3.4\nm", 12.5 becomes "12.5\nm",
	 * 250.0 becomes "250\nm" and 1500.0 becomes "1.5\nkm". A negative distance gives an empty
	 * string.
	 */
	private static String toDistanceForUI(double distance) {
		if (distance < 0)
			return "";
		int units = 0;
		int scale = 0;
		final StringBuilder sOut = new StringBuilder();
		sOut.append(distance);
		sOut.deleteCharAt(sOut.toString().indexOf(".", 0));
		// Padding to at least three digits keeps the later insert and delete within range; for
		// example, "1.0" becomes "10", then "100", and finally "1.0".
		if (sOut.length() == 2)
			sOut.append("0");
		else if (sOut.length() == 1)
			sOut.append("00");
		else if (sOut.length() == 0)
			sOut.append("000");

		String unit = "";
		if (distance < 1000) {
			scale = (int) distance;
			unit = "\nm";
		} else {
			scale = (int) (distance / 1000);
			unit = "\nkm";
		}

		// From 100 up, only the whole number is shown, with no decimals.
		if (scale > 99) {
			units = 0;
			sOut.delete(0, sOut.length());
			sOut.append(scale);
		} else if (scale > 9) {
			units = 2;
			sOut.insert(units, ".");
			sOut.delete(units + 2, sOut.length());
		} else {
			units = 1;
			sOut.insert(units, ".");
			sOut.delete(units + 2, sOut.length());
		}
		sOut.append(unit);
		return sOut.toString();
	}

	/**
	 * Same formatting as toDistanceForUI, but the unit is not put on a new line, so it fits into
	 * the one-line toString.
	 */
	private static String toDistanceForDebug(double distance) {
		if (distance < 0)
			return "";
		int units = 0;
		int scale = 0;
		final StringBuilder sOut = new StringBuilder();
		sOut.append(distance);
		sOut.deleteCharAt(sOut.toString().indexOf(".", 0));
		if (sOut.length() == 2)
			sOut.append("0");
		else if (sOut.length() == 1)
			sOut.append("00");
		else if (sOut.length() == 0)
			sOut.append("000");

		String unit = "";
		if (distance < 1000) {
			scale = (int) distance;
			unit = "m";
		} else {
			scale = (int) (distance / 1000);
			unit = "km";
		}

		if (scale > 99) {
			units = 0;
			sOut.delete(0, sOut.length());
			sOut.append(scale);
		} else if (scale > 9) {
			units = 2;
			sOut.insert(units, ".");
			sOut.delete(units + 2, sOut.length());
		} else {
			units = 1;
			sOut.insert(units, ".");
			sOut.delete(units + 2, sOut.length());
		}
		sOut.append(unit);
		return sOut.toString();
	}
}
