/*
 * Turns an alarm broadcast into a local notification, but only while the static mAppRunning flag
 * is false. The intent extras supply the title ("message"), the text ("desc"), the activity class
 * to open ("entry") and the package whose resources provide the icon ("package"). The icon is
 * found by name through a fixed chain of fallbacks. On Android O and later, a "local" channel is
 * created the first time before the notification is posted.
 */
package com.norterel.android.jgxcore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * While this is true, every broadcast is ignored.
     */
    public static boolean mAppRunning = false;
    @Override
    public void onReceive(Context context, Intent intent) {

        if (!mAppRunning) {

            Bundle extr = intent.getExtras();
            String Notificationtitle = extr.getString("message");
            String Notificationtext = extr.getString("desc");
            String intentClass = extr.getString("entry");
            String pn = extr.getString("package");

            // Without a title or an activity class to open, nothing is shown.
            if (null != Notificationtitle && null != intentClass) {
                int smallIcon = 0;

                try {
                    // getIdentifier returns 0 when no resource matches. Each later lookup runs
                    // only while the result is still 0, so the order is mipmap/icon,
                    // drawable/icon, drawable/ic_launcher, then mipmap/ic_launcher.
                    smallIcon = context.getResources().getIdentifier("icon", "mipmap", pn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (smallIcon == 0){
                    try {
                        smallIcon = context.getResources().getIdentifier("icon", "drawable", pn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (smallIcon == 0){
                    try {
                        smallIcon = context.getResources().getIdentifier("ic_launcher", "drawable", pn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (smallIcon == 0){
                    try {
                        smallIcon = context.getResources().getIdentifier("ic_launcher", "mipmap", pn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A notification cannot be built without a small icon, so finding none skips
                // posting.
                if(0 != smallIcon) {
                    try {
                        final String CHANNEL_ID = "local";
                        final String CHANNEL_NAME = "Local message";
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // An existing channel is reused as is, so the importance, light and
                            // badge settings apply only when the channel is first created.
                            NotificationChannel mChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
                            if (null == mChannel) {
                                mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                                mChannel.enableLights(true);
                                mChannel.setLightColor(Color.RED);
                                mChannel.setShowBadge(true);
                                notificationManager.createNotificationChannel(mChannel);
                            }
                        }

                        // Tapping the notification opens the named class from the extras, using
                        // this context's package.
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent().setClassName(context, intentClass), 0);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                                .setContentTitle(Notificationtitle)
                                .setContentText(Notificationtext)
                                .setSmallIcon(smallIcon)
                                .setContentIntent(contentIntent)
                                .setDefaults(Notification.DEFAULT_VIBRATE);
                        // The current time in milliseconds, cast to int, serves as the
                        // notification id. This makes ids differ from call to call, so a new
                        // notification shows alongside earlier ones instead of replacing them.
                        notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
