/*
 * Static preferences wrapper over the inherited sSp store, keyed by CFG constant names. Its main
 * job is a two-slot buffer for an in-progress Record: a main slot and a temp slot, each holding an
 * id and the record's encoded JSON, with ID_NA marking an empty slot. saveBufferRecordTemp fills
 * the temp slot, saveBufferRecord writes to main and empties temp, checkoutBufferRecord prefers
 * temp over main, and the clear methods reset slots by id. It also stores the default background
 * id, the last notify date and the guide flag.
 */
package com.velsadex.qdiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;

import com.velsadex.slib.info.SConfigsBase;

@SuppressWarnings("SameParameterValue")
class Configs extends SConfigsBase{
    private static final String TAG = "Configs";
    private static final boolean DEBUG = false;

    /**
     * Loaded from the assets fonts folder by getDateNumFontType.
     */
    static final String FONT_DATE_NUMBER = "antonio_bold.ttf";
    /**
     * ID_NA marks an empty buffer slot, and ID_TO_CREATE_NEW is the lowest id a buffered record
     * may carry, so -1 is accepted along with every non-negative id.
     */
    static final int ID_NA = -2;
    static final int ID_TO_CREATE_NEW = -1;

    /**
     * Each constant's name is used as its preference key via toString(), so renaming a constant
     * orphans the value stored under the old name.
     */
    private enum CFG {
        BUFFER_RECORD_ID,
        BUFFER_RECORD_JSON,
        BUFFER_RECORD_ID_TEMP,
        BUFFER_RECORD_JSON_TEMP,
        DEF_BG_ID,
        LAST_NOTIFY_DATE,
        GUIDE_ON;
    }

    /**
     * Creates a new Typeface from the asset on every call.
     */
    static Typeface getDateNumFontType(Context c) {
        return Typeface.createFromAsset(c.getAssets(), "fonts/"+FONT_DATE_NUMBER);
    }

    static int getBufferRecordId() {
        return sSp.getInt(CFG.BUFFER_RECORD_ID.toString(), ID_NA);
    }

    /**
     * apply() updates the in-memory store at once and writes to disk in the background, so the
     * getters see the new value immediately.
     */
    static void setBufferRecordId(int id) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.BUFFER_RECORD_ID.toString(), id);
        editor.apply();
    }

    static String getBufferRecordJson() {
        return sSp.getString(CFG.BUFFER_RECORD_JSON.toString(), "");
    }

    static void setBufferRecordJson(String json) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.BUFFER_RECORD_JSON.toString(), json);
        editor.apply();
    }

    static int getBufferRecordIdTemp() {
        return sSp.getInt(CFG.BUFFER_RECORD_ID_TEMP.toString(), ID_NA);
    }

    static void setBufferRecordIdTemp(int id) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.BUFFER_RECORD_ID_TEMP.toString(), id);
        editor.apply();
    }

    static String getBufferRecordJsonTemp() {
        return sSp.getString(CFG.BUFFER_RECORD_JSON_TEMP.toString(), "");
    }

    static void setBufferRecordJsonTemp(String json) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.BUFFER_RECORD_JSON_TEMP.toString(), json);
        editor.apply();
    }

    static Record checkoutBufferRecord(int id) {
        // This rejects ID_NA and lower, so an empty slot, whose id is ID_NA, can never match.
        if (id < ID_TO_CREATE_NEW) {
            return null;
        }
        log("checkoutBufferRecord " + id);
        Record result = new Record();
        // The temp slot is checked first, so when both slots hold id 7 the temp JSON is decoded,
        // and when neither slot matches the result is null.
        if (getBufferRecordIdTemp() == id) {
            String json = getBufferRecordJsonTemp();
            log("checkoutBufferRecord TEMP: " + json);
            result = result.decode(json);
        }else if (getBufferRecordId() == id){
            String json = getBufferRecordJson();
            log("checkoutBufferRecord: " + json);
            result = result.decode(json);
        }else {
            result = null;
        }
        return result;
    }

    static void saveBufferRecord(Record record) {
        if (null != record && record.id >= ID_TO_CREATE_NEW){
            log("saveBufferRecord "+record.id);
            setBufferRecordId(record.id);
            String json = record.encode();
            setBufferRecordJson(json);

            // Writing to main discards the temp copy, whatever id it held.
            setBufferRecordIdTemp(ID_NA);
            setBufferRecordJsonTemp("");
        }
    }

    /**
     * This leaves the main slot untouched, so checkout of the same id returns this temp copy until
     * saveBufferRecord or a clear method runs.
     */
    static void saveBufferRecordTemp(Record record) {
        if (null != record && record.id >= ID_TO_CREATE_NEW){
            log("saveBufferRecordTemp "+record.id);
            setBufferRecordIdTemp(record.id);
            String json = record.encode();
            setBufferRecordJsonTemp(json);
        }
    }

    /**
     * Main is emptied only if it holds id, but temp is emptied whatever it holds;
     * clearBufferRecordTemp has exactly the same effect.
     */
    static void clearBufferRecord(int id) {
        log("clearBufferRecord");
        if (getBufferRecordId() == id) {
            setBufferRecordId(ID_NA);
            setBufferRecordJson("");
        }
        setBufferRecordIdTemp(ID_NA);
        setBufferRecordJsonTemp("");
    }

    static void clearBufferRecordTemp(int id) {
        log("clearBufferRecordTemp");
        if (getBufferRecordId() == id) {
            setBufferRecordId(ID_NA);
            setBufferRecordJson("");
        }

        setBufferRecordIdTemp(ID_NA);
        setBufferRecordJsonTemp("");
    }

    /**
     * Unlike the two methods above, this touches only the temp slot, and only when that slot holds
     * id.
     */
    static void clearBufferRecordSelfTemp(int id) {
        log("clearBufferRecordSelfTemp");
        if (getBufferRecordIdTemp() == id) {
            setBufferRecordIdTemp(ID_NA);
            setBufferRecordJsonTemp("");
        }
    }

    static boolean hasBufferRecord(int id) {
        log("hasBufferRecord ----- "+id);
        // This is the same guard as in checkoutBufferRecord: without it, ID_NA would match an
        // empty slot, while -1 is still allowed.
        if (id <= ID_NA) {
            return false;
        }
        log("hasBufferRecord " + getBufferRecordId());
        log("hasBufferRecord " + getBufferRecordIdTemp());
        boolean inMainSlot = (getBufferRecordId() == id);
        boolean inTempSlot = (getBufferRecordIdTemp() == id);
        log("hasBufferRecord " + inMainSlot + " || " + inTempSlot);

        return inMainSlot || inTempSlot;
    }

    /**
     * The value is 0 until setDefBgId has been called.
     */
    static int getDefBgId() {
        return sSp.getInt(CFG.DEF_BG_ID.toString(), 0);
    }

    static void setDefBgId(int id) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.DEF_BG_ID.toString(), id);
        editor.apply();
    }

    /**
     * The value is read as 0 until setLastNotifyDate has run.
     */
    static int getLastNotifyDate() {
        return sSp.getInt(CFG.LAST_NOTIFY_DATE.toString(), 0);
    }

    static void setLastNotifyDate(int date) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.LAST_NOTIFY_DATE.toString(), date);
        editor.apply();
    }

    /**
     * The flag defaults to true, so the guide stays on until setGuideOn(false) is called.
     */
    static boolean isGuideOn() {
        return sSp.getBoolean(CFG.GUIDE_ON.toString(), true);
    }

    static void setGuideOn(boolean flag) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.GUIDE_ON.toString(), flag);
        editor.apply();
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
