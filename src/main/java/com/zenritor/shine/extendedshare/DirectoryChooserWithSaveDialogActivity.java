/*
 * Shows a directory picker once permission to write external storage is granted, then offers to
 * copy the file named by FILE_PATH_TO_SAVE into the picked directory under a name the user can
 * edit. Control runs from onCreate to checkPermissionsAndStartFragment and startFragment (or
 * through onRequestPermissionsResult), then to onSelectDirectory when the fragment reports a
 * choice, then to the dialog's confirm button, then to prepareSavingThreadAndRun. That method
 * posts a runnable that copies on a worker thread and finishes on the UI thread. The dialog, its
 * views, the handler and the runnable are shared fields that closeDialogAndClear resets. The
 * activity result moves from directory-selected to file-saved or cancelled as these steps run.
 */
package com.zenritor.shine.extendedshare;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenritor.shine.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * A simple activity that hosts the {@link DirectoryChooserFragment}. It also provides an option
 * to save a file(FILE_PATH_TO_SAVE) in the currently selected directory.
 */
public class DirectoryChooserWithSaveDialogActivity extends AppCompatActivity implements
        DirectoryChooserFragment.OnFragmentInteractionListener {
    /**
     * Required extra: startFragment throws IllegalArgumentException when it is absent.
     */
    public static final String EXTRA_CONFIG = "config";
    // Pass this argument as extra with the FILE_PATH_TO_SAVE path to run the save dialog feature
    public static final String FILE_PATH_TO_SAVE = "FILE_PATH_TO_SAVE";

    // Result extras keys and result codes for setResult(resultCode)
    public static final String RESULT_SELECTED_DIR = "selected_dir";
    public static final String RESULT_SAVED_FILE = "saved_file";
    /**
     * This code is set as soon as a directory is picked. It stays the result only if the activity
     * ends some other way before a copy finishes, since both copy outcomes replace it.
     */
    public static final int RESULT_CODE_DIR_SELECTED = 1;
    /**
     * Both custom codes differ from RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can tell
     * all the outcomes apart.
     */
    public static final int RESULT_CODE_FILE_SAVED = 2;

    /**
     * Kept together with mSavingRunnable so closeDialogAndClear can remove a post that has not run
     * yet.
     */
    private Handler mSavingHandler;
    private Runnable mSavingRunnable;
    private AlertDialog mSavingDialog;
    private EditText mDialogEditText;
    private ProgressBar mDialogProgressBar;
    /**
     * Matched against the request code in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        setContentView(R.layout.directory_chooser_activity);
        // The fragment manager restores the added chooser on recreation, so it is only requested
        // and added on the first creation. Adding it again would stack a second chooser.
        if (savedInstanceState == null) {
            checkPermissionsAndStartFragment();
        }
    }

    void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * When permission is missing, the fragment is not started here. onRequestPermissionsResult
     * starts it only if the user grants the permission.
     */
    private void checkPermissionsAndStartFragment() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            startFragment();
        }
    }

    private void startFragment() {
        final Intent intent = getIntent();
        final DirectoryChooserConfig config = intent
                .getParcelableExtra(EXTRA_CONFIG);

        if (config == null) {
            throw new IllegalArgumentException("You must provide EXTRA_CONFIG when starting the "
                    + DirectoryChooserWithSaveDialogActivity.class.getSimpleName()
                    + ".");
        }

        final FragmentManager fragmentManager = getFragmentManager();
        final DirectoryChooserFragment chooserFragment = DirectoryChooserFragment
                .newInstance(config);

        // The fragment goes into the R.id.main container of the layout set in onCreate, so
        // setContentView must run before this.
        fragmentManager.beginTransaction().add(R.id.main, chooserFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // The Up arrow counts as a cancel and replaces any directory-selected result.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSelectDirectory(final String path) {
        // Set resultCode & path for selected directory
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RESULT_SELECTED_DIR, path);
        // Set before the dialog opens, so the chosen directory is still reported if the user
        // leaves without saving.
        setResult(RESULT_CODE_DIR_SELECTED, resultIntent);

        final String srcPath = getIntent().getStringExtra(FILE_PATH_TO_SAVE);

        // Prepare dialog, show and set button functionality
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_new_file, null);
        mDialogProgressBar = dialogView.findViewById(R.id.dialog_new_file_progressbar);
        mDialogEditText = dialogView.findViewById(R.id.dialog_new_file_editText);

        // Pre-fills the last path segment as the file name, e.g. "/sdcard/Pictures/cat.jpg" gives
        // "cat.jpg".
        mDialogEditText.setText(Uri.parse(srcPath).getLastPathSegment());

        // A second directory pick dismisses the earlier dialog and drops any copy that has not
        // started yet before a new dialog is built.
        closeDialogAndClear();
        mSavingDialog = new AlertDialog.Builder(DirectoryChooserWithSaveDialogActivity.this)
                .setTitle(R.string.save_file_title)
                .setPositiveButton(R.string.confirm_label, null)
                .setNegativeButton(R.string.cancel_label, null)
                .setView(dialogView)
                .create();
        // Buttons only exist once the dialog is shown. Setting the View listener directly replaces
        // the dialog's own handler, so confirming does not auto-dismiss and the progress bar stays
        // visible while copying.
        mSavingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mSavingDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Prepare saving thread and run it
                                prepareSavingThreadAndRun(srcPath,
                                        path + "/" + mDialogEditText.getText().toString());
                            }
                        });
            }
        });

        // Show dialog
        mSavingDialog.show();
    }

    /**
     * The dialog is only dismissed and nulled while it is showing. Removing callbacks drops a
     * runnable not yet run; a copy thread already started keeps going.
     */
    private void closeDialogAndClear() {

        if (mSavingDialog != null && mSavingDialog.isShowing()) {
            mSavingDialog.dismiss();
            mSavingDialog = null;
        }

        // Clear any operation that may exist
        if (mSavingHandler != null && mSavingRunnable != null) {
            mSavingHandler.removeCallbacks(mSavingRunnable);
            mSavingRunnable = null;
            mSavingHandler = null;
        }
    }

    private void prepareSavingThreadAndRun(final String srcPath, final String dstPath) {

        mSavingRunnable = new Runnable() {
            @Override
            public void run() {
                // Nothing is copied if the dialog was dismissed or cleared between the post and
                // this run.
                if (mSavingDialog == null || !mSavingDialog.isShowing()) return;

                mDialogProgressBar.setVisibility(View.VISIBLE);
                // Both buttons are disabled so the user can neither start a second copy nor cancel
                // while the thread runs.
                mSavingDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                mSavingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                // The copy runs on its own thread, so a large file does not freeze the UI; the
                // toast, the dialog and finish go back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File source = new File(srcPath);
                        File destination = new File(dstPath);
                        try (InputStream sourceStream = new FileInputStream(source);
                             OutputStream destinationStream = new FileOutputStream(destination)) {
                            byte[] buffer = new byte[1024];
                            int bytesReadLength;
                            // Copies in 1024-byte chunks. read returns -1 at the end of the
                            // stream, which ends the loop.
                            while ((bytesReadLength = sourceStream.read(buffer)) > 0) {
                                destinationStream.write(buffer, 0, bytesReadLength);
                            }

                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(RESULT_SAVED_FILE, dstPath);
                            // Replaces the directory-selected result, so the caller receives the
                            // destination path.
                            setResult(RESULT_CODE_FILE_SAVED, resultIntent);
                        } catch (Exception e) {
                            // Any failure cancels the result, e.g. an unreadable source or an
                            // unwritable directory or name.
                            setResult(Activity.RESULT_CANCELED);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DirectoryChooserWithSaveDialogActivity.this,
                                            getString(R.string.saving_file_failed_msg),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        } finally {
                            // Runs after success and failure alike, so the activity always closes
                            // once a copy attempt ends.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSavingDialog != null) mSavingDialog.dismiss();
                                    finish();
                                }
                            });
                        }
                    }
                }).start();
            }
        };

        // The Handler is bound to the looper of the thread that creates it, here the click's
        // thread. The copy starts after the click returns.
        mSavingHandler = new Handler();
        mSavingHandler.post(mSavingRunnable);
    }

    @Override
    public void onCancelChooser() {
        // Called by the fragment when the user cancels the picker.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog and removes a pending post, so the runnable cannot reach the dialog
        // after destruction.
        closeDialogAndClear();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startFragment();
                } else {
                    // True when the user denied but may be asked again. False after a permanent
                    // denial, in which case the app details settings page is opened.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Inform user, permission will be requested again later.
                        Toast.makeText(this,
                                getString(R.string.external_storage_permission_denied_msg),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Opens settings for the user to enable permission at a later time.
                        Toast.makeText(this,
                                getString(
                                        R.string.external_storage_permission_denied_never_ask_again_msg),
                                Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri
                                .fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                    // Both denial branches end the activity as cancelled without showing the
                    // chooser.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                return;
            }
        }
    }
}
