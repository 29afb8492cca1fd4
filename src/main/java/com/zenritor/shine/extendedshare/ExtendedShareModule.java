/*
 * Exposes an "ExtendedShare" module to React Native. Its share method turns the JavaScript map
 * into ExtendedShareOptions, launches ShareActivity with them and resolves the promise with action
 * "sharedAction". A null map or any exception during conversion or launch rejects the promise
 * instead.
 */
package com.zenritor.shine.extendedshare;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class ExtendedShareModule extends ReactContextBaseJavaModule {

  static final String ACTION_SHARED = "sharedAction";
  static final String ERROR_INVALID_CONTENT = "E_INVALID_CONTENT";
  static final String ERROR_UNABLE_TO_OPEN_DIALOG = "E_UNABLE_TO_OPEN_DIALOG";
  private final ReactApplicationContext reactContext;

  public ExtendedShareModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "ExtendedShare";
  }

  @ReactMethod
  public void share(final ReadableMap content, final ReadableMap dialogTitle, final Promise promise) {
    if (content == null) {
      promise.reject(ERROR_INVALID_CONTENT, "Content cannot be null");
      return;
    }

    try {
      // The promise resolves once the launch call returns, not after the user picks a target.
      share(ExtendedShareOptions.getFromHashMap(content.toHashMap()));
      WritableMap map = Arguments.createMap();
      map.putString("action", ACTION_SHARED);
      promise.resolve(map);
    } catch (Exception e) {
      // Every exception gets this code, including a map that cannot be converted to options.
      promise.reject(ERROR_UNABLE_TO_OPEN_DIALOG, "Failed to open share dialog");
    }
  }

  public void share(ExtendedShareOptions options) {
    Activity activity = getCurrentActivity();
    Bundle optionsBundle = new Bundle();
    // ShareActivity receives the options under the same key IntentChooserHelper uses.
    optionsBundle.putParcelable(IntentChooserHelper.OPTIONS_EXTRAS_KEY, options);

    if (activity != null) {
      ShareActivity.startActivity(activity, optionsBundle);
    } else {
      // With no foreground activity, the application context is used to start ShareActivity.
      ShareActivity.startActivity(getReactApplicationContext(), optionsBundle);
    }
  }

}
