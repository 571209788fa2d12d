/*
 * Builds an error text from a code and a message, e.g. format(3, "(", ") ", "msg") gives "(3) msg".
 */
package com.velsadex.slib.business;

public class ErrorCodeFormatter {
    public static String format(int code, String before, String between, String msg) {
        return before + code + between + msg;
    }
}
