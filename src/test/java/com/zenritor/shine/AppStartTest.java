/*
 * Checks app start-up: launching MainActivity connects its media controller to the bound
 * MediaPlaybackService, and ShinePackage yields all four modules under their JavaScript names.
 */
package com.zenritor.shine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.media.session.MediaControllerCompat;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityConnectsToThePlaybackServiceAndReactNativeGetsTheModules() {
        MainActivity activity = Host.startMainActivity().get();

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        assertNotNull(controller);
        // The tokens match only if onConnected ran against the service that Host bound.
        assertEquals(Host.service.getSessionToken(), controller.getSessionToken());

        ReactApplicationContext context = new ReactApplicationContext(Host.app());
        // Module creation needs only a context, so no JavaScript is loaded here; "PlayerManager"
        // is the audio player's name.
        for (String name : new String[]{"ActivityViewController", "ExtendedShare", "NotificationPermission", "PlayerManager"}) {
            assertEquals(name, Host.module(name, context).getName());
        }
    }
}
