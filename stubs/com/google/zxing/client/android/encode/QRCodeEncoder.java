// Stand-in for the ZXing Android client's encoder (an app class, not in zxing core): reads the ENCODE_* extras
// of the intent and draws the code with zxing core.
package com.google.zxing.client.android.encode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public final class QRCodeEncoder {
    private final int dimension;
    private final String contents;
    private BarcodeFormat format = BarcodeFormat.QR_CODE;

    /**
     * ENCODE_TYPE and useVCard are ignored and only ENCODE_DATA is read, so contact and location
     * types are not formatted as in the ZXing client.
     */
    public QRCodeEncoder(Context context, Intent intent, int dimension, boolean useVCard) throws WriterException {
        this.dimension = dimension;
        // Share intents are refused here, while the ZXing client also encodes them.
        if (!"com.google.zxing.client.android.ENCODE".equals(intent.getAction())) throw new WriterException("not an encode intent");
        String f = intent.getStringExtra("ENCODE_FORMAT");
        if (f != null) {
            try { format = BarcodeFormat.valueOf(f); } catch (IllegalArgumentException e) { /* keeps QR_CODE */ }
        }
        contents = intent.getStringExtra("ENCODE_DATA");
        if (contents == null || contents.length() == 0) throw new WriterException("no data to encode");
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = null;
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                break;
            }
        }
        BitMatrix m;
        try {
            m = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int w = m.getWidth(), h = m.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                pixels[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
