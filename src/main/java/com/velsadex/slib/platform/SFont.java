/*
 * Maps the stored font size setting to one of five levels, 0 to 4, each two units apart starting
 * at 12. It also lets the user pick a level in a number picker dialog, which saves the matching
 * size and notifies a handler. getLevel and the picker share the same size formula, so a size
 * chosen here reads back as the same level.
 */
package com.velsadex.slib.platform;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.LabelFormatter;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.info.SConfigsBase;

import java.util.ArrayList;

public class SFont {
    private static final String TAG = "SFont";
    private static final boolean DEBUG = false;

    private static void log(String msg) {}

    public static final int DEF_FONT_SIZE_MIN = 12;
    public static final int DEF_FONT_SIZE_GAP = 2;
    private static final int DEF_FONT_SIZE_MAX = 20;

    static final int FONT_SIZE_LEVEL_MAX = 5;

    /**
     * Example: a stored 16 gives (16-12)/2 = 2, 13 gives 0 because integer division rounds down,
     * and 25 gives 4.
     */
    public static int getLevel() {
        int fontSize = SConfigsBase.getFontSize();
        // Values 0, 1 and 2 are legacy size settings
        if (fontSize == 0) {
            return 0;
        } else if (fontSize == 1) {
            return 2;
        } else if (fontSize == 2) {
            return 4;
        } else if (fontSize <= DEF_FONT_SIZE_MIN) {
            return 0;
        } else if (fontSize >= DEF_FONT_SIZE_MAX) {
            return 4;
        } else {
            return (fontSize - DEF_FONT_SIZE_MIN) / DEF_FONT_SIZE_GAP;
        }
    }

    /**
     * Shows the size for the current level, not the stored size, so a stored 15 displays as 14.
     */
    public static String getSizeDisplay() {
        return LabelFormatter.format("", DEF_FONT_SIZE_MIN + DEF_FONT_SIZE_GAP * getLevel());
    }

    public interface EventHandler {
        void valueChanged(int fontSize);
    }

    public static void showPickerDlg(final SActivityBase activity, final EventHandler eventHandler) {
        ArrayList<SNumberPickerDlg.Info> infoList = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = activity.getString(R.string.slib_font_size);
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public String getDisplayValue(int value) {
                return LabelFormatter.format("", DEF_FONT_SIZE_MIN + DEF_FONT_SIZE_GAP * value);
            }

            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldVal, int newVal) {
                // Level to size: level 3 saves 18, so the saved value is always even and between
                // 12 and 20.
                int fontSize = DEF_FONT_SIZE_MIN + DEF_FONT_SIZE_GAP * newVal;
                SConfigsBase.setFontSize(fontSize);
                log("dbgmark ft <== set " + fontSize);
                if (eventHandler != null) {
                    eventHandler.valueChanged(fontSize);
                }
            }

            @Override
            public String getMessage(int value) {
                return null;
            }
        };
        info.minValue = 0;
        // Allows levels 0 through 4, the same range getLevel returns.
        info.maxValue = FONT_SIZE_LEVEL_MAX - 1;
        info.value = getLevel();
        infoList.add(info);
        SNumberPickerDlg.showDialog(activity, infoList);
    }
}
