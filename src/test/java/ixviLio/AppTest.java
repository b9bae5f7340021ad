package ixviLio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the app against the content-server stand-in (started once, on a loopback port, serving the
 * sample site), with the server setting pointed at it.
 */
public abstract class AppTest {
    protected static final String SITE = "1008001";
    protected static final String SITE2 = "1008002";
    protected static final String ROOT = "ixvilio", VERSION = "20260115", UDATE = "2026-01-15 10:00:00";
    protected static final int TW = 0, EN = 1;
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
        Object thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
        java.lang.reflect.Field sys = thread.getClass().getDeclaredField("mSystemContext");
        sys.setAccessible(true);
        if (sys.get(thread) == null) sys.set(thread, RuntimeEnvironment.getApplication().getBaseContext());
        // each test is a fresh start of the app: no DB connection left open from the last one
        ixviLio.Data.IxviLioDb.closeDb();
        // external storage outlives a test here; each test starts with none of the app's files
        ixviLio.Util.DosaMix.FileUtil.deleteAllInFolder(Const.getFpExternalRoot());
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
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) { try { System.out.println(new String(Files.readAllBytes(new File(Const.getDebugFile(RuntimeEnvironment.getApplication())).toPath()))); } catch (Exception e) {} throw new AssertionError("timed out"); }
            Thread.sleep(20);
        }
    }

    private static final java.util.List<ActivityController<?>> pages = new java.util.ArrayList<>();

    protected static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, null);
    }

    /** Starts a page that ends with the test, so no GPS or beacon scan outlives it. */
    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        pages.add(c);
        return c.get();
    }

    @After
    public void endPages() {
        for (ActivityController<?> c : pages) c.pause().stop().destroy();
        pages.clear();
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

    /** The state a finished check-in and sync leave: the server's DB, the site's files, the stamps. */
    protected void installSite(String musId) throws Exception {
        Files.copy(new File(out, "ixviLio.db").toPath(), mkParent(Const.getPrivateDbFile(ctx, svr, ROOT)).toPath());
        Const.setMusId(ctx, musId);
        Const.setPrefLang(ctx, EN);
        Const.setDbVer(ctx, svr, ROOT, VERSION);
        File[] objs = new File("stubs/server/sample/museum", musId).listFiles();
        for (File obj : objs) {
            File dir = new File(siteDir(musId), obj.getName());
            for (File f : obj.listFiles())
                Files.copy(f.toPath(), mkParent(new File(dir, f.getName())).toPath());
            for (String lang : Const.LangCode)
                Files.write(new File(dir, "_" + lang + "_update.txt").toPath(), UDATE.getBytes());
        }
        for (String lang : Const.LangCode)
            ctx.getSharedPreferences("ixviLio", 0).edit()
                    .putString("LastSync/" + svr + "/" + ROOT + "/" + musId + "/" + lang, VERSION).commit();
    }

    private static File mkParent(File f) {
        f.getParentFile().mkdirs();
        return f;
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Clicks the list row at pos the way a visitor's tap does. */
    protected static void tapRow(Activity a, int listId, int pos) {
        tapRow((ListView) a.findViewById(listId), pos);
    }

    protected static void tapRow(ListView list, int pos) {
        shadowOf(list).populateItems();
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    /** Whether a runnable of that class (one of its inner classes) still waits in the main looper's queue. */
    protected static boolean pending(Class<?> owner) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        java.lang.reflect.Field head = android.os.MessageQueue.class.getDeclaredField("mMessages");
        java.lang.reflect.Field next = android.os.Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        for (Object m = head.get(Looper.getMainLooper().getQueue()); m != null; m = next.get(m)) {
            Runnable r = ((android.os.Message) m).getCallback();
            if (r != null && r.getClass().getName().startsWith(owner.getName() + "$")) return true;
        }
        return false;
    }

    protected static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String lastToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    protected String checkinText(String musId) {
        return "http://" + svr + "/ixvilio/" + musId + "?act=1&mid=" + musId;
    }
}
