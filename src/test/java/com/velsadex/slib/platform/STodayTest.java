/*
 * Tests how SToday.getColor parses colour strings: six-digit hex, the defaults of a new SToday,
 * and a parenthesised RGBA form.
 */
package com.velsadex.slib.platform;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class STodayTest {
    @Test
    public void hexColorsAreRead() {
        // Six hex digits carry no alpha, so full alpha FF is added.
        assertEquals(0xFFFF8800, SToday.getColor("#FF8800"));
    }

    @Test
    public void defaultColorsKeepTheirValues() {
        SToday today = new SToday(RuntimeEnvironment.getApplication());
        assertEquals(0xFFFFF8E8, SToday.getColor(today.bgColor));
        assertEquals(0x66000000, SToday.getColor(today.maskColor));
    }

    @Test
    public void parenthesizedAlphaKeepsAllDigits() {
        // An alpha of 0.5 becomes 0.5 × 255 = 127.5, kept as 127, which is 0x7F.
        assertEquals(0x7FFF0000, SToday.getColor("(255,0,0,0.5)"));
    }
}
