package ixviLio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the app against the content-server stand-in (started once, on a loopback port, serving the
 * sample site), with the server setting pointed at it.
 */
public abstract class AppTest {
    protected static final String SITE = "1008001";
    protected static final String SITE2 = "1008002";
    private static Process server;
    protected static String svr;
    protected static File out;
    protected Context ctx;

    @Before
    public void pointAtServer() throws Exception {
        startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Const.setSvrIp(ctx, svr);
    }

    private static synchronized void startServer() throws Exception {
        if (server != null) return;
        out = Files.createTempDirectory("content-server").toFile();
        server = new ProcessBuilder("python3", "stubs/server/content_server.py", "stubs/server/sample",
                "--port", "0", "--out", out.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        svr = "127.0.0.1:" + line.substring("port ".length());
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    }

    /** Runs the main looper until the condition holds (background syncs post back to it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) { try { System.out.println(new String(Files.readAllBytes(new File(Const.getDebugFile(RuntimeEnvironment.getApplication())).toPath()))); } catch (Exception e) {} throw new AssertionError("timed out"); }
            Thread.sleep(20);
        }
    }

    protected static <T extends Activity> T launch(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Delivers a scanned QR text to the activity that asked the scanner (request code 1). */
    protected static void scan(Activity activity, int qrButton, String text) {
        activity.findViewById(qrButton).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    protected static File siteDir(String musId) {
        return new File(Const.getServerSdcardFp(RuntimeEnvironment.getApplication()), musId);
    }

    protected String checkinText(String musId) {
        return "http://" + svr + "/ixvilio/" + musId + "?act=1&mid=" + musId;
    }
}
