/*
 * Builds the notification that SeosAPI hands to the SDK's foreground scanning. It registers the
 * notification's low-importance channel first, so the notification always has a channel to post
 * to.
 */
package com.cytemex.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.Objects;

public final class UnlockNotification {
    public static final String CHANNEL_ID = "unlock";

    private UnlockNotification() {
    }

    public static Notification create(Context context) {
        // The channel is created on every call; re-creating an existing channel with the same
        // values has no effect.
        createNotificationChannel(context);

        // Secret visibility hides the notification on the lock screen, and only its first post
        // alerts the user.
        NotificationCompat.Builder notificationBuilder = notificationBuilder(context, CHANNEL_ID)
                .setContentTitle("Unlock")
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle("Unlock"))
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET);

        return notificationBuilder.build();
    }

    private static void createNotificationChannel(Context context) {
        String descriptionText = "Running foreground scan service";

        // The description text is passed as the channel's user-visible name, and low importance
        // means the channel makes no sound.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, descriptionText, NotificationManager.IMPORTANCE_LOW);

        // Throws NullPointerException if the system provides no NotificationManager.
        NotificationManager notificationManager = Objects.requireNonNull(context.getSystemService(NotificationManager.class));
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static NotificationCompat.Builder notificationBuilder(Context context, String channelId) {
        return new NotificationCompat.Builder(context, channelId);
    }
}
