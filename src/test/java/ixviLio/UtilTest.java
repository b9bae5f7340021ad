/*
 * Checks Util helpers directly, using AppTest's context and server. It covers a slide-in
 * animation, reading a large GET body, turning Wi-Fi off, and encoding and decoding a file with
 * FileLock.
 */
package ixviLio;

import static org.junit.Assert.*;

import android.net.wifi.WifiManager;
import android.widget.LinearLayout;
import ixviLio.Util.Andr.AnimUtils;
import ixviLio.Util.DosaMix.HttpUtil;
import ixviLio.Util.DosaMix.MyNetwork;
import ixviLio.Util.Others.Conversion;
import ixviLio.Util.Others.FileLock;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The helpers of Util that the pages and the server calls build on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest extends AppTest {

    @Test
    public void slideInFromLeftAnimatesAPanel() {
        LinearLayout panel = new LinearLayout(ctx);
        AnimUtils.setAnimationSlideInFromLeft(ctx, panel);
        // The helper has done its work if the panel now holds a layout animation.
        assertNotNull(panel.getLayoutAnimation());
    }

    @Test
    public void theBodyOfAGetIsReadAfterTheRequest() throws Exception {
        String video = "/museum/" + SITE + "/1000002/en_01.mp4"; // larger than what the connection buffers
        String body = HttpUtil.httpResponseToString(HttpUtil.sendHttpGet(HttpUtil.makeHttpGetWithHeader("http://" + svr + "/" + ROOT + video)));
        // The whole body must match the sample file byte for byte, not just the first buffered
        // part.
        assertEquals(Conversion.streamToString(new java.io.FileInputStream("stubs/server/sample" + video)), body);
    }

    @Test
    public void wifiOnButOnNoNetworkIsTurnedOff() {
        WifiManager wifi = (WifiManager) ctx.getSystemService(android.content.Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true); // the host's wifi is on, joined to no network
        // True means the helper reports that it changed the Wi-Fi state.
        assertTrue(MyNetwork.turnOnOffWifi(ctx, false));
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void fileLockRoundTripsAndLetsTheFileGo() throws Exception {
        File file = File.createTempFile("lock", ".bin");
        byte[] data = new byte[10000];
        // Seed 1 makes the 10000 bytes the same on every run.
        new java.util.Random(1).nextBytes(data);
        Files.write(file.toPath(), data);
        FileLock.encodeFile(file, "pass");
        // Encoding rewrites the file in place, so its bytes must now differ from the input.
        assertFalse(java.util.Arrays.equals(data, Files.readAllBytes(file.toPath())));
        FileLock.decodeFile(file, "pass");
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // Lists the descriptors this process holds open on Linux; each entry links to the file it
        // refers to.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor can close between the listing and reading its link, which throws
                // IOException and is skipped.
                assertNotEquals("no descriptor left open on it", file.getCanonicalPath(), Files.readSymbolicLink(fd.toPath()).toString());
            } catch (java.io.IOException closedMeanwhile) {
            }
        }
    }
}
