/*
 * Maps a charset name to a Java encoding name by case-insensitive prefix: "utf-8" gives "UTF8",
 * "iso-8859-1" gives "ISO8859_1", "ascii" gives "ASCII", and any other name gives null.
 */
package com.obnonor.client.netservice.impl;

public class HttpUtils {
    public static String get11EncodingName(String encoding) {
        if (encoding.toLowerCase().startsWith("utf-8")) {
            return "UTF8";
        } else if (encoding.toLowerCase().startsWith("iso-8859-1")) {
            return "ISO8859_1";
        } else if (encoding.toLowerCase().startsWith("ascii")) {
            return "ASCII";
        } else {
            return null;
        }
    }
}
