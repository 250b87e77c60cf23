/*
 * Receives Firebase Cloud Messaging callbacks for the app. A message that carries a notification
 * payload is shown at once as a system notification whose tap opens the app's launcher activity;
 * other messages only produce log lines. Each new registration token is stored in
 * NotificationUtil's shared instance, where getFireBaseTokenId returns it.
 */
package com.velrorex.oversea.sdk.base.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;

import androidx.core.app.NotificationCompat;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class EMAMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        EMALog.d("From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            EMALog.d("Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title FCM message title received.
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody ) {

        EMALog.d("sendNotification");

        // The name found here is used only as the package for the drawable lookups below.
        String strPackName = getPackageManager().getNameForUid(Binder.getCallingUid());

        Class clsActivity = null;
        // A package with no launch intent fails inside this try as well, and any failure skips the
        // notification entirely.
        try {
            // The tap target is the app's launcher activity.
            clsActivity = Class.forName(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName());


        } catch ( Exception ex ) {

            EMALog.e("ClassNotFoundException,ignore it,catched");

            return;
        }

        if (clsActivity == null) {
            return;
        }

        Intent intent = new Intent(this, clsActivity );

        // If that activity is already in the task, the activities above it are closed and it comes
        // forward instead of a new copy stacking up.
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

        // Request code 0 with a matching intent gives back the same PendingIntent each time;
        // FLAG_IMMUTABLE is required when targeting Android 12 and above.
        PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE );

        Uri defaultSoundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );

        // Falls back to zd_logo only when app_icon isn't found, which getIdentifier reports as 0,
        // and EMAUtil.isZd holds.
        int icon = getResources().getIdentifier( "app_icon", "drawable", strPackName );

        if (0 == icon && EMAUtil.isZd( this )) {
             icon = getResources().getIdentifier( "zd_logo", "drawable", strPackName );
        }

        // CHANNEL_ID is the channel that NotificationHelper creates on API 26 and above.
        NotificationHelper.getInstance(this);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder( this, NotificationHelper.CHANNEL_ID )
                        .setSmallIcon( icon )
                        .setContentTitle( title )
                        .setContentText( messageBody )
                        .setAutoCancel( true )
                        .setSound( defaultSoundUri )
                        .setContentIntent( pendingIntent );

        NotificationManager notificationManager =
                (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );

        // A fixed id of 0 means each new message replaces the one still on screen rather than
        // adding another.
        int notificationId = 0;

        notificationManager.notify( notificationId, notificationBuilder.build() );
    }

    @Override
    public void onDeletedMessages() {

        super.onDeletedMessages();

        EMALog.d("onDeletedMessages!!!!");
    }

    /**
     * Called when a new FCM registration token is generated.
     */
    @Override
    public void onNewToken(String token) {
        EMALog.d("Refreshed token: " + token);

        // The token is only kept in memory on the shared instance; nothing here writes it to
        // storage.
        saveToken(token);
    }

    private void saveToken(String token) {

        // Catching here keeps any failure from escaping onNewToken.
        try {
            EMALog.e("token:"+token );
            NotificationUtil.getInstance().setFireBaseTokenId( token );
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
