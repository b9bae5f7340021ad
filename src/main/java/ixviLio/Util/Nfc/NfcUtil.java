/*
 * Reads an NFC tag into an ActionHandler and then runs its action. listenForNfc turns foreground
 * dispatch on or off for an activity, so NDEF, tech and tag intents come back to that activity,
 * which hands each one to checkandHandleTag. That method first tries the first URI or text record
 * of the NDEF messages, then falls back to the header and ip blocks of a MIFARE Classic tag, and
 * only then calls handleAction. Any failure on the way is logged and shown as a toast.
 */
package ixviLio.Util.Nfc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.os.Handler;
import android.os.Parcelable;

import ixviLio.Action.ActionHandler;
import ixviLio.Action.ActionUtil;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

/**
 * NFC: foreground dispatch while a screen is in front, and the tags it gets, run through
 * ActionHandler as a scanned QR code is.
 */
public class NfcUtil {

	/** MIFARE Classic layout: the header block (ip length, action, site, tag), then the ip bytes. */
	private static final int MIFARE_HEADER_BLOCK = 4;

	public static void listenForNfc(Activity activity, Class<?> cls, boolean enable) {
		// The adapter is null on a device without NFC, and then both enabling and disabling do
		// nothing.
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		if (adapter == null)
			return;
		if (!enable) {
			// The platform accepts enabling and disabling foreground dispatch only while the
			// activity is in front, so the two calls belong in its resume and its pause.
			adapter.disableForegroundDispatch(activity);
			return;
		}
		// SINGLE_TOP lets a tag seen while the activity is on top reach that same activity as a
		// new intent, instead of starting a second copy.
		Intent intent = new Intent(activity, cls).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Mutable, so the system can add the tag and NDEF extras to the intent it sends back.
		PendingIntent pending = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
		IntentFilter[] filters = { new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
				new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
				new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED) };
		// Each inner array is one alternative, so a tag matches if it supports Ndef or if it
		// supports MifareClassic.
		String[][] techLists = { { Ndef.class.getName() }, { MifareClassic.class.getName() } };
		adapter.enableForegroundDispatch(activity, pending, filters, techLists);
	}

	/** Intents that carry no tag are ignored; a tag that can't be read toasts. */
	public static void checkandHandleTag(Activity activity, Intent intent, Handler handler) {
		if (intent == null)
			return;
		String action = intent.getAction();
		// Other intents, such as an ordinary launch, return here without a toast.
		if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
				&& !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				&& !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
			return;
		try {
			// Built before either read path, so whichever path succeeds fills this one instance
			// before handleAction runs.
			ActionHandler ah = new ActionHandler(activity, handler, ActionHandler.SOURCE_NFC);
			String text = readNdefText(intent);
			if (text != null) {
				ah.parseString(text);
			} else {
				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				// A missing tag extra and a MIFARE read that fails both end in the catch below,
				// and so in the toast.
				if (tag == null || !readMifareClassic(tag, ah))
					throw new IllegalStateException("no readable data on the tag");
			}
			// Reached only after parseString or setParamFromMifareClassic has filled the handler.
			ah.handleAction();
		} catch (Exception e) {
			U.dumpException(activity, e);
			Msg.toast(activity, R.array.msg_FailedToReadNfcTag);
		}
	}

	/** The first URI or text record; a text record keeps its language code, as ActionHandler expects. */
	private static String readNdefText(Intent intent) {
		// Tech and tag intents may carry no NDEF messages at all; then this returns null and the
		// caller tries MIFARE Classic.
		Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (raw == null)
			return null;
		for (Parcelable p : raw) {
			for (NdefRecord r : ((NdefMessage) p).getRecords()) {
				Uri uri = r.toUri();
				// A record that maps to a URI wins at once, unless it is a text record; text
				// records are decoded in the next branch.
				if (uri != null && !Arrays.equals(r.getType(), NdefRecord.RTD_TEXT))
					return uri.toString();
				if (r.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(r.getType(), NdefRecord.RTD_TEXT)) {
					byte[] payload = r.getPayload();
					// Bit 7 of the status byte chooses UTF-16 over UTF-8. Only that one byte is
					// skipped, so the language code stays at the front: status 0x02 followed by
					// the bytes e n h i gives "enhi".
					Charset cs = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
					return new String(payload, 1, payload.length - 1, cs);
				}
			}
		}
		// None of the messages held a URI or a text record.
		return null;
	}

	private static boolean readMifareClassic(Tag tag, ActionHandler ah) throws Exception {
		MifareClassic mc = MifareClassic.get(tag);
		if (mc == null)
			return false;
		// The connection has to be open before any authentication or read; the finally below
		// closes it on every path.
		mc.connect();
		try {
			// On tags whose low sectors hold four blocks each, block 4 is the first block of
			// sector 1.
			int sector = mc.blockToSector(MIFARE_HEADER_BLOCK);
			// Only the default key A is tried; a refusal returns false, which the caller turns
			// into a toast.
			if (!mc.authenticateSectorWithKeyA(sector, MifareClassic.KEY_DEFAULT))
				return false;
			byte[] header = mc.readBlock(MIFARE_HEADER_BLOCK);
			int ipLength = ActionUtil.getSvrIpLength(header);
			ByteArrayOutputStream ip = new ByteArrayOutputStream();
			int block = MIFARE_HEADER_BLOCK + 1;
			// Stops once enough bytes are in or the tag has no more blocks; a tag that ends early
			// leaves the copy below padded with zero bytes.
			while (ip.size() < ipLength && block < mc.getBlockCount()) {
				int s = mc.blockToSector(block);
				// The last block of each sector is its trailer. For example, sector 1 spans blocks
				// 4 to 7, so blocks 5 and 6 are read and block 7 is skipped.
				if (block == mc.sectorToBlock(s) + mc.getBlockCountInSector(s) - 1) {
					block++; // sector trailer: keys, no data
					continue;
				}
				// A new sector needs its own authentication before its data can be read, so it is
				// done at the sector's first block, such as block 8 for sector 2.
				if (block == mc.sectorToBlock(s) && !mc.authenticateSectorWithKeyA(s, MifareClassic.KEY_DEFAULT))
					return false;
				// Whole 16-byte blocks are appended; any bytes past ipLength are cut off below.
				ip.write(mc.readBlock(block), 0, MifareClassic.BLOCK_SIZE);
				block++;
			}
			// For example, an ipLength of 20 reads blocks 5 and 6, which is 32 bytes, and keeps
			// the first 20.
			byte[] ipBytes = Arrays.copyOf(ip.toByteArray(), ipLength);
			ah.setParamFromMifareClassic(ActionUtil.getAction(header), ActionUtil.getMusId(header),
					ActionUtil.getTagId(header), ipLength, ActionUtil.getSvrIp(ipBytes));
			return true;
		} finally {
			mc.close();
		}
	}
}
