/*
 * Shows or hides red-dot badges for registered keys each time update() runs, and onResume simply
 * calls it. Keys in the low eight bits are menus, and keys at bit 16 and above are feature codes.
 * Each key maps to an Info holding either an EventHandler or the view id of an SRedDotTextView in
 * the host activity. A feature dot shows while its check timestamp from SConfigsBase is at or
 * before a fixed epoch. A menu dot shows when any feature code stored in its flags would show.
 */
package com.velsadex.slib.platform;

import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.velsadex.slib.activity.LabelFormatter;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SRedDotTextView;

public class SRedDotManager {
    private static final String TAG = "SRedDotManager";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    private static final int FAQ_RENEW_EPOCH = 1591574400;
    private static final int AUTH_WORK_RENEW_EPOCH = 1638342000;

    public static final int RED_DOT_MENU_START = 1 << 0;
    public static final int RED_DOT_MENU_1 = 1 << 0;
    public static final int RED_DOT_MENU_2 = 1 << 1;
    public static final int RED_DOT_MENU_TAB = 200;
    /**
     * Values inside this mask, 1 to 255 including RED_DOT_MENU_TAB, are menu keys; bits outside it
     * are feature codes.
     */
    private static final int RED_DOT_MENU_MASK = 0xff;
    public static final int RED_DOT_CODE_FAQ = 1 << 16;
    public static final int RED_DOT_CODE_AUTH_WORK = 1 << 17;

    public interface EventHandler {
        void onUpdate(boolean isShow);
    }

    /**
     * flags holds the feature codes a menu key watches and is 0 for a feature key. When both are
     * set, handler is used instead of resId.
     */
    public static class Info {
        int flags;
        int resId;
        EventHandler handler;

        private Info() {}
    }

    private final SActivityBase mHost;
    /**
     * Entries are keyed by code or menu bits, and registering the same key again replaces the
     * earlier Info.
     */
    private final SparseArray<Info> mRegList = new SparseArray<>();

    public SRedDotManager(SActivityBase host) {
        mHost = host;
    }

    /**
     * Menu bits are stripped from flag, so register(RED_DOT_MENU_1 | RED_DOT_CODE_FAQ, id)
     * registers the key RED_DOT_CODE_FAQ. A zero key or a zero id is ignored.
     */
    public void register(int flag, int resId) {
        int code = flag & (~RED_DOT_MENU_MASK);
        if (code != 0 && resId != 0)
            register(code, 0, resId, null);
    }

    public void register(int code, EventHandler handler) {
        int flag = code & (~RED_DOT_MENU_MASK);
        if (flag != 0 && handler != null)
            register(flag, 0, 0, handler);
    }

    /**
     * For example, registerMenu(RED_DOT_MENU_1, RED_DOT_CODE_FAQ | RED_DOT_CODE_AUTH_WORK, id)
     * stores key 1 with flags 0x30000, so the dot shows if either feature needs it.
     */
    public void registerMenu(int menu, int code, int resId) {
        menu &= RED_DOT_MENU_MASK;
        code &= ~RED_DOT_MENU_MASK;
        if (menu == 0 || code == 0)
            return;
        register(menu, code, resId, null);
    }

    public void registerMenu(int menu, int code, EventHandler handler) {
        menu &= RED_DOT_MENU_MASK;
        code &= ~RED_DOT_MENU_MASK;
        if (menu == 0 || code == 0)
            return;
        register(menu, code, 0, handler);
    }

    /**
     * The first argument becomes the map key, and the second becomes the Info flags.
     */
    private void register(int code, int menuFlag, int resId, EventHandler handler) {
        Info info = new Info();
        info.flags = menuFlag;
        info.resId = resId;
        info.handler = handler;
        mRegList.put(code, info);
    }

    public void update() {
        log("update");
        for (int i = 0; i < mRegList.size(); i++) {
            int code = mRegList.keyAt(i);
            Info info = mRegList.valueAt(i);
            log(LabelFormatter.format("onResume check ==>> ", code));
            // A feature key must equal exactly one code; a key holding both feature bits matches
            // no case and is skipped. Every menu key from 1 to 255 goes to onMenusResume.
            switch (code) {
                case RED_DOT_CODE_FAQ:
                    onFaqResume(info);
                    break;
                case RED_DOT_CODE_AUTH_WORK:
                    onAuthWorkResume(info);
                    break;
                case RED_DOT_MENU_1:
                case RED_DOT_MENU_2:
                    log("RED_DOT_CODE_MENUs");
                    onMenusResume(info);
                    break;
                default:
                    if (code >= RED_DOT_MENU_START && code <= RED_DOT_MENU_MASK) {
                        log("RED_DOT_CODE_MENUs");
                        onMenusResume(info);
                    }
                    break;
            }
        }
    }

    public void onResume() {
        log("onResume IN");
        update();
    }

    private boolean needFaqRdShown() {
        return SConfigsBase.getFaqCheckTimestamp() <= FAQ_RENEW_EPOCH;
    }

    private boolean needAuthWorkRdShown() {
        return SConfigsBase.getAuthWorkCheckTimestamp() <= AUTH_WORK_RENEW_EPOCH;
    }

    private void onFaqResume(Info info) {
        setRedDot(info, needFaqRdShown());
    }

    private void onAuthWorkResume(Info info) {
        setRedDot(info, needAuthWorkRdShown());
    }

    private void onMenusResume(Info info) {
        boolean isShow = false;
        if ((info.flags & RED_DOT_CODE_FAQ) == RED_DOT_CODE_FAQ && needFaqRdShown()) {
            log("option 1");
            isShow = true;
        }
        if((info.flags & RED_DOT_CODE_AUTH_WORK) == RED_DOT_CODE_AUTH_WORK && needAuthWorkRdShown()) {
            log("option 2");
            isShow = true;
        }
        setRedDot(info, isShow);
    }

    /**
     * Calls the handler with the result if one is registered. Otherwise it looks up resId in the
     * host and sets that view's dot, doing nothing if the view is not found.
     */
    private void setRedDot(Info info, boolean isShow) {
        if (info == null)
            return;
        log("setRedDot");
        if (info.handler != null) {
            log("info.handler");
            info.handler.onUpdate(isShow);
        } else if (mHost != null && info.resId != 0) {
            View v = mHost.findViewById(info.resId);
            if (v == null)
                return;
            log("v instanceof SRedDotTextView");
            ((SRedDotTextView) mHost.findViewById(info.resId)).setRedDot(isShow);
        }
    }
}
