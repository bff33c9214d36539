package smb.codec;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The mesh password's form on the share server: Base64 of its UTF-8 bytes. The phone keeps the
 * plain password; it is encoded on upload and decoded on import.
 */
public class PasswordCodec {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(String password) {
        return Base64.encodeToString(password.getBytes(UTF8), Base64.NO_WRAP);
    }

    public static String decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.NO_WRAP), UTF8);
    }
}
