/*
 * Robolectric tests for the nearby features: GPS distances and points of interest, beacons that
 * mark objects or micro-location spots, and the raw beacon list. Helpers switch on the shadow GPS
 * and Bluetooth, build locations and iBeacon advertisements, and deliver scan results from a
 * separate thread, as a radio stack would. Location and scan results reach the UI asynchronously,
 * so most checks poll with waitFor and do not assert right away.
 */
package ixviLio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import ixviLio.Guide.SiteGuidepage;
import ixviLio.Nearby.IBeaconList;
import ixviLio.SiteObjList.ObjList;
import ixviLio.jenwen.kidcards.free.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest extends AppTest {

    /**
     * Builds a GPS location at the given coordinates, stamped with the current time and an
     * accuracy of 5 metres.
     */
    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** An iBeacon advertisement: prefix, UUID, major, minor, measured power. */
    private static byte[] beacon(int major, int minor) {
        // The result is 30 bytes: a 9-byte header, a 16-byte UUID at 9 to 24, big-endian major at
        // 25 to 26 and minor at 27 to 28, and the power byte at 29. For example, major 1 and minor
        // 12 give bytes 0,1 and 0,12.
        byte[] r = new byte[30];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15};
        System.arraycopy(head, 0, r, 0, 9);
        for (int i = 0; i < 16; i++) r[9 + i] = (byte) (0xE2 + i);
        r[25] = (byte) (major >> 8); r[26] = (byte) major;
        r[27] = (byte) (minor >> 8); r[28] = (byte) minor;
        r[29] = (byte) 0xC5;
        return r;
    }

    /** The device's GPS, on and allowed. */
    private LocationManager gps() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    private BluetoothAdapter bluetooth() {
        // Declares BLE as a device feature and turns the adapter on; advertise drives the scan
        // callbacks registered on this adapter.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Each reading in a row, on a thread of the Bluetooth stack's, with nothing run on the main thread in between. */
    private static void advertise(BluetoothAdapter adapter, int major, int minor, int... rssi) throws Exception {
        // Waits until the page under test has registered a scan callback; readings sent before
        // that would reach no one.
        waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Every reading goes to every registered callback in turn, always with the same device
        // address. The join makes this method return only after all readings are delivered, though
        // the page may still be handling them.
        Thread radio = new Thread(() -> {
            for (int reading : rssi)
                for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks())
                    cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), reading, beacon(major, minor));
        });
        radio.start();
        radio.join();
    }

    @Test
    public void gpsFixNearAPoiShowsDistancesLightsTheIconAndBeeps() throws Exception {
        installSite(SITE);
        LocationManager lm = gps();
        ObjList list = launch(ObjList.class);
        View icon = list.findViewById(R.id.main_poi);
        list.findViewById(R.id.main_poi).performClick();
        assertEquals("No POI nearby", lastToast());
        // The location is sent again on every poll, since the page may start listening only after
        // launch; polling ends once row 0 shows a distance.
        waitFor(() -> {


            shadowOf(lm).simulateLocation(at(25.03312, 121.5655)); // two metres from the old ship
            ListView lv = (ListView) list.findViewById(R.id.listview);
            return ((android.widget.TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.dist)).getText().length() > 0;
        });
        // A location two metres from the object lights the POI icon and makes the device vibrate;
        // either a running vibration or a recorded duration passes the check.
        assertEquals(View.VISIBLE, icon.getVisibility());
        waitFor(() -> shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating()
                || shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);
        icon.performClick();
        // A dialog closed with the back key must stop its own refreshing; idling two seconds lets
        // any leftover refresh run before the check.
        lastDialog().onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertFalse("a dialog closed by the back key refreshes no more", pending(ixviLio.Nearby.NearbyDialog.class));
        icon.performClick();
        assertEquals("Nearby", text(lastDialog(), R.id.title));
        // Picking Old Ship in the nearby dialog opens its guide page from the list activity.
        tapRow(lastDialog(), "Old Ship");
        assertEquals("1000001", shadowOf(list).getNextStartedActivity().getStringExtra(SiteGuidepage.key_ObjId));
    }

    @Test
    public void siteListShowsDistancesOnceLocated() throws Exception {
        installSite(SITE);
        LocationManager lm = gps();
        ixviLio.SiteObjList.SiteList sites = launch(ixviLio.SiteObjList.SiteList.class);
        ListView lv = (ListView) sites.findViewById(R.id.listview);
        waitFor(() -> {
            // Row 1 of the site list must show a distance, and the location is resent on every
            // poll, as above.
            shadowOf(lm).simulateLocation(at(25.0330, 121.5655));
            return ((android.widget.TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.dist)).getText().length() > 0;
        });
    }

    @Test
    public void nearbySiteChecksInWhenTapped() throws Exception {
        installSite(SITE);
        LocationManager lm = gps();
        ObjList list = launch(ObjList.class);
        waitFor(() -> {
            shadowOf(lm).simulateLocation(at(25.0421, 121.5654)); // on the hill trail
            // The POI icon is clicked on every poll until the nearby dialog shows; tapping the
            // trail's row there then checks in to SITE2.
            list.findViewById(R.id.main_poi).performClick();
            return lastDialog() != null && lastDialog().isShowing();
        });
        tapRow(lastDialog(), "Hill Trail");
        waitFor(() -> SITE2.equals(Const.getMusId(ctx)));
    }

    /** Taps the nearby row of that name (the dialog also has separator rows). */
    private static void tapRow(android.app.Dialog d, String name) {
        // Builds each row from the adapter and compares its name; a name that matches no row fails
        // the test instead of doing nothing.
        ListView lv = (ListView) d.findViewById(R.id.listview);
        for (int pos = 0; pos < lv.getAdapter().getCount(); pos++) {
            View row = lv.getAdapter().getView(pos, null, lv);
            if (name.equals(((android.widget.TextView) row.findViewById(R.id.name)).getText().toString())) {
                tapRow(lv, pos);
                return;
            }
        }
        fail("no nearby row " + name);
    }

    @Test
    public void beaconOfAnObjectMakesItNearby() throws Exception {
        installSite(SITE);
        BluetoothAdapter adapter = bluetooth();
        ObjList list = launch(ObjList.class);
        // Major 1, minor 2 at -50 dBm must make Lighthouse appear among the nearby entries.
        advertise(adapter, 1, 2, -50);
        waitFor(() -> {
            list.findViewById(R.id.main_poi).performClick();
            return lastDialog() != null && lastDialog().isShowing();
        });
        ListView lv = (ListView) lastDialog().findViewById(R.id.listview);
        boolean found = false;
        // The whole dialog list is searched, since separator rows and other entries may come
        // before the object.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            found |= "Lighthouse".equals(((android.widget.TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.name)).getText().toString());
        assertTrue(found);
    }

    @Test
    public void microLocationBeaconPlacesTheVisitorOnTheFloorMap() throws Exception {
        installSite(SITE);
        BluetoothAdapter adapter = bluetooth();
        ixviLio.Home.SiteHomepage home = launch(ixviLio.Home.SiteHomepage.class);
        // Opens object 3 by its number through the action handler, then launches the guide page
        // that this starts.
        Const.startActivityObj(home, ixviLio.Action.ActionHandler.actionViewObj(home, SITE, null, "3",
                ixviLio.Action.ActionHandler.SOURCE_NUM, false));
        SiteGuidepage chart = launch(SiteGuidepage.class, shadowOf(home).getNextStartedActivity());
        // The MapML tab hosts the floor map in its own child activity, which is reached through
        // the local activity manager.
        chart.getTabHost().setCurrentTabByTag("MapML");
        android.app.Activity floor = chart.getLocalActivityManager().getActivity("MapML");
        android.widget.ImageView user = (android.widget.ImageView) floor.findViewById(R.id.position_user);
        assertNull(user.getDrawable());
        advertise(adapter, 1, 11, -64); // the beacon of spot ML01, 1.8 m away: outside its 1.5 m
        Thread.sleep(2500); // two scan cycles
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(user.getDrawable());
        advertise(adapter, 1, 12, -50); // the beacon of spot ML02
        waitFor(() -> user.getDrawable() != null && user.getVisibility() == View.VISIBLE);
        assertEquals(300, user.getDrawable().getIntrinsicWidth()); // ml_ML02.png
        advertise(adapter, 1, 13, -40); // a nearer beacon of the same spot
        // The closest beacon changes to minor 13 while the visitor stays in the same spot, so the
        // marker must stay shown and not be reset.
        waitFor(() -> chart.getMicroLocationClosest().getMinor() == 13);
        Thread.sleep(200); // the scanner posts the change right after it
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("the marker stays while the visitor is in the same spot", View.VISIBLE, user.getVisibility());
    }

    @Test
    public void beaconListShowsReadings() throws Exception {
        BluetoothAdapter adapter = bluetooth();
        IBeaconList scan = launch(IBeaconList.class);
        advertise(adapter, 7, 9, -61, -61); // two sightings before the list shows the first
        ListView lv = (ListView) scan.findViewById(R.id.listview);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("-61", ((android.widget.TextView) row.findViewById(R.id.rssiraw)).getText().toString());
        assertEquals("-59", ((android.widget.TextView) row.findViewById(R.id.txpower)).getText().toString()); // 0xC5 dBm
        // The distance text starts with metres to one decimal and then a line break; 1.2 is what
        // the page gives for -61 against a power of -59.
        waitFor(() -> ((android.widget.TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.dist)).getText().toString().startsWith("1.2\n"));
        // Ending the pages must also end the list's scanning and its timer.
        endPages();
        Thread.sleep(200); // the scanner thread ends
        assertFalse("the timer stops with the page", pending(IBeaconList.class));
    }
}
