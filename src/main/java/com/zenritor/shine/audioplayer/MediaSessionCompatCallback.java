/*
 * Turns media session commands into calls on an AudioPlayerController and ties playback to a
 * foreground service notification. The first play reads a title and cover URL from shared
 * preferences and loads the cover through Glide when a URL is stored. It then builds the
 * notification manager, the player and the foreground notification, and starts playback. Later
 * pauses, seeks, custom actions and headset buttons go to that player. The player exists only
 * between that first play and onStop, which tears down service, session and player together.
 */
package com.zenritor.shine.audioplayer;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.zenritor.shine.R;

public class MediaSessionCompatCallback extends MediaSessionCompat.Callback {

  static final String PAUSE_ACTION = "pause_action";
  static final String RESUME_ACTION = "resume_action";
  static final String ADD_SECONDS_ACTION = "add_seconds_action";
  static final String RESUME_BACKGROUND_ACTION = "resume_background_action";
  static final String PAUSE_BACKGROUND_ACTION = "pause_background_action";
  static final String SET_BG_VOLUME_ACTION = "set_bg_volume_action";
  static final String SET_VOLUME_ACTION = "set_volume_action";
  static final String GO_TO_START_TIME_ACTION = "go_to_start_time_action";

  static final String SHOULD_PAUSE_BACKGROUND_KEY = "should_pause_background";
  static final String MILLIS_TO_ADD_KEY = "millis_to_add";
  static final String SET_BG_VOLUME_KEY = "set_bg_volume";
  static final String SET_VOLUME_KEY = "set_volume";
  static final String START_TIME_IN_SECONDS_KEY = "start_time_in_seconds";
  /**
   * Shared with the ExoPlayer notification manager built in NotificationHelper, so the foreground
   * notification and the player notification occupy one slot instead of showing twice.
   */
  static final int NOTIFICATION_ID = 112233;
  private final MediaSessionCompat mediaSession;
  private final Context context;
  private final MediaBrowserServiceCompat service;
  private final AudioUrlSharedPrefsRepository sharedPrefsHelper;
  private PlayerNotificationManager playerNotificationManager;
  /**
   * Null until initServiceAndPlayer runs and again after onStop; pause, seek and custom-action
   * commands do nothing while it is null.
   */
  private AudioPlayerController player;
  private String title;

  MediaSessionCompatCallback(MediaSessionCompat mediaSession, Context context, MediaBrowserServiceCompat service) {
    this.mediaSession = mediaSession;
    this.context = context;
    this.service = service;
    // onPlay reads the title and cover URL from the private preferences file named by
    // AudioPlayerController.AUDIO_URLS_NAME.
    SharedPreferences sharedPrefs = context.getSharedPreferences(AudioPlayerController.AUDIO_URLS_NAME, Context.MODE_PRIVATE);
    this.sharedPrefsHelper = new AudioUrlSharedPrefsRepository(sharedPrefs);
  }

  @Override
  public void onPlay() {
    // A missing player, or one in any state other than playing or paused, means a fresh start; a
    // playing or paused player is only toggled.
    if (player == null || (player.getCurrentState() != AudioPlayerController.PlayerState.PLAYING
      && player.getCurrentState() != AudioPlayerController.PlayerState.PAUSED)) {
      title = sharedPrefsHelper.getTitle();
      String coverImageUrl = sharedPrefsHelper.getCoverImageUrl();
      // With a cover URL the start waits for an asynchronous image load; without one it starts at
      // once with the default logo.
      if (coverImageUrl != null) {
        getBitmapAndStartPlayer(coverImageUrl);
      } else {
        initServiceAndPlayer(null);
      }
    } else {
      pauseOrResume();
    }
  }

  private void pauseOrResume() {
    if (player == null) return;

    AudioPlayerController.PlayerState currentState = player.getCurrentState();
    if (currentState == AudioPlayerController.PlayerState.PLAYING) {
      player.pause(true);
    } else if (currentState == AudioPlayerController.PlayerState.PAUSED) {
      player.resume();
    }
  }

  @Override
  public void onPause() {
    if (player == null) return;
    // stopForeground(false) drops the foreground status but keeps the notification showing while
    // paused.
    player.pause(true);
    service.stopForeground(false);
  }

  @Override
  public void onSeekTo(long pos) {
    if (player != null) {
      player.seekToTimeInMillis(pos);
    }
  }

