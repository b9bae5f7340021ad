/*
 * Holds the inputs, derived file paths, status flags and file lists for syncing one museum
 * object's downloads. The constructor checks the action id and the three strings. It builds the
 * object directory and two metadata file paths from them and creates seven empty lists. Callers
 * then fill the server and SD lists, sort entries into the done, download and delete lists, record
 * download or delete failures, and set or read flags such as needToSync. Every list getter returns
 * the field itself, so edits made through it change this object.
 */
package ixviLio.Server;

import ixviLio.Util.DosaMix.U;

import java.io.File;
import java.util.ArrayList;

/**
 * The class to pass data/setting/results to sync downloads.
 */
public class SyncData {
    // The valid download action ids.
    private static final int[] actionlist    = new int[] {
        0, 1, 2
    };

    // 輸入資料
    private final String musId, objId;
    /**
     * Defaults to 0, but the constructor always overwrites it with a checked id from 0 to 2, and
     * there is no setter, so the action is fixed for each instance.
     */
    private int action                = 0;
    /**
     * Every flag starts false and changes only through its setter; nothing in this class derives
     * them from the lists, so callers must keep them consistent with the list contents.
     */
    private boolean isLastUpdateSame  = false, needToSync = false, getFilelistOk = false;
    private boolean hasFailedToSync   = false;

    // 檔案路徑
    private final String fp_update, fp_filelist, dir;
    /**
     * Both stay null until setLastUpdateSvr or setGetLastUpdateSD is called, so readers must
     * handle null.
     */
    private String lastUpdate_SD, lastUpdate_Svr;

    // filelist
    private final ArrayList<FilelistData> filesOnSvr;       // 伺服器上的檔案
    private final ArrayList<FilelistData> filesOnSD;        // 目前sd卡上的檔案
    private final ArrayList<FilelistData> filesThatAreDone; // 不用從伺服器下載, 並且sd卡上已經存在的檔案 (例: 縮圖100% && 大圖100%)
    private final ArrayList<FilelistData> filesToDownload;  // 需要從伺服器下載的檔案
    private final ArrayList<FilelistData> filesToDelete;    // filesOnSD不在 filesThatAreDown/filesToDownload 裡面 (該刪除的)
    private final ArrayList<FilelistData> filesDownloadFail;
    private final ArrayList<FilelistData> filesDeleteFail;

    /**
     * Throws IllegalArgumentException for a bad action id or any null string, so a constructed
     * instance always has a non-null directory, both paths and all seven lists.
     */
    public SyncData(String svrFp, final String museumId,
            final String objectId, int actionId) {
        // Only the range against actionlist's length is checked, so ids 0, 1 and 2 pass, while 3
        // or -1 throw before the null check runs.
        if (actionId >= actionlist.length || actionId < 0)
            throw new IllegalArgumentException("invalid action");
        // Avoid null values
        if (svrFp == null || museumId == null || objectId == null)
            throw new IllegalArgumentException();
        this.musId     = museumId;
        this.objId     = objectId;
        this.action    = actionId;
        // The parts are svrFp, museumId, a separator, objectId and a final separator, joined in
        // that order. No separator is inserted after svrFp, so it must already end with one:
        // "/data/" with "m1" and "o7" gives "/data/m1/o7/" on a '/' system.
        this.dir       = U.concatenate(svrFp, museumId, File.separator, objectId, File.separator);
        // Because dir ends with a separator, the metadata files land inside the object directory,
        // e.g. "/data/m1/o7/_update.txt".
        this.fp_update = this.dir+ "_update.txt";
        this.fp_filelist = this.dir+ "_filelist.txt";
        this.filesOnSvr        = new ArrayList<>();
        this.filesOnSD         = new ArrayList<>();
        this.filesThatAreDone  = new ArrayList<>();
        this.filesToDownload   = new ArrayList<>();
        this.filesToDelete     = new ArrayList<>();
        this.filesDownloadFail = new ArrayList<>();
        this.filesDeleteFail   = new ArrayList<>();
    }

    // 偵錯用
    @Override
    public String toString() {
        return U.concatenate(
            "[", musId, "-", objId, "] action="+ action,
            ", toDownload=", filesToDownload.size(),
            ", toDelete=",   filesToDelete.size(),
            ", filesDone=",  filesThatAreDone.size(),
            ", filesOnSvr=", filesOnSvr.size(),
            ", filesOnSD=",  filesOnSD.size()
        );
    }
    
