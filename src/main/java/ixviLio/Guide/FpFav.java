/*
 * Keeps footprint and favorite records in a text file, one FpFavData line per record, and offers a
 * dialog that wipes them. Each Context overload resolves the file with Const.getFpFavFile and
 * calls the File overload, which holds the logic. Lookups scan lines for the
 * FpFavData.toLinePrefix of a pair; add appends a line, while saveAsFav and clear load the
 * records, change them in memory and rewrite the file through save. Every reader skips blank
 * lines, so stray empty lines left by add are harmless.
 */
package ixviLio.Guide;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import ixviLio.Const;
import ixviLio.Util.Andr.TextViewEx;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.NoSdcardException;
import ixviLio.jenwen.kidcards.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.InvalidParameterException;
import java.util.ArrayList;

public class FpFav {

	/**
	 * Returns the shown dialog, or null if building it throws; that exception goes to
	 * U.dumpException rather than to the caller.
	 */
	public static Dialog popupClearDialog(final Activity activity, final OnClickListener deleteListener) {
		Dialog dialog;
		try {
			dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.footprint_clear_dialog);
			dialog.setCanceledOnTouchOutside(true);
	
			final Button btn1 = (Button)dialog.findViewById(R.id.btn1);
			final Button btn2 = (Button)dialog.findViewById(R.id.btn2);
			final CheckBox cb = (CheckBox)dialog.findViewById(R.id.checkbox);
			final int lang = Const.getPrefLang(activity);
			// A final copy is needed because dialog is reassigned in the catch block, so the
			// anonymous listener cannot capture it directly.
			final Dialog dialog2 = dialog;
			
			( (TextViewEx)dialog.findViewById(R.id.title)).setText(Msg.load(activity, R.array.msg_ConfirmDelFootprintTitle, lang));
			( (TextViewEx)dialog.findViewById(R.id.text)).setText(Msg.load(activity, R.array.msg_ConfirmDelFootprintAll, lang));
			btn1.setText(Msg.load(activity, R.array.msg_yes, lang));
			btn2.setText(Msg.load(activity, R.array.msg_no, lang));
			
			
			OnClickListener onKeyPressed = new OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						if (v.getId() == R.id.btn1) {
							// False deletes the whole file, favorites included.
							final boolean keepFav = false;
							FpFav.clear(activity, keepFav);
							// Runs after the file is gone, with the yes button as its view, so a
							// caller can refresh its list.
							if(deleteListener != null)
								deleteListener.onClick(v);
							Msg.toast(activity, R.array.msg_ClearAllFootprintSuccess, lang);
						}
						dialog2.dismiss();
					} catch (Exception e) {
						U.dumpException(activity, e);
					}
				}
			};
			btn1.setOnClickListener(onKeyPressed);
			btn2.setOnClickListener(onKeyPressed);
			
			dialog.show();
		} catch (Exception e) {
			U.dumpException(activity, e);
			dialog = null;
		}

		return dialog;
	}

	
	public static FpFavData find(final Context context, final String musId, final String objId) throws NoSdcardException, IOException {
		return find(Const.getFpFavFile(context), musId, objId);
	}

	/**
	 * Returns the first record whose line starts with the pair's prefix, or null when nothing
	 * matches or the file does not exist.
	 */
	public static FpFavData find(final File file, final String musId, final String objId) throws NoSdcardException, IOException {
		FpFavData result = null;
		try {
			final String targetprefix = FpFavData.toLinePrefix(musId, objId);
			BufferedReader buf = new BufferedReader(new FileReader(file));
			String readline;
			while ((readline = buf.readLine()) != null) {
				if (readline.length() > 0) {
					if (readline.startsWith(targetprefix)) {
						result = new FpFavData(readline);
						break;
					}
				}
			}
			buf.close();
		} catch (final FileNotFoundException e) {
			result = null;
		}
		return result;
	}

    
	public static ArrayList<FpFavData> load(final Context context) throws NoSdcardException, IOException {
		return load(Const.getFpFavFile(context));
	}

	/**
	 * Returns null for a missing file but an empty list for an empty one, so callers must tell
	 * them apart. Unparsable lines are dropped; the rest keep file order.
	 */
	public static ArrayList<FpFavData> load(final File file) throws NoSdcardException, IOException {
		ArrayList<FpFavData> result = null;
		try {
			BufferedReader buf = new BufferedReader(new FileReader(file));
			result = new ArrayList<FpFavData>();
			String readline;
			while ((readline = buf.readLine()) != null) {
				if( readline.length() > 0 ) {
					try {
						result.add(new FpFavData(readline));
					} catch (final InvalidParameterException e) {
						// do nothing
					}
				}
			}
			buf.close();
		} catch (final FileNotFoundException e) {
			result = null;
		}
		return result;
	}

	public static void save(final Context context, ArrayList<FpFavData> list) throws NoSdcardException, SecurityException, FileNotFoundException, IOException {
		save(  Const.getFpFavFile(context),  list );
	}
	
	/**
	 * Replaces the file's contents with exactly these records, each line ending in a newline,
	 * after creating missing parent folders.
	 */
	public static void save(final File file, ArrayList<FpFavData> list) throws NoSdcardException, SecurityException, FileNotFoundException, IOException {
		File dirpath = new File(file.getParent());
		if (!dirpath.exists())
			dirpath.mkdirs();
		Writer w = new FileWriter(file, false);
		for (final FpFavData data : list) {
			w.append(data.toLine());
			w.append("\n");
		}
		w.close();
	}

	
	public static void saveAsFav(final Context context, final String musId, final String objId, final boolean isFav) throws NoSdcardException, IOException {
		saveAsFav( Const.getFpFavFile(context),musId, objId, isFav);
	}

	/**
	 * Rewrites the whole file with the flag changed on the matching record. When nothing matches,
	 * the records are written back unchanged; lines that fail to parse are not carried over, and
	 * three-field lines come back with five fields.
	 */
	public static void saveAsFav(final File file, final String musId, final String objId, final boolean isFav) throws NoSdcardException, IOException {
		try {
			final String targetprefix = FpFavData.toLinePrefix(musId, objId);
			ArrayList<FpFavData> list = new ArrayList<FpFavData>();

			FpFavData data;
			BufferedReader buf = new BufferedReader(new FileReader(file));
			String readline;
			while ((readline = buf.readLine()) != null) {
				if (readline.length() > 0) {
					try {
						// Example: musId m1 and objId o7 give the prefix m1-o7-, so the line
						// m1-o7-1500-y-n matches.
						if (readline.startsWith(targetprefix)) {
							data = new FpFavData(readline);
							data.setIsFav(isFav);
							list.add(data);
						} else {
							list.add(new FpFavData(readline));
						}
					} catch (final InvalidParameterException e) {
						// do nothing
					}
				}
			}
			buf.close();
			
			save( file, list );
		} catch (final FileNotFoundException e) {
			// With no file yet, a new file is written holding one record for this pair, stamped
			// with the current time, and then given the flag.
			add(file,musId, objId, System.currentTimeMillis() );
			saveAsFav(file, musId, objId, isFav);
		}
	}

	
	public static void add(final Context context, final String musId, final String objId, final long lastViewedMsec) throws NoSdcardException,
			SecurityException, FileNotFoundException, IOException {
		add( Const.getFpFavFile(context),  musId,  objId,  lastViewedMsec);
	}
	
	/**
	 * Appends only when no line for the pair exists, so repeated calls neither duplicate a record
	 * nor update its time. The new line marks a footprint, not a favorite.
	 */
	public static void add(final File file, final String musId, final String objId, final long lastViewedMsec) throws NoSdcardException,
	SecurityException, FileNotFoundException, IOException {
		if(!isInFpAndFav(file, musId, objId)) {
			File dirpath = new File(file.getParent());
			if (!dirpath.exists())
				dirpath.mkdirs();
			String msec = "0";
			try {  msec = Long.toString(lastViewedMsec);  } catch (Exception e) {  }
			Writer w = new FileWriter(file, true);	
			// Append mode keeps the old contents, so the length is the existing size. A non-empty
			// file gets a leading newline; after save has ended the file with one, this leaves a
			// blank line that readers skip.
			if(file.length() == 0)
				w.append(FpFavData.toLine(musId, objId, msec));
			else 
				w.append("\n"+FpFavData.toLine(musId, objId, msec));
			w.close();
		}
	}

	public static boolean isInFpAndFav(final Context context, final String musId, final String objId) throws FileNotFoundException, IOException, NoSdcardException  {
		return isInFpAndFav( Const.getFpFavFile(context),  musId,  objId);
	}

	/**
	 * Matches on the prefix alone without parsing the line, and answers false when the file is
	 * missing.
	 */
	public static boolean isInFpAndFav(final File file, final String musId, final String objId) throws FileNotFoundException, IOException, NoSdcardException    {		
		try {
			final String targetprefix = FpFavData.toLinePrefix(musId, objId);
			BufferedReader buf = new BufferedReader(new FileReader(file));
			String readline;
			while ((readline = buf.readLine()) != null) {
				if (readline.length() > 0) {
					if (readline.startsWith(targetprefix)) {
						buf.close();
						return true;
					}
				}
			}
			buf.close();
		} catch (final FileNotFoundException e) {
			return false;
		}
		return false;
	}
	
	public static boolean clear(final Context context, final boolean keepFav) throws NoSdcardException, SecurityException, FileNotFoundException, IOException {
		return clear(Const.getFpFavFile(context), keepFav);
	}
	
	/**
	 * Without keepFav the file is deleted and the delete result returned. With keepFav only
	 * favorite records are rewritten, and the file is deleted when none remain. A missing file
	 * yields true either way.
	 */
	public static boolean clear(final File file, final boolean keepFav) throws NoSdcardException, SecurityException, FileNotFoundException, IOException {
		if(!keepFav) {
			if(file.exists()) {
				return file.delete();
			}
		} else {
			ArrayList<FpFavData> list = load(file);
			if(list != null) {
				ArrayList<FpFavData> newlist = new ArrayList<FpFavData>();
				for(FpFavData data: list) 
					if(data.isFav()) 
						newlist.add(data);
				
				if(newlist.size() > 0) {
					save(file, newlist);
					return true;
				} else 
					if(file.exists()) {
						return file.delete();
					}
			}
		}
		return true;
	}
	
	
	/**
	 * Keeps list order and returns null for a null list. objName is only set through setObjName,
	 * so entries are null unless the caller filled them in.
	 */
	public static ArrayList<String> getObjNames(ArrayList<FpFavData> list) {
		ArrayList<String> result = null;
		if (list != null) {
			result = new ArrayList<String>();
			for (final FpFavData data: list)
				result.add(data.getObjName());
		}
		return result;
	}

}
