package net.talrozo.mypets.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import net.talrozo.mypets.MainActivity;
import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.Reminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Test
    public void backupThenRestoreBringsBackTheDataAndItsAlarms() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(main);
        db.openWritableDatabase();
        int petId = db.createNewPet("Rex");
        Reminder r = new Reminder();
        r.title = "Vet";
        r.petIdArray = new int[]{petId};
        r.dateTimeInMils = System.currentTimeMillis() + 3 * AlarmManager.INTERVAL_DAY;
        r.notificationType = 1;
        r.notificationHour = 9;
        int reminderId = db.insertReminder(r);
        db.close();

        // Backup: drawer item, then OK on the Backup tab.
        BackupRestoreActivity backup = openBackupRestore(main);
        backup.findViewById(R.id.btn_ok).performClick();
        assertEquals("Finished", ShadowToast.getTextOfLatestToast());
        assertTrue(backup.isFinishing());
        File[] zips = backupDirectory().listFiles();
        assertEquals(1, zips.length);

        // The data changes after the backup, and the reminder's alarm goes with it.
        db = new DatabaseHelper(main);
        db.openWritableDatabase();
        db.updatePetName(petId, "Max");
        db.deleteReminder(reminderId, db.getReminder(reminderId).alarmId);
        db.close();
        assertNull(nextAlarm());

        // Restore: the Restore tab, the chosen file, then the overwrite confirmation.
        BackupRestoreActivity restore = openBackupRestore(main);
        restore.findViewById(R.id.menu_restore).performClick();
        ((EditText) restore.findViewById(R.id.edt_file_name)).setText(zips[0].getPath());
        restore.findViewById(R.id.btn_ok).performClick();
        confirmOverwrite();
        assertTrue(restore.isFinishing());
        assertEquals(1, shadowOf(restore).getResultCode());

        shadowOf(main).receiveResult(restore.getIntent(), 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rex", ((TextView) main.findViewById(R.id.pet_name)).getText().toString());
        assertNotNull(nextAlarm());
    }

    @Test
    public void restoreRefusesAnEmptyNameAndAFileThatIsNoBackup() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackupRestoreActivity restore = openBackupRestore(main);
        restore.findViewById(R.id.menu_restore).performClick();

        // No file name: the error shows and nothing is asked.
        restore.findViewById(R.id.btn_ok).performClick();
        assertEquals(View.VISIBLE, restore.findViewById(R.id.err_file_name).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        // A file that is not a backup: nothing is restored and MainActivity is not told.
        File notABackup = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.zip");
        try (FileWriter out = new FileWriter(notABackup)) {
            out.write("not a zip");
        }
        ((EditText) restore.findViewById(R.id.edt_file_name)).setText(notABackup.getPath());
        restore.findViewById(R.id.btn_ok).performClick();
        confirmOverwrite();
        assertTrue(restore.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(restore).getResultCode());

        DatabaseHelper db = new DatabaseHelper(main);
        db.openReadableDatabase();
        assertEquals(0, db.getNumberOfPets());
        db.close();
    }

    private static BackupRestoreActivity openBackupRestore(MainActivity main) {
        main.findViewById(R.id.navigation_drawer_backup_restore).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BackupRestoreActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BackupRestoreActivity.class, intent).setup().get();
    }

    private static void confirmOverwrite() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File backupDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "MyPets/Backup");
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private static Object nextAlarm() {
        return shadowOf(alarmManager()).getNextScheduledAlarm();
    }
}
