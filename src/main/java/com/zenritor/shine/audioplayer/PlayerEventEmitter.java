/*
 * Sends player events to JavaScript by name through React Native's device event emitter: progress
 * with elapsed seconds, state changes, track end and error messages.
 */
package com.zenritor.shine.audioplayer;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class PlayerEventEmitter {

  private final ReactContext reactContext;

  public PlayerEventEmitter(ReactContext reactContext) {
    this.reactContext = reactContext;
  }

  public void sendProgressEvent(int elapsedTime) {
    sendEvent("progress", elapsedTime);
  }

  public void emitStateChanged(String state) {
    sendEvent("stateChanged", state);
  }

  public void emitTrackEnd() {
    // The payload is just the event name.
    sendEvent("trackEnd", "trackEnd");
  }

  public void emitError(String message) {
    sendEvent("error", message);
  }

  private void sendEvent(String action, Object param) {
    // Each call looks the emitter module up again on the stored context.
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(action, param);
  }
}
