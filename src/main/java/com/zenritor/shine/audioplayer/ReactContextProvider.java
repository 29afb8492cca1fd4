/*
 * Looks up the current React context through the application's React Native host, returning null
 * when the application is not a ReactApplication.
 */
package com.zenritor.shine.audioplayer;

import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;

public class ReactContextProvider {

  public static ReactContext getReactContext(Context context) {
    if (context.getApplicationContext() instanceof ReactApplication) {
      ReactApplication application = (ReactApplication) context.getApplicationContext();
      return application.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    return null;
  }
}
