/*
 * A base AppWidgetProvider for one widget kind keyed by id(), which builds its views through the
 * SWidgets.Callback registered for that id. onUpdate records each widget id in SWidgetItems, then
 * runs an async task that loads JSON per widget and pushes RemoteViews. onDeleted and onRestored
 * keep SWidgetItems in step with the launcher's ids. onReceive also handles click and update
 * actions named by fixed prefixes.
 */
package com.velsadex.slib.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.SizeF;
import android.widget.RemoteViews;

import com.velsadex.slib.activity.LabelFormatter;
import com.velsadex.slib.core.SAsyncTask;
import com.velsadex.slib.utils.SScreen;

import java.util.List;
import java.util.Map;

public abstract class SWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "SWidgetProvider";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) SLog.log(TAG + ": " + msg);
    }

    /**
     * Set in onUpdate and read by the loading runnable when it runs, so a later onUpdate changes
     * it for a task already in flight.
     */
    private Context mContext;
    /**
     * Only one load is kept: each onUpdate cancels the previous task before starting a new one.
     */
    private SAsyncTask mLoadingTask;

    /**
     * Keys both the callback lookup and the persisted SWidgetItems entries, so the value has to
     * stay stable across runs.
     */
    public abstract int id();

    /**
     * Returns without touching the widget when mainClass is unset or no callback is registered. On
     * the single-layout path it also returns when layoutId is 0.
     */
    private void updateWidget(Context context, AppWidgetManager manager, int appWidgetId, String json) {
        SWidgets.Callback callback = SWidgets.getCallback(id());
        log("luvrobin callback " + (callback == null ? "is null" : "OK"));
        if (SWidgets.configure.mainClass == null) return;
        if (callback == null) return;

        int bodyId = callback.getBodyResId();

        int layoutId = callback.getLayoutId();
        List<SWidgets.MappingLayout> mappingLayouts = callback.getMappingLayouts();

        RemoteViews views;
        // When SBuild.isS() holds and mapping layouts exist, each size gets its own RemoteViews,
        // filled by the callback with the same json. The launcher then picks one of them by size.
        if (SBuild.isS() && mappingLayouts != null && !mappingLayouts.isEmpty()) {
            Map<SizeF, RemoteViews> viewMapping = new ArrayMap<>();
            for (SWidgets.MappingLayout data : mappingLayouts) {
                RemoteViews rv = new RemoteViews(context.getPackageName(), data.layoutId);
                callback.onUpdate(rv, context, appWidgetId, json);
                // A body id of 0 means no home-click target is wired.
                if (bodyId != 0) {
                    SWidgets.setupHomeClickPendingIntent(context, rv, bodyId, id(), appWidgetId);
                }
                viewMapping.put(new SizeF(data.w, data.h), rv);
            }
            views = new RemoteViews(viewMapping);
        } else {
            if (layoutId == 0) return;
            views = new RemoteViews(context.getPackageName(), layoutId);
            callback.onUpdate(views, context, appWidgetId, json);
            if (bodyId != 0) {
                SWidgets.setupHomeClickPendingIntent(context, views, bodyId, id(), appWidgetId);
            }
        }

        manager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        log("misrobin onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        log("misrobin onDisabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log("misrobin onReceive Intent: " + intent.getAction());
        log("luvrobin onReceive Intent: " + intent.getAction());
        super.onReceive(context, intent);
        String intentAction = intent.getAction();
        if (intentAction == null) return;

        // Matched by prefix, so the action may carry a suffix after the colon. A missing act id
        // reaches onClick as 0.
        if (intentAction.startsWith("slib.action.APPWIDGET_CLICK:")) {
            log("luvrobin ACTION_CLICK received.");
            SWidgets.Callback callback = SWidgets.getCallback(id());
            if (callback != null) {
                long actId = intent.getLongExtra("SWidgets.EXTRA_ACT_ID", 0);
                log("luvrobin recevied actId: " + actId);
                callback.onClick(context, actId);
            }
        } else if (intentAction.startsWith("slib.action.APPWIDGET_UPDATE:")) {
            log("luvrobin ACTION_UPDATE received.");
            int widgetId = intent.getIntExtra("SWidgets.EXTRA_WIDGET_ID", 0);
            log(LabelFormatter.format("luvrobin id ==> ", widgetId));
            int itemId = 0;
            // A missing or zero widget id leaves itemId at 0 for notifyUpdate.
            if (widgetId > 0) {
                itemId = SWidgetItems.getInstance().getItemId(id(), widgetId);
                log(LabelFormatter.format("luvrobin ACTION_UPDATE itemId: ", itemId));
            }
            SWidgets.notifyUpdate(context, id(), itemId);
        } else if (intentAction.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            // Already dispatched by super.onReceive()
        } else if (intentAction.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
            // Already dispatched by super.onReceive()
        } else {
            // Every other action, including ones super.onReceive already dispatched such as
            // deletion, also triggers a general refresh.
            SWidgets.notifyUpdate(context);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        log("misrobin onDeleted " + appWidgetIds.length);

        for (int widgetId : appWidgetIds) {
            SWidgetItems.getInstance().delete(id(), widgetId);
        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) return;

        // Old and new ids are paired by index. New ids without an old partner only get the
        // completion flag. The 0 item keeps each entry's current item.
        for (int i = 0; i < newWidgetIds.length; i++) {
            int newId = newWidgetIds[i];

            if (i < oldWidgetIds.length) {
                int oldId = oldWidgetIds[i];
                log(LabelFormatter.format("haterobin RESTORE ", oldId));
                SWidgetItems.getInstance().update(id(), oldId, newId, 0);
            }

            Bundle bundle = appWidgetManager.getAppWidgetOptions(newId);
            // Mark the restore of this widget as completed
            bundle.putBoolean(AppWidgetManager.OPTION_APPWIDGET_RESTORE_COMPLETED, true);
            appWidgetManager.updateAppWidgetOptions(newId, bundle);
        }
    }

    /**
     * Null ids give a null runnable, and onUpdate then submits nothing. Widgets are refreshed in
     * array order, and without a callback updateWidget returns early.
     */
    private Runnable getLoadingRunnable(final int[] appWidgetIds) {
        if (appWidgetIds == null) return null;
        return () -> {
            SWidgets.Callback callback = SWidgets.getCallback(id());
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
            int providerId = id();
            for (int appWidgetId : appWidgetIds) {
                String json = "";
                if (callback != null) {
                    int itemId = SWidgetItems.getInstance().getItemId(providerId, appWidgetId);
                    json = callback.loadJson(mContext, appWidgetId, itemId);
                }
                updateWidget(mContext, widgetManager, appWidgetId, json);
            }
        };
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log("luvrobin onUpdate here 0");
        log("misrobin onUpdate " + appWidgetIds.length);
        log("luvrobin onUpdate " + appWidgetIds.length);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        SScreen.load(context);

        // Moves any pending add entry onto this widget id. For example, after add(5, 7), widget 12
        // turns {5, 0, 7} into {5, 12, 7}; already known ids are left unchanged.
        for (int widgetId : appWidgetIds) {
            SWidgetItems.getInstance().update(id(), 0, widgetId, 0);
        }

        if (mLoadingTask != null) {
            mLoadingTask.cancel();
            mLoadingTask = null;
        }

        mContext = context;

        // When the task completes, done reports to the callback's onLoadFinished with mContext.
        mLoadingTask = new SAsyncTask(new SAsyncTask.Callback() {
            @Override
            public void done() {
                SWidgets.Callback callback = SWidgets.getCallback(id());
                if (callback != null) {
                    callback.onLoadFinished(mContext);
                }
            }
        });
        Runnable submit = getLoadingRunnable(appWidgetIds);
        if (submit != null) {
            mLoadingTask.submit(submit);
        }
    }
}
