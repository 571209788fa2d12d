/*
 * Static helpers that link home-screen widgets to the app. They build broadcast PendingIntents
 * aimed at a widget provider class chosen by an id, ask the system to refresh or pin widgets, and
 * route widget taps into the main activity. Every lookup of a provider, callback or main activity
 * reads the shared static configure object, so its fields must be filled before these methods run.
 * Id 0, or any id out of range, means the standard provider and the default callback. Ids 1..n
 * pick the n-th extension entry.
 */
package com.velsadex.slib.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.SPromptWindow;

import java.util.List;

public class SWidgets {
    private static final String TAG = SWidgets.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static void log(String str) {
        if (DEBUG) {
            Log.d(TAG, str);
        }
    }

    /**
     * extProviders and extCallbacks are read in parallel by the same id, at index id-1, so entries
     * at equal positions belong together.
     */
    public static class Configure {
        public Class<?> mainClass;
        public Callback callback;
        public Class<?>[] extProviders;
        public Callback[] extCallbacks;
    }

    /**
     * Per-provider hooks. This class only hands an instance out through getCallback and never
     * calls these methods itself.
     */
    public interface Callback {
        List<MappingLayout> getMappingLayouts();
        int getLayoutId();
        int getBodyResId();
        String loadJson(Context ctx, int widgetId, int itemId);
        void onUpdate(RemoteViews rv, Context ctx, int widgetId, String json);
        // called once click event capture
        void onClick(Context ctx, long actId);
        // called when load finished
        void onLoadFinished(Context ctx);
    }

    /**
     * Pairs a width and height with a layout resource id, as returned by
     * Callback.getMappingLayouts.
     */
    public static final class MappingLayout {
        public float w;
        public float h;
        public int layoutId;
        public MappingLayout(float w, float h, int layoutId) {
            this.w = w;
            this.h = h;
            this.layoutId = layoutId;
        }
    }

    public static final String ACTION_NEW_WIDGET = "slib.action.APPWIDGET_NEW";
    public static final String ACTION_CLICK = "slib.action.APPWIDGET_CLICK";
    public static final String ACTION_UPDATE = "slib.action.APPWIDGET_UPDATE";
    public static final String ACTION_OPEN_HOME = "slib.action.ACTION_OPEN_HOME";
    public static final String EXTRA_NEW_ID = "SWidgets.EXTRA_NEW_ID";
    public static final String EXTRA_WIDGET_ID = "SWidgets.EXTRA_WIDGET_ID";
    public static final String EXTRA_ACT_ID = "SWidgets.EXTRA_ACT_ID";
    public static final String EXTRA_ITEM_ID = "SWidgets.EXTRA_ITEM_ID";
    public static final String EXTRA_ID = "SWidgets.EXTRA_ID";
    public static final String EXTRA_JSON = "SWidgets.EXTRA_JSON";

    /**
     * Example: with two extProviders, id 2 gives extProviders[1], while id 0, id 3 or a negative
     * id give SStdWidgetProvider.
     */
    private static Class<?> getProviderClass(int id) {
        if (configure.extProviders != null && id > 0 && id <= configure.extProviders.length) {
            return configure.extProviders[id - 1];
        }
        return SStdWidgetProvider.class;
    }

