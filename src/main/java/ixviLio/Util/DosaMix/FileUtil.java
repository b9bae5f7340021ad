/*
 * Static helpers for local files: deleting files and folder trees, listing sub-folders or files
 * filtered by extension, name prefix or substring, reading and writing whole text files either in
 * app-private storage or at a path, plus small name and path helpers. The directory listing
 * methods share makeFolderAndCheck, which throws before any scan when the directory is missing or
 * is not a folder. Writes go through prepareFileForOverwrite, which removes an existing file and
 * creates missing parent folders before the output stream opens. noMediaFix runs the recursive
 * folder listing on a background thread.
 */
package ixviLio.Util.DosaMix;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class FileUtil {

	public static boolean deleteFile(final String fullPath) {
		File file = new File(fullPath);
		if (file.exists()) {
			// When nothing exists at the path the method reports success, so callers can treat
			// "already gone" as deleted.
			return file.delete();
		} else {
			// non-existing = already deleted, return true
			return true;
		}
	}

	/**
	 * Delete a folder of files (and its sub-folder of files)
	 */
	public static boolean deleteAllInFolder(final File dir) {
		// A null or missing directory returns true; a plain file passed in is simply deleted.
		boolean result = true;
		if (dir != null && dir.exists()) {
			if (dir.isDirectory()) {
				File[] children = dir.listFiles();
				if (children != null) {
					for (File child : children) {
						if (child.isDirectory()) {
							// Results of deleting children are ignored; only the final delete of
							// dir decides the result, and it fails if any child remained, since a
							// folder must be empty to delete.
							deleteAllInFolder(child);
						} else {
							child.delete();
						}
					}
				}
			}
			result = dir.delete();
		}
		return result;
	}

	public static boolean deleteAllInFolder(final String dir) {
		return deleteAllInFolder(new File(dir));
	}


	/*
	 * //////////////////////////////////////////////////////////////////////////////////////////////////////
	 * folder/file list
	 * //////////////////////////////////////////////////////////////////////////////////////////////////////
	 */
	private static File makeFolderAndCheck(final String directory) throws IOException {
		// Shared guard for the listing methods: FileNotFoundException when the path is missing,
		// IOException when it is not a folder.
		File folder = new File(directory);
		if (!folder.exists()) {
			throw new FileNotFoundException("Input directory cannot be found");
		}
		if (!folder.isDirectory()) {
			throw new IOException("Input directory is not a valid Input directory");
		}
		return folder;
	}

	/**
	 * Returns sub-folders only, never the starting folder; with recursive set, each folder is
	 * followed by all of its descendants before its next sibling, in listFiles order.
	 */
	public static ArrayList<File> getFolderList(final String directory, final boolean recursive) throws IOException {
		File folder = makeFolderAndCheck(directory);
		ArrayList<File> validFiles = new ArrayList<File>();
		File[] allFiles = folder.listFiles();

		if (allFiles == null || allFiles.length == 0) {
			return validFiles;
		}

		for (File current : allFiles) {
			if (!current.isDirectory()) {
				continue;
			}

			validFiles.add(current);
			if (recursive) {
				validFiles.addAll(getFolderList(current.getAbsolutePath(), true));
			}
		}

		// Drops spare capacity, as the list is not grown after this.
		validFiles.trimToSize();
		return validFiles;
	}

	/**
	 * In recursive mode every entry is an absolute path whatever fullpath says; only the
	 * non-recursive mode chooses between absolute path and bare name.
	 */
	public static ArrayList<String> getFolderList(final String directory, final boolean recursive, final boolean fullpath)
			throws IOException {
		File folder = makeFolderAndCheck(directory);
		ArrayList<String> validFiles = new ArrayList<String>();
		File[] allFiles = folder.listFiles();

		if (allFiles == null || allFiles.length == 0) {
			return validFiles;
		}

		for (File current : allFiles) {
			if (!current.isDirectory()) {
				continue;
			}

			String folderpath;
			if (recursive) {
				folderpath = current.getAbsolutePath();
				validFiles.add(folderpath);
				validFiles.addAll(getFolderList(folderpath, true, true));
			} else {
				if (fullpath) {
					validFiles.add(current.getAbsolutePath());
				} else {
					validFiles.add(current.getName());
				}
			}
		}

		validFiles.trimToSize();
		return validFiles;
	}


	/**
	 * A null validExt or validPrefix means no filter on that part; an empty array matches nothing,
	 * because the loop never finds a match and the flag stays false.
	 */
	public static ArrayList<File> getFilelist(final String directory, final String[] validExt, final String[] validPrefix) throws IOException {
		File folder = makeFolderAndCheck(directory);
		ArrayList<File> validFiles = new ArrayList<File>();
		File[] allFiles = folder.listFiles();

		if (allFiles == null || allFiles.length == 0) {
			return validFiles;
		}

		if (validExt != null && validExt.length > 0) {
			for (@SuppressWarnings("unused")
			String ext : validExt) {
				ext.toLowerCase(Locale.ENGLISH);
			}
		}
		if (validPrefix != null && validPrefix.length > 0) {
			for (@SuppressWarnings("unused")
			String prefix : validPrefix) {
				prefix.toLowerCase(Locale.ENGLISH);
			}
		}

		String filename, filepath, filetype;
		boolean extMatched, prefixMatched;

		for (File current : allFiles) {
			filepath = current.getPath();
			filename = current.getName();
			// The type is the text after the last dot of the path, lowercased, e.g. "dir/Song.MP3"
			// gives "mp3"; with no dot, lastIndexOf gives -1 and the whole lowercased path is
			// used.
			filetype = filepath.substring(filepath.lastIndexOf(".") + 1, filepath.length()).toLowerCase(Locale.ENGLISH);

			extMatched = false;
			if (validExt != null) {
				for (String ext : validExt) {
					// The lowercased type is compared exactly, so validExt entries must already be
					// lowercase to match; prefix matching is case-sensitive on the bare name.
					if (filetype.contentEquals(ext)) {
						extMatched = true;
						break;
					}
				}
			} else {
				extMatched = true;
			}

			prefixMatched = false;
			if (validPrefix != null) {
				for (String prefix : validPrefix) {
					if (filename.startsWith(prefix)) {
						prefixMatched = true;
						break;
					}
				}
			} else {
				prefixMatched = true;
			}

			if (extMatched && prefixMatched) {
				validFiles.add(current);
			}
		}

		validFiles.trimToSize();
		return validFiles;
	}

	/**
	 * Same filtering as the File variant above, but returns absolute paths or bare names as
	 * fullPath asks.
	 */
	public static ArrayList<String> getFilelist(final String directory, final String[] validExt,
			final String[] validPrefix, final boolean fullPath) throws IOException {
		File folder = makeFolderAndCheck(directory);
		ArrayList<String> validFiles = new ArrayList<String>();
		File[] allFiles = folder.listFiles();

		if (allFiles == null || allFiles.length == 0) {
			return validFiles;
		}

		if (validExt != null && validExt.length > 0) {
			for (@SuppressWarnings("unused")
			String ext : validExt) {
				ext.toLowerCase(Locale.ENGLISH);
			}
		}
		if (validPrefix != null && validPrefix.length > 0) {
			for (@SuppressWarnings("unused")
			String prefix : validPrefix) {
				prefix.toLowerCase(Locale.ENGLISH);
			}
		}

		String filename, filepath, filetype;
		boolean extMatched, prefixMatched;

		for (File current : allFiles) {
			filepath = current.getPath();
			filename = current.getName();
			filetype = filepath.substring(filepath.lastIndexOf(".") + 1, filepath.length()).toLowerCase(Locale.ENGLISH);

			extMatched = false;
			if (validExt != null) {
				for (String ext : validExt) {
					if (filetype.contentEquals(ext)) {
						extMatched = true;
						break;
					}
				}
			} else {
				extMatched = true;
			}

			prefixMatched = false;
			if (validPrefix != null) {
				for (String prefix : validPrefix) {
					if (filename.startsWith(prefix)) {
						prefixMatched = true;
						break;
					}
				}
			} else {
				prefixMatched = true;
			}

			if (extMatched && prefixMatched) {
				if (fullPath) {
					validFiles.add(current.getAbsolutePath());
				} else {
					validFiles.add(current.getName());
				}
			}
		}

		validFiles.trimToSize();
		return validFiles;
	}

	/**
	 * Stops at the first file that passes all three filters. Unlike getFilelist, an empty array
	 * here means no filter, and a non-folder path throws IllegalArgumentException.
	 */
	public static boolean containsFiles(final String directory, final String[] validExt, final String[] validPrefix,
			final String[] containsAny) throws FileNotFoundException, IllegalArgumentException, SecurityException {
		File folder = new File(directory);
		if (!folder.exists()) {
			throw new FileNotFoundException("Input directory cannot be found");
		}
		if (!folder.isDirectory()) {
			throw new IllegalArgumentException("Input directory is not a valid Input directory");
		}

		boolean res = false;
		File[] allFiles = folder.listFiles();

		if (allFiles == null || allFiles.length == 0) {
			return res;
		}

		if (validExt != null && validExt.length > 0) {
			for (@SuppressWarnings("unused")
			String ext : validExt) {
				ext.toLowerCase(Locale.ENGLISH);
			}
		}
		if (validPrefix != null && validPrefix.length > 0) {
			for (@SuppressWarnings("unused")
			String prefix : validPrefix) {
				prefix.toLowerCase(Locale.ENGLISH);
			}
		}
		if (containsAny != null && containsAny.length > 0) {
			for (@SuppressWarnings("unused")
			String contains : containsAny) {
				contains.toLowerCase(Locale.ENGLISH);
			}
		}

		String filename, filepath, filetype;
		boolean extMatched, prefixMatched, containsAnyMatched;

		for (File currentFile : allFiles) {
			filename = currentFile.getName();
			filepath = currentFile.getPath();
			filetype = filepath.substring(filepath.lastIndexOf(".") + 1, filepath.length()).toLowerCase(Locale.ENGLISH);

			extMatched = false;
			if (validExt != null && validExt.length > 0) {
				for (String ext : validExt) {
					if (filetype.contentEquals(ext)) {
						extMatched = true;
						break;
					}
				}
			} else {
				extMatched = true;
			}

			prefixMatched = false;
			if (validPrefix != null && validPrefix.length > 0) {
				for (String prefix : validPrefix) {
					if (filename.startsWith(prefix)) {
						prefixMatched = true;
						break;
					}
				}
			} else {
				prefixMatched = true;
			}

			containsAnyMatched = false;
			if (containsAny != null && containsAny.length > 0) {
				for (String contains : containsAny) {
					// containsAny is a case-sensitive substring test on the bare name.
					if (filename.contains(contains)) {
						containsAnyMatched = true;
						break;
					}
				}
			} else {
				containsAnyMatched = true;
			}

			if (extMatched && prefixMatched && containsAnyMatched) {
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * get the full list of files (with complete file path) under a directory (scanned recursively), with matching file type, e.g. "mp3,jpg,png" etc.
	 */
	public static List<String> getFullFilelist(final String directory, final String[] fileTypes) {
		// Builds one filter per type that accepts names ending in "." plus the type,
		// case-sensitive, so "mp3" accepts "a.mp3" but not "a.MP3".
		FilenameFilter[] filter = new FilenameFilter[fileTypes.length];
		int i = 0;
		for (final String type : fileTypes) {
			filter[i] = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith("." + type);
				}
			};
			i++;
		}

		// -1 asks listFiles for unlimited depth.
		Collection<File> files = listFiles(new File(directory), filter, -1);
		File[] allMatchingFiles = files.toArray(new File[files.size()]);

		List<String> fileList = new ArrayList<>();
		for (File f : allMatchingFiles) {
			fileList.add(f.getAbsolutePath());
		}

		return fileList;
	}


	/**
	 * get the list of files under a directory that match any of the filters.
	 * recurse param = how many levels to descend: -1 for no limit, 0 just this folder, 1 just this folder and 1 more level deep etc.
	 */
	public static Collection<File> listFiles(File directory, FilenameFilter[] filter, int recurse) {
		// An entry is added once for each filter that accepts it, and the filters also see folder
		// names.
		Vector<File> files = new Vector<>();
		File[] entries = directory.listFiles();

		if (entries != null) {
			for (File entry : entries) {
				for (FilenameFilter filefilter : filter) {
					if (filefilter.accept(directory, entry.getName())) {
						files.add(entry);
					}
				}

				// With recurse at -1 every entry is descended into; for a plain file listFiles
				// returns null, giving an empty result. With a positive value only folders are
				// entered, one level shallower. Example: recurse 1 lists this folder and the
				// entries of its sub-folders, which get 0 and go no deeper.
				if ((recurse <= -1) || (recurse > 0 && entry.isDirectory())) {
					// Decremented for the call and restored after, so every sibling is scanned
					// with the same depth.
					recurse--;
					files.addAll(listFiles(entry, filter, recurse));
					recurse++;
				}
			}
		}
		return files;
	}


	/*
	 * //////////////////////////////////////////////////////////////////////////////////////////////////////
	 * Read / write file
	 * //////////////////////////////////////////////////////////////////////////////////////////////////////
	 */
	private static String readFromFileInputStream(FileInputStream fIn) throws IOException {
		// open
		InputStreamReader isr = new InputStreamReader(fIn);
		// 디바이스에 내장될 파일을 읽기 위해 char배열을 하나 만들고 파일에서 읽어온다.
		char[] inputBuffer = new char[32];
		// Stays null for an empty file, so callers get null rather than an empty string.
		String s = null;

		// Reads in 32-character chunks using the platform default charset until read returns -1.
		int sizeRead = isr.read(inputBuffer);
		if (sizeRead != -1) {
			StringBuilder sb = new StringBuilder();
			while (sizeRead != -1) {
				sb.append(inputBuffer, 0, sizeRead);
				// repeat until this is empty
				sizeRead = isr.read(inputBuffer);
			}
			s = sb.toString();
		}

		// Both the reader and the stream passed in are closed here, so callers must not reuse the
		// stream.
		isr.close();
		fIn.close();
		return s;
	}

	public static String readPrivateFile(Context context, String filename) throws FileNotFoundException, IOException {
		// openFileInput resolves the name inside the app's private files folder.
		return readFromFileInputStream(context.openFileInput(filename));
	}

	public static String readFile(String filename) throws FileNotFoundException, IOException {
		return readFromFileInputStream(new FileInputStream(filename));
	}

	private static File prepareFileForOverwrite(String filename) throws IOException {
		File file;
		// A null or empty name fails with an IOException that carries no message.
		if (filename == null || filename.length() == 0) {
			throw new IOException();
		} else {
			file = new File(filename);
		}
		if (file.exists()) {
			// An existing file is removed first, and missing parent folders are created; results
			// of delete and mkdirs are not checked.
			file.delete();
		}
		String parentPath = file.getParent();
		if (parentPath != null) {
			File folderCheck = new File(parentPath);
			if (!folderCheck.exists()) {
				folderCheck.mkdirs();
			}
		}
		return file;
	}

	private static void writeFileToFileOutputStream(FileOutputStream fos, String text) throws IOException {

		// Writes in the platform default charset; finally closes both the writer and the stream
		// even when writing fails.
		OutputStreamWriter osw = new OutputStreamWriter(fos);
		try {
		osw.write(text);
		osw.flush();
		} finally {
		osw.close();
		fos.close();
		}
	}

	public static boolean writePrivateFile(Context context, String filename, String text) throws IOException {
		boolean res = false;
		// IOExceptions are logged and turned into a false result.
		try {
			prepareFileForOverwrite(filename);
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			writeFileToFileOutputStream(fos, text);
			res = true;
		} catch (IOException e) {
			U.dumpException(e);
		}
		return res;
	}

	public static boolean writeFile(String filename, String text) {
		boolean res = false;
		try {
			// Any IOException, including an empty name, is logged and returns false instead of
			// being thrown.
			prepareFileForOverwrite(filename);
			FileOutputStream fos = new FileOutputStream(filename);
			writeFileToFileOutputStream(fos, text);
			res = true;
		} catch (IOException e) {
			U.dumpException(e);
		}
		return res;
	}

	/*
	 * //////////////////////////////////////////////////////////////////////////////////////////////////////
	 * misc.
	 * //////////////////////////////////////////////////////////////////////////////////////////////////////
	 */
	public static String concatenateFilePath(String... parts) {
		// A separator follows every part, the last one included, e.g. "a","b" gives "a/b/" where
		// the separator is "/"; no parts gives "".
		StringBuilder sb = new StringBuilder();
		for (String s : parts) {
			sb.append(s);
			sb.append(File.separator);
		}
		return sb.toString();
	}


	public static String getNameOnly(File f) {
		String result = null;
		if (f != null) {
			String fName = f.getName();
			int i = fName.lastIndexOf('.');
			// Null when there is no dot, the dot comes first as in ".nomedia", or the dot ends the
			// name; "archive.tar.gz" gives "archive.tar".
			if (i > 0 && i < fName.length() - 1) {
				result = fName.substring(0, i);
			}
		}
		return result;
	}

	public static String getExtension(File f) {
		String result = null;
		if (f != null) {
			String fName = f.getName();
			int i = fName.lastIndexOf('.');
			if (i > 0 && i < fName.length() - 1) {
				// Lowercased, e.g. "Photo.JPG" gives "jpg"; same null cases as getNameOnly.
				result = fName.substring(i + 1).toLowerCase(Locale.ENGLISH);
			}
		}
		return result;
	}

	/*
	 * ////////////////////////////////////////////////////////////////////////////////////////////
	 * Creates a ".nomedia" file in every sub-folder of the directory (in a background thread),
	 * so that the media scanner skips those folders
	 * ////////////////////////////////////////////////////////////////////////////////////////////
	 */
	public static void noMediaFix(final String path) throws FileNotFoundException, IllegalArgumentException, SecurityException {
		// Returns at once; errors inside the thread are logged, and a missing path is ignored.
		// Only sub-folders get a ".nomedia" file, not the starting folder.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					try {
						for (String folder : getFolderList(path, true, true)) {
							File nomediaFile = new File(folder + File.separator + ".nomedia");
							// An existing ".nomedia" is left untouched.
							if (!nomediaFile.exists()) {
								try {
									nomediaFile.createNewFile();
								} catch (Exception e1) {
									U.dumpException(e1);
								}
							}
						}
					} catch (FileNotFoundException e) {
						// missing directory: nothing to do
					}
				} catch (Exception e) {
					U.dumpException(e);
				}
			}
		};
		t.start();
	}

	public static String getExtensionForSharing(File f) {
		String ext = getExtension(f);
		if (ext == null) {
			// "*" stands in when the file has no usable extension.
			ext = "*";
		}
		return ext;
	}
}
