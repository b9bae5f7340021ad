package ixviLio.Server;

import android.app.Activity;

import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.TimeUtil;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.util.Locale;

/**
 * Download progress state. Sizes are bytes, times are epoch milliseconds, and speeds are bytes per
 * millisecond.
 */
public class ProgressData {
	private String title, desc, endingTip, statistics;
	private long timeStart = 0L, timeEnd = 0L;
	
	private boolean isSpinner = true;
	
	private int filesTotal = 0, filesDownloaded = 0;
	
	private long
		fsizeTotal = 0L,		// Total files size, all file size added up.
		fsizeDownloaded = 0L,	// How many bytes we have downloaded.
		fsizeCurTotal = 0L,		// Current file total size.
		fsizeCurDownloaded = 0L;// Current file downloaded size.
	
	private float speedAvg = 0, speedBurst = 0;
	
	/*
	 * We keep track of the download speed per X seconds,
	 * And from that, we will have the burst speed.
	 */
	private long fsizeBurst = 0;
	
	private String wifi, ip;
	private boolean isAio;
	
	/**
	 * percentage counts finished files only; percentage2nd also counts the current file's bytes.
	 */
	private int percentage = 0, percentage2nd = 0;
	
	private static final boolean si = false;
	
	private final long refreshBurstMsec = 3000L;
	private long lastRefreshBurst;
	
	
	public ProgressData(){
		isAio = false;
	}
	
	public void reset(){
		isSpinner = true;
		filesTotal = 0;
		filesDownloaded = 0;

		fsizeTotal = 0L;
		fsizeDownloaded = 0L;
		fsizeCurTotal = 0L;
		fsizeCurDownloaded = 0L;

		speedAvg = 0;
		speedBurst = 0;
		fsizeBurst = 0;

		// percentage2nd, the times, the texts and the wifi/ip values are kept.
		percentage = 0;
	}
	

	public boolean isSpinner() {
		return isSpinner;
	}

