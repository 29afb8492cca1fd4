/*
 * Gives React Native JavaScript one promise-based check that reports whether notifications are
 * enabled for this app.
 */
package com.zenritor.shine.notificationPermission;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NotificationPermissionModule extends ReactContextBaseJavaModule {
    public static final String CHECK_NOTIFICATION_PERMISSION_ERROR = "CHECK_NOTIFICATION_PERMISSION_ERROR";
    private final ReactApplicationContext context;

    public NotificationPermissionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript finds this module among the native modules under this name.
        return "NotificationPermission";
    }

    @ReactMethod
    public void checkPermission(final Promise promise) {
        try {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            boolean enabled = notificationManagerCompat.areNotificationsEnabled();
            // Resolves with a boolean, so a disabled state is a normal result, not a rejection.
            promise.resolve(enabled);
        } catch (Error error) {
            // Only an Error thrown by the check rejects the promise, with the fixed code above and
            // the error's message.
            promise.reject(CHECK_NOTIFICATION_PERMISSION_ERROR, error.getLocalizedMessage());
        }
    }
}
