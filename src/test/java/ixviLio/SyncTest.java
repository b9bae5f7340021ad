/*
 * These tests drive the app's screens against the test server that AppTest provides, feeding in
 * scanned codes, taps or intents. They then poll with waitFor until files in the site's folder,
 * settings held by Const or the server's request log show the result. Shared state lives in the
 * app's private database and site folders, so most tests start with installSite and delete only
 * the object folders they need fetched again. Hit-rate posts are read back from mrtg.jsonl in the
 * server's out directory.
 */
package ixviLio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import ixviLio.Data.IxviLioDb;
import ixviLio.Guide.SiteGuidepage;
import ixviLio.Home.SiteHomepage;
import ixviLio.SiteObjList.SiteList;
import ixviLio.Util.DosaMix.FileUtil;
import ixviLio.jenwen.kidcards.free.R;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTest {
    /**
     * The per-object English update file; the tests treat its presence in an object's folder as
     * the sign that the folder finished syncing.
     */
    private static final String UPDATE_EN = "_en_update.txt";

    @Test
    public void checkinByQrDownloadsTheDbThenSyncsTheSite() throws Exception {
        SiteHomepage home = launch(SiteHomepage.class);
        scan(home, R.id.cb_qrcode, checkinText(SITE));
        // The site id is stored first; the download and the sync follow in the background, so each
        // later step waits on its own condition.
        waitFor(() -> SITE.equals(Const.getMusId(ctx)));
        assertEquals(svr, Const.getSvrIp(ctx));
        File update = new File(siteDir(SITE), "1000001/" + UPDATE_EN);
        waitFor(update::exists);
        assertEquals(UDATE, new String(Files.readAllBytes(update.toPath())));
        assertEquals(5733, new File(siteDir(SITE), "1000001/en_01.jpg").length());
        assertFalse("other languages are not fetched", new File(siteDir(SITE), "1000001/tw_01.jpg").exists());
        waitFor(() -> VERSION.equals(Const.getLastSyncVer(ctx, svr, ROOT, SITE, "en")));
        // the copy here is older than the server's one of the same length: the next sync fetches it again
        File page = new File(siteDir(SITE), "1000001/en_01.jpg"), list = new File(siteDir(SITE), "1000001/_filelist.txt");
        // Zero bytes of the same length, so a size comparison alone cannot tell the copy changed.
        Files.write(page.toPath(), new byte[(int) page.length()]);
        // Group 1 keeps everything up to the LastModified tag, and [^<]+ drops the old value.
        // Because the pattern has one group, $1 followed by digits still means group 1, and the
        // timestamp digits are taken literally. This marks the local copy as older than the
        // server's.
        Files.write(list.toPath(), new String(Files.readAllBytes(list.toPath())).replaceFirst(
                "(en_01.jpg</Name><Size>\\d+</Size><LastModified>)[^<]+", "$12020-01-01 00:00:00").getBytes());
        Files.write(update.toPath(), "old".getBytes());
        scan(home, R.id.cb_qrcode, "http://" + svr + "/" + ROOT + "/x?act=4&mid=" + SITE);
        // The server serves this sample tree, so its bytes are what a completed fetch must leave
        // on disk.
        byte[] onServer = Files.readAllBytes(new File("stubs/server/sample/museum/" + SITE + "/1000001/en_01.jpg").toPath());
        waitFor(() -> java.util.Arrays.equals(onServer, Files.readAllBytes(page.toPath())));
    }

    @Test
    public void choosingASiteInTheSelectorChecksIn() throws Exception {
        installSite(SITE);
        SiteList list = launch(SiteList.class);
        // The selector lists two sites; tapping row 1, the second row, picks SITE2, which the next
        // wait checks.
        assertEquals(2, ((android.widget.ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
        tapRow(list, R.id.listview, 1);
        waitFor(() -> SITE2.equals(Const.getMusId(ctx)));
        waitFor(list::isFinishing);
        assertTrue(Const.refreshHomepageAfterCheckin(ctx));
        assertFalse("the closed sync dialog polls the syncer no more", pending(ixviLio.Server.ProgressDialogEx.class));
    }

    @Test
    public void cancellingASyncStopsIt() throws Exception {
        installSite(SITE);
        // Port 0 takes any free loopback port; the socket never calls accept, so a client can
        // connect but never gets a reply.
        java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        onSiteWifiWithServerAt("127.0.0.1:" + silent.getLocalPort()); // answers nothing: the sync waits on it
        SiteHomepage home = launch(SiteHomepage.class);
        scan(home, R.id.cb_qrcode, "http://" + svr + "/" + ROOT + "/x?act=4&mid=" + SITE);
        // Waits for the progress dialog, recognised by its loading image, before pressing its
        // cancel button.
        waitFor(() -> lastDialog() != null && lastDialog().findViewById(R.id.loading_img) != null);
        lastDialog().findViewById(R.id.btn).performClick(); // the progress dialog's cancel
        lastDialog().findViewById(R.id.btn1).performClick(); // yes, stop
        waitFor(() -> "Sync stopped".equals(lastToast()));
        silent.close();
    }

    @Test
    public void openingAnObjectNeverDownloadedSyncsIt() throws Exception {
        installSite(SITE);
        // Emptying the object's folder makes it look never downloaded, so opening it must start a
        // sync.
        FileUtil.deleteAllInFolder(new File(siteDir(SITE), "1000002"));
        Intent open = new Intent(ctx, SiteGuidepage.class).putExtra(SiteGuidepage.key_MusId, SITE)
                .putExtra(SiteGuidepage.key_ObjId, "1000002");
        launch(SiteGuidepage.class, open);
        waitFor(() -> new File(siteDir(SITE), "1000002/" + UPDATE_EN).exists());
        assertTrue(new File(siteDir(SITE), "1000002/en_01.mp4").exists());
    }

    @Test
    public void rangeSyncFetchesOnlyTheTagsInRange() throws Exception {
        installSite(SITE);
        for (String obj : new String[] {"1000001", "1000002", "1000003"})
            FileUtil.deleteAllInFolder(new File(siteDir(SITE), obj));
        SiteHomepage home = launch(SiteHomepage.class);
        // Asks for a range from 1 to 2; the assertions expect objects 1000001 and 1000002 fetched
        // and 1000003 not even given a folder.
        scan(home, R.id.cb_qrcode, "http://" + svr + "/" + ROOT + "/x?act=9&mid=" + SITE + "&from=1&to=2");
        waitFor(() -> new File(siteDir(SITE), "1000002/" + UPDATE_EN).exists());
        assertTrue(new File(siteDir(SITE), "1000001/" + UPDATE_EN).exists());
        assertFalse(new File(siteDir(SITE), "1000003").exists());
    }

    @Test
    public void appUpdateDownloadsTheApkAndAsksToInstall() throws Exception {
        installSite(SITE);
        SiteHomepage home = launch(SiteHomepage.class);
        scan(home, R.id.cb_qrcode, "http://" + svr + "/" + ROOT + "/x?act=6&mid=" + SITE);
        // The homepage finishes once the APK is saved and the install request is sent.
        waitFor(() -> home.isFinishing());
        assertEquals(new File("stubs/server/sample/apk/app.apk").length(), Const.getPrivateApkFile(ctx).length());
        Intent install = shadowOf(home).getNextStartedActivity();
        // The MIME type Android's package installer handles.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void upToDateLaunchChecksTheDbVersionInTheBackground() throws Exception {
        installSite(SITE);
        // A stored DB version that differs from the server's VERSION, which the background check
        // should replace.
        Const.setDbVer(ctx, svr, ROOT, "old");
        Const.setLastSyncVer(launch(SiteList.class), svr, ROOT, SITE, "en"); // content version still matches
        launch(SiteHomepage.class);
        // The version is updated without any scan, so the check runs on plain launch.
        waitFor(() -> VERSION.equals(Const.getDbVer(ctx)));
        assertEquals(VERSION, IxviLioDb.getContentVersion(launch(SiteList.class), SITE));
    }

    @Test
    public void viewingAnObjectPostsItsHitRate() throws Exception {
        installSite(SITE);
        SiteHomepage home = launch(SiteHomepage.class);
        // Counts existing lines first, so hits posted by earlier steps do not satisfy the wait.
        long before = hitRates().size();
        scan(home, R.id.cb_qrcode, "http://" + svr + "/" + ROOT + "/read.php?mid=" + SITE + "&tid=2");
        waitFor(() -> hitRates().size() > before);
        // The code asks for tid=2, and the posted record must name object 1000002.
        assertTrue(hitRates().get((int) before).contains("\"ContentId\": \"1000002\", \"MrtgDate\""));
        assertTrue(hitRates().get((int) before).endsWith("\"Mrtgtype\": \"4\"}"));
        // Once the post succeeds, the app's local hit-rate file is emptied.
        waitFor(() -> Const.getHitRateFile(ctx).length() == 0);
    }

    @Test
    public void syncGoesThroughTheSitesOwnWifiServer() throws Exception {
        installSite(SITE);
        FileUtil.deleteAllInFolder(new File(siteDir(SITE), "1000001"));
        // The server's stderr goes here; the assertions look in it for the request lines.
        File aioLog = File.createTempFile("aio", ".log");
        // Port 0 lets the server choose its port; its first stdout line carries the address used
        // below.
        Process aio = new ProcessBuilder("python3", "stubs/server/content_server.py", "stubs/server/sample", "--port", "0",
                "--out", Files.createTempDirectory("aio").toString(), "--domain", svr)
                .redirectError(aioLog).start();
        try {
            // Takes that line after its first five characters as the port.
            String aioAddr = "127.0.0.1:" + new java.io.BufferedReader(new java.io.InputStreamReader(aio.getInputStream())).readLine().substring(5);
            onSiteWifiWithServerAt(aioAddr);
            SiteHomepage home = launch(SiteHomepage.class);
            scan(home, R.id.cb_qrcode, "http://" + svr + "/" + ROOT + "/x?act=4&mid=" + SITE);
            waitFor(() -> new File(siteDir(SITE), "1000001/" + UPDATE_EN).exists());
            String log = new String(Files.readAllBytes(aioLog.toPath()));
            assertTrue(log, log.contains("GET /" + ROOT + "/api/get_domain_path.php"));
            assertTrue(log, log.contains("GET /" + ROOT + "/museum/" + SITE + "/1000001/en_01.jpg"));
            assertTrue("the site's Wi-Fi list was read on a connection of its own, closed after", openDbs() <= 1);
        } finally {
            // Stops the server process even when an assertion fails.
            aio.destroy();
        }
    }

    /** The site's DB lists its own Wi-Fi with a server at addr, and the device is on that Wi-Fi. */
    private void onSiteWifiWithServerAt(String aioAddr) throws Exception {
        // Opens the app's private DB directly so a Wi-Fi row can be added before the app reads it.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                Const.getPrivateDbFile(ctx, svr, ROOT).getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO museum_ssid VALUES (?, ?, ?, 1, '')", new Object[] {SITE, "HarbourGuide", aioAddr});
        db.close();
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) ctx.getSystemService(android.content.Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        // Android reports SSIDs wrapped in double quotes, so the shadow is given the name that
        // way.
        shadowOf(info).setSSID("\"HarbourGuide\"");
        shadowOf(wifi).setConnectionInfo(info);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Marks the Wi-Fi network as connected, so the app sees the device on that Wi-Fi.
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    @SuppressWarnings("unchecked")
    private int openDbs() throws Exception {
        // getActiveDatabases is a private static method, so it is reached by reflection and
        // invoked with a null receiver.
        java.lang.reflect.Method active = android.database.sqlite.SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
        active.setAccessible(true);
        int open = 0;
        for (android.database.sqlite.SQLiteDatabase db : (java.util.List<android.database.sqlite.SQLiteDatabase>) active.invoke(null))
            if (db.isOpen() && db.getPath().equals(Const.getPrivateDbFile(ctx, svr, ROOT).getPath())) open++;
        return open;
    }

    private static java.util.List<String> hitRates() throws Exception {
        File f = new File(out, "mrtg.jsonl");
        // With no file yet, an empty list is returned, so size() gives 0 rather than an exception.
        return f.exists() ? Files.readAllLines(f.toPath()) : new java.util.ArrayList<String>();
    }
}
