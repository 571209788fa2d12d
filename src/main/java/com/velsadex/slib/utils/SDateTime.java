/*
 * Time helpers on int values: epoch seconds, local day numbers ("depoch", days since 1970-01-01
 * on the local calendar) and clock minutes since local midnight. A depoch or epoch argument of 0
 * means now/today.
 */
package com.velsadex.slib.utils;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

public class SDateTime {
    private static final String TAG = "SDateTime";

    public static int getEpochTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static LocalDateTime local(int epochSec) {
        if (epochSec == 0) epochSec = getEpochTime();
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSec), ZoneId.systemDefault());
    }

    /**
     * Day number of the local day holding epochSec.
     */
    public static int getDepoch(int epochSec) {
        return (int) local(epochSec).toLocalDate().toEpochDay();
    }

    /**
     * Epoch seconds of local midnight starting day number depoch.
     */
    public static int getDayBeginEpoch(int depoch) {
        LocalDate day = depoch == 0 ? LocalDate.now() : LocalDate.ofEpochDay(depoch);
        return (int) day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    /**
     * Epoch seconds of local midnight on the 1st of the month holding epochSec.
     */
    public static int getMonthBegin(int epochSec) {
        LocalDate day = local(epochSec).toLocalDate().withDayOfMonth(1);
        return (int) day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    /**
     * Minutes since local midnight, 0..1439.
     */
    public static int getClock(int epochSec) {
        LocalDateTime t = local(epochSec);
        return t.getHour() * 60 + t.getMinute();
    }

    /**
     * File-name-safe local time, for example 20240131_235959.
     */
    public static String getTimestampSuffix() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
