package ixviLio;

import static org.junit.Assert.*;

import ixviLio.Home.SiteHomepage;
import ixviLio.jenwen.kidcards.free.R;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTest {
    @Test
    public void checkinByQrDownloadsTheDbThenSyncsTheSite() throws Exception {
        SiteHomepage home = launch(SiteHomepage.class);
        scan(home, R.id.cb_qrcode, checkinText(SITE));
        waitFor(() -> SITE.equals(Const.getMusId(ctx)));
        assertEquals(svr, Const.getSvrIp(ctx));
        final File update = new File(siteDir(SITE), "1000001/_en_update.txt");
        waitFor(update::exists);
    }
}
