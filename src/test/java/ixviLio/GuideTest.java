/*
 * Robolectric tests of an object's guide page on a site placed by installSite. Each test opens a
 * page through the keypad path or a special page, then checks the tabs it builds from the object's
 * files: intro, album, map, floor map, footprints and media. They also cover the album's slideshow
 * and touch handling, the return from full-screen video, and the panorama, share, route and
 * next/previous buttons. Last come the font size and the remembered last tab, and the menu items.
 * Private helpers reach into the tab activities by reflection to read the file they are showing.
 */
package ixviLio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import com.google.android.gms.maps.SupportMapFragment;
import ixviLio.Action.ActionHandler;
import ixviLio.Guide.FullScreenVideo;
import ixviLio.Guide.SiteGuidepage;
import ixviLio.Guide.TabMap;
import ixviLio.Guide.TabMedia;
import ixviLio.Home.SiteHomepage;
import ixviLio.Misc.FeedbackList;
import ixviLio.jenwen.kidcards.free.R;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideTest extends AppTest {

    /** Opens the object of a tag the way the keypad does. */
    private SiteGuidepage open(String tag) throws Exception {
        SiteHomepage home = launch(SiteHomepage.class);
        // Starts the page the home screen would start, then launches it from the recorded intent
        // so the test holds the live activity.
        Const.startActivityObj(home, ActionHandler.actionViewObj(home, SITE, null, tag, ActionHandler.SOURCE_NUM, false));
        return launch(SiteGuidepage.class, shadowOf(home).getNextStartedActivity());
    }

    /**
     * Reads each tab's label from its text view, in tab order.
     */
    private static List<String> tabs(SiteGuidepage page) {
        List<String> names = new ArrayList<String>();
        android.widget.TabWidget w = page.getTabHost().getTabWidget();
        for (int i = 0; i < w.getTabCount(); i++)
            names.add(((TextView) w.getChildTabViewAt(i).findViewById(R.id.text)).getText().toString());
        return names;
    }

    @Test
    public void tabsFollowTheObjectsFiles() throws Exception {
        installSite(SITE);
        SiteGuidepage ship = open("1");
        // Tag 1 has files for every one of these tabs, so all five appear, in this order.
        assertEquals(java.util.Arrays.asList("Intro", "Album", "Map", "Floor map", "Footprints"), tabs(ship));
        assertEquals("Old Ship", text(ship, R.id.main_title));
        assertEquals(View.VISIBLE, ship.findViewById(R.id.btn_audio).getVisibility()); // it has an mp3
        ship.findViewById(R.id.btn_audio).performClick();
        // A tap on the audio button switches its icon to the pause image.
        assertEquals(R.drawable.icon_pauseaudio, shadowOf(((android.widget.ImageView) ship.findViewById(R.id.btn_audio)).getDrawable()).getCreatedFromResId());
        // The audio plays through the page's VideoView, and the file is the English one because
        // installSite sets English as the preferred language.
        assertTrue(shadowOf((android.widget.VideoView) ship.findViewById(R.id.videoview)).getVideoPath().endsWith("1000001/en_01.mp3"));
        ship.getTabHost().setCurrentTab(1);
        // Running the looper lets the album tab finish setting up before its slideshow box is
        // clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ship.findViewById(R.id.cb_custom).performClick(); // slideshow
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        // After four seconds of looper time the slideshow shows en_02.jpg; getCurrentFile is
        // private and is called through invoke.
        assertEquals("en_02.jpg", ((File) invoke(ship.getLocalActivityManager().getActivity("Album"), "getCurrentFile")).getName());
        assertTrue(ship.findViewById(R.id.btn_share).getVisibility() == View.VISIBLE);
        ship.findViewById(R.id.btn_share).performClick();
        // The share goes through a chooser, so the real share intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(ship).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("1000001/en_02.jpg")); // the picture on show
        ship.getTabHost().setCurrentTabByTag("MapML");
        // Switching to the floor map hides the share button again.
        assertEquals("no file to share on the floor map", View.GONE, ship.findViewById(R.id.btn_share).getVisibility());
        ship.getTabHost().setCurrentTab(2);
        TabMap map = (TabMap) ship.getLocalActivityManager().getActivity("Map");
        SupportMapFragment f = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        // The map fragment holds at least one marker for the object.
        assertFalse(f.getMap().getMarkers().isEmpty());
        // zoomLevel is given a spread of 0, and 17 comes back.
        assertEquals("POIs all on one spot are shown up close", 17, TabMap.zoomLevel(0));
    }

    private static void touch(View v, int action, long t, float x, float y) {
        // A down time of 0 and no meta state; the event is recycled once it has been dispatched.
        android.view.MotionEvent e = android.view.MotionEvent.obtain(0, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void albumZoomsOnDoubleTapAndSwipesToTheNextPicture() throws Exception {
        installSite(SITE);
        File pictures = new File(siteDir(SITE), "1000001");
        // A copy of the first picture gives the album a third and last picture, en_03.jpg.
        java.nio.file.Files.copy(new File(pictures, "en_01.jpg").toPath(), new File(pictures, "en_03.jpg").toPath());
        SiteGuidepage ship = open("1");
        ship.getTabHost().setCurrentTabByTag("Album");
        Activity album = ship.getLocalActivityManager().getActivity("Album");
        View root = album.findViewById(R.id.root);
        ixviLio.Util.Andr.ImageViewTouchBase picture = (ixviLio.Util.Andr.ImageViewTouchBase) album.findViewById(R.id.imageview);
        ship.findViewById(R.id.cb_custom).performClick(); // the slideshow shows en_02 and runs on
        // Scale 1 is the picture fitted to the view.
        assertEquals(1f, picture.getScale(), 0.001f);
        long t = android.os.SystemClock.uptimeMillis();
        // Two down and up pairs, 150 ms apart on the same spot, make a double tap.
        touch(root, android.view.MotionEvent.ACTION_DOWN, t, 100, 100);
        touch(root, android.view.MotionEvent.ACTION_UP, t + 50, 100, 100);
        touch(root, android.view.MotionEvent.ACTION_DOWN, t + 150, 100, 100);
        touch(root, android.view.MotionEvent.ACTION_UP, t + 200, 100, 100);
        // The double tap doubles the zoom.
        assertEquals(2f, picture.getScale(), 0.001f);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Zooming leaves the album on the same picture.
        assertEquals("en_02.jpg", ((File) invoke(album, "getCurrentFile")).getName());
        // Starting a second later keeps the swipe from joining the earlier taps.
        t = android.os.SystemClock.uptimeMillis() + 1000;
        // A 200-pixel leftward move within 50 ms at a steady height makes a fling to the left.
        touch(root, android.view.MotionEvent.ACTION_DOWN, t, 250, 200);
        touch(root, android.view.MotionEvent.ACTION_MOVE, t + 20, 150, 200);
        touch(root, android.view.MotionEvent.ACTION_MOVE, t + 40, 60, 200);
        touch(root, android.view.MotionEvent.ACTION_UP, t + 50, 50, 200);
        assertEquals("a swipe to the left shows the next picture", "en_03.jpg", ((File) invoke(album, "getCurrentFile")).getName());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4)); // the slideshow's next tick
        assertEquals("the slideshow stops on the last picture", "en_03.jpg", ((File) invoke(album, "getCurrentFile")).getName());
        // No runnable of the album's inner classes is still queued, so the slideshow is not
        // rescheduled.
        assertFalse(pending(ixviLio.Guide.TabAlbum.class));
    }

    @Test
    public void specialPagesAndMicroLocationObjectsGetTheirOwnTabs() throws Exception {
        installSite(SITE);
        SiteHomepage home = launch(SiteHomepage.class);
        // Opens special page 000001 directly rather than by tag.
        Const.startActivitySpecial(home, SITE, "000001");
        SiteGuidepage about = launch(SiteGuidepage.class, shadowOf(home).getNextStartedActivity());
        assertEquals(java.util.Arrays.asList("Intro"), tabs(about)); // no footprint tab
        // A single tab leaves the tab bar hidden.
        assertEquals(View.GONE, about.getTabWidget().getVisibility());
        SiteGuidepage chart = open("3");
        // Tag 3 gets the floor map and footprint tabs, but no album or map.
        assertEquals(java.util.Arrays.asList("Intro", "Floor map", "Footprints"), tabs(chart));
    }

    @Test
    public void pageWithoutFilesShowsComingSoon() throws Exception {
        installSite(SITE);
        // Only the HTML files are removed, so the page finds no content to show.
        for (File f : new File(siteDir(SITE), "000002").listFiles())
            if (f.getName().endsWith(".html")) f.delete();
        SiteHomepage home = launch(SiteHomepage.class);
        Const.startActivitySpecial(home, SITE, "000002");
        SiteGuidepage services = launch(SiteGuidepage.class, shadowOf(home).getNextStartedActivity());
        // The status image and text stand in for the missing content.
        assertEquals(View.VISIBLE, services.findViewById(R.id.status_img).getVisibility());
        assertEquals("This object has no content yet", text(services, R.id.status_desc));
    }

    @Test
    public void mediaGoesFullScreenAndBackToTheSamePlace() throws Exception {
        installSite(SITE);
        SiteGuidepage light = open("2");
        assertTrue(tabs(light).contains("Media"));
        light.getTabHost().setCurrentTabByTag("Media");
        ArrayList<File> files = new ArrayList<File>();
        files.add(new File(siteDir(SITE), "1000002/en_01.mp4"));
        // Starts full-screen playback of the first file at position 700.
        Const.startActivityFullScreenVideo(light, files, 0, 700);
        Intent request = shadowOf(light).getNextStartedActivityForResult().intent;
        FullScreenVideo full = launch(FullScreenVideo.class, request);
        full.finish();
        // The full-screen page's result is fed back to the object page, as the system would
        // deliver it.
        shadowOf(light).receiveResult(request, Activity.RESULT_OK, shadowOf(full).getResultIntent());
        TabMedia media = (TabMedia) light.getLocalActivityManager().getActivity("Media");
        assertEquals("en_01.mp4", ((File) invoke(media, "getCurrentFile")).getName());
        android.widget.VideoView video = (android.widget.VideoView) media.findViewById(R.id.videoview);
        // Coming back from full screen leaves the video paused.
        assertFalse("back from full screen, the video waits at its place", video.isPlaying());
        light.getTabHost().setCurrentTabByTag("Intro");
        light.getTabHost().setCurrentTabByTag("Media");
        // Leaving the media tab and returning to it starts playback again.
        assertTrue("a later visit to the tab plays again", video.isPlaying());
    }

    private static Object invoke(Object o, String method) throws Exception {
        // getDeclaredMethod finds private methods, but only on the object's own class, not on its
        // superclasses.
        java.lang.reflect.Method m = o.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(o);
    }

    @Test
    public void fontSizeCyclesAndTheLastTabIsRemembered() throws Exception {
        installSite(SITE);
        SiteGuidepage ship = open("1");
        // The font size starts at 2.
        assertEquals(2, Const.getWebViewFontSize(ctx));
        ship.findViewById(R.id.cb_custom).performClick();
        ship.findViewById(R.id.cb_custom).performClick();
        // Two clicks go from 2 to 3, and then wrap around to 1.
        assertEquals("3 wraps to 1", 1, Const.getWebViewFontSize(ctx));
        ship.getTabHost().setCurrentTabByTag("Album");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Index 1 of tag 1's tabs is the album.
        assertEquals(1, Const.getLastTab(ctx));
        ship.getTabHost().setCurrentTabByTag("Footprints");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Moving to the footprints tab leaves the stored index at 1.
        assertEquals("the footprint tab is not remembered", 1, Const.getLastTab(ctx));
        // The remembered album tab is opened again the next time the page is opened.
        assertEquals("Album", open("1").getTabHost().getCurrentTabTag());
        // Tag 2 has no album, so its page falls back to the intro tab.
        assertEquals("a page without pictures opens on its first tab", "Intro", open("2").getTabHost().getCurrentTabTag());
    }

    @Test
    public void routeGuideGoesToAnotherStopOfItsMap() throws Exception {
        installSite(SITE);
        // Places two stops of site 999 on storage, each with a picture and an English update
        // stamp.
        for (String stop : new String[] {"9990101", "9990102"}) {
            File dir = new File(siteDir("999"), stop);
            dir.mkdirs();
            java.nio.file.Files.copy(new File("stubs/server/sample/museum/999/" + stop + "/en_01.jpg").toPath(), new File(dir, "en_01.jpg").toPath());
            java.nio.file.Files.write(new File(dir, "_en_update.txt").toPath(), UDATE.getBytes());
        }
        SiteHomepage home = launch(SiteHomepage.class);
        // Site 999 with tag 0101 opens object 9990101.
        Const.startActivityObj(home, ActionHandler.actionViewObj(home, "999", null, "0101", ActionHandler.SOURCE_NUM, false));
        SiteGuidepage gate = launch(SiteGuidepage.class, shadowOf(home).getNextStartedActivity());
        // This object opens on its album tab.
        assertEquals("Album", gate.getTabHost().getCurrentTabTag());
        assertEquals(View.VISIBLE, gate.findViewById(R.id.btn_goto).getVisibility());
        gate.findViewById(R.id.btn_goto).performClick();
        assertEquals("Go to", text(lastDialog(), R.id.title));
        android.widget.ListView stops = (android.widget.ListView) lastDialog().findViewById(R.id.listview);
        // The dialog lists the two stops, without the map object itself.
        assertEquals("the map itself is no stop", 2, stops.getAdapter().getCount());
        // Row 1 is the second stop.
        tapRow(stops, 1);
        assertEquals("9990102", shadowOf(gate).getNextStartedActivity().getStringExtra(SiteGuidepage.key_ObjId));
        // The route opens a stop of site 999, yet the current site is still SITE.
        assertEquals(SITE, Const.getMusId(ctx)); // a route never changes the site
    }

    @Test
    public void panoramaButtonOpensTheViewerOnTheObjectsPanorama() throws Exception {
        installSite(SITE);
        // Tag 1 has no panorama, so no button is shown.
        assertEquals("no panorama.jpg, no button", View.GONE, open("1").findViewById(R.id.btn_panorama).getVisibility());
        SiteGuidepage light = open("2");
        // The button appears some time after the page opens, so the looper is run until it shows.
        waitFor(() -> light.findViewById(R.id.btn_panorama).getVisibility() == View.VISIBLE);
        light.findViewById(R.id.btn_panorama).performClick();
        Intent viewer = shadowOf(light).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/jpeg", viewer.getType());
        // The viewer opens the panorama.jpg file in tag 2's own folder.
        assertEquals(new File(siteDir(SITE), "1000002/panorama.jpg").getPath(), viewer.getData().getPath());
    }

    @Test
    public void nextAndPrevWrapAroundWithAToast() throws Exception {
        installSite(SITE);
        // Tag 3 is the last object of the site.
        SiteGuidepage last = open("3");
        last.findViewById(R.id.btn_next).performClick();
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("Back to the first object"));
        // Next from the last object wraps around to the first, 1000001.
        assertEquals("1000001", shadowOf(last).getNextStartedActivity().getStringExtra(SiteGuidepage.key_ObjId));
        SiteGuidepage first = open("1");
        first.findViewById(R.id.btn_prev).performClick();
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("On to the last object"));
        // Previous from the first wraps around to the last, 1000003.
        assertEquals("1000003", shadowOf(first).getNextStartedActivity().getStringExtra(SiteGuidepage.key_ObjId));
        first.findViewById(R.id.btn_next).performClick();
        // Without a wrap, next simply moves on to 1000002.
        assertEquals("1000002", shadowOf(first).getNextStartedActivity().getStringExtra(SiteGuidepage.key_ObjId));
    }

    @Test
    public void menuTogglesToolbarFavouriteAndOpensFeedback() throws Exception {
        installSite(SITE);
        ixviLio.Guide.FpFav.saveAsFav(ctx, SITE, "1000002", true); // no record file yet
        // The record line reads SITE-objectId-digits-y-y.
        assertTrue(new String(java.nio.file.Files.readAllBytes(Const.getFpFavFile(ctx).toPath())).matches(SITE + "-1000002-\\d+-y-y\\s*"));
        SiteGuidepage ship = open("1");
        ship.findViewById(R.id.btn_fav).performClick();
        // The favourite button adds a record for the open object, 1000001.
        assertTrue(new String(java.nio.file.Files.readAllBytes(Const.getFpFavFile(ctx).toPath())).contains(SITE + "-1000001-"));
        shadowOf(ship).clickMenuItem(R.id.menu_toolbar);
        assertFalse(Const.getShowToolbar(ctx));
        // With the toolbar turned off, the next button is gone.
        assertEquals(View.GONE, ship.findViewById(R.id.btn_next).getVisibility());
        shadowOf(ship).clickMenuItem(R.id.menu_feedback);
        Intent fb = shadowOf(ship).getNextStartedActivity();
        assertEquals(FeedbackList.class.getName(), fb.getComponent().getClassName());
        // The feedback list receives the object's name.
        assertEquals("Old Ship", fb.getStringExtra(FeedbackList.KEY_NAME));
    }
}
