/*
 * A heading row for the nearby list: its type is always SEPARATOR, so the adapter draws only its
 * name and the dialog ignores taps. The constructor names it SITE, CONTENT (for OBJ or TAG) or
 * ACTION; any other code leaves the name null, and every other getter returns null or -1.
 */
package ixviLio.Nearby;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

public class NearbySeparator implements NearbyIF {
	private String name;
	private final int type = NearbyIF.SEPARATOR;

	public NearbySeparator(final int typeOfChild){
		if(typeOfChild == NearbyIF.SITE){ name = "SITE";
		} else if (typeOfChild == NearbyIF.OBJ ||
				typeOfChild == NearbyIF.TAG ){ name = "CONTENT";
		} else if (typeOfChild == NearbyIF.ACTION){ name = "ACTION";
		}
	}
	
	@Override public String getTagIdFormatted(){ return null; }
	@Override public Bitmap getIcon() { return null; }
	@Override public String getReadableDistance() { return null; }
	@Override public int getIconDefaultResource() { return -1; }
	@Override public void onNearClicked(Activity activity, Handler handler) { }
	@Override public int getType(){ return type; }	
	@Override public String getName() { return name; }
	@Override public String getNearbyId() { return null; }
}
