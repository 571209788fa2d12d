/*
 * Builds and posts system notifications with fixed icons and optional sound and vibration, and
 * decides when to ask the user to allow notifications. An instance made with the five-argument
 * constructor takes a fresh id from a static counter, so each instance posts and replaces its own
 * notification. An instance made with the three-argument constructor uses SERVICE_NOTIFICATION_ID
 * and is the only kind that get() hands a Notification back to. send() and get() both go through
 * build(), which makes or reuses a channel on Oreo and later. The static permission methods share
 * sAskingNotification, which is true while the prompt window is open, so check() keeps reporting
 * that a question is pending until the window closes.
 */
package com.velsadex.slib.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SPromptWindow;

public class SNotification {
    private static final String TAG = "SNotification";
    private static final boolean DEBUG = false;
    public static int SERVICE_NOTIFICATION_ID = 999;
    private static boolean sAskingNotification = false;
    /**
     * Next id for ring and vibrate instances: the first such instance gets 1000, the next 1001,
     * and so on. The three-argument constructor does not advance it.
     */
    private static int sId = 1000;

    private final Context mContext;
    private final int mId;
    private final int mIconSmall;
    private final int mIconLarge;
    private final boolean mNeedRing;
    private final boolean mNeedVib;

    public SNotification(Context context, int icon_small, int icon_large, boolean need_ring, boolean need_vib) {
        mContext = context;
        mIconSmall = icon_small;
        mIconLarge = icon_large;
        mNeedRing = need_ring;
        mNeedVib = need_vib;
        mId = sId;
        sId++;
    }

    public SNotification(Context context, int icon_small, int icon_large) {
        mContext = context;
        mIconSmall = icon_small;
        mIconLarge = icon_large;
        mNeedRing = false;
        mNeedVib = false;
        mId = SERVICE_NOTIFICATION_ID;
    }

    /**
     * True only when the OS grants notifications and the app's own notification setting is also
     * on.
     */
    public static boolean isEnabled(SActivityBase activity) {
        return hasPermission(activity) && SConfigsBase.isNotificationOn();
    }

