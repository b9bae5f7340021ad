/*
 * Holds one listed file's name, size and modification time. It is built either from text fields,
 * as FilelistHandler supplies from parsed XML, or from a numeric size and a millisecond time.
 * getLazyLine writes the entry back as the same File element the handler reads.
 */
package ixviLio.Server;

import ixviLio.Util.DosaMix.TimeUtil;
import ixviLio.Util.DosaMix.U;

public class FilelistData {
	private final String filename, filesize, lastModified;
	private long lastModifiedMsec;
	
	public FilelistData(String filename, String filesize, String lastModified){
		this.filename = filename;
		this.filesize = filesize;
		this.lastModified = lastModified;
		try{
			// Any exception while converting the time text leaves the millisecond value at 0, so a
			// malformed time never stops construction.
			this.lastModifiedMsec = TimeUtil.toTime(lastModified).toMillis(true);		
		}catch(Exception e){
			this.lastModifiedMsec = 0L;
		}
	}
	
	public FilelistData(String filename, long filesize, long lastModifiedMsec){
		this.filename = filename;
		this.filesize = "" + filesize;
		this.lastModifiedMsec = lastModifiedMsec;
		this.lastModified = TimeUtil.toTimeString(lastModifiedMsec);
	}
	
	
	@Override
	public String toString(){
		return U.concatenate(filename, "__", filesize, "__", lastModified);
	}
	
	public String getFilename(){
		return filename;
	}
	
	public String getFilesize(){
		return filesize;
	}
	
	public long getFilesizeLong(){
		// Throws NumberFormatException when the size text is not a plain decimal number, including
		// a null size.
		return Long.parseLong(filesize);
	}
	
	public String getLastModified(){
		return lastModified;
	}
	
	public long getLastModifiedMsec(){
		return lastModifiedMsec;
	}
	
	public String getLazyLine(){
		return U.concatenate("<File><Name>", filename, "</Name><Size>",
				filesize, "</Size><LastModified>", lastModified, "</LastModified></File>");
	}
	
	/** Whether this is a sign-language video (signlanguage*mp4). */
	public boolean isSignLangVideo(){
		return (filename.startsWith("signlanguage") && filename.endsWith("mp4"));
	}
}
