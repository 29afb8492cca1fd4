/*
 * Emits the playback position once a second on the given looper's thread while playback runs.
 * startSendingUpdates posts a self-rescheduling runnable, and stopSendingUpdates removes it and
 * drops the handler. The updater also carries the delegate that supplies the position and whose
 * play, pause and end hooks ShinePlayerEventListener calls.
 */
package com.zenritor.shine.audioplayer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PlayingProgressUpdater {

  private static final String TAG = PlayingProgressUpdater.class.getSimpleName();

  private static final int DELAY_MILLIS = 1000;
  private final ProgressUpdateDelegate progressUpdateDelegate;
  private final PlayerEventEmitter playerEventEmitter;
  private final Runnable progressRunnable;
  private Handler handler;
  private final Looper looper;

  PlayingProgressUpdater(ProgressUpdateDelegate progressUpdateDelegate,
                         PlayerEventEmitter playerEventEmitter,
                         Looper looper) {
    this.progressUpdateDelegate = progressUpdateDelegate;
    this.playerEventEmitter = playerEventEmitter;
    this.looper = looper;
    this.progressRunnable = () -> sendProgressEventAndCallPostDelayed();
  }

  public void startSendingUpdates() {
    if (handler == null) {
      // The handler is created lazily, so a stop followed by a start builds a fresh one on the
      // same looper.
      handler = new Handler(looper);
    }

    // A start replaces any running chain, so one chain runs however often play is reported.
    handler.removeCallbacks(progressRunnable);
    handler.post(progressRunnable);
  }

  public void stopSendingUpdates() {
    if (handler == null) {
      Log.d(TAG, "Could not stop sending updates: handler or handlerThread is null");
    } else {
      handler.removeCallbacks(progressRunnable);
      handler = null;
    }
  }

  public ProgressUpdateDelegate getProgressUpdateDelegate() {
    return progressUpdateDelegate;
  }

  private void sendProgressEvent() {
    playerEventEmitter.sendProgressEvent(progressUpdateDelegate.getCurrentPositionInSeconds());
  }

  private void sendProgressEventAndCallPostDelayed() {
    sendProgressEvent();
    // Each run reschedules itself, so a start at 0 ms emits at about 0, 1000 and 2000 ms until
    // stopped.
    handler.postDelayed(progressRunnable, DELAY_MILLIS);
  }

  public interface ProgressUpdateDelegate {
    void onVoiceTrackPlay();

    void onVoiceTrackPause();

    void onVoiceTrackEnd();

    int getCurrentPositionInSeconds();
  }
}
