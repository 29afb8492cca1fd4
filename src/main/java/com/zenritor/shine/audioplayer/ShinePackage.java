/*
 * Registers the app's four native modules with React Native and no view managers.
 */
package com.zenritor.shine.audioplayer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.zenritor.shine.activityviewcontroller.ActivityViewControllerModule;
import com.zenritor.shine.extendedshare.ExtendedShareModule;
import com.zenritor.shine.notificationPermission.NotificationPermissionModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's native modules. It lives here because AudioPlayerModule's constructor is
 * package-private.
 */
public class ShinePackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds new module instances bound to the given context; tests rely on this and
    // build modules from a bare context, matching them by getName.
    return Arrays.<NativeModule>asList(
      new ActivityViewControllerModule(reactContext),
      new ExtendedShareModule(reactContext),
      new NotificationPermissionModule(reactContext),
      new AudioPlayerModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // The app adds no native views, so an empty list is enough.
    return Collections.emptyList();
  }
}
