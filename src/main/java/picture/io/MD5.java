package picture.io;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5-Prüfsumme für die Kopfzeile "dataChecksum MD5" von JPF-Dateien.
 */
public final class MD5 {

    /**
     * gives the MD5 digest of the bytes as lower-case hex, one word of 32 characters
     */
    public static String md5(byte data[]) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) s.append(String.format("%02x", b));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
