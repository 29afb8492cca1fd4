package com.zenritor.shine;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;

import com.zenritor.shine.audioplayer.MediaPlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the device does for the app and Robolectric does not: the host's part, no more. */
final class Host {

    /** The service that MainActivity's media browser is bound to. */
    static MediaPlaybackService service;

    static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** Binds MediaPlaybackService as the system would and starts MainActivity from the launcher. */
    static ActivityController<MainActivity> startMainActivity() {
        MainApplication app = app();
        // SoLoader, which React Native starts, needs the folder a device installs native code in.
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getAbsolutePath();
        ComponentName component = new ComponentName(app, MediaPlaybackService.class);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        service = Robolectric.buildService(MediaPlaybackService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Host() {
    }
}
