package com.zenritor.shine.extendedshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.sun.net.httpserver.HttpServer;
import com.zenritor.shine.Host;
import com.zenritor.shine.MainActivity;
import com.zenritor.shine.activityviewcontroller.ActivityViewControllerModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareTest.ShadowArguments.class)
public class ShareTest {

    /** Arguments.createMap() makes a map in RN's native library, which does not load on the JVM. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    private static final String URL = "https://example.com/article";
    private MainActivity main;
    private ReactApplicationContext context;

    @Before
    public void startApp() throws Exception {
        main = Host.startMainActivity().get();
        context = Host.reactContext(main, new ArrayList<>());
        Host.forgetFileProviderFolders();
    }

    /** The system chooser, which resolves chooser intents on a device. */
    private static void installSystemChooser() {
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(chooser, new IntentFilter(Intent.ACTION_CHOOSER));
    }

    /** JavaScript's ExtendedShare.share(content): the ShareActivity intent that it starts. */
    private Intent share(Object... content) {
        Host.<ExtendedShareModule>module("ExtendedShare", context).share(JavaOnlyMap.of(content), null,
            Host.recorder(Promise.class, new ArrayList<>()));
        return shadowOf(main).getNextStartedActivity();
    }

    /** What the activity hands the system, once any download it waits for is done. */
    private static Intent started(Class<? extends Activity> type, Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(type, intent).create().get();
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Parcelable[] entries(Intent chooser) {
        return chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
    }

    private static String target(Parcelable intent) {
        return ((Intent) intent).getComponent().getClassName();
    }

    @Test
    public void shareStartsShareActivityWithTheOptionsAndResolves() {
        List<String> calls = new ArrayList<>();
        ExtendedShareModule module = Host.module("ExtendedShare", context);

        module.share(JavaOnlyMap.of("message", "Hello", "showSaveOption", true), null, Host.recorder(Promise.class, calls));
        module.share(null, null, Host.recorder(Promise.class, calls));

        assertEquals(Arrays.asList("resolve[{action=sharedAction}]", "reject[E_INVALID_CONTENT, Content cannot be null]"), calls);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        ExtendedShareOptions options = started.getParcelableExtra(IntentChooserHelper.OPTIONS_EXTRAS_KEY);
        assertEquals("Hello", options.getMessage());
        assertTrue(options.getShowSaveOption());
        assertNull(shadowOf(main).getNextStartedActivity());
        context.onHostDestroy();
        module.share(JavaOnlyMap.of("message", "From the background"), null, Host.recorder(Promise.class, calls));
        assertEquals("resolve[{action=sharedAction}]", calls.get(2));
    }

    @Test
    public void shareSheetCarriesTheMessageTheOpenAndSaveEntriesAndTheImage() throws Exception {
        installSystemChooser();
        File image = new File(Environment.getExternalStorageDirectory(), "my photo.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        assertNull(entries(started(ShareActivity.class, share("localImagePath", image.getAbsolutePath()))));

        Intent sheet = started(ShareActivity.class, share("message", "Look", "subject", "News", "url", URL,
            "showOpenOption", true, "showSaveOption", true, "localImagePath", Uri.fromFile(image).toString()));

        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        Intent send = sheet.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("News", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse("content://com.zenritor.shine.provider/external/my%20photo.png"),
            send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(OpenWithActivity.class.getName(), target(entries(sheet)[0]));
        Intent save = (Intent) entries(sheet)[1];
        assertEquals(DirectoryChooserWithSaveDialogActivity.class.getName(), target(save));
        assertEquals(image.getAbsolutePath(), save.getStringExtra(DirectoryChooserWithSaveDialogActivity.FILE_PATH_TO_SAVE));
        assertTrue(save.hasExtra(DirectoryChooserWithSaveDialogActivity.EXTRA_CONFIG));
    }

    @Test
    public void hiddenStandardOptionsMimeTypeAndMissingResolverOrFileLeaveTheirPartsOut() throws Exception {
        Intent sheet = started(ShareActivity.class, share("message", "Look", "url", URL, "showOpenOption", true,
            "hideStandardOptions", true, "overrideMimeType", "text/html", "localImagePath", "/sdcard/missing.png"));

        Intent send = sheet.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getAction());
        assertEquals("text/html", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(entries(sheet));
    }

    @Test
    public void saveOptionDownloadsTheImageFirstAndAFailedDownloadStillOpensTheSheet() throws Exception {
        byte[] png = {7, 8, 9, 10};
        HttpServer server = Host.serve("/cover.png", png);
        String base = Host.url(server, "");
        try {
            Intent sheet = started(ShareActivity.class, share("url", base + "/cover.png", "showSaveOption", true));
            Intent send = sheet.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("image/*", send.getType());
            assertEquals("content://com.zenritor.shine.provider/downloads/loader/cover.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
            String saved = ((Intent) entries(sheet)[0]).getStringExtra(DirectoryChooserWithSaveDialogActivity.FILE_PATH_TO_SAVE);
            assertArrayEquals(png, Files.readAllBytes(new File(saved).toPath()));

            Intent failed = started(ShareActivity.class, share("url", base + "/gone.png", "showSaveOption", true));
            send = failed.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("text/plain", send.getType());
            assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertNull(entries(failed));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void openEntryPinsTheViewChooserWithABackEntryToTheShareSheet() throws Exception {
        installSystemChooser();
        Intent open = (Intent) entries(started(ShareActivity.class, share("url", URL, "showOpenOption", true)))[0];

        Intent chooser = started(OpenWithActivity.class, open);

        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.internal.app.ChooserActivity", target(view));
        assertEquals(Uri.parse(URL), ((Intent) view.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        Intent back = (Intent) entries(view)[0];
        assertEquals(ShareActivity.class.getName(), target(back));
        assertEquals(URL, ((ExtendedShareOptions) back.getParcelableExtra(IntentChooserHelper.OPTIONS_EXTRAS_KEY)).getUrl());
        assertNull(started(OpenWithActivity.class, new Intent(Host.app(), OpenWithActivity.class)));
    }

    @Test
    public void activityViewControllerSharesWithTheOpenOrTheSaveOption() {
        ActivityViewControllerModule module = Host.module("ActivityViewController", context);

        module.forWebBrowser(URL);
        ExtendedShareOptions web = shared();
        assertEquals(URL, web.getMessage());
        assertTrue(web.getShowOpenOption());
        module.forWebBrowserWithOptions(JavaOnlyMap.of("url", URL, "showOpenOption", false));
        assertEquals(URL, shared().getMessage());
        module.forImage(URL);
        assertTrue(shared().getShowSaveOption());
        module.forImageWithOptions(JavaOnlyMap.of("url", URL, "showSaveOption", false));
        assertTrue(shared().getShowSaveOption());

        module.forWebBrowser(null);
        module.forWebBrowserWithOptions(null);
        module.forImage(null);
        module.forImageWithOptions(null);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private ExtendedShareOptions shared() {
        return shadowOf(main).getNextStartedActivity().getParcelableExtra(IntentChooserHelper.OPTIONS_EXTRAS_KEY);
    }
}
