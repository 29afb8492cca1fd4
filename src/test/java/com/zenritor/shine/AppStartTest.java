package com.zenritor.shine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.media.session.MediaControllerCompat;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.zenritor.shine.audioplayer.ShinePackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityConnectsToThePlaybackServiceAndReactNativeGetsTheModules() {
        MainActivity activity = Host.startMainActivity().get();

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        assertNotNull(controller);
        assertEquals(Host.service.getSessionToken(), controller.getSessionToken());

        Set<String> names = new TreeSet<>();
        for (ReactPackage reactPackage : Host.app().getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (reactPackage instanceof ShinePackage) {
                for (NativeModule module : reactPackage.createNativeModules(new ReactApplicationContext(Host.app()))) {
                    names.add(module.getName());
                }
            }
        }
        assertEquals("[ActivityViewController, ExtendedShare, NotificationPermission, PlayerManager]", names.toString());
    }
}