  @Override
  public void onCustomAction(String action, Bundle extras) {
    // Each action reads its value from extras under its own key. A missing key yields the Bundle
    // default (false, 0 or 0.0), so SET_VOLUME_ACTION without SET_VOLUME_KEY sets volume 0.0.
    if (player == null) return;
    switch (action) {
      case PAUSE_ACTION:
        boolean shouldPauseBackgroundAudio = extras.getBoolean(SHOULD_PAUSE_BACKGROUND_KEY);
        player.pause(shouldPauseBackgroundAudio);
        break;
      case PAUSE_BACKGROUND_ACTION:
        player.pauseBackgroundMusic();
        break;
      case RESUME_ACTION:
        player.resume();
        break;
      case RESUME_BACKGROUND_ACTION:
        player.resumeBackgroundMusic();
        break;
      case ADD_SECONDS_ACTION:
        // The value stored under MILLIS_TO_ADD_KEY is passed to addSeconds unchanged.
        long millisToAdd = extras.getLong(MILLIS_TO_ADD_KEY);
        player.addSeconds(millisToAdd);
        break;
      case SET_BG_VOLUME_ACTION:
        float bgVolume = extras.getFloat(SET_BG_VOLUME_KEY);
        player.setBackgroundVolume(bgVolume);
        break;
      case SET_VOLUME_ACTION:
        float volume = extras.getFloat(SET_VOLUME_KEY);
        player.setVolume(volume);
        break;
      case GO_TO_START_TIME_ACTION:
        long startTimeInSeconds = extras.getLong(START_TIME_IN_SECONDS_KEY);
        player.goToStartTime(startTimeInSeconds);
        break;
      default:
        break;
    }
  }

  @Override
  public void onStop() {
    // Stop background service from running
    if (service != null) {
      // This path runs both from the session's stop command and from
      // MediaPlaybackService.onDestroy, so each step checks for null and the player is nulled once
      // stopped.
      service.stopSelf();
    }

    // Set state to be inactive
    if (mediaSession != null) {
      mediaSession.setActive(false);
      mediaSession.release();
    }

    // Free MediaPlayer Resources
    if (player != null) {
      player.stop();
      player = null;
    }

    // Remove notification
    if (service != null) {
      service.stopForeground(true);
    }

    // Drop the notification manager
    if (playerNotificationManager != null) {
      playerNotificationManager = null;
    }
  }

  @Override
  public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
    Bundle extras = mediaButtonEvent.getExtras();
    if (extras != null) {
      KeyEvent event = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
      // Headset hook and pause keys act on release only, yet press and release are both consumed.
      // One press therefore gives one toggle, and the default handling never sees them. Other keys
      // go to the default handling, which dispatches to onPlay, onPause, onStop and the like.
      if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK ||
        event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
          pauseOrResume();
        }
        return true;
      }
    }
    return super.onMediaButtonEvent(mediaButtonEvent);
  }

  private void getBitmapAndStartPlayer(String coverImageUrl) {
    // The large-icon dimension, rounded to whole pixels, becomes both width and height of the
    // decoded cover.
    int size = Math.round(context.getResources().getDimension(R.dimen.notification_large_icon_size));
    SimpleTarget<Bitmap> imageDownloadTarget = new SimpleTarget<Bitmap>() {
      @Override
      public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        // Success and failure both continue to playback, so a broken cover URL only swaps in the
        // default logo.
        initServiceAndPlayer(resource);
      }

      @Override
      public void onLoadFailed(@Nullable Drawable errorDrawable) {
        initServiceAndPlayer(null);
      }
    };
    Glide.with(context.getApplicationContext())
      .asBitmap()
      .load(coverImageUrl)
      .apply(new RequestOptions().override(size, size))
      .into(imageDownloadTarget);
  }

  private void initServiceAndPlayer(@Nullable Bitmap bitmap) {
    // A null bitmap, from a missing URL or a failed load, falls back to the bundled logo.
    if (bitmap == null) {
      bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.shine_logo);
    }
    NotificationHelper notificationHelper = new NotificationHelper(context, mediaSession.getController());

    // The notification manager is built before the player because the AudioPlayerController
    // constructor takes it.
    playerNotificationManager = notificationHelper.initPlayerNotificationManager(title, bitmap);

    player = new AudioPlayerController(context, playerNotificationManager, mediaSession);

    Notification notification = notificationHelper.buildNotification(title, bitmap);

    // From Android O a started service must use startForegroundService and then call
    // startForeground soon after, which the next steps do.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(new Intent(context, MediaPlaybackService.class));
    } else {
      context.startService(new Intent(context, MediaPlaybackService.class));
    }

    // Display the notification and place the service in the foreground
    service.startForeground(NOTIFICATION_ID, notification);

    // Activate the media session
    mediaSession.setActive(true);

    player.play();
  }
}
