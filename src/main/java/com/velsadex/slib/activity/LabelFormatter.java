/*
 * Appends a number to a prefix in plain ASCII digits (no locale digits, no grouping); the result
 * is also used as data (group ids, payload suffixes), not only in logs.
 */
package com.velsadex.slib.activity;

public class LabelFormatter {
    public static String format(String prefix, int value) {
        return prefix + Integer.toString(value);
    }
}
