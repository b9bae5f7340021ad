/*
 * Robolectric tests that drive the site homepage and the pages it opens, through clicks, started
 * intents, dialogs and stored preferences. Most tests first install the fixture site with
 * installSite, launch an activity and act on its views. They then check the next started intent,
 * the text shown, or what Const reads back from storage. The chosen site and language are kept in
 * preferences and files under the test context, so tests that change them also read them back
 * through Const, not only from the screen.
 */
package ixviLio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import ixviLio.Guide.SiteGuidepage;
import ixviLio.Home.SiteHomepage;
import ixviLio.Misc.LangList;
import ixviLio.Misc.Option;
import ixviLio.Misc.ShareQrcode;
import ixviLio.SiteObjList.SiteDelete;
import ixviLio.SiteObjList.SiteList;
import ixviLio.jenwen.kidcards.free.R;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    @Test
    public void launchWithoutSiteOpensTheSelector() throws Exception {
        // With no site installed the homepage hands over to the site selector at once; the started
        // intent is taken from the shadow, so the selector is launched here by the test with that
        // same intent.
        SiteHomepage home = launch(SiteHomepage.class);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SiteList.class.getName(), next.getComponent().getClassName());
        android.widget.TextView title = launch(SiteList.class, next).findViewById(R.id.main_title);
        assertEquals("Choose a site", title.getText().toString());
        // Shifting the text colour right by 24 leaves only its alpha byte, and 0xff means fully
        // opaque, so the title is neither hidden nor faded before a site is chosen.
        assertEquals("the title shows before any site is chosen", 0xff, title.getCurrentTextColor() >>> 24);
        File log = new File(Const.getDebugFile(ctx));
        // The debug log may never have been written; then it reads as empty text and the check
        // below passes.
        String logged = log.exists() ? new String(java.nio.file.Files.readAllBytes(log.toPath())) : "";
        assertFalse("no DB yet is no error: " + logged, logged.contains("NullPointerException"));
    }

    @Test
    public void launchShowsTheSiteAndItsButtons() throws Exception {
        installSite(SITE);
        SiteHomepage home = launch(SiteHomepage.class);
        assertEquals("Harbour Museum", text(home, R.id.main_title));
        assertEquals("About", text(home, R.id.main_btn1_text));
        assertEquals("How to use", text(home, R.id.main_btn4_text));
        // Button 3's picture is read back as a bitmap, and its 160-pixel width shows which image
        // the button ended up with.
        Bitmap pic = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.main_btn3)).getDrawable()).getBitmap();
        assertEquals(160, pic.getWidth());
        assertNull("no sync when the site is up to date", shadowOf(home).getNextStartedActivity());
        // The menu is opened through the on-screen menu checkbox, so the options-menu shadow is
        // read only after that click.
        home.findViewById(R.id.cb_menu).performClick();
        android.view.Menu menu = shadowOf(home).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_site).isVisible() && menu.findItem(R.id.menu_activity).isVisible());
        assertEquals("Sync this language", menu.findItem(R.id.menu_sync_lang).getTitle().toString());
        assertFalse(menu.findItem(R.id.menu_ar).isVisible());
        // The back key does not close the homepage directly: it raises an exit dialog, and only
        // that dialog's first button finishes the activity.
        home.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals("Exit", text(lastDialog(), R.id.title));
        lastDialog().findViewById(R.id.btn1).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "zh-rTW")
    public void beforeAnyChoiceTheDeviceLanguageIsUsed() throws Exception {
        installSite(SITE);
        // Removing the stored language makes the homepage choose one itself; under the zh-rTW
        // qualifier it must settle on TW and label button 1 in that language.
        ctx.getSharedPreferences("ixviLio", 0).edit().remove("PrefLang").commit();
        SiteHomepage home = launch(SiteHomepage.class);
        assertEquals(TW, Const.getPrefLang(ctx));
        assertEquals("簡介", text(home, R.id.main_btn1_text));
    }

    @Test
    public void homeButtonOpensItsSpecialPage() throws Exception {
        installSite(SITE);
        SiteHomepage home = launch(SiteHomepage.class);
        // Button 2 opens the guide page for one fixed object id of the site, passed in the
        // key_ObjId extra.
        home.findViewById(R.id.main_btn2).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SiteGuidepage.class.getName(), next.getComponent().getClassName());
        assertEquals("000002", next.getStringExtra(SiteGuidepage.key_ObjId));
    }

    @Test
    public void pickingALanguageReloadsHomeInIt() throws Exception {
        installSite(SITE);
        // Built with a controller so that this same homepage can later be paused and resumed once
        // the language page has finished.
        ActivityController<SiteHomepage> c = Robolectric.buildActivity(SiteHomepage.class).setup();
        SiteHomepage home = c.get();
        home.findViewById(R.id.cb_lang).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        LangList langs = launch(LangList.class, next);
        tapRow(langs, R.id.listview, 0); // tw comes first in the site's order
        assertTrue(langs.isFinishing());
        assertEquals(TW, Const.getPrefLang(ctx));
        assertEquals(View_VISIBLE, langs.findViewById(R.id.checkbox).getVisibility()); // the site has sign language
        // The homepage relabels its buttons only when it comes back to the front, so pausing and
        // resuming it mimics returning from the language page.
        c.pause().resume();
        assertEquals("簡介", text(home, R.id.main_btn1_text));
    }

    private static final int View_VISIBLE = android.view.View.VISIBLE;

    @Test
    public void optionsAreStoredAndTheShareCodeChecksIn() throws Exception {
        installSite(SITE);
        Option option = launch(Option.class);
        CheckBox autoplay = (CheckBox) option.findViewById(R.id.option_cb_autoplayAudio);
        // Autoplay starts off on a fresh install, and a single click stores true at once, without
        // leaving the page.
        assertFalse(autoplay.isChecked());
        autoplay.performClick();
        assertTrue(Const.getAutoplayAudio(ctx));
        option.findViewById(R.id.option_shareQrcode).performClick();
        ShareQrcode share = launch(ShareQrcode.class, shadowOf(option).getNextStartedActivity());
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.imageview)).getDrawable()).getBitmap();
        // The shown code is decoded from its pixels with a QR reader, so the check covers what a
        // scanning phone would read, not just the string the image was made from.
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        // The decoded text must equal the share link Const builds for this site in English, and
        // must point at the server root with the check-in action for the site.
        assertEquals(read, Const.getQrcodeShareAppForServer(ctx, SITE, EN));
        assertTrue(read.startsWith("http://" + svr + "/" + ROOT + "/") && read.contains("act=1&mid=" + SITE));
        // A one-entry footprint file is written directly, so clearing it after the confirm dialog
        // shows as the file length dropping to zero.
        java.nio.file.Files.write(Const.getFpFavFile(ctx).toPath(), (SITE + "-1000001-1705300000000-y-n").getBytes());
        option.findViewById(R.id.option_clearFootprint).performClick();
        lastDialog().findViewById(R.id.btn1).performClick();
        assertEquals(0, Const.getFpFavFile(ctx).length());
    }

    @Test
    public void checkingInToASiteWithoutTheLanguageSwitchesToOneItHas() throws Exception {
        installSite(SITE);
        Const.setPrefLang(ctx, TW);
        SiteHomepage home = launch(SiteHomepage.class);
        scan(home, R.id.cb_qrcode, checkinText(SITE2)); // the trail has English only
        // The check-in completes asynchronously, so the site id and language are polled until TW,
        // which the trail lacks, has been replaced by EN.
        waitFor(() -> SITE2.equals(Const.getMusId(ctx)) && Const.getPrefLang(ctx) == EN);
        waitFor(() -> "Hill Trail".equals(text(home, R.id.main_title)));
        Bitmap pic = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.main_btn1)).getDrawable()).getBitmap();
        assertEquals("the trail has no button pictures: the bundled one shows", 0xff1565c0, pic.getPixel(pic.getWidth() / 2, pic.getHeight() / 8));
    }

    @Test
    public void deletingASiteRemovesItsFilesAndSyncStamps() throws Exception {
        installSite(SITE);
        SiteDelete delete = launch(SiteDelete.class);
        // The only installed site is the first row of the delete list; the deletion runs after the
        // dialog's first button, hence the wait on the refresh flag.
        tapRow(delete, R.id.listview, 0);
        lastDialog().findViewById(R.id.btn1).performClick();
        waitFor(() -> Const.refreshHomepageAfterDelete(ctx));
        assertFalse(new File(siteDir(SITE), "1000001").exists());
        assertTrue("the site's own pages are kept", new File(siteDir(SITE), "000000/logo.png").exists());
        // Besides the object folders, the stored last sync version for the site's English content
        // is cleared.
        assertNull(Const.getLastSyncVer(ctx, svr, ROOT, SITE, "en"));
        assertEquals("Deleted", lastToast());
    }

    @Test
    public void paidAndLicencePromptsOpenTheirDialogs() throws Exception {
        installSite(SITE);
        SiteHomepage home = launch(SiteHomepage.class);
        // Messages are posted straight to the homepage's handler, and the main looper is idled so
        // that the dialog each message raises is showing before it is checked.
        home.handler.sendEmptyMessage(537);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Full version", text(lastDialog(), R.id.title));
        lastDialog().findViewById(R.id.btn1).performClick();
        // The full-version dialog's first button leaves the app through a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
        home.handler.sendEmptyMessage(1025);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Not licensed", text(lastDialog(), R.id.title));
    }
}
