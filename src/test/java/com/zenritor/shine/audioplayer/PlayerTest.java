/*
 * Drives the audio player end to end under Robolectric. Each test starts MainActivity bound to a
 * new MediaPlaybackService, gets the PlayerManager module with a React context that records every
 * emitted event, and plays small silent files from a local HTTP server. Commands go from the
 * module through the activity's media controller into a shadowed system session service, which
 * hands them to the service's session callback and its ExoPlayer instances. The tests advance the
 * main looper with run, then read the players back by reflection through the session callback's
 * fields.
 */
package com.zenritor.shine.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.sun.net.httpserver.HttpServer;
import com.zenritor.shine.Host;
import com.zenritor.shine.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.ShadowSessionService.class)
public class PlayerTest {

    /**
     * The system's media session service, which Robolectric leaves out: a session's controller
     * hands the transport calls to the session's callback, as the system does.
     */
    @Implements(MediaSessionManager.class)
    public static class ShadowSessionService extends ShadowMediaSessionManager {
        /**
         * Returns a session whose controller turns each transport call into the matching callback
         * on the session's stub, with this process's pid and uid as the caller. Commands from
         * MediaControllerCompat therefore reach the service's callback directly, and calls not
         * listed fall through to a deep proxy that returns defaults.
         */
        @Implementation
        protected ISession createSession(@ClassName("android.media.session.MediaSession$CallbackStub") Object stub,
                                         String tag, Bundle info) {
            ISessionCallback session = (ISessionCallback) stub;
            ISessionController fallback = ReflectionHelpers.createDeepProxy(ISessionController.class);
            int pid = Process.myPid();
            int uid = Process.myUid();
            ISessionController controller = Host.proxy(ISessionController.class, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "play": session.onPlay((String) args[0], pid, uid); return null;
                    case "pause": session.onPause((String) args[0], pid, uid); return null;
                    case "stop": session.onStop((String) args[0], pid, uid); return null;
                    case "seekTo": session.onSeekTo((String) args[0], pid, uid, (Long) args[1]); return null;
                    case "sendCustomAction": session.onCustomAction((String) args[0], pid, uid, (String) args[1], (Bundle) args[2]); return null;
                    // A media button arrives as an ACTION_MEDIA_BUTTON intent carrying the key
                    // event; returning true reports it as handled.
                    case "sendMediaButton":
                        session.onMediaButton((String) args[0], pid, uid,
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]), 0, null);
                        return true;
                    default: return method.invoke(fallback, args);
                }
            });
            ISession fallbackSession = ReflectionHelpers.createDeepProxy(ISession.class);
            // Only getController needs real behaviour; the rest of the session interface goes to a
            // deep proxy so the framework session can still set itself up.
            return Host.proxy(ISession.class, (proxy, method, args) ->
                method.getName().equals("getController") ? controller : method.invoke(fallbackSession, args));
        }

    }

    /**
     * Entries take the form "emit[name, value]", which awaitEvent and the assertions match by
     * prefix.
     */
    private final List<String> emitted = new ArrayList<>();
    private HttpServer server;
    private String base;
    private MainActivity main;
    private AudioPlayerModule player;

    @Before
    public void startApp() throws Exception {
        // With 400 MP3 frames of 26 ms, each track lasts about 10.4 s. The 800 WAV bytes at 16000
        // bytes per second make end.wav 50 ms long, so it ends almost at once.
        server = Host.serve("/voice.mp3", mp3(400), "/music.mp3", mp3(400), "/end.wav", wav(800),
            "/cover.png", Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_open_in_browser_action_black.png")));
        base = Host.url(server, "");
        main = Host.startMainActivity().get();
        // The context has this activity resumed in it, which is how the module finds the activity
        // whose controller carries its commands.
        player = Host.module("PlayerManager", Host.reactContext(main, emitted));
    }

    @After
    public void stopServer() {
        // stop(0) closes at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Constant-bitrate MP3 frames (128 kbit/s, 44.1 kHz, 26 ms each) of silence. */
    private static byte[] mp3(int frames) {
        // Each frame is 417 bytes long: the same four header bytes followed by zeros, so 400
        // frames come to 166,800 bytes.
        byte[] data = new byte[417 * frames];
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
            data[i + 3] = (byte) 0x64;
        }
        return data;
    }

    /** 8 kHz 16-bit mono PCM silence. */
    private static byte[] wav(int dataBytes) {
        // A 44-byte RIFF/WAVE header in little-endian order. The RIFF size is 36 plus the data
        // length, and the 16-byte fmt chunk gives PCM, one channel, 8000 Hz, 16000 bytes per
        // second, 2-byte blocks and 16 bits. wav(800) therefore holds 400 samples.
        return ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes())
            .putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataBytes)
            .array();
    }

    /** Lets playback go on for that long on the app's clock, while the players' threads work. */
    private static void run(long millis) throws InterruptedException {
        // Each step sleeps 5 ms of real time so ExoPlayer's threads can post their work, then
        // advances the main looper by 50 ms. For example, run(1000) is 20 steps: 100 ms real and
        // 1000 ms of app time.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private void awaitEvent(String event) throws InterruptedException {
        // Polls at most 400 steps of 50 ms, which is 20 s of app time, then asserts so a failure
        // lists everything emitted.
        for (int i = 0; i < 400 && emitted.stream().noneMatch(e -> e.startsWith(event)); i++) {
            run(50);
        }
        assertTrue(event + " in " + emitted, emitted.stream().anyMatch(e -> e.startsWith(event)));
    }

    private Object session() {
        // The service's session callback holds the media session and the current
        // AudioPlayerController, in its mediaSession and player fields.
        return ReflectionHelpers.getField(Host.service, "mediaSessionCompatCallback");
    }

    private SimpleExoPlayer voice() {
        Object controller = ReflectionHelpers.getField(session(), "player");
        // Returns null while no controller exists, which the tests use to show nothing is playing.
        // music() has no such check, so it needs a controller.
        return controller == null ? null : ReflectionHelpers.getField(controller, "trackPlayer");
    }

    private SimpleExoPlayer music() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "player"), "backgroundPlayer");
    }

    private void play(String voiceUrl, String musicUrl, String coverUrl) {
        player.play(JavaOnlyMap.of("url", voiceUrl, "bgAudioUrl", musicUrl, "title", "Morning calm", "controlCenterImage", coverUrl));
    }

    /** The colour at the middle of the foreground notification's picture: the cover's or the logo's. */
    private int pictureColour() {
        // The tests expect 0xff0d47a1 when the served cover loaded, and 0xffffb300 when there is
        // no cover or it failed to load.
        return shadowOf(Host.service).getLastForegroundNotification().getLargeIcon().getBitmap().getPixel(24, 24);
    }

    @Test
    public void playPutsTheServiceInTheForegroundAndReportsProgress() throws Exception {
        play(base + "/voice.mp3", base + "/music.mp3", base + "/cover.png");
        awaitEvent("emit[stateChanged, play]");
        // Waits up to 100 steps of 100 ms for the voice to pass 2000 ms, then one more second, so
        // the last event must be a progress of 2 to 9.
        for (int i = 0; i < 100 && voice().getCurrentPosition() < 2000; i++) {
            run(100);
        }
        run(1000);

        String progress = emitted.get(emitted.size() - 1);
        assertTrue(emitted.toString(), progress.matches("emit\\[progress, [2-9]]"));
        assertEquals(0xff0d47a1, pictureColour());
        Notification notification = shadowOf(Host.service).getLastForegroundNotification();
        assertEquals("Morning calm", notification.extras.getString(Notification.EXTRA_TITLE));
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio player", notifications.getNotificationChannel(notification.getChannelId()).getName());
        // The background music plays along, looping one track at volume 0.4; setVolume later
        // scales it by that factor.
        assertTrue(((MediaSessionCompat) ReflectionHelpers.getField(session(), "mediaSession")).isActive());
        assertTrue(voice().getPlayWhenReady());
        assertTrue(music().getPlayWhenReady());
        assertEquals(0.4f, music().getVolume(), 1e-6);
        assertEquals(Player.REPEAT_MODE_ONE, music().getRepeatMode());

        player.pause(true);
        run(100);
        // After a pause, the notification's delete intent, as a swipe would send it, tears the
        // player down.
        shadowOf(notifications).getNotification(MediaSessionCompatCallback.NOTIFICATION_ID).deleteIntent.send();
        run(300);
        assertNull(voice());
    }

    @Test
    public void aTrackThatEndsOrFailsIsReportedAndAnInvalidUrlPlaysNothing() throws Exception {
        // The 50 ms file ends almost at once; with no cover, the picture is the logo colour.
        play(base + "/end.wav", null, null);
        awaitEvent("emit[trackEnd, trackEnd]");
        assertEquals(0xffffb300, pictureColour());
        emitted.clear();
        // Two seconds with nothing emitted show that progress reports stop once the track has
        // ended.
        run(2000);
        assertTrue(emitted.toString(), emitted.isEmpty());
        // Both track and cover answer 404: an error event carries a message, and the picture stays
        // the logo colour.
        play(base + "/missing.mp3", null, base + "/missing.png");
        awaitEvent("emit[error, message: ");
        assertEquals(0xffffb300, pictureColour());
        // A string that is not a URL leaves no voice player.
        play("not a url", null, null);
        run(100);
        assertNull(voice());
    }

    @Test
    public void controlsReachThePlayers() throws Exception {
        play(base + "/voice.mp3", base + "/music.mp3", null);
        awaitEvent("emit[stateChanged, play]");

        // pause(true) pauses the voice and the music together.
        player.pause(true);
        run(100);
        assertTrue(emitted.toString(), emitted.contains("emit[stateChanged, pause]"));
        assertFalse(voice().getPlayWhenReady() || music().getPlayWhenReady());
        player.resume();
        // Resume and seek are sent together: both players play again, and 5.7 s lands in second 5.
        player.seekToTime(5.7);
        run(100);
        assertTrue(voice().getPlayWhenReady() && music().getPlayWhenReady());
        assertEquals(5, voice().getCurrentPosition() / 1000);
        // Going back 10 s from second 5 lands in second 0.
        player.addSeconds(-10);
        run(100);
        assertEquals(0, voice().getCurrentPosition() / 1000);
        // Adding 60 s to the 10.4 s track also leaves the position in its first second.
        player.addSeconds(60);
        run(100);
        assertEquals(0, voice().getCurrentPosition() / 1000);
        player.goToStartTime(3.5);
        run(100);
        assertEquals(3, voice().getCurrentPosition() / 1000);
        // Three seconds of play should give 3 progress events, give or take 1.
        emitted.clear();
        run(3000);
        assertEquals(emitted.toString(), 3, emitted.stream().filter(e -> e.startsWith("emit[progress")).count(), 1);

        // After pauseBackgroundAudio, the music stays paused through pause(false) and resume,
        // while the voice plays again.
        player.pauseBackgroundAudio();
        player.pause(false);
        player.resume();
        run(100);
        assertTrue(voice().getPlayWhenReady());
        assertFalse(music().getPlayWhenReady());
        player.resumeBackgroundAudio();
        // setVolume(0.5) gives the voice 0.5 and the music 0.5 × 0.4 = 0.2;
        // setBackgroundAudioVolume(0.25) then gives the music 0.25 × 0.4 = 0.1.
        player.setVolume(0.5);
        run(100);
        assertTrue(music().getPlayWhenReady());
        assertEquals(0.5f, voice().getVolume(), 1e-6);
        assertEquals(0.2f, music().getVolume(), 1e-6);
        player.setBackgroundAudioVolume(0.25);
        run(100);
        assertEquals(0.1f, music().getVolume(), 1e-6);

        // stop drops the controller, clears the stored audio URLs, leaves the foreground and
        // deactivates the session.
        player.stop();
        run(100);
        assertNull(ReflectionHelpers.getField(session(), "player"));
        assertTrue(Host.app().getSharedPreferences(AudioPlayerController.AUDIO_URLS_NAME, 0).getAll().isEmpty());
        assertTrue(shadowOf(Host.service).isForegroundStopped());
        assertFalse(((MediaSessionCompat) ReflectionHelpers.getField(session(), "mediaSession")).isActive());

        // The new service must exist before the destruction fires, so that MainActivity's
        // reconnect binds it and takes its session token.
        Host.createService();
        shadowOf((MediaController) MediaControllerCompat.getMediaController(main).getMediaController()).executeOnSessionDestroyed();
        run(100);
        assertEquals(Host.service.getSessionToken(), MediaControllerCompat.getMediaController(main).getSessionToken());
        emitted.clear();
        play(base + "/music.mp3", null, null);
        awaitEvent("emit[stateChanged, play]");
        assertTrue(voice().getPlayWhenReady());

        // A controller kept past stop can resume from a URL stored through the repository in the
        // same shared preferences.
        AudioPlayerController reused = ReflectionHelpers.getField(session(), "player");
        reused.stop();
        new AudioUrlSharedPrefsRepository(Host.app().getSharedPreferences(AudioPlayerController.AUDIO_URLS_NAME, 0)).storeUrl(base + "/voice.mp3");
        emitted.clear();
        reused.resume();
        awaitEvent("emit[stateChanged, play]");
    }

    @Test
    public void theSleepTimerFiresAfterItsDurationUnlessStoppedAndTimeoutsCarryTheirId() throws Exception {
        // A 1000 ms timer has not fired at 900 ms but has by 1100 ms; the wake lock is held while
        // it runs.
        player.startSleepTimer(1000);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        run(900);
        assertFalse(emitted.contains("emit[sleepTimer, null]"));
        run(200);
        assertTrue(emitted.contains("emit[sleepTimer, null]"));

        emitted.clear();
        // A stopped sleep timer emits nothing and releases the wake lock, while the separate 500
        // ms timeout emits its id, 7.
        player.startSleepTimer(1000);
        player.stopSleepTimer();
        player.setTimeout(7, 500);
        run(1200);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("[emit[sleepTimer.timeout, 7]]", emitted.toString());
    }

    @Test
    public void mediaKeysToggleOnKeyUpAndTheNotificationControlsPlayback() throws Exception {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(main);
        // Pause commands sent with nothing playing create no controller.
        player.pause(true);
        controller.getTransportControls().pause();
        run(100);
        assertNull(ReflectionHelpers.getField(session(), "player"));
        play(base + "/voice.mp3", base + "/music.mp3", null);
        awaitEvent("emit[stateChanged, play]");

        // Key-down changes nothing; each key-up flips between play and pause, whatever the key.
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        run(100);
        assertTrue(voice().getPlayWhenReady());
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        run(100);
        assertFalse(voice().getPlayWhenReady() || music().getPlayWhenReady());
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
        run(100);
        assertTrue(voice().getPlayWhenReady());
        controller.getTransportControls().play();
        run(100);
        assertFalse(voice().getPlayWhenReady());

        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // While paused, the notification shows the title, "Shine" as its text, and four actions
        // that include Play.
        Notification shown = shadowOf(notifications).getNotification(MediaSessionCompatCallback.NOTIFICATION_ID);
        assertEquals("Morning calm", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shine", shown.extras.getString(Notification.EXTRA_TEXT));
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : shown.actions) {
            actions.add(action.title.toString());
        }
        assertEquals("[Previous, Rewind, Play, Fast forward]", actions.toString());

        // Pausing leaves the foreground but keeps the notification; its delete intent then
        // releases the player.
        controller.getTransportControls().pause();
        run(100);
        assertTrue(shadowOf(Host.service).isForegroundStopped());
        assertFalse(shadowOf(Host.service).getNotificationShouldRemoved());
        shadowOf(Host.service).getLastForegroundNotification().deleteIntent.send();
        run(300);
        assertNull(ReflectionHelpers.getField(session(), "player"));
        // Any client gets the same fixed root id.
        assertEquals("empty_root_id", Host.service.onGetRoot("any.client", 1, null).getRootId());
    }
}
