/*
 * Creates the default notification channel on Android 8.0 and above, then builds and posts local
 * notifications through it. getNotification turns a class name, title and message into a builder
 * whose tap opens that class as a launcher activity, and notify posts a builder under a given id.
 * One instance is kept in a static field, built around the first context passed to getInstance.
 */
package com.velrorex.oversea.sdk.base.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

public class NotificationHelper extends ContextWrapper {
    public static final String CHANNEL_ID = "default";
    private static final String CHANNEL_NAME = "Default Channel";
    private static final String CHANNEL_DESCRIPTION = "this is default channel!";

    private static NotificationHelper mNotificationHelper;

    /**
     * Later calls ignore their context; the instance keeps wrapping the first one it was given.
     */
    public static NotificationHelper getInstance(Context context) {

        if (mNotificationHelper == null) {
            mNotificationHelper = new NotificationHelper( context );
        }

        return mNotificationHelper;
    }

    private NotificationHelper(Context base) {
        super(base);

        // Creating a channel whose id already exists doesn't reset its importance, so the user's
        // own settings for "default" are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationChannel.setDescription( CHANNEL_DESCRIPTION );
            getNotificationManager().createNotificationChannel( mNotificationChannel);
        }
    }

    private NotificationChannel mNotificationChannel;

    /**
     * Filled by the first getNotificationManager call, which the constructor makes on API 26 and
     * above.
     */
    private NotificationManager mNotificationManager;

    /**
     * className must be a fully qualified class name. The method returns null if that class
     * can't be loaded, and notify() needs a non-null builder.
     */
    public Notification.Builder getNotification(Context context,String className, String title, String message) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From 8.0 on, the channel's importance governs how the notification shows; below 8.0
            // the priority set next plays that role.
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
            //setPriority方法是针对8.0以下版本的
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        Class activityClass = null;
        try {
            // The class is loaded to check that it exists and to build the component; if loading
            // fails, null is returned instead of the builder.
            activityClass = Class.forName(className);
        } catch (Exception ex) {

            return null;
        }
        if( activityClass == null ) {

            return null;
        }
            // MAIN plus LAUNCHER with RESET_TASK_IF_NEEDED makes a tap behave like a launcher tap
            // and bring an existing app task forward; NEW_TASK is needed because this doesn't
            // start from an activity.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(this, activityClass));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);



            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);

            builder.setContentTitle(title);
            builder.setContentText(message);
            // The icon comes from the package of the context argument rather than from this
            // wrapper; getIdentifier gives 0 if app_icon is missing.
            int icon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
            builder.setSmallIcon(icon);
            builder.setFullScreenIntent(null, true);
            builder.setAutoCancel(true);
            // PUBLIC shows the full title and text on the lock screen.
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        return builder;
    }

    /**
     * 添加通知
     * @param id 当前通知到ID
     * @param builder 构造器
     */
    public void notify(int id, Notification.Builder builder) {
        if (getNotificationManager() != null) {
            // build() runs on every call, so one builder can be posted again under another id.
            getNotificationManager().notify(id, builder.build());
        }
    }

    /**
     * 判断通知是否打开
     * @param activity 需要判断的Activity
     * @return true 打开通知 false 没打开
     */
    public boolean getNotificationsEnabled(Activity activity) {
        // Reflects only the app-wide notification switch, not the settings of single channels.
        return NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    /**
     * 获取系统NotificationManager,首次调用时创建
     * @return NotificationManager
     */
    private NotificationManager getNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }
}
