/*
 * Creates a low-importance notification channel and builds the two notifications used for
 * playback. One is an ExoPlayer PlayerNotificationManager with play/pause, 15-second fast-forward
 * and rewind, and no stop button. The other is a plain NotificationCompat notification that
 * MediaSessionCompatCallback passes to startForeground. Both post to one channel, and dismissing
 * either turns into a stop command on the media session.
 */
package com.zenritor.shine.audioplayer;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.zenritor.shine.R;

import java.util.concurrent.TimeUnit;

public class NotificationHelper {

  private static final int DEFAULT_SKIP_TIME_IN_SECONDS = 15;

  private static final String CHANNEL_ID = "shine-audio-player";

  private final Context context;

  /**
   * Controller of the session passed in by MediaSessionCompatCallback; it supplies the transport
   * controls and the session activity used by the notifications.
   */
  private final MediaControllerCompat controller;

  NotificationHelper(Context context, MediaControllerCompat controller) {
    this.context = context;
    this.controller = controller;
    // Both notifications post to this channel, which Android 8 and later require to exist.
    NotificationManagerCompat.from(context).createNotificationChannel(
      new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
        .setName(context.getString(R.string.audio_player_channel_name))
        .build());
  }

  PlayerNotificationManager initPlayerNotificationManager(String title, Bitmap largeIcon) {
    // The adapter receives a fixed content text and the already loaded icon, so the notification
    // content stays the same for the whole session.
    PlayerNotificationManager playerNotificationManager = new PlayerNotificationManager(
      context.getApplicationContext(),
      CHANNEL_ID,
      MediaSessionCompatCallback.NOTIFICATION_ID,
      new ShineDescriptionAdapter(context, title, "Shine", largeIcon),
      new PlayerNotificationManager.NotificationListener() {
        @Override
        public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
          // Swiping the shown notification away stops playback, as the delete intent does.
          if (dismissedByUser) {
            controller.getTransportControls().stop();
          }
        }
      }
    );

    playerNotificationManager.setSmallIcon(R.drawable.ic_onesignal_large_icon_default);

    // 15 seconds converts to 15000 ms for each skip.
    playerNotificationManager.setFastForwardIncrementMs(TimeUnit.SECONDS.toMillis(DEFAULT_SKIP_TIME_IN_SECONDS));
    playerNotificationManager.setRewindIncrementMs(TimeUnit.SECONDS.toMillis(DEFAULT_SKIP_TIME_IN_SECONDS));
    playerNotificationManager.setUsePlayPauseActions(true);
    // There is no stop button. Stopping comes from swiping the notification away: the listener
    // above, or the delete intent in buildNotification.
    playerNotificationManager.setUseStopAction(false);

    return playerNotificationManager;
  }

  Notification buildNotification(String title, Bitmap largeIcon) {
    // The delete intent sends a stop key event through MediaButtonReceiver.
    // MediaSessionCompatCallback leaves that key to the default handling, which calls onStop.
    // Public visibility shows the full notification on the lock screen.
    return new NotificationCompat.Builder(context, CHANNEL_ID)
      .setContentTitle(title)
      .setLargeIcon(largeIcon)
      .setSmallIcon(R.drawable.ic_onesignal_large_icon_default)
      .setContentIntent(controller.getSessionActivity())
      .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context,
        PlaybackStateCompat.ACTION_STOP))
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .build();
  }
}
