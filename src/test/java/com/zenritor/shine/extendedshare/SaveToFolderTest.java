/*
 * Tests the share sheet's save-to-folder flow. startSave builds the chooser intent through
 * IntentChooserHelper with the save option on, takes the first initial intent, and starts
 * DirectoryChooserWithSaveDialogActivity with it. The tests call the folder chooser fragment's
 * listener and the name dialog directly, then check the activity's result code, result extras,
 * toasts and started activities. The storage permission is granted or withheld per test to cover
 * the request, the grant and the two kinds of denial.
 */
package com.zenritor.shine.extendedshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.zenritor.shine.Host;
import com.zenritor.shine.R;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SaveToFolderTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};
    /**
     * The three bytes the copy must reproduce exactly.
     */
    private final byte[] image = {4, 5, 6};
    private File source;

    /** The share sheet's "save" entry for an image, started as the user picks it. */
    private DirectoryChooserWithSaveDialogActivity startSave(boolean permitted) throws Exception {
        // This must run before the helper builds a content URI, or FileProvider would map paths to
        // the previous test's folders.
        Host.forgetFileProviderFolders();
        source = new File(Host.app().getCacheDir(), "photo.png");
        Files.write(source.toPath(), image);
        if (permitted) {
            shadowOf(Host.app()).grantPermissions(STORAGE);
        }
        ExtendedShareOptions options = new ExtendedShareOptions();
        options.setLocalImagePath(source.getAbsolutePath());
        options.setShowSaveOption(true);
        Intent sheet = IntentChooserHelper.addOptions(Host.app(), new Intent(Intent.ACTION_SEND), options);
        // The save entry is the first extra intent the sheet offers.
        Intent save = (Intent) sheet.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // setup takes the activity through create, start and resume, so its permission check and
        // chooser happen at once.
        return Robolectric.buildActivity(DirectoryChooserWithSaveDialogActivity.class, save).setup().get();
    }

    private static DirectoryChooserFragment.OnFragmentInteractionListener chooser(Activity activity) {
        // The chooser fragment sits in the R.id.main container; calling its listener acts as the
        // user's choice in the folder list.
        return ((DirectoryChooserFragment) activity.getFragmentManager().findFragmentById(R.id.main))
            .getDirectoryChooserListener();
    }

    /** Confirms the dialog; the copy runs on its own thread, which cannot post its end while the main queue is held. */
    private static void saveAs(Activity activity, String name) throws InterruptedException {
        // Idling first lets the dialog opened by the folder choice show.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_new_file_editText)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Holding the queue's lock keeps the copy thread from posting its end, so the dialog can
        // be checked during the copy: it must still be showing.
        synchronized (Looper.getMainLooper().getQueue()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(dialog.isShowing());
        }
        // Then polls up to 500 times at 10 ms, 5 s in all, letting the thread post its end and the
        // main looper run it until the activity finishes.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void choosingAFolderAndConfirmingCopiesTheFileThere() throws Exception {
        DirectoryChooserWithSaveDialogActivity activity = startSave(true);
        File folder = Host.app().getExternalFilesDir(null);

        // A folder choice first sets RESULT_CODE_DIR_SELECTED with the path, before any copy
        // starts.
        chooser(activity).onSelectDirectory(folder.getAbsolutePath());

        assertEquals(DirectoryChooserWithSaveDialogActivity.RESULT_CODE_DIR_SELECTED, shadowOf(activity).getResultCode());
        assertEquals(folder.getAbsolutePath(), shadowOf(activity).getResultIntent()
            .getStringExtra(DirectoryChooserWithSaveDialogActivity.RESULT_SELECTED_DIR));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The name dialog offers the source's own name, with its progress bar hidden until a save
        // starts.
        assertEquals("photo.png", ((EditText) dialog.findViewById(R.id.dialog_new_file_editText)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_new_file_progressbar).getVisibility());

        saveAs(activity, "copy.png");

        // The copy takes the typed name, not the source's.
        File copy = new File(folder, "copy.png");
        assertArrayEquals(image, Files.readAllBytes(copy.toPath()));
        // The final result replaces the earlier one: FILE_SAVED with the new file's path.
        assertEquals(DirectoryChooserWithSaveDialogActivity.RESULT_CODE_FILE_SAVED, shadowOf(activity).getResultCode());
        assertEquals(copy.getAbsolutePath(), shadowOf(activity).getResultIntent()
            .getStringExtra(DirectoryChooserWithSaveDialogActivity.RESULT_SAVED_FILE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedCopyCancelsWithAToast() throws Exception {
        DirectoryChooserWithSaveDialogActivity activity = startSave(true);

        // A path under a regular file cannot be a folder, so the copy fails.
        chooser(activity).onSelectDirectory(new File(source, "not-a-folder").getAbsolutePath());
        saveAs(activity, "copy.png");

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(Host.app().getString(R.string.saving_file_failed_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingTheChooserOrGoingUpCancels() throws Exception {
        DirectoryChooserWithSaveDialogActivity cancelled = startSave(true);
        // Both the chooser's cancel and the action bar's home button, which is shown as up, end in
        // RESULT_CANCELED.
        chooser(cancelled).onCancelChooser();
        DirectoryChooserWithSaveDialogActivity up = startSave(true);
        assertTrue((up.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        for (Activity activity : new Activity[]{cancelled, up}) {
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void withoutPermissionItAsksAndAGrantStartsTheChooser() throws Exception {
        DirectoryChooserWithSaveDialogActivity activity = startSave(false);

        // Without the grant, setup asks for the storage permission instead of showing the chooser.
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        // The chooser fragment exists only because the grant started it; otherwise this lookup
        // would fail.
        chooser(activity).onCancelChooser();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDenialExplainsOrSendsToSettingsAndCancels() throws Exception {
        DirectoryChooserWithSaveDialogActivity asked = startSave(false);
        // When a rationale may be shown, the denial explains itself in a toast and does not open
        // the app's settings.
        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        asked.onRequestPermissionsResult(shadowOf(asked).getLastRequestedPermission().requestCode, new String[]{STORAGE}, DENIED);
        assertEquals(Host.app().getString(R.string.external_storage_permission_denied_msg), ShadowToast.getTextOfLatestToast());
        assertNotEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(asked).getNextStartedActivity().getAction());

        DirectoryChooserWithSaveDialogActivity blocked = startSave(false);
        // With no rationale, the system will not ask again, so the activity opens the app's
        // settings page instead.
        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        blocked.onRequestPermissionsResult(shadowOf(blocked).getLastRequestedPermission().requestCode, new String[]{STORAGE}, DENIED);
        assertEquals(Host.app().getString(R.string.external_storage_permission_denied_never_ask_again_msg),
            ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(blocked).getNextStartedActivity().getAction());

        for (Activity activity : new Activity[]{asked, blocked}) {
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMissingConfigIsRefused() {
        shadowOf(Host.app()).grantPermissions(STORAGE);
        // An intent with no options is refused with IllegalArgumentException during setup, even
        // with the permission granted.
        Robolectric.buildActivity(DirectoryChooserWithSaveDialogActivity.class).setup();
    }
}
