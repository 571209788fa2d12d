/*
 * Declares two static native byte-array transforms; their native library must be loaded before
 * either is called.
 */
package com.velsadex.slib.core;

public class SImageBuffer {

    public static native byte[] processData(byte[] in);
    public static native byte[] getRawData(byte[] in);
}
