/*
 * Formats a page value for log lines: the prefix followed by the value.
 */
package com.velsadex.slib.activity.tab;

public class PageLogFormat {
    public static String format(String prefix, float value) {
        return prefix + value;
    }
}
