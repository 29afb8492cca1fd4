/*
 * Feeds the ExoPlayer notification fixed values: the title, text and bitmap given at construction,
 * whatever the player's state, and a tap intent that opens MainActivity.
 */
package com.zenritor.shine.audioplayer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.zenritor.shine.MainActivity;

public class ShineDescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {

  private final Context context;
  private final String title;
  private final String description;
  private final Bitmap largeIcon;

  ShineDescriptionAdapter(Context context,
                          String title,
                          String description,
                          Bitmap largeIcon) {
    this.context = context;
    this.title = title;
    this.description = description;
    this.largeIcon = largeIcon;
  }

  @Override
  public String getCurrentContentTitle(Player player) {
    return title;
  }

  @Override
  public String getCurrentContentText(Player player) {
    return description;
  }

  @Nullable
  @Override
  public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
    // The bitmap is returned directly, so the callback for asynchronous loading is never used.
    return largeIcon;
  }

  @Nullable
  @Override
  public PendingIntent createCurrentContentIntent(Player player) {
    // Create an Intent for the activity you want to start
    Intent resultIntent = new Intent(context, MainActivity.class);
    // The main action with the launcher category makes the tap open the activity the way the
    // launcher icon does.
    resultIntent.setAction(Intent.ACTION_MAIN);
    resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    // FLAG_UPDATE_CURRENT makes a repeated call reuse the same pending intent with this intent's
    // extras, under request code -1.
    return PendingIntent.getActivity(context, -1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

}
