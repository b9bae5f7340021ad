/*
 * Robolectric tests for the object list, the number keypad, and tag actions that arrive by QR code
 * or by NFC, each starting from an installed fixture site. The row helpers build a row through the
 * list's adapter instead of reading laid-out children, so rows can be checked whether or not they
 * are on screen. The QR and NFC tests feed in action links built from the test server and root.
 * They then check the started intent, the toast, or the files each action changes, idling the main
 * looper where the action is posted.
 */
package ixviLio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.provider.Settings;
import android.widget.ListView;
import ixviLio.Guide.SiteGuidepage;
import ixviLio.Home.SiteHomepage;
import ixviLio.SiteObjList.ObjList;
import ixviLio.jenwen.kidcards.free.R;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListTest extends AppTest {

    /**
     * Asks the adapter for a fresh view of the row at pos, passing no view to recycle, and returns
     * the text of the child with the given id; pos must be below rows(list).
     */
    private static String row(ObjList list, int pos, int id) {
        ListView lv = (ListView) list.findViewById(R.id.listview);
        return ((android.widget.TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
    }

    /**
     * Counts the rows the adapter holds after any search filter, which can differ from the
     * children the list view has laid out.
     */
    private static int rows(ObjList list) {
        return ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount();
    }

    @Test
    public void objectListSearchesSortsAndOpens() throws Exception {
        installSite(SITE);
        SiteHomepage home = launch(SiteHomepage.class);
        home.findViewById(R.id.cb_objlist).performClick();
        ObjList list = launch(ObjList.class, shadowOf(home).getNextStartedActivity());
        // The fixture site has three objects, listed in the default order with Old Ship and its
        // tag 1 first.
        assertEquals(3, rows(list));
        android.view.ViewGroup main = (android.view.ViewGroup) list.findViewById(R.id.main_layout);
        // The banner is found by its type among the main layout's direct children; only its
        // presence is checked.
        boolean hasAdSlot = false;
        for (int i = 0; i < main.getChildCount(); i++)
            hasAdSlot |= main.getChildAt(i) instanceof com.google.android.gms.ads.AdView;
        assertTrue("the site's banner slot is there, with no ad in it", hasAdSlot);
        assertEquals("Old Ship", row(list, 0, R.id.name));
        assertEquals("1", row(list, 0, R.id.tagId));
        list.findViewById(R.id.cb_custom).performClick(); // by name
        assertEquals("Lighthouse", row(list, 0, R.id.name));
        // Sorting by name stores 2 as the sort key, and a newly launched list reads that key back
        // and orders itself the same way.
        assertEquals(2, Const.getObjListSortBy(ctx));
        assertEquals("a reopened list keeps the stored sort", "Lighthouse", row(launch(ObjList.class), 0, R.id.name));
        ((android.widget.EditText) list.findViewById(R.id.search_edittext)).setText("Sea");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, rows(list));
        tapRow(list, R.id.listview, 0);
        assertEquals("1000003", shadowOf(list).getNextStartedActivity().getStringExtra(SiteGuidepage.key_ObjId));
    }

    @Test
    public void keypadOpensTheTypedTagOrTellsItIsUnknown() throws Exception {
        installSite(SITE);
        SiteHomepage home = launch(SiteHomepage.class);
        home.findViewById(R.id.cb_keypad).performClick();
        Dialog pad = lastDialog();
        // Typing 9, a number no object has, keeps the pad open and shows a toast, so the visitor
        // can correct the entry.
        pad.findViewById(R.id.keypad_num9).performClick();
        pad.findViewById(R.id.keypad_ok).performClick();
        assertEquals("No object for the number 9", lastToast());
        assertTrue(pad.isShowing());
        // The back key must remove the 9 before 2 is typed; OK then closes the pad and opens the
        // object with tag 2.
        pad.findViewById(R.id.keypad_back).performClick();
        pad.findViewById(R.id.keypad_num2).performClick();
        pad.findViewById(R.id.keypad_ok).performClick();
        assertFalse(pad.isShowing());
        assertEquals("1000002", shadowOf(home).getNextStartedActivity().getStringExtra(SiteGuidepage.key_ObjId));
        // Reopening the pad must show an empty input; idling first lets any posted reset run.
        home.findViewById(R.id.cb_keypad).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", text(pad, R.id.keypad_input)); // cleared for the next visitor
        pad.findViewById(R.id.keypad_cancel).performClick();
        assertFalse(pad.isShowing());
    }

    @Test
    public void qrCodesRunTheirActions() throws Exception {
        installSite(SITE);
        SiteHomepage home = launch(SiteHomepage.class);
        String base = "http://" + svr + "/" + ROOT + "/";
        File footprints = Const.getFpFavFile(ctx);
        footprints.getParentFile().mkdirs();
        Files.write(footprints.toPath(), (SITE + "-10000030-1705300000000-y-n").getBytes()); // another object's
        // A read.php link carrying the site and tag opens that object's guide page; the page is
        // started asynchronously, hence the wait.
        scan(home, R.id.cb_qrcode, base + "read.php?mid=" + SITE + "&tid=3");
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("1000003", shadowOf(home).getNextStartedActivity().getStringExtra(SiteGuidepage.key_ObjId));
        waitFor(() -> new String(Files.readAllBytes(footprints.toPath())).contains(SITE + "-1000003-")); // the view left a footprint
        // Action 3 for the site empties the footprint file, removing both the entry written above
        // and the one the view left.
        scan(home, R.id.cb_qrcode, base + "x?act=3&mid=" + SITE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, Const.getFpFavFile(ctx).length());
        // Actions 12 and 13 need no site; they open the system settings and the Wi-Fi settings.
        scan(home, R.id.cb_qrcode, base + "x?act=12");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        scan(home, R.id.cb_qrcode, base + "x?act=13");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // Action 5 deletes the site's object folders after a confirm dialog, while the site folder
        // itself stays until action 11 below removes it.
        scan(home, R.id.cb_qrcode, base + "x?act=5&mid=" + SITE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        lastDialog().findViewById(R.id.btn1).performClick();
        waitFor(() -> !new File(siteDir(SITE), "1000001").exists());
        assertEquals("Deleted", lastToast());
        // Action 7 goes to the launcher through a HOME-category intent, and action 14 asks to
        // uninstall through ACTION_DELETE.
        scan(home, R.id.cb_qrcode, base + "x?act=7");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        scan(home, R.id.cb_qrcode, base + "x?act=14");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_DELETE, shadowOf(home).getNextStartedActivity().getAction());
        scan(home, R.id.cb_qrcode, base + "x?act=11");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        lastDialog().findViewById(R.id.btn1).performClick();
        waitFor(() -> !siteDir(SITE).exists());
        scan(home, R.id.cb_qrcode, base + "x?act=99");
        // An unknown action number is reported in a toast together with the whole scanned text.
        assertEquals("Invalid action\n" + base + "x?act=99", lastToast());
    }

    @Test
    public void nfcTagsRunTheSameActions() throws Exception {
        installSite(SITE);
        // NFC is declared as a device feature before setup, so the homepage finds an adapter and
        // enables foreground dispatch, which assertSame then checks.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<SiteHomepage> c = Robolectric.buildActivity(SiteHomepage.class).setup();
        assertSame(c.get(), shadowOf(NfcAdapter.getDefaultAdapter(ctx)).getEnabledActivity());
        // An NDEF URI record carries the same read.php link a QR code would, and must open the
        // object with tag 2.
        NdefMessage uri = new NdefMessage(NdefRecord.createUri(Uri.parse("http://" + svr + "/" + ROOT + "/read.php?mid=" + SITE + "&tid=2")));
        c.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {uri}));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1000002", shadowOf(c.get()).getNextStartedActivity().getStringExtra(SiteGuidepage.key_ObjId));
        // a MIFARE Classic card: header block 4 (ip length, action 2 = view, site 8, tag 3), ip in block 5
        byte[] ip = "127.0.0.1".getBytes();
        MifareCard.blocks[4] = new byte[] {0, 0, 0, 0, 0, 0, 0, (byte) ip.length, 2, 0, 0, 8, 0, 0, 0, 3};
        // Block 5 holds the IP bytes, zero-padded to the 16-byte block size.
        MifareCard.blocks[5] = java.util.Arrays.copyOf(ip, 16);
        android.os.Bundle nfcA = new android.os.Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[] {4, 0});
        // The mock tag lists the NFC-A and MIFARE Classic techs with the extras those classes
        // read; MifareCard then serves the reads from the blocks written above.
        android.nfc.Tag card = android.nfc.Tag.createMockTag(new byte[] {1, 2, 3, 4},
                new int[] {android.nfc.tech.TagTechnology.NFC_A, android.nfc.tech.TagTechnology.MIFARE_CLASSIC},
                new android.os.Bundle[] {nfcA, new android.os.Bundle()}, 0);
        c.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("No object for the number 0003", lastToast()); // site 008 has no tag 3: the card was read
        c.newIntent(new Intent(Intent.ACTION_VIEW)); // no tag: ignored
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }
}
