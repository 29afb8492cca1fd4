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
        MediaControllerCompat.setMediaController(MainActivity.this,
          new MediaControllerCompat(MainActivity.this, mediaBrowser.getSessionToken()));
      }
    };

  @Override
  protected String getMainComponentName() {
    return "Shine";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MediaPlaybackService.class),
      connectionCallback, null);
    mediaBrowser.connect();
  }

  @Override
  protected void onDestroy() {
    mediaBrowser.disconnect();
    super.onDestroy();
  }
}
