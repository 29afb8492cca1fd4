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

/**
 * JavaScript-facing "PlayerManager". It does not own the player. Commands go through
 * MainActivity's MediaController, mostly as custom actions with Bundle extras. Every call does
 * nothing when the current activity is not MainActivity or has no controller.
 */
public class AudioPlayerModule extends ReactContextBaseJavaModule{
    /**
     * Must equal AudioPlayerController's prefs name, since the controller reads these urls on
     * play.
     */
    private static final String AUDIO_URLS_NAME = "ShineAudioUrlsPrefs";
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
            // Drops the partial wake lock when the host is destroyed, so the CPU is not kept awake
            // after teardown.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    };

    AudioPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        powerManager = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is acquired by
        // startSleepTimer.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "shine_audio_wakelock");
        reactContext.addLifecycleEventListener(listener);
    }

    @Override
    public String getName() {
        return "PlayerManager";
    }

    @ReactMethod
    public void play(ReadableMap audioContent) {
        SharedPreferences sharedPrefs = reactContext.getSharedPreferences(AUDIO_URLS_NAME, Context.MODE_PRIVATE);
        AudioUrlSharedPrefsRepository sharedPrefsHelper = new AudioUrlSharedPrefsRepository(sharedPrefs);
        // Urls must be stored before play is sent, because the controller reads them from prefs.
        // controlCenterImage is saved as the cover image url.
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
        // Fractional seconds are dropped before conversion, so 12.7 becomes 12000 ms.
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
        Bundle extras = new Bundle();
        // Action names and extra keys are a contract with the media session side and must match
        // exactly.
        sendAction("resume_action", extras);
    }

    @ReactMethod
    public void pause(boolean pauseBackgroundAudio) {
        Bundle extras = new Bundle();
        extras.putBoolean("should_pause_background", pauseBackgroundAudio);
        sendAction("pause_action", extras);
    }

    @ReactMethod
    public void addSeconds(int seconds) {
        // Negative seconds rewind. The controller clamps the result to the track bounds.
        long millis = TimeUnit.SECONDS.toMillis((long)seconds);
        Bundle extras = new Bundle();
        extras.putLong("millis_to_add", millis);
        sendAction("add_seconds_action", extras);
    }

    @ReactMethod
    public void pauseBackgroundAudio() {
        sendAction("pause_background_action", new Bundle());
    }

    @ReactMethod
    public void resumeBackgroundAudio() {
        sendAction("resume_background_action", new Bundle());
    }

    @ReactMethod
    public void setVolume(double volume) {
        Bundle extras = new Bundle();
        float floatVolume = (float)volume;
        extras.putFloat("set_volume", floatVolume);
        sendAction("set_volume_action", extras);
    }

    @ReactMethod
    public void setBackgroundAudioVolume(double volume) {
        Bundle extras = new Bundle();
        float floatVolume = (float)volume;
        extras.putFloat("set_bg_volume", floatVolume);
        sendAction("set_bg_volume_action", extras);
    }

    @ReactMethod
    public void goToStartTime(double guidedAudioProgress) {
        Bundle extras = new Bundle();
        // Fractional seconds are dropped, as in seekToTime.
        extras.putLong("start_time_in_seconds", (long)guidedAudioProgress);
        sendAction("go_to_start_time_action", extras);
    }

    @ReactMethod
    public void startSleepTimer(final int duration) {
        if (!wakeLock.isHeld()) {
            // Held until stopSleepTimer or onHostDestroy releases it.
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
        // The timeout is in milliseconds, fraction truncated. The event carries the id and is
        // emitted only while the JavaScript instance is alive. These callbacks cannot be
        // cancelled.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getReactApplicationContext().hasActiveCatalystInstance()) {
                    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("sleepTimer.timeout", id);
                }
            }
        }, (long)timeout);
    }

    private MediaControllerCompat.TransportControls getTransportControls() {
        // Only MainActivity holds the media controller. Any other activity, or none, yields null.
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
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, null);
    }
}
