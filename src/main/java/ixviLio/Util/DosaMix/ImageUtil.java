package ixviLio.Util.DosaMix;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import ixviLio.jenwen.kidcards.free.R;

import java.io.File;

public class ImageUtil {
	public static final int MAP_MARKER_ICON_BOUNDING_BOX = 80;
	public static final int MAP_MARKER_ICON_PADDING = 10;
	public static final int MAP_MARKER_W = 100;
	public static final int MAP_MARKER_H = 140;
	
	/**
	 * Calculate the scaling ratio of the bitmap.
	 */
	public static int calculateScale_NIU(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int scale = 1;
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Divides the shorter side by its bound, and the result need not be a power of two.
		// Example: width 1000, height 500, bounds 200x200 gives round(2.5) = 3.
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				scale = Math.round((float) height / (float) reqHeight);
			} else {
				scale = Math.round((float) width / (float) reqWidth);
			}
		}
		
		
		return scale;
	}
	
	/**
	 * Takes height before width, the reverse of calculateScale_NIU. A bound of zero or less is
	 * ignored; with both ignored the scale is 1.
	 */
	public static int calculateScale(BitmapFactory.Options options, int targetHeight, int targetWidth) {
		int scale = 1;

		if (targetHeight>0 && targetWidth>0) {
			int targetMax = Math.max(targetHeight, targetWidth);
			int optionMax = Math.max(options.outHeight, options.outWidth);
			
			// The exponent is log2(optionMax / targetMax) rounded to the nearest integer, so the
			// scale is the nearest power of two and the result may be larger or smaller than the
			// target. Example: a 2000x1500 image in a 300x300 box gives 2.74, rounded to 3, so
			// scale 8 decodes to 250x188. A ratio under about 1.41 rounds to 0 and keeps scale 1.
			if (options.outHeight > targetHeight || options.outWidth > targetWidth) {
				//Power of two closest to the downscaling ratio
				scale = (int) Math.pow(2, (int) Math.round(Math.log(targetMax / (double) optionMax) / Math.log(0.5)));
			}
		} else if (targetHeight>0 && targetWidth<=0) {
			if (options.outHeight>targetHeight) {
				scale = (int) Math.pow(2, (int) Math.round(Math.log(targetHeight / (double) options.outHeight) / Math.log(0.5)));
			}
		} else if (targetHeight<=0 && targetWidth>0) {
			if (options.outWidth>targetWidth) {
				scale = (int) Math.pow(2, (int) Math.round(Math.log(targetWidth / (double) options.outWidth) / Math.log(0.5)));
			}
		}
		
		return scale;
	}
	
	/**
	 * Calculate scale using filepath. If filepath may not exist, should use calculateScale(Options options, int maxHeight, int maxWidth).
	 * @param filepath
	 * @param maxHeight bounding box
	 * @param maxWidth  bounding box
	 * @return the scale, 1 if filepath is null
	 */
	public static int calculateScale(String filepath, int maxHeight, int maxWidth) {
		int scale = 1;
		
		if (filepath==null) {
			return scale;
		}
		
		// Get bitmap bounds - using inJustDecodeBounds=true to avoid allocating memory
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds are read only when both limits are positive; otherwise the scale stays 1.
        if (maxHeight>0 && maxWidth>0) {
        	options.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(filepath, options);
        	scale = calculateScale(options, maxHeight, maxWidth);
        }
        
		return scale;
	}
	
	/**
	 * Load file into bitmap.
	 * @param filepath
	 * @param scale
	 * @return
	 * @throws OutOfMemoryError
	 */
	public static Bitmap loadBitmap(String filepath, int scale) throws OutOfMemoryError {
		Bitmap bitmap = null;
		
		if (filepath != null) {
			File f = new File(filepath);
			if (f!=null && f.exists()) {
				// A scale below 1 is raised to 1 so inSampleSize stays valid.
				if (scale<1) scale = 1;
				
				BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inSampleSize = scale;
		        options.inJustDecodeBounds = false;
		        
			    bitmap = BitmapFactory.decodeFile(filepath, options);
			}
		}
		
		return bitmap;
	}
	
	/** Number of retry when fails to load image */
	public static int LOAD_IMAGE_RETRY = 2;
	
	/**
	 * Load resource into bitmap. If OutofMemoryError catched, adjust scale and retry.
	 * @param res
	 * @param resID
	 * @return The bitmap or null
	 */
	public static Bitmap loadBitmap(Resources res, int resID) {
		return loadBitmap(res, resID, 0, 0, LOAD_IMAGE_RETRY);
	}
	
	public static Bitmap loadBitmap(Resources res, int resID, int maxHeight, int maxWidth) {
		return loadBitmap(res, resID, maxHeight, maxWidth, LOAD_IMAGE_RETRY);
	}
	
	/**
	 * Load resource into bitmap. If OutofMemoryError catched, adjust scale and retry.
	 * @param res
	 * @param resID
	 * @param maxHeight bounding box
	 * @param maxWidth bounding box
	 * @param retry number of retry
	 * @return The bitmap or null
	 */
	public static Bitmap loadBitmap(Resources res, int resID, int maxHeight, int maxWidth, int retry) {
		Bitmap bitmap = null;
		int scale = 1;
		
		// Get bitmap bounds - using inJustDecodeBounds=true to avoid allocating memory
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Both limits must be positive here, unlike the file version, which accepts a single
        // limit.
        if (maxHeight>0 && maxWidth>0) {
        	options.inJustDecodeBounds = true;
        	BitmapFactory.decodeResource(res, resID, options);
        	scale = calculateScale(options, maxHeight, maxWidth);

	        options.inSampleSize = scale;
	        options.inJustDecodeBounds = false;
        }
        
        // Decode the bitmap resources
        int maxTries = retry + 1;
        // maxTries is retry + 1 and the check follows the decode, so at least one decode happens
        // even for a negative retry. Each OutOfMemoryError doubles inSampleSize: with retry 2 and
        // scale 2 the tries run at 2, 4 and 8. A null result without an error is retried at the
        // same scale.
        int tries = 0;
        while (bitmap==null) {
        	try {
				bitmap = BitmapFactory.decodeResource(res, resID, options);
			} catch (OutOfMemoryError e) {
				scale *= 2;
				options.inSampleSize = scale;
			}
			tries++;
			if (tries>=maxTries) break;
        }
        
		return bitmap;
	}
	
	/**
	 * Load file into bitmap. If OutofMemoryError catched, adjust scale and retry.
	 * @param filepath
	 * @return The bitmap or null
	 */
	public static Bitmap loadBitmap(String filepath) {
		return loadBitmap(filepath, 0, 0, LOAD_IMAGE_RETRY);
	}
	
	public static Bitmap loadBitmap(String filepath, int maxHeight, int maxWidth) {
		return loadBitmap(filepath, maxHeight, maxWidth, LOAD_IMAGE_RETRY);
	}
	
	/**
	 * Load file into bitmap. If OutofMemoryError catched, adjust scale and retry.
	 * @param filepath
	 * @param maxHeight bounding box - target height
	 * @param maxWidth bounding box - target width
	 * @param retry number of retry
	 * @return The bitmap or null
	 */
	public static Bitmap loadBitmap(String filepath, int maxHeight, int maxWidth, int retry) {
		Bitmap bitmap = null;
		
		if (filepath != null) {
			File f = new File(filepath);
			if (f!=null && f.exists()) {
				int scale = 1;
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Either limit alone is enough; calculateScale then fits only that side.
				if (maxHeight>0 || maxWidth>0) {
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filepath, options);
					scale = calculateScale(options, maxHeight, maxWidth);
					
					options.inSampleSize = scale;
					options.inJustDecodeBounds = false;
				}
				
		        int maxTries = retry + 1;
		        int tries = 0;
		        while (bitmap==null) {
		        	try {
						bitmap = BitmapFactory.decodeFile(filepath, options);
					} catch (OutOfMemoryError e) {
						scale *= 2;
						options.inSampleSize = scale;
					}
					tries++;
					if (tries>=maxTries) break;
		        }
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Creates map marker with the given icon at resolution of MAP_MARKER_W x MAP_MARKER_H, at MDPI.
	 * @param activity
	 * @param icon
	 * @param downscale : 1,2,4,8 etc
	 * @return a map marker image
	 */
	public static Bitmap makeMapMarker(Activity activity, Bitmap icon, int downscale) {
		Bitmap bmOverlay = null;
		if (icon == null) return bmOverlay;
		
		// Any failure, including a null background bitmap, is caught and leaves null as the
		// result.
		try {
			//Scale the icon bitmap
			int hMax = MAP_MARKER_ICON_BOUNDING_BOX / downscale;
			int h1 = icon.getHeight(), w1 = icon.getWidth();
			Bitmap bitmap;
			int scaledSize;
			if (h1 > w1) {
				// The longer side is fitted to hMax and the other kept in proportion. Example: a
				// 60 tall, 30 wide icon at hMax 40 gives scaledSize 20, so it becomes 20 wide by
				// 40 tall.
				scaledSize = hMax * w1 / h1;
				bitmap = Bitmap.createScaledBitmap(icon, scaledSize, hMax, true);
			} else {
				scaledSize = hMax * h1 / w1;
				bitmap = Bitmap.createScaledBitmap(icon, hMax, scaledSize, true);
			}
	
			//Draw the icon over the marker background
			Bitmap bg = loadBitmap(activity.getResources(), R.drawable.gps_bg);
			bg = Bitmap.createScaledBitmap(bg, MAP_MARKER_W / downscale, MAP_MARKER_H / downscale, true);
			bmOverlay = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), bg.getConfig());
			Canvas canvas = new Canvas(bmOverlay);
			Matrix m = new Matrix();
			// delta centres the shorter side inside the hMax box; in the example above it is (40 -
			// 20) / 2 = 10, giving an offset of (15, 5).
			int delta = (hMax - scaledSize) / 2;
			int padding = MAP_MARKER_ICON_PADDING / downscale;
			if (h1 > w1) {
				m.setTranslate(padding + delta, padding);
			} else {
				m.setTranslate(padding, padding + delta);
			}
			
			// The background is drawn first so the icon lands on top.
			canvas.drawBitmap(bg, new Matrix(), null);
			canvas.drawBitmap(bitmap, m, null);
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
		return bmOverlay;
	}
	
	/**
	 * Creates a default map marker at resolution of MAP_MARKER_W x MAP_MARKER_H, at MDPI.
	 * @param activity
	 * @return a default map marker icon
	 */
	public static Bitmap makeDefaultMapMarker(Activity activity) {
		Bitmap marker = null;
		//poi_object.png , icon
		Bitmap icon = ImageUtil.loadBitmap(activity.getResources(), R.drawable.poi_object);
		if (icon!=null) marker = makeMapMarker(activity, icon, 1);
		
		return marker;
	}
}
