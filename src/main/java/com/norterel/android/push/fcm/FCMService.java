/*
 * Receives Firebase Cloud Messaging messages and, while the app is flagged as in the background,
 * turns a data message's ContentText into a system notification. MainActivity sets the shared
 * static flag through setAppBackground from its resume, pause and focus callbacks. The
 * notification opens MainActivity and uses the first launcher icon found among the drawable and
 * mipmap resources. It takes the app label as its title and goes to a "remote" channel created on
 * first use.
 */
package com.norterel.android.push.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMService extends FirebaseMessagingService {
    /**
     * Starts true, so messages arriving before MainActivity first resumes are shown as
     * notifications.
     */
    public static boolean mIsBackground=true;

    static public void setAppBackground(boolean isBackground)
    {
        mIsBackground=isBackground;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("FCMService", String.format("data : %s", (remoteMessage.getData() != null ? remoteMessage.getData().toString() : "No data")));
        Log.i("FCMService", String.format("notification : %s", (remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : "No notification")));
		// In the foreground, or without a data payload, the message is only logged.
		if(mIsBackground && remoteMessage.getData()!=null) {
            String title = remoteMessage.getData().get("ContentTitle");
            String content = remoteMessage.getData().get("ContentText");
            Log.i("FCMService", String.format("title : %s, content : %s", title, content));
            sendNotification(title, content);
        }
	}
	
	private void sendNotification(String messageTitle, String messageBody) {
        // A missing or empty ContentText produces no notification.
        if(TextUtils.isEmpty(messageBody))
            return;

		// Targets the package's MainActivity by class name. CLEAR_TOP removes activities above an
		// existing instance instead of stacking a new one.
		Intent intent = new Intent().setClassName(getApplicationContext(), getApplicationContext().getPackageName() + ".MainActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets this PendingIntent fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Log.i("FCMService", String.format("PackageName : %s", getApplicationContext().getPackageName()));

		// getIdentifier returns 0 for a missing name. Each fallback therefore runs only if the
		// lookups before it found nothing, in the order drawable icon, drawable ic_launcher,
		// mipmap icon, mipmap ic_launcher.
		int icon = 0;
		try {
			icon = getApplicationContext().getResources().getIdentifier("icon", "drawable", getApplicationContext().getPackageName());
		} catch (Exception e) {
		}
		if (icon == 0) {
			try {
				icon = getApplicationContext().getResources().getIdentifier("ic_launcher", "drawable", getApplicationContext().getPackageName());
			} catch (Exception e) {
			}
		}
		if (icon == 0) {
			try {
				icon = getApplicationContext().getResources().getIdentifier("icon", "mipmap", getApplicationContext().getPackageName());
			} catch (Exception e) {
			}
		}
		if (icon == 0) {
			try {
				icon = getApplicationContext().getResources().getIdentifier("ic_launcher", "mipmap", getApplicationContext().getPackageName());
			} catch (Exception e) {
			}
		}

		// The notification title is the application label
		String appname = "";
		try {
			// With labelRes 0, the title stays an empty string.
			if (getApplicationInfo().labelRes != 0) {
				appname = getResources().getString(getApplicationInfo().labelRes);
			}
		} catch (Exception e) {
		}

        String NOTIFICATION_CHANNEL_ID = "remote";
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 on. The channel is created once, and later calls
        // reuse it, so edits to its settings here do not change an existing channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if(null==notificationChannel)
	        {
	            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Remote message", NotificationManager.IMPORTANCE_DEFAULT);
	            notificationChannel.enableLights(true);
	            notificationChannel.setLightColor(Color.RED);
	            notificationChannel.setShowBadge(true);
	            notificationManager.createNotificationChannel(notificationChannel);
	        }
        }

		Uri defaultSoundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(appname)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

		// The fixed id 0 makes each new message replace the previous notification rather than add
		// another.
		notificationManager.notify(0, notificationBuilder.build());
	}
}
