/*
 * Appends 16 uppercase hex digits of a random UUID to prefix.
 */
package com.lanvelin.util;

import java.util.UUID;

public class RandomIdGenerator {

    public static String generateRandomId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
    }
}
