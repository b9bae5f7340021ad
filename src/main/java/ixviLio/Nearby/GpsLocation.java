/*
 * Holds one nearby point, either a site or an object, with its parsed coordinates, radius and
 * distance, and serves it to the nearby list through NearbyIF. The constructor stores only one of
 * musId and objId. setupInfo fills in the other: a fixed objId for a site, or the current musId
 * from Const for an object. Identity checks and setupName therefore depend on setupInfo having run
 * first. setupName, setupIcon and setupIconAndMapMarker load the name, icon and marker from
 * SiteContent or ObjContent, logging failures and leaving those fields unchanged. A tap either
 * sends a check-in request to the handler or opens the object screen.
 */
package ixviLio.Nearby;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import ixviLio.Action.ActionHandler;
import ixviLio.Action.SiteToCheckin;
import ixviLio.Const;
import ixviLio.Data.ObjContent;
import ixviLio.Data.SiteContent;
import ixviLio.License.PlayStoreLicense;
import ixviLio.Util.DosaMix.ImageUtil;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.TagHasNoObjectException;
import ixviLio.Util.Exception.TagNotAllowedException;
import ixviLio.jenwen.kidcards.free.R;

public class GpsLocation implements NearbyIF {
	// SITE or OBJ (point of interest)
	private int type = NearbyIF.OBJ;
	/**
	 * tagId is set only through setTagId. It takes part in equality but not in getNearbyId.
	 */
	private String musId, objId, tagId;
	/**
	 * Display form of tagId. It stays null until setTagIdFormatted succeeds once.
	 */
	private String tagIdFormatted;
	private final double lat, lng;
	private final float radius;
	private String name;
	private Bitmap icon = null;
	private Bitmap marker = null;
	private double distance; // in meter

