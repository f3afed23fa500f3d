package com.evmerex.util;

/**
 * Base64 text as plists and data URIs carry it, through the JDK's codec.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * White space and line breaks in the text are skipped.
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
