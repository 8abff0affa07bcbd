package it.norbero.callforwarding_sdk;

import it.norbero.callforwarding_sdk.aesrsacrypt.aescrypt.AESCryptBase;
import it.norbero.callforwarding_sdk.logger.Log;

import java.nio.charset.StandardCharsets;

/**
 * Symmetric AES-256/CBC with one fixed key and IV, kept as ASCII strings and used as their UTF-8
 * bytes the way AESCryptBase takes them. The same key serves two uses: values stored in the
 * preferences or uploaded to the cloud (Base64 text), and the configuration socket of devices
 * using the CFWBC protocol (raw bytes). Equal input always gives equal output, so both ends of
 * the socket can use this class as it is.
 */
public final class Crypt {

    private static final String MODE = "AES/CBC/PKCS5Padding";
    /**
     * 32 ASCII characters, so a 32-byte (AES-256) key.
     */
    private static final String KEY = "q8Tz3Lm5Wv1Xr7Kd2Nb9Hc4Fj6Sp0Ga2";
    /**
     * 16 ASCII characters, the AES block size.
     */
    private static final String IV = "e5Rw9Uy2Io7Pa4Sd";

    private Crypt() {
    }

    /**
     * Returns the Base64 text (no line breaks) of the encrypted UTF-8 bytes. Null in gives null out,
     * and so does a failure, which is logged.
     */
    public static String encryptString(String value) {
        if (value == null) {
            return null;
        }
        try {
            return AESCryptBase.encryptToBase64(value, MODE, KEY, IV);
        } catch (Exception e) {
            Log.e(e, "[Crypt] Cannot encrypt string");
            return null;
        }
    }

    /**
     * Reverses encryptString. Null in gives null out, and text that is not valid Base64 or was not
     * encrypted with this key gives null, after logging the error.
     */
    public static String decryptString(String value) {
        if (value == null) {
            return null;
        }
        try {
            return AESCryptBase.decryptFromBase64(value, MODE, KEY, IV);
        } catch (Exception e) {
            Log.e(e, "[Crypt] Cannot decrypt string");
            return null;
        }
    }

    /**
     * Encrypts the UTF-8 bytes of the text; the result is the raw cipher text, with no framing.
     */
    public static byte[] encrypt(String value) throws Exception {
        return AESCryptBase.encrypt(value.getBytes(StandardCharsets.UTF_8), MODE, KEY.getBytes(StandardCharsets.UTF_8), IV.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decrypts the whole byte array as one message and appends the UTF-8 text to out.
     */
    public static void decrypt(byte[] data, StringBuilder out) throws Exception {
        byte[] plain = AESCryptBase.decrypt(data, MODE, KEY.getBytes(StandardCharsets.UTF_8), IV.getBytes(StandardCharsets.UTF_8));
        out.append(new String(plain, StandardCharsets.UTF_8));
    }
}
