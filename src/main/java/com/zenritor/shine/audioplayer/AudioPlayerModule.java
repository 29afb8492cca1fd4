/*
 * Exposes the player to React Native as PlayerManager by turning each JS call into a media-session
 * command on the current activity's MediaControllerCompat. play writes the URLs, title and cover
 * into the prefs file the controller reads, then sends play. The other controls are sent as custom
 * actions whose Bundle extras use keys from MediaSessionCompatCallback. When the current activity
 * is not MainActivity or has no media controller, media commands are dropped silently. Separately,
 * the module runs a sleep timer guarded by a partial wake lock, and one-shot timeouts that emit
 * events back to JS.
 */
package com.zenritor.shine.audioplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.session.MediaControllerCompat;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenritor.shine.MainActivity;

import java.util.concurrent.TimeUnit;

public class AudioPlayerModule extends ReactContextBaseJavaModule{
    private final ReactApplicationContext reactContext;
    private Handler handler;
    private Runnable runnable;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private final LifecycleEventListener listener = new LifecycleEventListener() {
        @Override
        public void onHostResume() {

        }

        @Override
        public void onHostPause() {

        }

        @Override
        public void onHostDestroy() {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    };

    AudioPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        powerManager = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
        // One lock is created per module and reused; the isHeld checks elsewhere keep acquire and
        // release from nesting.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "shine_audio_wakelock");
        reactContext.addLifecycleEventListener(listener);
    }

    @Override
    public String getName() {
        return "PlayerManager";
    }

    @ReactMethod
    public void play(ReadableMap audioContent) {
        // Content goes through shared preferences rather than the session command so the
        // controller can re-read it; the JS key controlCenterImage is stored as the cover image
        // URL.
        SharedPreferences sharedPrefs = reactContext.getSharedPreferences(AudioPlayerController.AUDIO_URLS_NAME, Context.MODE_PRIVATE);
        AudioUrlSharedPrefsRepository sharedPrefsHelper = new AudioUrlSharedPrefsRepository(sharedPrefs);
        sharedPrefsHelper.storeUrl(audioContent.getString("url"));
        sharedPrefsHelper.storeBackgroundUrl(audioContent.getString("bgAudioUrl"));
        sharedPrefsHelper.storeTitle(audioContent.getString("title"));
        sharedPrefsHelper.storeCoverImageUrl(audioContent.getString("controlCenterImage"));

        MediaControllerCompat.TransportControls controls = getTransportControls();

        if (controls != null)
            controls.play();
    }

    @ReactMethod
    public void seekToTime(double timeInSeconds) {
        // Fractions are dropped before conversion: 12.7 s becomes 12,000 ms.
        long millis = TimeUnit.SECONDS.toMillis((long)timeInSeconds);
        MediaControllerCompat.TransportControls controls = getTransportControls();

        if (controls != null)
            controls.seekTo(millis);
    }

    @ReactMethod
    public void stop() {
        MediaControllerCompat.TransportControls controls = getTransportControls();

        if (controls != null)
            controls.stop();
    }

    @ReactMethod
    public void resume() {
        sendAction(MediaSessionCompatCallback.RESUME_ACTION, new Bundle());
    }

    @ReactMethod
    public void pause(boolean pauseBackgroundAudio) {
        Bundle extras = new Bundle();
        extras.putBoolean(MediaSessionCompatCallback.SHOULD_PAUSE_BACKGROUND_KEY, pauseBackgroundAudio);
        sendAction(MediaSessionCompatCallback.PAUSE_ACTION, extras);
    }

    @ReactMethod
    public void addSeconds(int seconds) {
        // Seconds are converted here because the controller's addSeconds works in milliseconds;
        // negative values rewind.
        long millis = TimeUnit.SECONDS.toMillis(seconds);
        Bundle extras = new Bundle();
        extras.putLong(MediaSessionCompatCallback.MILLIS_TO_ADD_KEY, millis);
        sendAction(MediaSessionCompatCallback.ADD_SECONDS_ACTION, extras);
    }

    @ReactMethod
    public void pauseBackgroundAudio() {
        sendAction(MediaSessionCompatCallback.PAUSE_BACKGROUND_ACTION, new Bundle());
    }

    @ReactMethod
    public void resumeBackgroundAudio() {
        sendAction(MediaSessionCompatCallback.RESUME_BACKGROUND_ACTION, new Bundle());
    }

    @ReactMethod
    public void setVolume(double volume) {
        Bundle extras = new Bundle();
        extras.putFloat(MediaSessionCompatCallback.SET_VOLUME_KEY, (float)volume);
        sendAction(MediaSessionCompatCallback.SET_VOLUME_ACTION, extras);
    }

    @ReactMethod
    public void setBackgroundAudioVolume(double volume) {
        Bundle extras = new Bundle();
        extras.putFloat(MediaSessionCompatCallback.SET_BG_VOLUME_KEY, (float)volume);
        sendAction(MediaSessionCompatCallback.SET_BG_VOLUME_ACTION, extras);
    }

    @ReactMethod
    public void goToStartTime(double guidedAudioProgress) {
        Bundle extras = new Bundle();
        // Fractional seconds are dropped, as in seekToTime.
        extras.putLong(MediaSessionCompatCallback.START_TIME_IN_SECONDS_KEY, (long)guidedAudioProgress);
        sendAction(MediaSessionCompatCallback.GO_TO_START_TIME_ACTION, extras);
    }

    @ReactMethod
    public void startSleepTimer(final int duration) {
        // The lock is acquired without a timeout and stays held until stopSleepTimer or host
        // destruction, even after the timer has fired.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // The handler and runnable are replaced on every call, so stopSleepTimer can cancel only
        // the latest one. "sleepTimer" is sent after duration milliseconds.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                sendEvent(reactContext, "sleepTimer");
            }
        };
        handler.postDelayed(runnable, duration);
    }

    @ReactMethod
    public void stopSleepTimer() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    @ReactMethod
    public void setTimeout(final int id, double timeout) {
        // Each call posts an independent delayed task and keeps no handle, so a timeout cannot be
        // cancelled; the delay is in milliseconds, with fractions dropped.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips emitting when the JS runtime has gone away between scheduling and firing;
                // the id lets JS match the event to its request.
                if (getReactApplicationContext().hasActiveCatalystInstance()) {
                    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("sleepTimer.timeout", id);
                }
            }
        }, (long)timeout);
    }

    private MediaControllerCompat.TransportControls getTransportControls() {
        // The media controller is looked up only on MainActivity, so any other foreground
        // activity, or none, yields null.
        if (reactContext.getCurrentActivity() instanceof MainActivity) {
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(reactContext.getCurrentActivity());

            if (mediaController != null && mediaController.getTransportControls() != null) {
                return mediaController.getTransportControls();
            }
        }

        return null;
    }

    private void sendAction(String action, Bundle extras) {
        MediaControllerCompat.TransportControls controls = getTransportControls();

        if (controls != null)
            controls.sendCustomAction(action, extras);
    }

    private void sendEvent(ReactContext reactContext,String eventName) {
        // Emits with no payload and, unlike setTimeout, without checking for an active JS
        // instance.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, null);
    }
}
