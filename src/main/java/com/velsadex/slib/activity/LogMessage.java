/*
 * Joins a log label and its value; build, format and make are the same operation under the
 * names the callers use.
 */
package com.velsadex.slib.activity;

public class LogMessage {
    public static String build(String label, String value) {
        return label + value;
    }

    public static String format(String label, String value) {
        return build(label, value);
    }

    public static String make(String label, String value) {
        return build(label, value);
    }
}
