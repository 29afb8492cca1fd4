/*
 * Implements AudioUrlRepository over one SharedPreferences instance, storing each value as a
 * string under its own key and returning null for keys never stored.
 */
package com.zenritor.shine.audioplayer;

import android.content.SharedPreferences;

import javax.annotation.Nullable;

public class AudioUrlSharedPrefsRepository implements AudioUrlRepository {
    static final String URL_KEY = "url";
    static final String BACKGROUND_URL_KEY = "bgAudioUrl";
    static final String TITLE_KEY = "title";
    static final String COVER_IMAGE_URL_KEY = "coverImageUrl";
    static final String COVER_IMAGE_ENCODED_KEY = "coverImageEncoded";

    private final SharedPreferences sharedPreferences;

    public AudioUrlSharedPrefsRepository(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public void storeUrl(String url) {
        store(URL_KEY, url);
    }

    @Nullable
    @Override
    public String getUrl() {
        return get(URL_KEY);
    }

    @Override
    public void storeBackgroundUrl(String url) {
        store(BACKGROUND_URL_KEY, url);
    }

    @Nullable
    @Override
    public String getBackgroundUrl() {
        return get(BACKGROUND_URL_KEY);
    }

    @Override
    public void cleanPreferences() {
        // Removes every key in the file, not only those written through this class, so one call
        // resets URLs, title and cover together.
        sharedPreferences.edit().clear().apply();
    }

    @Override
    public void storeTitle(String title) {
        store(TITLE_KEY, title);
    }

    @Nullable
    @Override
    public String getTitle() {
        return get(TITLE_KEY);
    }

    @Override
    public void storeCoverImageUrl(@Nullable String url) {
        store(COVER_IMAGE_URL_KEY, url);
    }

    @Nullable
    @Override
    public String getCoverImageUrl() {
        return get(COVER_IMAGE_URL_KEY);
    }

    private void store(String key, String value) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        // Storing null removes the key, so a later get returns null rather than a stale value.
        editor.putString(key, value);
        // apply updates the in-memory map at once and writes to disk in the background, so a get
        // right after sees the new value.
        editor.apply();
    }

    @Nullable
    private String get(String key) {
        return sharedPreferences.getString(key, null);
    }
}