    public String getMusId() {
        return musId;
    }
    public String getObjId() {
        return objId;
    }

    // 取得現在是哪個 action
    public int getAction() {
        return action;
    }

    // 取得這個 action 的路徑
    public String getDir() {
        return dir;
    }
    
    public String getFpUpdate() {
        return fp_update;
    }
    public String getFpFilelist() {
        return fp_filelist;
    }

    /**
     * True once any addFilesToDownloadFail call has added an entry; this class never clears the
     * list, so the result stays true for the instance's lifetime.
     */
    public boolean hasDownloadFail() {
        return filesDownloadFail.size() > 0;
    }

    public boolean hasDeleteFail() {
        return filesDeleteFail.size() > 0;
    }

    // Getters
    public boolean getIsLastUpdateSame() {
        return isLastUpdateSame;
    }
    public boolean getNeedToSync() {
        return needToSync;
    }
    public boolean getHasFailedToSync() {
        return hasFailedToSync;
    }
    public boolean getGetFilelistStatus() {
        return getFilelistOk;
    }

    // Setters
    public void setIsLastUpdateSame(boolean s) {
        isLastUpdateSame = s;
    }
    public void setNeedToSync(boolean s) {
        needToSync = s;
    }
    public void setHasFailedToSync(boolean h) {
        hasFailedToSync = h;
    }
    public void setGetFilelistStatus(boolean b) {
        getFilelistOk = b;
    }
    
    // LastUpdate setters & getters
    public String getLastUpdateSvr() {
        return lastUpdate_Svr;
    }
    public String getLastUpdateSD() {
        return lastUpdate_SD;
    }
    /**
     * Returns the live list, not a copy, so a caller's edits change this object's state directly.
     */
    public ArrayList<FilelistData> getFilesOnSvr() {
        return filesOnSvr;
    }
    public ArrayList<FilelistData> getFilesOnSD() {
        return filesOnSD;
    }
    public void setLastUpdateSvr(String lastUpdateSvr) {
        lastUpdate_Svr = lastUpdateSvr;
    }
    public void setGetLastUpdateSD(String lastUpdateSD) {
        lastUpdate_SD = lastUpdateSD;
    }
    /**
     * Appends rather than replaces. A second call keeps the earlier entries, so passing the same
     * list twice duplicates them, and null is ignored.
     */
    public void setFilesOnSvr(final ArrayList<FilelistData> FilelistData) {
        if (FilelistData != null)
            filesOnSvr.addAll(FilelistData);
    }
    public void setFilesOnSD(final ArrayList<FilelistData> FilelistData) {
        if (FilelistData != null)
            filesOnSD.addAll(FilelistData);
    }

    // File list setters & getters
    public ArrayList<FilelistData> getFilesThatAreDone() {
        return filesThatAreDone;
    }
    public ArrayList<FilelistData> getFilesToDownload() {
        return filesToDownload;
    }
    public ArrayList<FilelistData> getFilesToDelete() {
        return filesToDelete;
    }
    public ArrayList<FilelistData> getFilesDownloadFail() {
        return filesDownloadFail;
    }
    public ArrayList<FilelistData> getFilesDeleteFail() {
        return filesDeleteFail;
    }
    public void setFilesThatAreDone(final ArrayList<FilelistData> FilelistData) {
        if (FilelistData != null)
            filesThatAreDone.addAll(FilelistData);
    }
    public void addFilesThatAreDone(final FilelistData fd) {
        filesThatAreDone.add(fd);
    }
    public void addFilesToDownload(final FilelistData fd) {
        filesToDownload.add(fd);
    }
    public void addFilesToDelete(final FilelistData fd) {
        filesToDelete.add(fd);
    }
    public void addFilesToDelete(final ArrayList<FilelistData> fd) {
        filesToDelete.addAll(fd);
    }
    public void addFilesToDownloadFail(final FilelistData fd) {
        filesDownloadFail.add(fd);
    }
    public void addFilesToDeleteFail(final FilelistData fd) {
        filesDeleteFail.add(fd);
    }
}