	public void setIsSpinner(boolean isSpinner) {
		this.isSpinner = isSpinner;
		if(!isSpinner){
			// Starts the first burst window when real progress replaces the spinner.
			lastRefreshBurst = System.currentTimeMillis();
		}
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getEndingTip() {
		return endingTip;
	}

	public void setEndingTip(String endingTip) {
		this.endingTip = endingTip;
	}
	
	public String getStatistics(){
		return statistics;
	}
	
	public void setStatisticsFromDesc(){
		statistics = desc;
	}
	
	public void setWifiAndIp(boolean isAio, String wifi, String ip){
		this.isAio = isAio;
		this.wifi = wifi;
		this.ip = ip;
	}

	public long getTimeStart() {
		return timeStart;
	}

	public void setTimeStart(long timeStart) {
		this.timeStart = timeStart;
	}

	public long getTimeEnd() {
		return timeEnd;
	}

	public void setTimeEnd(long timeEnd) {
		this.timeEnd = timeEnd;
	}
	
	public long getCurTimeSpent(){
		return System.currentTimeMillis() - timeStart;
	}
	
	/** @return The time it takes so far. */
	public String getCurTimeSpentString(){
		return
				(timeEnd == 0L ?
						TimeUtil.msecToTime(System.currentTimeMillis() - timeStart) :
							TimeUtil.msecToTime(timeEnd - timeStart));
	}
	
	/**
	 * This is supposed to be called after the update process ended,
	 * so the timeEnd will be properly set by then.
	 */
	public long getTotalTimeSpent(){
		return timeEnd - timeStart;
	}
	
	/** @return The total time it takes to finish the update process. */
	public String getTotalTimeSpentString(){
		return TimeUtil.msecToTime(timeEnd - timeStart);
	}
	
	public int getFilesTotal() {
		return filesTotal;
	}

	public void setFilesTotal(int filesTotal) {
		this.filesTotal = filesTotal;
	}

	public int getFilesDownloaded() {
		return filesDownloaded;
	}

	public void setFilesDownloaded(int filesDownloaded) {
		this.filesDownloaded = filesDownloaded;
	}
	
	public void incFilesDownloaded() {
		this.filesDownloaded++;
	}
	
	public String getFileStatus(){
		StringBuffer sb = new StringBuffer();
		sb.append(filesDownloaded).append("/").append(filesTotal);
		return sb.toString();
	}

	public long getBytesTotal() {
		return fsizeTotal;
	}

	public void setBytesTotal(long bytes) {
		this.fsizeTotal = bytes;
	}

	public long getBytesDownloaded() {
		return fsizeDownloaded;
	}
	
	public String getByteStatus(){
		// Both numbers use the total's unit. Example: 524,288 of 2,097,152 bytes gives "0.50/2.00
		// MB".
		int idx = ProgressData.getUnitIndex(fsizeTotal, si);
		StringBuffer sb = new StringBuffer();
		sb.append(ProgressData.readableSizeNumber(fsizeDownloaded, si, idx));
		sb.append("/");
		sb.append(ProgressData.readableSizeAndUnit(fsizeTotal, si, idx));
		return sb.toString();
	}
	
	public String getReadableTotalSize(){
		return ProgressData.readableSizeAndUnit(fsizeTotal, si);
	}

	public long getCurBytesDownloaded() {
		return fsizeCurDownloaded;
	}

	public void setStartNewFile(long curFileSize){
		fsizeCurDownloaded = 0;
		fsizeCurTotal = curFileSize;
	}
	
	/**
	 * Used for non-multithreaded download.
	 * @param bytes The size of this chunk.
	 */
	public void addBytesForEveryRead(long bytes){
		fsizeCurDownloaded += bytes;
		fsizeBurst += bytes;
	}
	
	public void minusCurBytesDownloaded(){
		fsizeCurDownloaded = 0;
	}

	public void setCurrentFileDone(){
		fsizeDownloaded += fsizeCurTotal;
		fsizeCurDownloaded = 0;
		fsizeCurTotal = 0;
	}
	
	public void setStartNewFile_Thread(long newFileSize) {
		// With threads, the current total accumulates every file in flight;
		// setCurrentFileDone_Thread takes one file's size back out.
		fsizeCurTotal += newFileSize;
	}
	
	/**
	 * Used for multi-threaded download.
	 * @param threadDownloaded Bytes that the thread downloaded.
	 */
	public void addBytesForEveryRead_Thread(long threadDownloaded) {
		fsizeCurDownloaded += threadDownloaded;
		fsizeBurst += threadDownloaded;
	}
	
	/*
	 * Rolls back fsizeCurDownloaded by the given chunk size.
	 */
	public void minusCurBytesDownloaded_Thread(long chunkSize){
		// Removes only this chunk, unlike minusCurBytesDownloaded, which zeroes the current file's
		// count.
		fsizeCurDownloaded -= chunkSize;
	}
	
	public void setCurrentFileDone_Thread(long curFileSize){
		// Moves one finished file's bytes from the in-flight counters to the done total.
		fsizeDownloaded += curFileSize;
		fsizeCurTotal -= curFileSize;
		fsizeCurDownloaded -= curFileSize;
	}
	
	public int getPercentage(){
		return percentage;
	}
	
	public int getSecondaryPercentage(){
		return percentage2nd;
	}
	
	public void resetPercentage(){
		double prog =
				(double)(fsizeDownloaded * 100L) / (double)fsizeTotal;
		percentage = (int)prog;
		if(percentage > 100){
			percentage = 100;
		}
		
		prog =
				(double)((fsizeDownloaded + fsizeCurDownloaded) * 100L) / (double)fsizeTotal;
		percentage2nd = (int)prog;
		if(percentage2nd > 100){
			percentage2nd = 100;
		}
	}
	
	/**
	 * Keeping track of the bytes downloaded
	 * in order to calculate the burst speed.
	 * 
	 * @param bytesDownloaded Bytes that downloaded by each thread.
	 */
	public void addToBurst(long bytesDownloaded){
	    fsizeBurst += bytesDownloaded;
	}
	
	/**
	 * Set the burst speed, this is supposed to be called
	 * every X seconds.
	 * @param fsizeBurst Size (of the file) that has been downloaded during the last x seconds.
	 * @param lastTime The time elapsed since last update, this determines X seconds.
	 */
	public void setBurstSpeed(long fsizeBurst, long lastTime){
        try{
        	// Clamped to 1 ms so a zero or negative interval still yields a finite speed.
        	if(lastTime <= 0){
        		lastTime = 1;
        	}
	        if(fsizeBurst <= 0){
				speedBurst = 0;
			}else{
				// Example: 1,500,000 bytes over 3000 ms gives 500 bytes/ms.
				speedBurst = (float)fsizeBurst / (float)lastTime;
			}
        }catch(Exception e){
        	U.dumpException(e);
        }
	}
	
	/**
	 * The burst speed is calculated from the last X seconds.
	 * @return The burst speed, e.g. 569.00 KB/s
	 */
	public String getBurstSpeedString(){
		return readableSpeedCount(speedBurst, si);
	}
	
	/**
	 * @return Average speed.
	 */
	public float getAvgSpeed(){
		long curSizeDownloaded = fsizeDownloaded + fsizeCurDownloaded;
		if(curSizeDownloaded == 0){
			return 0;
		}else{
			long timeSpent = (timeEnd == 0L ?
					(System.currentTimeMillis() - timeStart) : (timeEnd - timeStart));
			// speed per millisecond!!
			speedAvg = (float)curSizeDownloaded / (float)timeSpent;
			return speedAvg;
		}
	}
	
	/**
	 * @return Average speed, readable string.
	 */
	public String getAvgSpeedString(){
		return readableSpeedCount(getAvgSpeed(), si);
	}
	
	/**
	 * @return Estimated time.
	 */
	public String getEstimatedTimeLeftString(){
		String readableTimeLeft = null;
		if(speedAvg <= 0.0f){
			readableTimeLeft = "00:00";
		}else{
			if(timeEnd != 0L){	// Lets make sure the process is still in progress!
				readableTimeLeft = "00:00";
			}else{
				long bytesLeft = fsizeTotal - fsizeDownloaded - fsizeCurDownloaded, timeLeft = 0;
				// Uses the faster of burst and average speed. Example: 10,000,000 bytes left at
				// 500 bytes/ms is 20,000 ms.
				if(speedBurst > speedAvg){	// We speed up a bit from last X secs!
					timeLeft = (long)((float)bytesLeft / speedBurst);
				}else{
					timeLeft = (long)((float)bytesLeft / speedAvg);
				}
				// Clamped for when the counted bytes exceed the total.
				if(timeLeft < 0){
					timeLeft = 0;
				}
				readableTimeLeft = TimeUtil.msecToTime(timeLeft);
			}
		}
		return readableTimeLeft;
	}

	public void refreshProgressDesc(Activity activity, int lang){
		long delta = System.currentTimeMillis() - lastRefreshBurst;
		// Burst speed is recomputed at most every 3000 ms, over the real elapsed time, then its
		// byte counter restarts.
		if(delta > refreshBurstMsec){
			setBurstSpeed(fsizeBurst, delta);
			fsizeBurst = 0L;
			lastRefreshBurst = System.currentTimeMillis();
		}
		// Percentages are refreshed before the text is built. The average-speed string must stay
		// before the time-left string, since getAvgSpeed updates the speedAvg that the estimate
		// reads.
		this.resetPercentage();
		desc =
			Msg.loadFormatted(activity,
					R.array.msg_sync_SyncingDetails, lang,
					this.getFileStatus(),
					this.getByteStatus(),
					this.getAvgSpeedString(),
					this.getBurstSpeedString(),
					this.getCurTimeSpentString(),
					this.getEstimatedTimeLeftString(),
					wifi
				);
	}
	
	public static String readableSpeedCount(float bytesPerMsec, boolean si) {
		int unit = si ? 1000 : 1024;
		// Converted to bytes per second. Example (binary): 600 bytes/ms is 600,000 B/s; the log
		// ratio truncates to 1, giving "585.94 KB/s".
		float oneSecBytes = bytesPerMsec * 1000;
		return oneSecBytes < unit ? String.format(Locale.ENGLISH, "%.2f B/s", oneSecBytes) :
			String.format("%.2f %sB/s", oneSecBytes / Math.pow(unit,
				(int) (Math.log(oneSecBytes) / Math.log(unit))),
					String.valueOf("KMGTPE".charAt(
						((int) (Math.log(oneSecBytes) / Math.log(unit))) - 1)));
	}
	
	public static String readableSizeAndUnit(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    // The truncated log picks the power; one less indexes the letter. Example: 1536 bytes
	    // gives "1.50 KB".
	    return bytes < unit ? bytes + " B" :
	    	String.format(Locale.ENGLISH, "%.2f %sB", bytes / Math.pow(unit,
	    			(int) (Math.log(bytes) / Math.log(unit))),
	    			String.valueOf("KMGTPE".charAt(
		    				((int) (Math.log(bytes) / Math.log(unit))) - 1)));
	}
	
	public static String readableSizeAndUnit(long bytes, boolean si, int unitIndex) {
	    int unit = si ? 1000 : 1024;
	    // The caller fixes the unit so several values share it; below one unit the raw byte count
	    // is printed regardless of the index.
	    return bytes < unit ? bytes + " B" :
	    	String.format(Locale.ENGLISH, "%.2f %sB", bytes / Math.pow(unit,
		    		unitIndex + 1),
		    		String.valueOf("KMGTPE".charAt(unitIndex)));
	}
	
	public static String readableSizeNumber(long bytes, boolean si){
		int unit = si ? 1000 : 1024;
	    return bytes < unit ? Long.toString(bytes) :
	    	String.format(Locale.ENGLISH, "%.2f", bytes / Math.pow(unit,
	    			(int) (Math.log(bytes) / Math.log(unit))));
	}
	
	/**
	 * Get the "idx" for readableSizeNumber.
	 * @param bytes Size number of bytes.
	 * @return The index of the unit. For example: "2" means its unit is "G".
	 */
	public static int getUnitIndex(long bytes, boolean si){
		int unit = si ? 1000 : 1024;
		// Example: 2,097,152 bytes gives 1 (M). Values from 1 to 1023 give -1, which the indexed
		// formatters skip while the value itself is below one unit.
		return ((int) (Math.log(bytes) / Math.log(unit))) - 1;
	}
	
	public static String readableSizeNumber(long bytes, boolean si, int unitIndex){
		int unit = si ? 1000 : 1024;
	    return bytes < unit ? Long.toString(bytes) :
	    	String.format(Locale.ENGLISH, "%.2f", bytes / Math.pow(unit, unitIndex + 1));
	}
}
