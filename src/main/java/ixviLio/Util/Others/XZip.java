/*
 * Unpacks a zip file into a folder on disk, keeping the entries' sub-folders.
 */
package ixviLio.Util.Others;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class XZip {

	/** Extracts every entry of the zip into outDir, with its sub-folders; entries leading outside outDir are refused. */
	public static void UnZipFolder(String zipPath, String outDir) throws IOException {
		// Canonical paths resolve ".." and links, so the prefix check below compares the real
		// locations.
		File root = new File(outDir).getCanonicalFile();
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = zin.getNextEntry()) != null) {
				File target = new File(root, entry.getName()).getCanonicalFile();
				// An entry such as "../x" resolves outside root and stops the whole extraction
				// with an IOException; the files already written stay where they are.
				if (!target.getPath().startsWith(root.getPath() + File.separator)) {
					throw new IOException("zip entry outside the folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// A zip may list files without entries for their folders, so the parent is created
				// here.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int n;
					// read returns -1 at the end of the current entry, not of the whole zip; a
					// file that already exists is overwritten.
					while ((n = zin.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zin.close();
		}
	}
}
