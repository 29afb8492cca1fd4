package com.zenritor.shine.notificationPermission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.zenritor.shine.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {

    @Test
    public void checkPermissionResolvesWhetherNotificationsAreOn() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationPermissionModule module = Host.module("NotificationPermission", new ReactApplicationContext(app));
        List<String> calls = new ArrayList<>();

        module.checkPermission(Host.recorder(Promise.class, calls));
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        module.checkPermission(Host.recorder(Promise.class, calls));

        assertEquals(Arrays.asList("resolve[true]", "resolve[false]"), calls);
    }
}
