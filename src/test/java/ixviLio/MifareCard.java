package ixviLio;

import android.nfc.tech.MifareClassic;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A MIFARE Classic 1K card for the test device (Robolectric has none): it answers as soon as it
 * is near, every sector opens with the default key, and reads come from the blocks a test wrote.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class MifareCard {
    static final byte[][] blocks = new byte[64][16];

    @Implementation
    protected void connect() {
    }

    @Implementation
    protected void close() {
    }

    @Implements(MifareClassic.class)
    public static class Classic extends MifareCard {
        @Implementation
        protected boolean authenticateSectorWithKeyA(int sector, byte[] key) {
            return java.util.Arrays.equals(key, MifareClassic.KEY_DEFAULT);
        }

        @Implementation
        protected byte[] readBlock(int blockIndex) {
            return blocks[blockIndex].clone();
        }
    }
}
