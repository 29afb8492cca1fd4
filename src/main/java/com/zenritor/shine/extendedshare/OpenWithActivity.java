/*
 * Opens after the user picks the "open in browser" entry. It builds a view chooser for the shared
 * URL, pinned and given a back entry by IntentChooserHelper, starts it inside another chooser and
 * finishes at once without animation.
 */
package com.zenritor.shine.extendedshare;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Aimed to handle the intent to open resource in browser.
 */
public class OpenWithActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the options extra, the activity just finishes.
        if (getIntent().hasExtra(IntentChooserHelper.OPTIONS_EXTRAS_KEY)) {
            ExtendedShareOptions extendedShareOptions = getIntent()
                    .getParcelableExtra(IntentChooserHelper.OPTIONS_EXTRAS_KEY);

            Intent actionViewClearChooserIntent = IntentChooserHelper.getActionViewClearChooserIntent(this,
                                                                                    extendedShareOptions.getUrl());
            Intent actionViewLabeledChooserIntent = IntentChooserHelper
                    .getActionViewLabeledChooserIntent(this,
                                                       actionViewClearChooserIntent,
                                                       extendedShareOptions);

            // The pinned intent is wrapped in another chooser titled with the framework
            // "whichViewApplication" string.
            startActivity(Intent.createChooser(actionViewLabeledChooserIntent,
                                               IntentChooserHelper
                                                       .getSystemString(this,
                                                                        "whichViewApplication")));

        }

        // Zero animations keep this activity, which only launches another, from visibly flashing.
        overridePendingTransition(0, 0);
        finish();
    }
}
