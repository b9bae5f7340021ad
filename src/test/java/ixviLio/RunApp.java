/*
 * Starts the app under Robolectric the way a visitor would and records what it shows. It fakes
 * mounted storage, free space and a camera, points the app at the server, and opens the homepage.
 * It answers the QR scan the homepage asks for, then runs the main looper until the site's sync
 * marker file appears or a minute passes. It then reopens the homepage to print its texts and
 * renders it to a PNG. Finally it opens an object's guide page from the homepage and renders that
 * too.
 */
package ixviLio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import ixviLio.Home.SiteHomepage;
import ixviLio.jenwen.kidcards.free.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the app as a visitor starts it, against the content server named by -Dserver (host:port),
 * checks in to -Dsite by its QR code, and saves what each screen shows under target/run/.
 * Not part of the test run: the README's run command starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        String server = System.getProperty("server", "127.0.0.1:8080");
        String site = System.getProperty("site", "1008001");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the root filesystem 1<<20 blocks with 1<<19 free and available, so any free-space
        // check sees half of 1048576 blocks free.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        Const.setSvrIp(RuntimeEnvironment.getApplication(), server);

        SiteHomepage home = Robolectric.buildActivity(SiteHomepage.class).setup().get();
        home.findViewById(R.id.cb_qrcode).performClick();
        // The click starts the scanner for a result, and the shadow records that request instead
        // of opening anything; answering its intent with RESULT_OK and a SCAN_RESULT extra is what
        // a scanner would send back.
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "http://" + server + "/ixvilio/" + site + "?act=1&mid=" + site));
        // The deadline is 60000 ms from now; each pass idles the main looper so callbacks posted
        // by background work run, then sleeps 50 ms.
        long end = System.currentTimeMillis() + 60000;
        File done = new File(Const.getServerSdcardFp(home), site + "/000000/_en_update.txt");
        while (!done.exists() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle runs whatever was posted after the marker appeared; if the loop timed out,
        // the run still continues and prints synced: false.
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh homepage is built because the first one was set up before the sync and would
        // still show the old content.
        home = Robolectric.buildActivity(SiteHomepage.class).setup().get();
        System.out.println("site " + Const.getMusId(home) + " on " + Const.getSvrIp(home) + ", synced: " + done.exists());
        System.out.println("title: " + ((android.widget.TextView) home.findViewById(R.id.main_title)).getText());
        for (int id : new int[] {R.id.main_btn1_text, R.id.main_btn2_text, R.id.main_btn3_text, R.id.main_btn4_text})
            System.out.println("button: " + ((android.widget.TextView) home.findViewById(id)).getText());
        save(home, "home");
        // The started intent is only recorded by the shadow, so the guide page is built from that
        // recorded intent below.
        Const.startActivityObj(home, ixviLio.Action.ActionHandler.actionViewObj(home, site, null, "1",
                ixviLio.Action.ActionHandler.SOURCE_NUM, false));
        ixviLio.Guide.SiteGuidepage guide = Robolectric.buildActivity(ixviLio.Guide.SiteGuidepage.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        System.out.println("guide page: " + ((android.widget.TextView) guide.findViewById(R.id.main_title)).getText()
                + ", " + guide.getTabHost().getTabWidget().getTabCount() + " tabs");
        save(guide, "guide");
    }

    private static void save(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        // Uses the decor view's laid-out size; createBitmap throws if either side is zero.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // A relative path, so the images land under the working directory the run starts in.
        File dir = new File("target/run");
        dir.mkdirs();
        File f = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + f.getPath());
    }
}