    private static PendingIntent getWidgetPenddingIntent(Context ctx, int id, int widgetId, String action, long actId) {
        if (ctx == null) {
            return null;
        }
        Class<?> cls = getProviderClass(id);

        Intent intent = new Intent(ctx, cls);
        // The request code below is always 0, so the widget id and act id go into the action to
        // make each intent distinct. Otherwise every widget and button would share one
        // PendingIntent and its extras. Example: "slib.action.APPWIDGET_CLICK:42:7".
        intent.setAction(action + ":"+widgetId + ":" + actId);
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        intent.putExtra(EXTRA_ACT_ID, actId);
        // On Marshmallow and later the intent is immutable, so an existing match keeps its old
        // extras. That is harmless here because a match has the same action and therefore the same
        // widgetId and actId.
        return PendingIntent.getBroadcast(ctx, 0, intent, SBuild.isMarshmallow() ?
                    PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses the same id-1 indexing as getProviderClass. The fallback is configure.callback, which
     * is null until it is assigned.
     */
    public static Callback getCallback(int id) {
        if (configure.extCallbacks != null && id > 0 && id <= configure.extCallbacks.length) {
            return configure.extCallbacks[id - 1];
        }
        return configure.callback;
    }

    /**
     * Uses act id 0, so the action reads "slib.action.APPWIDGET_UPDATE:<widgetId>:0".
     */
    public static PendingIntent makeNotifyPendingIntent(Context ctx, int id, int widgetId) {
        return getWidgetPenddingIntent(ctx, id, widgetId, ACTION_UPDATE, 0);
    }

    /**
     * Does nothing when ctx is null. rv must not be null once an intent exists.
     */
    public static void setupClickPendingIntent(Context ctx, int id, int widgetId, RemoteViews rv, int rvId, long actId) {
        PendingIntent intent = getWidgetPenddingIntent(ctx, id, widgetId, ACTION_CLICK, actId);
        if (intent == null) {
            return;
        }
        rv.setOnClickPendingIntent(rvId, intent);
    }

    public static void setupHomeClickPendingIntent(Context ctx, RemoteViews rv, int rvId, int id, int widgetId) {
        if (ctx == null || rv == null || rvId == 0) {
            return;
        }
        // Looks up the item bound to this widget under provider id, so the opened activity knows
        // which item was tapped.
        int itemId = SWidgetItems.getInstance().getItemId(id, widgetId);
        Intent intent = new Intent(ctx, configure.mainClass);
        // The main activity starts in a fresh task, and any existing task is cleared first.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The random 8-character suffix makes every home intent distinct despite the fixed request
        // code. It also lets homeEnterCheck recognise the same launch intent when it is delivered
        // again.
        intent.setAction(ACTION_OPEN_HOME+":"+SText.getRandomString(8));
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_ID, id);
        extras.putInt(EXTRA_WIDGET_ID, widgetId);
        extras.putInt(EXTRA_ITEM_ID, itemId);
        intent.putExtras(extras);
        PendingIntent pi = PendingIntent.getActivity(ctx,
                10401,
                intent,
                SBuild.isMarshmallow() ?
                        PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT,
                extras);
        rv.setOnClickPendingIntent(rvId, pi);
    }

    public interface HomeCheckHandler {
        void onDone(int id, int widgetId, int itemId);
    }

    /**
     * Call this when the activity starts. The handler runs at most once per random suffix, and
     * missing extras arrive as 0.
     */
    public static void homeEnterCheck(SActivityBase base, HomeCheckHandler handler) {
        if (base == null) {
            return;
        }
        Intent intent = base.getIntent();
        if (intent != null) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if (action != null && action.startsWith(ACTION_OPEN_HOME + ":") && extras != null) {
                String lastRndStr = SConfigsBase.getLastWidgetEnterRandom();
                String rndStr = action.substring((ACTION_OPEN_HOME+":").length());
                // If the activity is recreated with the same intent, the suffix equals the stored
                // one and the handler is skipped. A new suffix is stored before the handler runs.
                if (!rndStr.equals(lastRndStr)) {
                    SConfigsBase.setLastWidgetEnterRandom(rndStr);
                    int id = extras.getInt(EXTRA_ID, 0);
                    int widgetId = extras.getInt(EXTRA_WIDGET_ID, 0);
                    int itemId = extras.getInt(EXTRA_ITEM_ID, 0);
                    if (handler != null) {
                        handler.onDone(id, widgetId, itemId);
                    }
                }
            }
        }
    }

