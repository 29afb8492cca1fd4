/*
 * Maps ExoPlayer state changes to the progress updater, its delegate and JavaScript events, and
 * reports player errors as a formatted string.
 */
package com.zenritor.shine.audioplayer;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;

import java.util.Arrays;

public class ShinePlayerEventListener implements Player.EventListener {

  private final static String PLAY_VALUE = "play";
  private final static String PAUSE_VALUE = "pause";

  private final PlayingProgressUpdater playingProgressUpdater;
  private final PlayerEventEmitter playerEventEmitter;

  ShinePlayerEventListener(PlayingProgressUpdater playingProgressUpdater, PlayerEventEmitter playerEventEmitter) {
    this.playingProgressUpdater = playingProgressUpdater;
    this.playerEventEmitter = playerEventEmitter;
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    // Branches are checked in order. Ready with playWhenReady counts as play, and any state
    // without playWhenReady counts as pause. Ended is reached only while playWhenReady stays true,
    // and buffering or idle with playWhenReady true emits nothing.
    if (playWhenReady && playbackState == Player.STATE_READY) {
      playerEventEmitter.emitStateChanged(PLAY_VALUE);
      playingProgressUpdater.getProgressUpdateDelegate().onVoiceTrackPlay();
      playingProgressUpdater.startSendingUpdates();
    } else if (!playWhenReady) {
      playerEventEmitter.emitStateChanged(PAUSE_VALUE);
      playingProgressUpdater.getProgressUpdateDelegate().onVoiceTrackPause();
      playingProgressUpdater.stopSendingUpdates();
    } else if (playbackState == Player.STATE_ENDED) {
      playingProgressUpdater.getProgressUpdateDelegate().onVoiceTrackEnd();
      playerEventEmitter.emitTrackEnd();
      playingProgressUpdater.stopSendingUpdates();
    }
  }

  @Override
  public void onPlayerError(ExoPlaybackException error) {
    // The message and full stack trace are joined into one string, for example "message: x
    // stackTrace: [a, b]".
    playerEventEmitter.emitError(String.format("message: %s stackTrace: %s", error.getMessage(), Arrays.toString(error.getStackTrace())));
  }
}
