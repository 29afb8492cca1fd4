/*
 * Builds the system share chooser and its extra entries. addOptions wraps the share intent in a
 * chooser and may add an "open in browser" entry leading to OpenWithActivity and a "save" entry
 * leading to DirectoryChooserWithSaveDialogActivity. OpenWithActivity then uses
 * getActionViewClearChooserIntent and getActionViewLabeledChooserIntent to list view handlers for
 * the URL, plus a back entry that reopens ShareActivity. Labels are framework strings looked up by
 * name.
 */
package com.zenritor.shine.extendedshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zenritor.shine.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;

class IntentChooserHelper {

    public static final String OPTIONS_EXTRAS_KEY = "OPTIONS_EXTRAS_KEY";

    /**
     * The back entry relaunches ShareActivity with the same options, so leaving the browser list
     * returns to the share chooser.
     */
    private static LabeledIntent getShareActivityLabeledIntentAsBack(Context context,
            ExtendedShareOptions options) {
        // Intent to resolve the min - 1 action or call it Back functionality
        Intent activityBackAction = new Intent(context, ShareActivity.class);
        activityBackAction.putExtra(OPTIONS_EXTRAS_KEY, options);
        return new LabeledIntent(activityBackAction, context.getPackageName(),
                getSystemString(context, "back_button_label"),
                R.mipmap.ic_back_action_black);
    }

    private static LabeledIntent getOpenWithActivityLabeledIntent(Context context,
            ExtendedShareOptions options) {
        // Intent to resolve the browsers window activity
        Intent startActivityIntent = new Intent(context, OpenWithActivity.class);
        // Carries the options so OpenWithActivity can read the URL.
        startActivityIntent.putExtra(IntentChooserHelper.OPTIONS_EXTRAS_KEY, options);
        return new LabeledIntent(startActivityIntent, context.getPackageName(),
                getOpenInBrowserLabeledTitle(context),
                R.mipmap.ic_open_in_browser_action_black);
    }

    private static LabeledIntent getDirectoryChooserLabeledIntentAsSave(Context context,
                                                                        String filePathToSave) {
        // Intent to resolve the directory chooser for a filePathToSave
        return new LabeledIntent(getDirectoryChooserIntent(context, filePathToSave),
                context.getPackageName(),
                context.getString(R.string.save_option_label),
                R.mipmap.ic_save_action_black);
    }

    // Intent to resolve the directory chooser for a filePathToSave
    private static Intent getDirectoryChooserIntent(Context context,
                                                    String filePathToSave) {
        final Intent chooserIntent = new Intent(context,
                DirectoryChooserWithSaveDialogActivity.class);

        // The picker starts with an empty new-folder name, lets that name be edited and accepts
        // read-only directories.
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName("")
                .allowReadOnlyDirectory(true)
                .allowNewDirectoryNameModification(true)
                .build();
        chooserIntent.putExtra(DirectoryChooserWithSaveDialogActivity.EXTRA_CONFIG, config);
        chooserIntent.putExtra(DirectoryChooserWithSaveDialogActivity.FILE_PATH_TO_SAVE, filePathToSave);
        return chooserIntent;
    }

    static Intent getActionViewClearChooserIntent(Context context, String remoteUrl) {
        // A null URL becomes "" so Uri.parse always gets a string.
        String urlToOpen = remoteUrl == null ? "" : remoteUrl;
        Intent actionViewIntent = new Intent(Intent.ACTION_VIEW);
        actionViewIntent.setData(Uri.parse(urlToOpen));
        return Intent.createChooser(actionViewIntent,
                getSystemString(context, "whichViewApplication"));
    }

    static LabeledIntent getActionViewLabeledChooserIntent(Context context,
                                                           Intent actionViewIntent,
                                                           ExtendedShareOptions options) {
        // The list must not be empty, because get(0) throws otherwise. The first resolving
        // activity is pinned as the component, and the back entry is added as an initial choice.
        List<ResolveInfo> resInfoList = getResInfoList(context, actionViewIntent);
        ResolveInfo resolveInfo = resInfoList.get(0);
        actionViewIntent.setComponent(new ComponentName(
                resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
        actionViewIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                new Intent[]{getShareActivityLabeledIntentAsBack(context, options)});
        return new LabeledIntent(actionViewIntent, context.getPackageName(),
                getOpenInBrowserLabeledTitle(context),
                R.mipmap.ic_open_in_browser_action_black);
    }

    private static List<ResolveInfo> getResInfoList(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // The intent's own flags are passed as the query flags.
        return pm.queryIntentActivities(intent, intent.getFlags());
    }

    static String getSystemString(Context context, String systemStringResName, String arg) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException. arg fills the string's format placeholder.
        return context.getString(Resources.getSystem().getIdentifier(systemStringResName,
                "string",
                "android"),
                arg);
    }

    static String getSystemString(Context context, String systemStringResName) {
        return context.getString(Resources.getSystem().getIdentifier(systemStringResName,
                "string",
                "android"));
    }


    private static String getOpenInBrowserLabeledTitle(Context context) {
        // "..." fills the application-name slot of the framework label.
        return getSystemString(context, "whichViewApplicationNamed", "...");
    }

    /**
     * Adds custom options for the "Chooser Activity"
     */
    static Intent addOptions(Context context, Intent shareIntent, ExtendedShareOptions options) {
        List<LabeledIntent> intentList = new ArrayList<>();

        // getShowOpenOption is unboxed here, so it must not be null when a URL is present.
        if (options.getUrl() != null && !options.getUrl().isEmpty() && options.getShowOpenOption()) {
            Intent actionViewClearChooserIntent = getActionViewClearChooserIntent(context, options.getUrl());
            // The open entry is only added when some activity resolves the view chooser.
            if (getResInfoList(context, actionViewClearChooserIntent) != null &&
                    !getResInfoList(context, actionViewClearChooserIntent).isEmpty())
                intentList.add(getOpenWithActivityLabeledIntent(context, options));
        }

        if (options.getLocalImagePath() != null && !options.getLocalImagePath().isEmpty()) {
            Uri localUri = Uri.parse(options.getLocalImagePath());
            String localFilePath = localUri.getPath();
            File file = new File(localFilePath);
            if (file.exists()) {
                // Replaces any type set earlier. If the file is missing, the intent gets no
                // stream, no type change and no save entry.
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                                     FileProvider.getUriForFile(context,
                                                                "com.zenritor.shine.provider",
                                                                file));
                // The save option appears only when it is asked for and the local file exists.
                if (options.getShowSaveOption())
                    intentList.add(getDirectoryChooserLabeledIntentAsSave(context, localFilePath));
            }
        }

        Intent chooserIntent = Intent.createChooser(shareIntent,
                                                    getSystemString(context, "whichSendApplication", "android"));
        // Initial intents are attached only when at least one custom entry was added, open first
        // and save second.
        if (!intentList.isEmpty())
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    intentList.toArray(new LabeledIntent[intentList.size()]));

        return chooserIntent;
    }
}
