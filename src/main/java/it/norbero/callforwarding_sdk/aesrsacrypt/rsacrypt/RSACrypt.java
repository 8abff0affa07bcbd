package it.norbero.callforwarding_sdk.aesrsacrypt.rsacrypt;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 v1.5 padding. Keys are PEM text in raw resources: the public key as
 * "-----BEGIN PUBLIC KEY-----" (X.509 SubjectPublicKeyInfo), the private key as
 * "-----BEGIN PRIVATE KEY-----" (unencrypted PKCS#8). With a 2048-bit key, encrypt gives 256
 * bytes, whatever the input length up to 245 bytes.
 */
public class RSACrypt {

    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";

    private PublicKey publicKey;
    private PrivateKey privateKey;

    public RSACrypt() {
    }

    public void loadPublicKey(Context context, int resId) throws IOException, GeneralSecurityException {
        byte[] der = readPem(context, resId);
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    public void loadPrivateKey(Context context, int resId) throws IOException, GeneralSecurityException {
        byte[] der = readPem(context, resId);
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * Needs loadPublicKey first; with no key Cipher.init throws InvalidKeyException.
     */
    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    /**
     * Needs loadPrivateKey first; with no key Cipher.init throws InvalidKeyException.
     */
    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }

    /**
     * Returns the DER bytes of a PEM resource: the "-----" armour lines are skipped and the Base64
     * lines between them are decoded together.
     */
    private static byte[] readPem(Context context, int resId) throws IOException {
        StringBuilder base64 = new StringBuilder();
        InputStream inputStream = context.getResources().openRawResource(resId);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.US_ASCII))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("-----")) {
                    base64.append(line.trim());
                }
            }
        }
        return Base64.decode(base64.toString(), Base64.DEFAULT);
    }
}
