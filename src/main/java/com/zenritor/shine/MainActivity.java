package com.zenritor.shine;

import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.facebook.react.ReactActivity;
import com.zenritor.shine.audioplayer.MediaPlaybackService;

/**
 * The React Native activity. It connects to MediaPlaybackService and installs the session's
 * controller on itself, which AudioPlayerModule sends every player command through.
 */
public class MainActivity extends ReactActivity {

  private MediaBrowserCompat mediaBrowser;

  private final MediaBrowserCompat.ConnectionCallback connectionCallback =
    new MediaBrowserCompat.ConnectionCallback() {
      @Override
      public void onConnected() {
        MediaControllerCompat controller = new MediaControllerCompat(MainActivity.this, mediaBrowser.getSessionToken());
        controller.registerCallback(sessionCallback);
        MediaControllerCompat.setMediaController(MainActivity.this, controller);
      }
    };

  /**
   * A stop releases the service's session for good. Disconnecting lets the stopped service go, and
   * the new connection creates a new service with a new session.
   */
  private final MediaControllerCompat.Callback sessionCallback = new MediaControllerCompat.Callback() {
    @Override
    public void onSessionDestroyed() {
      mediaBrowser.disconnect();
      connect();
    }
  };

  @Override
  protected String getMainComponentName() {
    return "Shine";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    connect();
  }

  private void connect() {
    mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MediaPlaybackService.class),
      connectionCallback, null);
    mediaBrowser.connect();
  }

  @Override
  protected void onDestroy() {
    MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
    if (controller != null) {
      controller.unregisterCallback(sessionCallback);
    }
    mediaBrowser.disconnect();
    super.onDestroy();
  }
}
