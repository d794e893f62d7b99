/*
 * Runs backup and restore end to end through the UI. The drawer of MainActivity starts
 * BackupRestoreActivity for a result, its OK button writes or reads a zip, and the result is then
 * passed back to MainActivity through the shadow by hand, because separately built activities do
 * not exchange results on their own. The steps share the app's database file, the external backup
 * folder and the AlarmManager shadow. Each test opens the database through its own DatabaseHelper
 * and closes it before the UI touches the files.
 */
package net.talrozo.mypets.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Test
    public void backupThenRestoreBringsBackTheDataAndItsAlarms() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(main);
        db.openWritableDatabase();
        // The returned id links the reminder to this pet and is renamed later, so the restore can
        // be seen to bring back the old name.
        int petId = db.createNewPet("Rex");
        Reminder r = new Reminder();
        r.title = "Vet";
        r.petIdArray = new int[]{petId};
        // Three days ahead keeps the reminder in the future, where an alarm is expected; the check
        // after its deletion confirms one had been set.
        r.dateTimeInMils = System.currentTimeMillis() + 3 * AlarmManager.INTERVAL_DAY;
        r.notificationType = 1;
        r.notificationHour = 9;
        int reminderId = db.insertReminder(r);
        // Closed before the backup, since the zip copies the database file as it lies on disk.
        db.close();

        // Backup: drawer item, then OK on the Backup tab.
        BackupRestoreActivity backup = openBackupRestore(main);
        backup.findViewById(R.id.btn_ok).performClick();
        assertEquals("Finished", ShadowToast.getTextOfLatestToast());
        assertTrue(backup.isFinishing());
        // Exactly one zip is expected: the folder starts empty and a single backup has been made.
        File[] zips = backupDirectory().listFiles();
        assertEquals(1, zips.length);

        // The data changes after the backup: the reminder and its alarm go, and a new reminder
        // with an alarm takes its id again.
        db = new DatabaseHelper(main);
        db.openWritableDatabase();
        // Max is the name after the backup; the restore must bring back Rex.
        db.updatePetName(petId, "Max");
        db.deleteReminder(reminderId, db.getReminder(reminderId).alarmId);
        assertNull(nextAlarm());
        r.title = "Groom";
        // One day earlier than the backed-up reminder. Reusing the freed id means the restored
        // reminder and this one share an id while their alarms differ.
        r.dateTimeInMils -= AlarmManager.INTERVAL_DAY;
        assertEquals(reminderId, db.insertReminder(r));
        db.close();
        // Peek leaves the alarm in the shadow's list; it is kept to be fired after the restore.
        ScheduledAlarm groom = shadowOf(alarmManager()).peekNextScheduledAlarm();

        // Restore: the Restore tab, the file chosen as a raw-path document, then the overwrite
        // confirmation.
        BackupRestoreActivity restore = openBackupRestore(main);
        restore.findViewById(R.id.menu_restore).performClick();
        // With a raw: document id, the activity uses the rest as the plain file path, as the next
        // assertion shows.
        choose(restore, "raw:" + zips[0].getPath());
        assertEquals(zips[0].getPath(), ((EditText) restore.findViewById(R.id.edt_file_name)).getText().toString());
        restore.findViewById(R.id.btn_ok).performClick();
        confirmOverwrite();
        assertTrue(restore.isFinishing());
        // 1 is neither RESULT_OK (-1) nor RESULT_CANCELED (0); restored() hands this code on to
        // MainActivity.
        assertEquals(1, shadowOf(restore).getResultCode());

        // The main screen starts afresh on the restored data, with the drawer's lists open.
        MainActivity fresh = restored(main, restore);
        // Rex, not Max, shows that the database file now in use is the one from the zip.
        assertEquals("Rex", ((TextView) fresh.findViewById(R.id.pet_name)).getText().toString());
        // performClick returns true only when a click listener ran, so true means the reminders
        // item is usable; the petless test expects false.
        assertTrue(fresh.findViewById(R.id.navigation_drawer_reminders).performClick());
        // Only the restored reminder notifies: the replaced data's alarm shows nothing.
        assertEquals(2, shadowOf(alarmManager()).getScheduledAlarms().size());
        // Fires the Groom alarm as AlarmManager would. Idling the main looper lets its work run
        // before the notifications are checked.
        groom.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager)
                main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void restoringABackupWithoutPetsLocksTheDrawerListsAgain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Backs up before any pet exists, so this zip holds a database without pets.
        openBackupRestore(main).findViewById(R.id.btn_ok).performClick();
        File empty = backupDirectory().listFiles()[0];
        DatabaseHelper db = new DatabaseHelper(main);
        db.openWritableDatabase();
        db.createNewPet("Rex");
        db.close();
        // A new main screen is built so the one that starts the restore sees the pet just stored.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        BackupRestoreActivity restore = openBackupRestore(main);
        restore.findViewById(R.id.menu_restore).performClick();
        ((EditText) restore.findViewById(R.id.edt_file_name)).setText(empty.getPath());
        restore.findViewById(R.id.btn_ok).performClick();
        confirmOverwrite();
        MainActivity fresh = restored(main, restore);
        // false means no click listener ran: with no pets restored, the lists are locked.
        assertFalse(fresh.findViewById(R.id.navigation_drawer_photo_diary).performClick());
        assertFalse(fresh.findViewById(R.id.navigation_drawer_reminders).performClick());
    }

    /** Hands the restore's result to the main screen and starts the one it opens in its place. */
    private static MainActivity restored(MainActivity main, BackupRestoreActivity restore) {
        // The request intent must be the one MainActivity started for a result; the shadow uses it
        // to find the request code passed to onActivityResult.
        shadowOf(main).receiveResult(restore.getIntent(), shadowOf(restore).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // MainActivity is expected to finish itself and start a new copy; building that copy from
        // the started intent stands in for Android starting it.
        assertTrue(main.isFinishing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void restoreRefusesAnEmptyNameAndAFileThatIsNoBackup() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackupRestoreActivity restore = openBackupRestore(main);
        restore.findViewById(R.id.menu_restore).performClick();

        // No file name: the error shows and nothing is asked.
        restore.findViewById(R.id.btn_ok).performClick();
        assertEquals(View.VISIBLE, restore.findViewById(R.id.err_file_name).getVisibility());
        // No dialog yet: an empty name stops before the overwrite question.
        assertNull(ShadowDialog.getLatestDialog());

        // A file chosen on a memory card is looked for on that card.
        choose(restore, "1234-5678:MyPets/Backup/a.zip");
        // The part before the colon names the volume, so "1234-5678:MyPets/Backup/a.zip" becomes
        // /storage/1234-5678/MyPets/Backup/a.zip.
        assertEquals("/storage/1234-5678/MyPets/Backup/a.zip",
                ((EditText) restore.findViewById(R.id.edt_file_name)).getText().toString());

        // A file that is not a backup: nothing is restored and MainActivity is not told.
        File notABackup = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.zip");
        try (FileWriter out = new FileWriter(notABackup)) {
            out.write("not a zip");
        }
        ((EditText) restore.findViewById(R.id.edt_file_name)).setText(notABackup.getPath());
        restore.findViewById(R.id.btn_ok).performClick();
        // The file exists, so the question is still asked. unzip then fails when it opens the text
        // file as a zip and returns false, which the activity reports as RESULT_CANCELED.
        confirmOverwrite();
        assertTrue(restore.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(restore).getResultCode());

        DatabaseHelper db = new DatabaseHelper(main);
        db.openReadableDatabase();
        // The database still opens and holds no pets, so the failed restore replaced nothing.
        assertEquals(0, db.getNumberOfPets());
        db.close();
    }

    private static BackupRestoreActivity openBackupRestore(MainActivity main) {
        main.findViewById(R.id.navigation_drawer_backup_restore).performClick();
        // Takes the intent MainActivity started for a result and builds the real activity from it.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BackupRestoreActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BackupRestoreActivity.class, intent).setup().get();
    }

    /** Picks a file in the chooser as the system's storage documents name it. */
    private static void choose(BackupRestoreActivity restore, String documentId) {
        restore.findViewById(R.id.btn_select_file).performClick();
        Intent chooser = shadowOf(restore).getNextStartedActivityForResult().intent;
        // Uri.encode escapes the colon and the slashes, so the whole document id stays one path
        // segment, as in the storage provider's own URIs.
        shadowOf(restore).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/document/" + Uri.encode(documentId))));
    }

    private static void confirmOverwrite() {
        // Assumes the newest dialog is a support AlertDialog; any other dialog fails the cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File backupDirectory() {
        // Must match the folder the backup is written in; the checks on the zip count read it.
        return new File(Environment.getExternalStorageDirectory(), "MyPets/Backup");
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private static Object nextAlarm() {
        // Unlike peek, get removes the alarm it returns from the shadow's list, so using it where
        // an alarm exists would change later counts.
        return shadowOf(alarmManager()).getNextScheduledAlarm();
    }
}