	/**
	 * The id goes to musId for type SITE and to objId for type OBJ; any other type leaves both null.
	 * Coordinates and radius must parse as numbers, or the constructor throws.
	 */
	public GpsLocation(final int type, final String objIdOrSiteId,
			final String lat, final String lng, final String radius) {
		this.type = type;
		if (type == NearbyIF.SITE) {
			this.musId = objIdOrSiteId;
		} else if (type == NearbyIF.OBJ) {
			this.objId = objIdOrSiteId;
		}
		this.lat = Double.parseDouble(lat);
		this.lng = Double.parseDouble(lng);
		this.radius = Float.parseFloat(radius);
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	/**
	 * Not computed in this class. It stays 0 until set, which getReadableDistance shows as
	 * "0.00\nm".
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	@Override
	public String getNearbyId() {
		// Built from the site and object ids only, so two locations that differ just in tagId
		// share a nearby id but are not equal.
		return U.concatenate(musId, "-", objId);
	}

	private String toIdentifier() {
		return U.concatenate(musId, "-", objId, "-", tagId);
	}

	@Override
	public String toString() {
		return U.concatenate(musId, "-", objId, "-", tagId,
				" (" + lat, ", " + lng, ", " + radius, ")");
	}

	@Override
	public boolean equals(Object object) {
		boolean isSame = false;
		// Compares the musId-objId-tagId strings only, so coordinates, radius and type play no
		// part. Both sides need setupInfo done for the ids to be complete.
		if (object != null && object instanceof GpsLocation) {
			isSame = this.toIdentifier().contentEquals(
					((GpsLocation) object).toIdentifier());
		}
		return isSame;
	}

	@Override
	public void onNearClicked(Activity activity, Handler handler) {
		// Only type SITE is handled as a site; every other type opens as an object. A disallowed tag
		// offers the paid version, and a tag without an object shows a toast.
		if (type == NearbyIF.SITE) {
			SiteToCheckin siteInfo = new SiteToCheckin(
					Const.getSvrIp(activity), Const.getSvrRoot(activity), musId);
			Msg.sendMessage(handler, ActionHandler.msg_TryCheckin, siteInfo);
		} else {
			try {
				Bundle bundle = ActionHandler.actionViewObj(activity, musId,
						objId, tagId, ActionHandler.SOURCE_NUM, true);
				Const.startActivityObj(activity, bundle);
			} catch (TagNotAllowedException e) {
				PlayStoreLicense.popupGetPaidVersionPrompt(activity);
			} catch (TagHasNoObjectException e) {
				Msg.toast(activity, R.array.msg_ObjectNotFound, new Object[0]);
			}
		}
	}

	public void setupInfo(Activity activity) {
		if (type == NearbyIF.SITE) {
			// A site is given the fixed object id "000000", so its composite ids include an object
			// part.
			this.objId = "000000";
		} else if (type == NearbyIF.OBJ) {
			// An object takes the site id currently stored in Const.
			this.musId = Const.getMusId(activity);
		}
	}

	public void setTagIdFormatted(int shouldSubString) {
		try {
			if (tagId != null) {
				// Keeps the characters from shouldSubString up to index 4, so tagId "0123" with 1
				// gives "123". If tagId is shorter than 4 characters, or the index lies outside
				// 0..4, substring throws and the catch below swallows it.
				tagIdFormatted = tagId.substring(shouldSubString, 4);
			} else {
				// if no tagId, write as you had 4 digit
				if (shouldSubString == 0) {
					// Without a tag, the text gets 4 - shouldSubString spaces so its width matches
					// a tagged one. Values outside 0..3 give an empty string.
					tagIdFormatted = "    ";
				} else if (shouldSubString == 1) {
					tagIdFormatted = "   ";
				} else if (shouldSubString == 2) {
					tagIdFormatted = "  ";
				} else if (shouldSubString == 3) {
					tagIdFormatted = " ";
				} else {
					tagIdFormatted = "";
				}
			}
		} catch (Exception e) {
			// tagId too short for the requested range: keep previous value
		}
	}

	public void setupName(Activity activity, int lang) {
		try {
			// A name is looked up only when the needed ids are present. Otherwise name keeps its
			// previous value.
			if (type == NearbyIF.SITE) {
				if (musId != null) {
					SiteContent data = new SiteContent(activity, musId);
					name = data.getNameInAnyLang(activity, lang);
				}
			} else if (type == NearbyIF.OBJ) {
				if (musId != null && objId != null) {
					name = ObjContent.getNameInAnyLang(activity, musId, objId,
							lang);
				}
			}
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
	}

	public void setupIcon(Activity activity) {
		try {
			if (type == NearbyIF.OBJ) {
				ObjContent media = new ObjContent(activity, musId, objId);
				icon = media.getIcon();
			} else if (type == NearbyIF.SITE) {
				SiteContent site = new SiteContent(activity, musId);
				icon = site.getIcon();
			}
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
	}

	public void setupIconAndMapMarker(Activity activity) {
		try {
			if (type == NearbyIF.OBJ) {
				ObjContent media = new ObjContent(activity, musId, objId);
				icon = media.getIcon();
			} else if (type == NearbyIF.SITE) {
				SiteContent site = new SiteContent(activity, musId);
				icon = site.getIcon();
			}

			// The marker is built from the loaded icon, so it stays null when there is no icon. If
			// marker creation throws, the icon already loaded is kept.
			if (icon != null) {
				marker = ImageUtil.makeMapMarker(activity, icon, 1);
			}
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public float getRadius() {
		return radius;
	}

	public double getDistance() {
		return distance;
	}

	@Override
	public String getReadableDistance() {
		return toDistanceForUI(distance);
	}

	@Override
	public int getType() {
		return type;
	}

	public String getMusId() {
		return musId;
	}

	public String getObjId() {
		return objId;
	}

	public String getSiteAndObjId() {
		return U.concatenate(musId, "-", objId);
	}

	public String getTagId() {
		return tagId;
	}

	@Override
	public String getTagIdFormatted() {
		return tagIdFormatted;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Bitmap getIcon() {
		return icon;
	}

	public Bitmap getMarker() {
		return marker;
	}

	@Override
	public int getIconDefaultResource() {
		// Every type other than SITE gets the point-of-interest icon.
		return (this.type == NearbyIF.SITE) ? R.drawable.icon_site
				: R.drawable.icon_poi;
	}

	// ======== static =============
	/**
	 * Distance text for display, value and unit on separate lines, e.g.
	 * "12.3\nkm", "123\nm". Returns "" for a negative distance.
	 * 
	 * @param meter
	 * @return
	 */
	private static String toDistanceForUI(final double meter) {
		if (meter < 0) {
			return "";
		}

		String symbol = "";
		int num = 0;

		// Starts from the decimal text of the distance with its point removed, leaving only the
		// digits: 12345.6 becomes "123456".
		StringBuilder sb = new StringBuilder();
		sb.append(meter);
		int idx = sb.toString().indexOf(".", 0);
		sb.deleteCharAt(idx);

		// pad to at least 3 digits
		if (sb.length() == 2) {
			// Padding keeps the insert and delete below in range. For example, 5.0 gives "50", is
			// padded to "500", and ends as "5.00\nm".
			sb.append("0");
		} else if (sb.length() == 1) {
			sb.append("00");
		} else if (sb.length() == 0) {
			sb.append("000");
		}

		// Below 1000 the whole metres choose the format, and from 1000 on the whole kilometres do.
		// In both cases the digits in sb come from the metre value.
		if (meter < 1000) {
			num = (int) (meter);
			symbol = "\nm";
		} else {
			num = (int) (meter / 1000);
			symbol = "\nkm";
		}

		// Three or more whole digits replace the text with the integer, so 123.0 gives "123\nm".
		// Two whole digits keep one decimal, so 12345.6 gives "12.3\nkm". One whole digit keeps
		// two decimals, so 1500.0 gives "1.50\nkm".
		if (num > 99) {
			int len = sb.length();
			sb.delete(0, len);
			sb.append(num);
		} else if (num > 9) {
			sb.insert(2, ".");
			sb.delete(4, sb.length());
		} else {
			sb.insert(1, ".");
			sb.delete(4, sb.length());
		}
		sb.append(symbol);
		return sb.toString();
	}

}
