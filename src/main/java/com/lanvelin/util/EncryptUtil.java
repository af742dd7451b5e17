/*
 * Turns the payer's details into a JSON object and encrypts its UTF-8 text with AES in CBC mode,
 * using SHARED_KEY and a fresh random 16-byte IV. It returns the IV followed by the cipher text as
 * unpadded URL-safe base64. Any crypto failure surfaces as an IllegalStateException, so a caller
 * gets either a string or an unchecked exception, never null.
 */
package com.lanvelin.util;

import android.util.Base64;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the payment data for the PayU page: AES/CBC with the key the backend shares,
 * a random IV in front of the cipher text, all in URL-safe base64 so that it can follow "?data=" as it is.
 */
public class EncryptUtil {

    public static final String SHARED_KEY = "lanvelin-payu-16";

    public static String encryptData(String name, String email, String phone, String amount,
                                     String productInfo, String successUrl) {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("email", email);
        json.addProperty("phone", phone);
        json.addProperty("amount", amount);
        json.addProperty("productinfo", productInfo);
        json.addProperty("return_url", successUrl);
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(SHARED_KEY.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8));
            // Worked size: a 100-byte JSON text pads to 112 bytes, and the 16-byte IV in front
            // makes 128. Those encode to 171 characters once the padding is dropped, and the first
            // 16 decoded bytes are the IV.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to encrypt payment data", e);
        }
    }
}
