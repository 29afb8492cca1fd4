/*
 * Builds and launches a share intent from options passed to this activity, then finishes at once.
 * Callers go through the static startActivity, which copies their extras into the launch intent,
 * and onCreate reads the options back under the same key. When a download is needed, the download
 * callbacks change the options object before the intent from IntentChooserHelper.addOptions is
 * started.
 */
package com.zenritor.shine.extendedshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sarproj.mobile.loader.callbacks.lifecycle.OnError;
import com.sarproj.mobile.loader.callbacks.receiving.ReceivedFile;
import com.sarproj.mobile.loader.core.Loader;

import java.io.File;

public class ShareActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Without the options extra nothing is shared, but the activity still finishes
                // below.
                if (getIntent().hasExtra(IntentChooserHelper.OPTIONS_EXTRAS_KEY)) {
                        shareMultiple(getIntent().getParcelableExtra(IntentChooserHelper.OPTIONS_EXTRAS_KEY));
                }
                // Zero animations keep the brief launch and immediate finish from showing a
                // transition; finish runs on every path.
                overridePendingTransition(0, 0);
                finish();
        }

        /**
         * The extras must carry an ExtendedShareOptions parcelable under OPTIONS_EXTRAS_KEY, or
         * nothing is shared.
         */
        public static void startActivity(Context context, Bundle extras) {
                Intent intent = new Intent(context, ShareActivity.class);
                intent.putExtras(extras);
                // A context that is not an activity, such as the application, needs a new task.
                if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
        }

        private void shareMultiple(final ExtendedShareOptions options) {
                Intent intent;
                // Hiding standard options leaves the intent with no action; otherwise it is a
                // plain ACTION_SEND intent.
                if (options.getHideStandardOptions()) {
                        intent = new Intent();
                } else {
                        intent = new Intent(Intent.ACTION_SEND);
                }
                if (options.getMessage() != null) {
                        intent.putExtra(Intent.EXTRA_TEXT, options.getMessage());
                }
                if (options.getSubject() != null) {
                        intent.putExtra(Intent.EXTRA_SUBJECT, options.getSubject());
                }
                // Lets the receiving app read and write any content URIs the final intent carries.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setType(options.getOverrideMimeType() != null ? options.getOverrideMimeType() : "text/plain");
                // The image is downloaded only when the save option is shown and no local path
                // exists yet; for example, showSaveOption true with an empty path downloads from
                // getUrl(), while a set path goes straight to the chooser.
                if (options.getShowSaveOption() && (options.getLocalImagePath() == null || options.getLocalImagePath().isEmpty())) {
                        getImageFileAndShare(intent, options);
                } else {
                        startActivity(IntentChooserHelper.addOptions(this, intent, options));
                }
        }

        private void getImageFileAndShare(final Intent intent, ExtendedShareOptions options) {
                Loader.with(this)
                        .addInQueue(options.getUrl())
                        .redownloadAttemptCount(0)
                        .downloadReceiver()
                        .receivedFile(new ReceivedFile() {
                                @Override
                                public void set(File file) {
                                        // A missing file clears the path, so the chooser is built
                                        // as if no image were available.
                                        if (file.exists()) {
                                                options.setLocalImagePath(file.getAbsolutePath());
                                        } else {
                                                options.setLocalImagePath(null);
                                        }
                                        startActivity(IntentChooserHelper.addOptions(ShareActivity.this, intent, options));
                                }
                        })
                        .onError(new OnError() {
                                @Override
                                public void apply(String url, Throwable t) {
                                        // A failed download still opens the chooser, just without
                                        // a local image path.
                                        options.setLocalImagePath(null);
                                        startActivity(IntentChooserHelper.addOptions(ShareActivity.this, intent, options));
                                }
                        })
                        .load();
        }
}
