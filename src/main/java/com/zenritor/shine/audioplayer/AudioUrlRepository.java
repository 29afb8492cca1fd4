/*
 * Stores and reads the main audio URL, background URL, title and cover image URL, and clears them
 * all together.
 */
package com.zenritor.shine.audioplayer;

public interface AudioUrlRepository {
    void storeUrl(String url);

    String getUrl();

    void storeBackgroundUrl(String url);

    String getBackgroundUrl();

    void cleanPreferences();

    void storeTitle(String title);

    String getTitle();

    void storeCoverImageUrl(String url);

    String getCoverImageUrl();
}