    /**
     * Stores the user's choice first. When turning notifications on, the prompt window appears
     * only if the OS still blocks them: on Tiramisu this means the runtime permission is missing,
     * and earlier it means notifications are disabled for the app.
     */
    public static void setEnabled(SActivityBase activity, boolean enabled) {
        SConfigsBase.setNotificationOn(enabled);

        if (enabled) {
            if (SBuild.isTiramisu()) {
                if (!SPermissions.hasNotificationWithoutAsk(activity)) {
                    askEnableNotificationQuestion(activity);
                }
            } else if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                askEnableNotificationQuestion(activity);
            }
        }
    }

    /**
     * Returns true while a question to the user is in progress, so callers can hold back further
     * UI. On Tiramisu, hasNotificationPermission is called for its side effect: it may launch the
     * runtime request and sets the flag read on the next line. Before Tiramisu, the prompt appears
     * only if notifications are off and the saved setting still allows the question.
     */
    public static boolean check(SActivityBase activity) {
        if (sAskingNotification) {
            return true;
        }

        if (SBuild.isTiramisu()) {
            SPermissions.hasNotificationPermission(activity);
            return SPermissions.askingNotificationPermission;
        } else {
            if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                if (SConfigsBase.needShowNotificationPermissionQuestion()) {
                    askEnableNotificationQuestion(activity);
                    return true;
                }
            }
        }
        return false;
    }

    private static void askEnableNotificationQuestion(SActivityBase activity) {
        SPromptWindow promptWindow = new SPromptWindow(activity);
        promptWindow.setupButtons(
            activity.getString(R.string.slib_enable_now),
            SPromptWindow.BUTTON_PRIMARY,
            activity.getString(R.string.slib_do_not_bother),
            SPromptWindow.BUTTON_SECONDARY
        );
        // Choice 1 opens the system notification settings page. Choice 2 stops this question from
        // being shown again. Any close clears the pending flag.
        promptWindow.setOnWindowClosed(choice -> {
            if (choice == 1) {
                SSysMenu.openNtfPage(activity);
            } else if (choice == 2) {
                SConfigsBase.setShowNotificationPermissionQuestion(false);
            }
            sAskingNotification = false;
        });
        promptWindow.open(0, activity.getString(R.string.slib_notification_require_msg), null);
        // Set after opening so that check() returns true until the close callback clears it.
        sAskingNotification = true;
    }

    public static boolean hasPermission(SActivityBase activity) {
        if (SBuild.isTiramisu()) {
            return SPermissions.hasNotificationWithoutAsk(activity);
        } else {
            return NotificationManagerCompat.from(activity).areNotificationsEnabled();
        }
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    public void cancel() {
        if (mContext == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            Log.e(TAG, "系统不支持创建NotificationManager!");
        } else {
            // cancelAll removes every notification this app has shown, not just the one under mId.
            nm.cancelAll();
        }
    }

    public void send(String title, String text) {
        send(title, text, null);
    }

    public void send(String title, String text, Class<?> cls) {
        send(title, text, null, cls);
    }

    public void send(String title, String text, RemoteViews remoteViews, Class<?> cls) {
        if (mContext == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            Log.e(TAG, "系统不支持创建NotificationManager!");
        } else {
            // Always builds with image false, so send uses channel_normal and never makes an
            // ongoing notification.
            Notification notify = build(title, text, remoteViews, cls, false);
            if (notify != null) {
                nm.notify(mId, notify);
            }
        }
    }

    /**
     * Returns null for instances made with the ring and vibrate constructor. With image true, the
     * notification goes to channel_notify_window and is ongoing.
     */
    public Notification get(String title, String text, Class<?> cls, RemoteViews remoteViews, boolean image) {
        if (mId != SERVICE_NOTIFICATION_ID) {
            return null;
        }

        return build(title, text, remoteViews, cls, image);
    }

    private Notification build(String title, String text, RemoteViews remoteViews, Class<?> cls, boolean image) {
        Notification notification = null;

        if (mContext != null) {
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // 普通消息：channel_normal
            // 服务消息：channel_notify_window
            String channelName = null;
            // Two channel ids only. Every instance with the same image value shares one channel.
            String channelId = image ? "channel_notify_window" : "channel_normal";
            NotificationCompat.Builder builder;
            if (nm == null) {
                Log.e(TAG, "系统不支持创建NotificationManager!");
            } else {
                if (SBuild.isOreo()) {
                    if (image) {
                        channelName = mContext.getString(R.string.slib_notification_window);
                    } else {
                        channelName = mContext.getString(R.string.slib_notification);
                    }
                    NotificationChannel notificationChannel = nm.getNotificationChannel(channelId);
                    // An existing channel is reused as it is, so its importance is set by
                    // whichever instance first creates that id. That is HIGH if that instance
                    // rings or vibrates, otherwise LOW. The channel is registered after the
                    // settings below, since the system takes them only from the first registration.
                    if (notificationChannel == null) {
                        notificationChannel = new NotificationChannel(channelId, channelName,
                                (mNeedVib || mNeedRing) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
                    }

                    // 后面都是高版本的接口函数
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    if (mNeedRing) {
                        notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                    }
                    notificationChannel.setDescription(channelName);
                    notificationChannel.enableLights(mNeedVib || mNeedRing);
                    notificationChannel.setLightColor(Color.GREEN);
                    notificationChannel.enableVibration(mNeedVib);
                    if (mNeedVib) {
                        notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200, 100});
                    }
                    nm.createNotificationChannel(notificationChannel);
                    builder = new NotificationCompat.Builder(mContext, channelId);
                } else {
                    builder = new NotificationCompat.Builder(mContext, channelId);
                    final int RING = 0x1, VIBRATE = 0x2;
                    // Used before Oreo instead of channel settings. Ring plus vibrate gives
                    // DEFAULT_ALL, ring alone gives RING, vibrate alone gives VIBRATE, and neither
                    // gives 0.
                    builder.setDefaults((mNeedRing ? (mNeedVib ? Notification.DEFAULT_ALL : RING) : (mNeedVib ? VIBRATE : 0)));
                }

                // The large icon is decoded from resources on every build. Auto-cancel removes the
                // notification when it is tapped, and ongoing follows image.
                builder
                        .setSmallIcon(mIconSmall)
                        .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mIconLarge))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(text)
                        .setAutoCancel(true)
                        .setOngoing(image)
                        .setWhen(System.currentTimeMillis())
                ;

                if (cls != null) {
                    Intent notifyIntent = new Intent();
                    notifyIntent.setClass(mContext, cls);
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    // Marks the launched activity so it can tell it was opened from a notification
                    // tap.
                    notifyIntent.putExtra("EXTRA_START_ACTIVITY_WAY", "START_BY_NOTIFICATION_CLICK");
                    int flags = SBuild.isMarshmallow() ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
                    // Request code 0 is used for every target, so intents to the same class
                    // resolve to the same PendingIntent. Before Marshmallow, FLAG_UPDATE_CURRENT
                    // refreshes its extras.
                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, flags);
                    builder.setContentIntent(pendingIntent);
                }

                // On Nougat and later the custom view goes through the builder. Older versions get
                // it assigned after build() in setContentView.
                if (SBuild.isNougat() && remoteViews != null) {
                    builder.setCustomContentView(remoteViews);
                }

                notification = builder.build();
                setContentView(notification, remoteViews);
            }
        }

        return notification;
    }

    private void setContentView(Notification notification, RemoteViews remoteViews) {
        // Complements the Nougat path: only pre-Nougat notifications get the custom view written
        // straight into the contentView field.
        if (!SBuild.isNougat() && (notification != null) && (remoteViews != null)) {
            notification.contentView = remoteViews;
        }
    }

}
