/*
 * Runs a two-tab screen that either backs up the app's data or restores it from a chosen archive,
 * and the field process holds which tab is active. Tapping a tab flips process and restyles both
 * tabs, swapping the directory path for the file picker row. The OK button acts on process: backup
 * zips at once, while restore needs a file name and a confirming dialog first. The picker returns
 * through onActivityResult, which turns the chosen URI into a path in edtFileName, the field that
 * restore later reads.
 */
package net.talrozo.mypets.backuprestore;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.talrozo.mypets.R;
import net.talrozo.mypets.utils.FileCompressionUtil;
import net.talrozo.mypets.utils.StringUtil;

public class BackupRestoreActivity extends AppCompatActivity {

    /**
     * Both are final and set from literals, so they are constant expressions and can serve as case
     * labels in the switch on process.
     */
    private final int PROCESS_BACKUP = 1;
    private final int PROCESS_RESTORE = 2;
    private TextView menuBackup;
    private TextView menuRestore;
    private EditText edtFileName;
    private TextView errFileName;
    private TextView description;
    private TextView edtDirectoryPath;
    private LinearLayout layoutSelectFile;
    /**
     * Current mode, PROCESS_BACKUP or PROCESS_RESTORE; only onCreate and the two tab handlers
     * write it, and the OK and tab handlers read it.
     */
    private int process;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_restore);

        final TextView btnOk = findViewById(R.id.btn_ok);
        final TextView btnCancel = findViewById(R.id.btn_cancel);
        final TextView btnSelectFile = findViewById(R.id.btn_select_file);
        menuBackup = findViewById(R.id.menu_backup);
        menuRestore = findViewById(R.id.menu_restore);
        edtFileName = findViewById(R.id.edt_file_name);
        errFileName = findViewById(R.id.err_file_name);
        description = findViewById(R.id.description);
        edtDirectoryPath = findViewById(R.id.edt_directory_path);
        layoutSelectFile = findViewById(R.id.layout_select_file);

        // The screen opens in backup mode, so these visibilities must match what the backup tab
        // handler sets; the path shown is a MyPets/Backup folder under external storage, ending in
        // a separator.
        process = PROCESS_BACKUP;
        layoutSelectFile.setVisibility(View.GONE);
        edtDirectoryPath.setVisibility(View.VISIBLE);
        String backupDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "MyPets" + File.separator + "Backup" + File.separator;
        edtDirectoryPath.setText(backupDir);

        btnSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createFileChooser();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (process) {
                    case PROCESS_BACKUP:
                        backup();
                        break;
                    case PROCESS_RESTORE:
                        // Restore is refused while the file name field is empty; only the error
                        // label is shown and nothing else happens.
                        if (StringUtil.isEmpty(edtFileName)) {
                            errFileName.setVisibility(View.VISIBLE);
                        } else {
                            // Restore may overwrite existing files, so it runs only from the
                            // dialog's positive button; the negative button just dismisses the
                            // dialog and leaves the activity open.
                            AlertDialog.Builder alertDialogBuilder =
                                    new AlertDialog.Builder(BackupRestoreActivity.this);
                            alertDialogBuilder.setMessage(R.string.overwrite_files_if_exist);
                            alertDialogBuilder.setPositiveButton(R.string.overwrite,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int which) {
                                            dialog.dismiss();
                                            restore();
                                        }
                                    });
                            alertDialogBuilder.setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }

                        break;
                    default:
                        break;
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Opacity levels read as floats from dimension resources; in both tab handlers the
        // selected tab gets alpha1 and the other gets alpha2.
        TypedValue outValue1 = new TypedValue();
        getResources().getValue(R.dimen.light_primary_text_alpha, outValue1, true);
        final float alpha1 = outValue1.getFloat();

        TypedValue outValue2 = new TypedValue();
        getResources().getValue(R.dimen.light_secondary_text_alpha, outValue2, true);
        final float alpha2 = outValue2.getFloat();

        menuBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the tab that is already active does nothing, so the restyling below runs
                // only on a real switch.
                if (process == PROCESS_RESTORE) {
                    process = PROCESS_BACKUP;
                    menuBackup.setTextColor(getResources()
                            .getColor(R.color.primary));
                    menuRestore.setTextColor(getResources()
                            .getColor(android.R.color.black));
                    menuBackup.setAlpha(alpha1);
                    menuRestore.setAlpha(alpha2);
                    menuBackup.setBackgroundResource(R.drawable.menu_selected_border_bottom);
                    menuRestore.setBackgroundResource(R.drawable.menu_border_bottom);
                    description.setText(getString(R.string.destination_directory));
                    layoutSelectFile.setVisibility(View.GONE);
                    edtDirectoryPath.setVisibility(View.VISIBLE);
                }
            }
        });

        menuRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (process == PROCESS_BACKUP) {
                    process = PROCESS_RESTORE;
                    menuBackup.setTextColor(getResources()
                            .getColor(android.R.color.black));
                    menuRestore.setTextColor(getResources()
                            .getColor(R.color.primary));
                    menuBackup.setAlpha(alpha2);
                    menuRestore.setAlpha(alpha1);
                    menuBackup.setBackgroundResource(R.drawable.menu_border_bottom);
                    menuRestore.setBackgroundResource(R.drawable.menu_selected_border_bottom);
                    description.setText(getString(R.string.choose_backup_file));
                    layoutSelectFile.setVisibility(View.VISIBLE);
                    edtDirectoryPath.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Closes without calling setResult, so the caller gets the default cancelled result, the same
     * as with the Cancel button.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // If the file selection was successful
        if (requestCode == 99) {
            // Only a successful pick is handled; on a cancelled pick the returned intent may be
            // null, and getData is never reached.
            if (resultCode == RESULT_OK) {
                Uri returnUri = intent.getData();
                File returnFile;
                try {
                    // The chooser's URI path is tried as a plain file first. A path that does not
                    // exist on disk is sent to the fallback by throwing. For
                    // "/document/primary:Pets/a.zip" the fallback takes "Pets/a.zip" under
                    // external storage, for "/document/1234-5678:Pets/a.zip" under the memory card
                    // /storage/1234-5678, and "/document/raw:/storage/emulated/0/Download/a.zip"
                    // names the file itself. With no ':' lastIndexOf gives -1, so +1 is 0 and the
                    // whole path is used under external storage.
                    returnFile = new File(returnUri.getPath());
                    if (!returnFile.exists()) {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    // fall back to the part after the last ':' resolved against the volume before it
                    String path = returnUri.getPath();
                    int colon = path.lastIndexOf(":");
                    // For "/document/primary:Pets/a.zip" colon is 17 and the last '/' before it is
                    // at 9, so volume is the substring from 10 to 17, "primary". With no colon,
                    // lastIndexOf gives -1 and Math.max gives 0, so both bounds are 0 and volume
                    // is empty.
                    String volume = path.substring(path.lastIndexOf("/", colon) + 1, Math.max(colon, 0));
                    String relativePath = path.substring(colon + 1);
                    if (volume.equals("raw")) {
                        returnFile = new File(relativePath);
                    } else if (colon < 0 || volume.equals("primary")) {
                        returnFile = new File(Environment.getExternalStorageDirectory(), relativePath);
                    } else {
                        returnFile = new File("/storage/" + volume, relativePath);
                    }
                }
                // Only a non-empty path replaces the field, so otherwise an earlier pick or typed
                // name stays in place.
                if (!StringUtil.isEmpty(returnFile.getPath())) {
                    edtFileName.setText(returnFile.getPath());
                }
            }
        }
    }

    /**
     * Asks any app that can supply content for a file of any type; onActivityResult accepts the
     * answer only under this request code, 99.
     */
    private void createFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        // Accept any file type.
        intent.setType("*/*");

        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_backup_file)), 99);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Zips with only this activity passed in, then shows the finished toast once zip returns and
     * closes without setting a result.
     */
    private void backup() {
        FileCompressionUtil.zip(this);
        Toast.makeText(this, getString(R.string.finished), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Unzips the archive at the path in edtFileName, filled by the picker or typed by the user.
     * The finished toast shows either way, but result code 1 is set only when unzip reports
     * success, so the caller can tell a successful restore from a cancel or failure.
     */
    private void restore() {
        boolean isSuccess = FileCompressionUtil.unzip(this,
                edtFileName.getText().toString());
        Toast.makeText(this, getString(R.string.finished), Toast.LENGTH_SHORT).show();
        if (isSuccess) {
            setResult(1);
        }
        finish();
    }
}
