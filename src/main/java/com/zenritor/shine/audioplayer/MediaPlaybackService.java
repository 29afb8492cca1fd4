/*
 * Hosts the app's media session inside a browser service. onCreate builds the session, advertises
 * the play, play/pause and stop actions, hands all session commands to a
 * MediaSessionCompatCallback and publishes the session token so controllers can connect. Browsing
 * exposes only an empty root. onDestroy runs the callback's stop path, which stops the player and
 * releases the session.
 */
package com.zenritor.shine.audioplayer;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import java.util.List;

public class MediaPlaybackService extends MediaBrowserServiceCompat {
  private static final String LOG_TAG = MediaPlaybackService.class.getSimpleName();

  private static final String MY_EMPTY_MEDIA_ROOT_ID = "empty_root_id";
  private MediaSessionCompatCallback mediaSessionCompatCallback;


  @Override
  public void onCreate() {
    super.onCreate();

    MediaSessionCompat mediaSession = new MediaSessionCompat(this, LOG_TAG);

    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

    mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
      .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP)
      .build());

    // The service is passed twice: as the Context for preferences and resources, and as the
    // service whose foreground state the callback switches.
    mediaSessionCompatCallback = new MediaSessionCompatCallback(mediaSession, this, this);

    mediaSession.setCallback(mediaSessionCompatCallback);

    setSessionToken(mediaSession.getSessionToken());
  }

  @Nullable
  @Override
  public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
    return new BrowserRoot(MY_EMPTY_MEDIA_ROOT_ID, null);
  }

  @Override
  public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
    // Every parent id, the root included, gets a null result, so clients can connect but find no
    // items.
    result.sendResult(null);
  }

  @Override
  public void onDestroy() {
    mediaSessionCompatCallback.onStop();
    mediaSessionCompatCallback = null;
    super.onDestroy();
  }
}
