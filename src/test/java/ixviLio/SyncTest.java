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
    private static final String UPDATE_EN = "_en_update.txt";

    @Test
    public void checkinByQrDownloadsTheDbThenSyncsTheSite() throws Exception {
        SiteHomepage home = launch(SiteHomepage.class);
        scan(home, R.id.cb_qrcode, checkinText(SITE));
        waitFor(() -> SITE.equals(Const.getMusId(ctx)));
        assertEquals(svr, Const.getSvrIp(ctx));
        File update = new File(siteDir(SITE), "1000001/" + UPDATE_EN);
        waitFor(update::exists);
        assertEquals(UDATE, new String(Files.readAllBytes(update.toPath())));
        assertEquals(5733, new File(siteDir(SITE), "1000001/en_01.jpg").length());
        assertFalse("other languages are not fetched", new File(siteDir(SITE), "1000001/tw_01.jpg").exists());
        waitFor(() -> VERSION.equals(Const.getLastSyncVer(ctx, svr, ROOT, SITE, "en")));
    }

    @Test
    public void choosingASiteInTheSelectorChecksIn() throws Exception {
        installSite(SITE);
        SiteList list = launch(SiteList.class);
        assertEquals(2, ((android.widget.ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
        tapRow(list, R.id.listview, 1);
        waitFor(() -> SITE2.equals(Const.getMusId(ctx)));
        waitFor(list::isFinishing);
        assertTrue(Const.refreshHomepageAfterCheckin(ctx));
    }

    @Test
    public void cancellingASyncStopsIt() throws Exception {
        installSite(SITE);
        SiteHomepage home = launch(SiteHomepage.class);
        scan(home, R.id.cb_qrcode, "http://" + svr + "/" + ROOT + "/x?act=4&mid=" + SITE);
        waitFor(() -> lastDialog() != null && lastDialog().findViewById(R.id.loading_img) != null);
        lastDialog().findViewById(R.id.btn).performClick(); // the progress dialog's cancel
        lastDialog().findViewById(R.id.btn1).performClick(); // yes, stop
        waitFor(() -> "Sync stopped".equals(lastToast()));
    }

    @Test
    public void openingAnObjectNeverDownloadedSyncsIt() throws Exception {
        installSite(SITE);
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
        waitFor(() -> home.isFinishing());
        assertEquals(new File("stubs/server/sample/apk/app.apk").length(), Const.getPrivateApkFile(ctx).length());
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void upToDateLaunchChecksTheDbVersionInTheBackground() throws Exception {
        installSite(SITE);
        Const.setDbVer(ctx, svr, ROOT, "old");
        Const.setLastSyncVer(launch(SiteList.class), svr, ROOT, SITE, "en"); // content version still matches
        launch(SiteHomepage.class);
        waitFor(() -> VERSION.equals(Const.getDbVer(ctx)));
        assertEquals(VERSION, IxviLioDb.getContentVersion(launch(SiteList.class), SITE));
    }

    @Test
    public void viewingAnObjectPostsItsHitRate() throws Exception {
        installSite(SITE);
        SiteHomepage home = launch(SiteHomepage.class);
        long before = hitRates().size();
        scan(home, R.id.cb_qrcode, "http://" + svr + "/" + ROOT + "/read.php?mid=" + SITE + "&tid=2");
        waitFor(() -> hitRates().size() > before);
        assertTrue(hitRates().get((int) before).contains("\"ContentId\": \"1000002\", \"MrtgDate\""));
        assertTrue(hitRates().get((int) before).endsWith("\"Mrtgtype\": \"4\"}"));
        waitFor(() -> Const.getHitRateFile(ctx).length() == 0);
    }

    private static java.util.List<String> hitRates() throws Exception {
        File f = new File(out, "mrtg.jsonl");
        return f.exists() ? Files.readAllLines(f.toPath()) : new java.util.ArrayList<String>();
    }
}