    public static void notifyUpdate(Context ctx) {
        notifyUpdate(ctx, 0, 0);
    }

    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to the provider for id. When itemId > 0,
     * only widgets bound to that item are targeted. Example: notifyUpdate(ctx) uses id 0 and item
     * 0, so it refreshes every widget of SStdWidgetProvider.
     */
    public static void notifyUpdate(Context ctx, int id, int itemId) {
        if (ctx == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        Class<?> cls = getProviderClass(id);
        ComponentName cn = new ComponentName(ctx, cls);
        int [] ids = null;
        if (itemId > 0) {
            ids = SWidgetItems.getInstance().getWidgetIds(id, itemId);
            log("ids len: " + (ids == null ? "null" : ids.length+""));
        }
        if (ids != null && ids.length > 0) {
            log("ids[0]: " + ids[0]);
        } else {
            // Falls back to all widget ids of the provider when no item was given or no widget is
            // bound to it. The list may be empty, and the broadcast is still sent.
            ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(cn);
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.setComponent(cn);
        ctx.sendBroadcast(intent);
    }

    public static boolean desktop(Context ctx, int itemId) {
        return desktop(ctx, 0, itemId);
    }

    /**
     * Returns false on releases before Oreo or when the launcher cannot pin widgets. A true result
     * only means the pin request was accepted by the system, not that the user placed the widget.
     */
    public static boolean desktop(Context ctx, int id, int itemId) {
        if (ctx == null) {
            return false;
        }
        Class<?> cls = getProviderClass(id);
        if (SBuild.isOreo()) { //only support Oreo and above
            AppWidgetManager appWidgetManager = ctx.getSystemService(AppWidgetManager.class);
            if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                ComponentName componentName = new ComponentName(ctx, cls);
                // The item is registered before the request, so it stays registered even if the
                // user declines the pin.
                if (itemId > 0) {
                    SWidgetItems.getInstance().add(id, itemId);
                }
                return appWidgetManager.requestPinAppWidget(componentName, null, null);
            }
        }
        return false;
    }

    public static void putOnDesktop(SActivityBase base) {
        // Item id 0 registers no item. On failure, a prompt with a single OK button and a no-op
        // close listener explains that pinning is unsupported.
        if (!desktop(base, 0)) {
            SPromptWindow promptWindow = new SPromptWindow(base);
            promptWindow.setupButtons(base.getString(R.string.slib_ok), SPromptWindow.BUTTON_PRIMARY, null, 0);
            promptWindow.setOnWindowClosed(index -> {
            });
            promptWindow.open(0, null, base.getString(R.string.slib_inapp_wdgt_not_support));
        }
    }

    public static void putOnDesktop(SActivityBase base, int id, int itemId) {
        // Same flow for a specific provider and item, with a message about item widgets.
        if (!desktop(base, id, itemId)) {
            SPromptWindow promptWindow = new SPromptWindow(base);
            promptWindow.setupButtons(base.getString(R.string.slib_ok), SPromptWindow.BUTTON_PRIMARY, null, 0);
            promptWindow.setOnWindowClosed(index -> {
            });
            promptWindow.open(0, null, base.getString(R.string.slib_wdgt_item_not_support));
        }
    }

    /**
     * Accepts either an activity or a ViewGroup as the host. Any other object, including null,
     * returns without showing anything.
     */
    public static void showOnDesktopFaq(Object o) {
        SPromptWindow promptWindow = null;
        Context ctx = null;
        if (o instanceof SActivityBase) {
            promptWindow = new SPromptWindow((SActivityBase) o);
            ctx = (Context) o;
        } else if (o instanceof ViewGroup) {
            promptWindow = new SPromptWindow((ViewGroup) o);
            ctx = ((ViewGroup) o).getContext();
        }
        if (promptWindow == null || ctx == null) {
            return;
        }
        promptWindow.setupButtons(ctx.getString(R.string.slib_ok), SPromptWindow.BUTTON_PRIMARY, null, 0);
        promptWindow.setOnWindowClosed(index -> {
        });
        promptWindow.open(0, ctx.getString(R.string.slib_desktop_widget), ctx.getString(R.string.slib_inapp_wdgt_faq));
    }

    /**
     * Starts with every field null, so each id maps to SStdWidgetProvider and getCallback returns
     * null until the fields are set.
     */
    public static Configure configure = new Configure();

    /**
     * Delegates to SFileManager.savePublicImage with the fixed label "WIDGET" and returns the Uri
     * it yields.
     */
    public static Uri copyWidgetPhoto(SActivityBase base, String srcPath) {
        return SFileManager.savePublicImage(base, "WIDGET", srcPath);
    }
}
