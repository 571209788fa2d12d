/*
 * Checks that the short month name stays English ("Mar") when the default locale is French,
 * restoring the locale afterwards.
 */
package com.velsadex.slib.platform;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SRecordTest {
    @Test
    public void englishMonthWhateverTheDeviceLanguage() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            // The date is passed as its epoch day cast to int, with a null context.
            assertEquals("Mar", SRecord.getMonthString(null, (int) LocalDate.of(2024, 3, 5).toEpochDay(), true));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
