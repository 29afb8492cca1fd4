/*
 * Exposes to React Native, under the name ActivityViewController, four entry points that each
 * build an ExtendedShareOptions and hand it to one ExtendedShareModule created with this module.
 * The web-browser variants turn on an open option and the image variants a save option. The plain
 * variants take a single string, and the WithOptions variants convert a JS map through
 * ExtendedShareOptions.getFromHashMap. A null argument is only logged, and nothing is shared.
 */
package com.zenritor.shine.activityviewcontroller;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.zenritor.shine.extendedshare.ExtendedShareModule;
import com.zenritor.shine.extendedshare.ExtendedShareOptions;

public class ActivityViewControllerModule extends ReactContextBaseJavaModule {

    static final String CLASS_NAME_TAG = "ActivityViewController";
    private final ExtendedShareModule extendedShareModule;

    public ActivityViewControllerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.extendedShareModule = new ExtendedShareModule(reactContext);
    }

    @Override
    public String getName() {
        return CLASS_NAME_TAG;
    }

    @ReactMethod
    public void forWebBrowser(String url) {
        if (url == null) {
            Log.e(CLASS_NAME_TAG, "URL cannot be null");
            return;
        }

        ExtendedShareOptions extendedShareOptions = new ExtendedShareOptions();
        extendedShareOptions.setUrl(url);
        // The URL is also used as the message text, so the share carries it both as a link and as
        // text.
        extendedShareOptions.setMessage(url);
        extendedShareOptions.setShowOpenOption(true);
        extendedShareModule.share(extendedShareOptions);
    }

    @ReactMethod
    public void forWebBrowserWithOptions(ReadableMap options) {
        if (options == null) {
            Log.e(CLASS_NAME_TAG, "Content cannot be null");
            return;
        }

        ExtendedShareOptions extendedShareOptions = ExtendedShareOptions.getFromHashMap(options.toHashMap());
        // An explicit message from the map wins; the URL is copied in only when the message is
        // absent and a URL is present, e.g. {url: u} shares u as the message too.
        if (extendedShareOptions.getMessage() == null && extendedShareOptions.getUrl() != null) {
            extendedShareOptions.setMessage(extendedShareOptions.getUrl());
        }
        extendedShareOptions.setShowOpenOption(true);

        extendedShareModule.share(extendedShareOptions);
    }

    @ReactMethod
    public void forImage(String imageUri) {
        if (imageUri == null) {
            Log.e(CLASS_NAME_TAG, "Image URI/URL cannot be null");
            return;
        }

        ExtendedShareOptions extendedShareOptions = new ExtendedShareOptions();
        // Unlike forWebBrowser, no message is set here, only the URL and the save flag.
        extendedShareOptions.setUrl(imageUri);
        extendedShareOptions.setShowSaveOption(true);
        extendedShareModule.share(extendedShareOptions);
    }

    @ReactMethod
    public void forImageWithOptions(ReadableMap options) {
        if (options == null) {
            Log.e(CLASS_NAME_TAG, "Content cannot be null");
            return;
        }

        ExtendedShareOptions extendedShareOptions = ExtendedShareOptions.getFromHashMap(options.toHashMap());
        // The save flag is forced on whatever the map said, just as the open flag is in
        // forWebBrowserWithOptions.
        extendedShareOptions.setShowSaveOption(true);
        extendedShareModule.share(extendedShareOptions);
    }
}
