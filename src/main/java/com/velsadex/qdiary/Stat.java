/*
 * Holds diary statistics: the last record time, starting at STimestamp.NULL(), and write-day and
 * word counts starting at zero.
 */
package com.velsadex.qdiary;

import com.velsadex.slib.calendar.STimestamp;

class Stat {
    private static final String TAG = "Stat";
    private static final boolean DEBUG = false;

    long lastRecordTime = STimestamp.NULL();
    int writeDays = 0;
    int wordCount = 0;

    private static void log(String text) {
    }
}
