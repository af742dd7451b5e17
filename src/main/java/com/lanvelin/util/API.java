/*
 * Base64-encodes a string's UTF-8 bytes on one line, without line breaks, for the backend's "data"
 * parameter.
 */
package com.lanvelin.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The request body every backend call starts from: the screens add their own fields to it
 * and send it, base64 encoded, as the "data" parameter.
 */
public class API {

    public static String toBase64(String input) {
        return Base64.encodeToString(input.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
