package app.sales.ui;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the app sends to its server (the login data and a receipt's token): AES in CBC
 * mode with PKCS#5 padding under the key and IV that the app shares with its server, sent as
 * Base64 text.
 */
public class CipherHelper {

    private static final String KEY = "mspdtEbarimtKey1";
    private static final String IV = "mspdtEbarimtIv01";

    public byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
