/*
 * Text helpers: the word count a record stores (every non-whitespace character counts, which
 * suits CJK text) and random strings.
 */
package com.velsadex.slib.utils;

import java.util.Random;

public class SText {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random sRandom = new Random();

    public static int count(String text) {
        if (text == null) return 0;
        int n = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (!Character.isWhitespace(cp)) n++;
            i += Character.charCount(cp);
        }
        return n;
    }

    public static String getRandomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(CHARS.charAt(sRandom.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
