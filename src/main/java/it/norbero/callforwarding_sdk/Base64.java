package it.norbero.callforwarding_sdk;

/**
 * One-argument decoder for Base64 text, using android.util.Base64 with the DEFAULT flags.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Throws IllegalArgumentException when the text is not valid Base64.
     */
    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }
}
