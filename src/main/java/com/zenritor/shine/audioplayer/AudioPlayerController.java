/*
 * Drives two ExoPlayer instances, a voice track and a looping background track, from URLs kept in
 * the ShineAudioUrlsPrefs file, and mirrors the voice track's state into a three-value
 * PlayerState. Players are built lazily by playTrack and playBackgroundMusic, which re-read the
 * URLs on each call, and stop releases and nulls them; most public methods therefore check for
 * null and do nothing when no player exists. The voice player is attached to the notification
 * manager and media session. This class listens to it for state and errors and, as progress
 * delegate, gets pause, play and end signals that steer the background player. The flag
 * backgroundMusicShouldBePlaying gates onVoiceTrackPlay, resume and background seeks, but not
 * play().
 */
package com.zenritor.shine.audioplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.webkit.URLUtil;

import com.facebook.react.bridge.ReactContext;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class AudioPlayerController implements Player.EventListener, PlayingProgressUpdater.ProgressUpdateDelegate {

    /**
     * A coarse state derived only from voice-track callbacks in onPlayerStateChanged; the
     * background player never changes it.
     */
    public enum PlayerState {
        STOPPED,
        PLAYING,
        PAUSED
    }
    /**
     * The prefs file that AudioPlayerModule stores the urls in and the session callback reads the
     * title and cover from.
     */
    static final String AUDIO_URLS_NAME = "ShineAudioUrlsPrefs";
    private static final String CLASS_NAME_TAG = AudioPlayerController.class.getSimpleName();
    private static final long INITIAL_PLAYBACK_POSITION = 0L;
    /**
     * Base gain of background music relative to the voice track; setVolume and setBackgroundVolume
     * multiply it, e.g. volume 0.5 gives the background 0.2.
     */
    private static final float BACKGROUND_MUSIC_VOLUME = 0.4f;
    private static final String PLAYER_INSTANCE_NULL_LOG = "Player instance is null";
    private final Context context;
    private final PlayerNotificationManager playerNotificationManager;
    private final MediaSessionCompat mediaSessionCompat;
    private final AudioUrlSharedPrefsRepository sharedPrefsHelper;
    private PlayingProgressUpdater playingProgressUpdater;
    private ShinePlayerEventListener shinePlayerEventListener;
    /**
     * Start offset used when a player is prepared; goToStartTime sets it and stop resets it to 0.
     */
    private long savedTimestampInSeconds = 0;
    private PlayerEventEmitter playerEventEmitter;
    private SimpleExoPlayer trackPlayer;
    private SimpleExoPlayer backgroundPlayer;
    /**
     * Remembers a user-level pause of background music, so resume and voice-track play do not
     * restart it; pause(true) stops the player without clearing this flag.
     */
    private boolean backgroundMusicShouldBePlaying = true;
    private PlayerState currentState = PlayerState.STOPPED;

    AudioPlayerController(
            Context context, PlayerNotificationManager playerNotificationManager,
            MediaSessionCompat mediaSessionCompat) {
        this.context = context;
        this.playerNotificationManager = playerNotificationManager;
        this.mediaSessionCompat = mediaSessionCompat;
        SharedPreferences sharedPrefs = context.getSharedPreferences(AUDIO_URLS_NAME, Context.MODE_PRIVATE);
        this.sharedPrefsHelper = new AudioUrlSharedPrefsRepository(sharedPrefs);
        init();
    }

    public PlayerState getCurrentState() {
        return currentState;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playWhenReady && playbackState == Player.STATE_READY) {
            currentState = PlayerState.PLAYING;
        } else if (!playWhenReady) {
            currentState = PlayerState.PAUSED;
        } else if (playbackState == Player.STATE_ENDED) {
            currentState = PlayerState.STOPPED;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (playerEventEmitter != null) {
            playerEventEmitter.emitError(
                    String.format("message: %s stackTrace: %s", error.getMessage(), Arrays.toString(error.getStackTrace())));
        }
    }

    @Override
    public void onVoiceTrackPause() {
        if (backgroundPlayer != null) {
            backgroundPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void onVoiceTrackPlay() {
        if (backgroundPlayer != null && !backgroundPlayer.getPlayWhenReady() && backgroundMusicShouldBePlaying) {
            backgroundPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void onVoiceTrackEnd() {
        if (backgroundPlayer != null) {
            backgroundPlayer.setPlayWhenReady(false);
            releaseBackgroundMusicPlayer();
        }
    }

    @Override
    public int getCurrentPositionInSeconds() {
        // Truncates, so 65,900 ms reports 65; returns 0 when no voice player exists.
        return trackPlayer != null ? (int) TimeUnit.MILLISECONDS.toSeconds(trackPlayer.getCurrentPosition()) : 0;
    }

    public void play() {
        // The two calls are independent: an invalid voice URL still lets the background start, and
        // playBackgroundMusic ignores backgroundMusicShouldBePlaying.
        playTrack();
        playBackgroundMusic();
    }

    public void pause(boolean shouldAlsoPauseBackground) {
        if (trackPlayer != null) {
            trackPlayer.setPlayWhenReady(false);
        }

        if (backgroundPlayer != null && shouldAlsoPauseBackground) {
            backgroundPlayer.setPlayWhenReady(false);
        }
    }

    public void resume() {
        // With no voice player, resume falls back to a fresh start from the stored URLs; after
        // stop() those URLs are cleared, so this does nothing until new ones are stored.
        if (trackPlayer == null) {
            playTrack();
            playBackgroundMusic();
        } else {
            trackPlayer.setPlayWhenReady(true);

            if (backgroundPlayer != null && backgroundMusicShouldBePlaying) {
                backgroundPlayer.setPlayWhenReady(true);
            }
        }

    }

    public void stop() {
        releasePlayer();
    }

    public void pauseBackgroundMusic() {
        backgroundMusicShouldBePlaying = false;
        if (backgroundPlayer != null) {
            backgroundPlayer.setPlayWhenReady(false);
        }
    }

    public void resumeBackgroundMusic() {
        backgroundMusicShouldBePlaying = true;
        if (backgroundPlayer != null) {
            backgroundPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * The argument is in milliseconds, because AudioPlayerModule converts seconds first, and it
     * may be negative. Example: at 10,000 ms, adding -15,000 gives -5,000, which is clamped to 0.
     * A target at or past the duration is ignored, so skipping beyond the end does nothing.
     */
    public void addSeconds(long millisecondsToAdd) {
        if (trackPlayer == null) {
            Log.w(CLASS_NAME_TAG, PLAYER_INSTANCE_NULL_LOG);
            return;
        }

        long newPlaybackTimeMillis = trackPlayer.getCurrentPosition() + millisecondsToAdd;

        if (newPlaybackTimeMillis <= 0) {
            seekToTimeInMillis(INITIAL_PLAYBACK_POSITION);
        } else if (newPlaybackTimeMillis < trackPlayer.getDuration()) {
            seekToTimeInMillis(newPlaybackTimeMillis);
        }
    }

    /**
     * Sets the position that playTrack and playBackgroundMusic start from, and moves the players
     * there.
     */
    public void goToStartTime(long startTimeInSeconds) {
        savedTimestampInSeconds = startTimeInSeconds;
        seekToTimeInMillis(TimeUnit.SECONDS.toMillis(startTimeInSeconds));
    }

    public void setVolume(float volume) {
        if (trackPlayer != null) {
            trackPlayer.setVolume(volume);
        }
        if (backgroundPlayer != null) {
            backgroundPlayer.setVolume(BACKGROUND_MUSIC_VOLUME * volume);
        }
    }

    public void setBackgroundVolume(float volume) {
        if (backgroundPlayer != null) {
            backgroundPlayer.setVolume(BACKGROUND_MUSIC_VOLUME * volume);
        }
    }

    private void init() {
        // ReactContextProvider may return null; in that case no emitter, progress updater or event
        // listener exists, and playback runs without JS events.
        ReactContext reactContext = ReactContextProvider.getReactContext(context);
        if (reactContext != null) {
            playerEventEmitter = new PlayerEventEmitter(reactContext);
            playingProgressUpdater = new PlayingProgressUpdater(this, playerEventEmitter, Looper.myLooper());
            shinePlayerEventListener = new ShinePlayerEventListener(playingProgressUpdater, playerEventEmitter);
        }
        currentState = PlayerState.STOPPED;
    }

    void seekToTimeInMillis(long playbackTimeMillis) {
        if (trackPlayer == null) {
            return;
        }

        // Same clamping as addSeconds, repeated because goToStartTime reaches here with an
        // unclamped value.
        if (playbackTimeMillis <= 0) {
            trackPlayer.seekTo(0);
        } else if (playbackTimeMillis < trackPlayer.getDuration()) {
            trackPlayer.seekTo(playbackTimeMillis);
        }

        // The background player gets the raw value with no duration check, and only while
        // background music is meant to play.
        if (backgroundPlayer != null && backgroundMusicShouldBePlaying) {
            backgroundPlayer.seekTo(playbackTimeMillis);
        }
    }

    private void playTrack() {
        // The URL is read from shared preferences, where AudioPlayerModule.play stored it, rather
        // than passed in; a null, empty or malformed URL leaves everything untouched.
        String source = sharedPrefsHelper.getUrl();
        if (source == null || source.isEmpty() || !URLUtil.isValidUrl(source)) {
            Log.w(CLASS_NAME_TAG, "URL sent to play method is null, empty or not valid");
            return;
        }

        if (trackPlayer == null) {
            initializeTrackPlayer();
        }

        // Bound on every call, so the notification and media session follow whichever player
        // instance is current.
        playerNotificationManager.setPlayer(trackPlayer);
        playerNotificationManager.setMediaSessionToken(mediaSessionCompat.getSessionToken());

        if (shinePlayerEventListener != null) {
            trackPlayer.addListener(shinePlayerEventListener);
        }
        trackPlayer.addListener(this);

        trackPlayer.setPlayWhenReady(true);
        trackPlayer.seekTo(0, TimeUnit.SECONDS.toMillis(savedTimestampInSeconds));

        MediaSource mediaSource = buildMediaSource(Uri.parse(source));
        // prepare is called last, after the listeners, the play-when-ready flag and the start
        // position are set.
        trackPlayer.prepare(mediaSource, true, false);
    }

    private void playBackgroundMusic() {
        String backgroundUrl = sharedPrefsHelper.getBackgroundUrl();
        if (backgroundUrl == null || backgroundUrl.isEmpty() || !URLUtil.isValidUrl(backgroundUrl)) {
            Log.w(CLASS_NAME_TAG, "Missing background music url");
            return;
        }

        if (backgroundPlayer == null) {
            initializeBackgroundPlayer();
        }

        backgroundPlayer.setPlayWhenReady(true);
        backgroundPlayer.seekTo(0, TimeUnit.SECONDS.toMillis(savedTimestampInSeconds));

        MediaSource mediaSource = buildMediaSource(Uri.parse(backgroundUrl));
        backgroundPlayer.prepare(mediaSource, true, false);
        // Loops the background with no end and resets its gain to the 0.4 base, discarding any
        // earlier setBackgroundVolume.
        backgroundPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
        backgroundPlayer.setVolume(BACKGROUND_MUSIC_VOLUME);
    }

    private void initializeTrackPlayer() {
        trackPlayer = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context))
                .setTrackSelector(new DefaultTrackSelector()).build();
    }

    private void initializeBackgroundPlayer() {
        backgroundPlayer = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context))
                .setTrackSelector(new DefaultTrackSelector()).build();
    }

    private void releasePlayer() {
        Log.d(CLASS_NAME_TAG, "release player called");
        // Clearing the prefs makes stop final: resume() afterwards finds no URL and plays nothing
        // until new content is stored.
        savedTimestampInSeconds = 0;
        sharedPrefsHelper.cleanPreferences();
        releaseVoiceTrackPlayer();
        releaseBackgroundMusicPlayer();

        if (playingProgressUpdater != null) {
            playingProgressUpdater.stopSendingUpdates();
        }

        // The old ones are dropped and init() builds new ones, so later playback on this instance
        // still emits events and progress.
        playerEventEmitter = null;
        playingProgressUpdater = null;
        shinePlayerEventListener = null;
        init();
    }

    private void releaseVoiceTrackPlayer() {
        if (trackPlayer != null) {
            // Detached from the notification before release, so the notification manager is not
            // left holding the released player.
            playerNotificationManager.setPlayer(null);
            trackPlayer.release();
            trackPlayer = null;
        }
    }

    private void releaseBackgroundMusicPlayer() {
        if (backgroundPlayer != null) {
            backgroundPlayer.release();
            backgroundPlayer = null;
        }
    }

    private MediaSource buildMediaSource(Uri uri) {
        // Each call builds a new progressive HTTP source; the string is the user agent sent with
        // its requests.
        return new ProgressiveMediaSource.Factory(new DefaultHttpDataSourceFactory("exoplayer-shine"))
                .createMediaSource(uri);
    }
}
