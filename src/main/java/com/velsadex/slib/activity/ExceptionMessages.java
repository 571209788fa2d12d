/*
 * Appends an exception's text to a prefix for logging; the five names are the same operation
 * under the names the callers use.
 */
package com.velsadex.slib.activity;

public class ExceptionMessages {
    public static String describe(Exception e, StringBuilder prefix) {
        return prefix.append(e).toString();
    }

    public static String getMessage(Exception e, StringBuilder prefix) {
        return describe(e, prefix);
    }

    public static String appendException(Exception e, StringBuilder prefix) {
        return describe(e, prefix);
    }

    public static String appendMessage(Exception e, StringBuilder prefix) {
        return describe(e, prefix);
    }

    public static String format(Exception e, StringBuilder prefix) {
        return describe(e, prefix);
    }
}
