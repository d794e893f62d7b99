/*
 * Runs the history screens for vaccinations, medications and vet visits through the summary's
 * cards. Each test stores a pet, builds SummaryActivity for it, taps a card's edit button, and
 * then drives HistoryActivity's list, popup menu and snackbar, plus HistoryEditActivity's form.
 * Results are checked on screen and again in the database through getHistoryList. The kind codes
 * are used as follows: 207 with vaccinations, 208 with medications and 209 with vet visits. The
 * petId field set by newPet is read by every other helper, so newPet must run first in each test.
 */
package net.talrozo.mypets.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.History;
import net.talrozo.mypets.model.Pet;
import net.talrozo.mypets.summary.SummaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Vaccinations, medications and vet visits, from the summary's cards. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Stays 0 until newPet sets it, and summary() and stored() would then ask for pet 0.
     */
    private int petId;

    /**
     * Runs the tasks that clicks post to the main looper, so the screen and the database reflect
     * them before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the year moves and the time of day is kept; Calendar.add turns 29 February into 28
     * February when the target year has no such day.
     */
    private static Calendar yearsAgo(int years) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -years);
        return cal;
    }

    /**
     * A new helper on the application context each time; callers close it, so the activities never
     * find it held open.
     */
    private static DatabaseHelper open() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.openWritableDatabase();
        return db;
    }

    /** A pet as the home screen makes it, with the birth date the general info screen stores. */
    private void newPet(long dateOfBirth) {
        DatabaseHelper db = open();
        petId = db.createNewPet("Rex");
        Pet.GeneralInfo info = Pet.GeneralInfo.getInstance();
        info.dateOfBirthInMils = dateOfBirth;
        db.insertGeneralInfo(petId, info);
        db.close();
    }

    /**
     * Reads the database, not the screen. The tests take index 0 as the newest entry: after an
     * edit, index 1 holds the older one.
     */
    private List<History> stored(int kind) {
        DatabaseHelper db = open();
        List<History> list = db.getHistoryList(petId, kind);
        db.close();
        return list;
    }

    /**
     * Takes the next started activity from the shadow and checks its class, then builds it with
     * the same intent through its full lifecycle and idles the looper.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private SummaryActivity summary() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class)
                .putExtra("pet_id", petId);
        // The pet id goes in the pet_id extra. A new summary is built on each call, so it reads
        // the database as it is now.
        return Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
    }

    private HistoryActivity openFromSummary(int editButton) {
        SummaryActivity summary = summary();
        summary.findViewById(editButton).performClick();
        return next(summary, HistoryActivity.class);
    }

    private static HistoryRVAdapter.ViewHolder row(HistoryActivity list, int position) {
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.list_history);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out; the lists
        // here are short enough to be on screen.
        return (HistoryRVAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(position);
    }

    /** Picks an item from the entry's "more" menu. */
    private static void menu(HistoryActivity list, int position, int item) {
        row(list, position).btnContextMenu.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the item found by id, in place of tapping
        // the menu on screen.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    private static void fill(HistoryEditActivity edit, Calendar day, String title) {
        edit.findViewById(R.id.edt_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar and DatePicker both count months from 0, so the fields pass straight across.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((EditText) edit.findViewById(R.id.edt_title)).setText(title);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Saves and hands the editor's result back to the list. */
    private static void save(HistoryActivity list, HistoryEditActivity edit) {
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        edit.findViewById(R.id.btn_done).performClick();
        assertTrue(edit.isFinishing());
        // Passing the request intent lets the shadow find the request code HistoryActivity used,
        // then deliver the editor's result code and data to its onActivityResult.
        shadowOf(list).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
    }

    @Test
    public void vetVisitsAddDuplicateEditRemoveAndUndo() {
        newPet(yearsAgo(3).getTimeInMillis());
        HistoryActivity list = openFromSummary(R.id.vet_visit_card_edit_button);
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_history).getVisibility());

        // Add: an empty title shows its error and saves nothing
        list.findViewById(R.id.fab_add).performClick();
        HistoryEditActivity edit = next(list, HistoryEditActivity.class);
        edit.findViewById(R.id.btn_done).performClick();
        // With an empty title the editor stays open and shows the error, and the database count
        // below stays at 0.
        assertFalse(edit.isFinishing());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.err_title).getVisibility());
        assertEquals(0, stored(209).size());
        fill(edit, yearsAgo(1), "Check-up");
        ((EditText) edit.findViewById(R.id.edt_description)).setText("Healthy");
        ((EditText) edit.findViewById(R.id.edt_vet)).setText("Dr Lee");
        save(list, edit);
        HistoryRVAdapter.ViewHolder first = row(list, 0);
        assertEquals(String.valueOf(yearsAgo(1).get(Calendar.YEAR)), text(first.year));
        assertEquals(View.VISIBLE, first.year.getVisibility());
        // Birth three years ago and visit one year ago: 3 minus 1 gives age 2.
        assertEquals("At age 2 years old", text(first.age));
        assertEquals("Check-up", text(first.title));
        assertEquals("Healthy", text(first.description));
        assertEquals("Veterinarian: Dr Lee", text(first.vet));

        // Duplicate: the fields come filled in and the veterinarian is suggested
        menu(list, 0, R.id.action_context_menu_duplicate);
        edit = next(list, HistoryEditActivity.class);
        assertEquals("Check-up", text(edit.findViewById(R.id.edt_title)));
        // The earlier visit's veterinarian comes back as the first suggestion of the autocomplete
        // field.
        assertEquals("Dr Lee", ((AutoCompleteTextView) edit.findViewById(R.id.edt_vet)).getAdapter().getItem(0));
        fill(edit, Calendar.getInstance(), "Booster");
        save(list, edit);
        List<History> rows = stored(209);
        assertEquals(2, rows.size());
        assertEquals("Dr Lee", ((History.VetVisit) rows.get(0)).vetName);
        // The year label showed for last year's entry, but for today's Booster entry, now at row
        // 0, it is expected GONE.
        assertEquals(View.GONE, row(list, 0).year.getVisibility());

        // Edit the older one in place
        menu(list, 1, R.id.action_context_menu_edit);
        edit = next(list, HistoryEditActivity.class);
        fill(edit, yearsAgo(1), "Dental check");
        save(list, edit);
        rows = stored(209);
        assertEquals(2, rows.size());
        assertEquals("Dental check", rows.get(1).title);

        // Remove the newest, then undo
        menu(list, 0, R.id.action_context_menu_remove);
        // The removal reaches the database at once, not only when the snackbar goes away; UNDO
        // then writes the entry back.
        assertEquals(1, stored(209).size());
        list.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals(2, stored(209).size());
        assertEquals("Booster", text(row(list, 0).title));
    }

    /** Stores an entry as the editor does. */
    private void insert(int kind, int monthsAgo, String title) {
        History h = kind == 207 ? History.Vaccination.getInstance() : History.Medication.getInstance();
        h.petId = petId;
        // 2592000000 ms is 30 days (30 × 86400000), so 2 months ago means 60 days earlier. The
        // value is above the int range, hence the L suffix.
        h.dateInMils = Calendar.getInstance().getTimeInMillis() - monthsAgo * 2592000000L;
        h.title = title;
        DatabaseHelper db = open();
        db.insertHistory(h, kind);
        db.close();
    }

    @Test
    public void summaryShowsTheLatestThreeOfEachKind() {
        // A birth date of 0 goes with the later check that the medication list shows no age.
        newPet(0);
        insert(207, 3, "Oldest");
        // Inserted out of date order. The card must sort them: Rabies (0 months), Distemper (1),
        // Parvo (2), and Oldest (3) is left off as the fourth.
        insert(207, 0, "Rabies");
        insert(207, 2, "Parvo");
        insert(207, 1, "Distemper");
        insert(208, 1, "Deworming");
        SummaryActivity summary = summary();
        assertEquals("Rabies", text(summary.findViewById(R.id.vaccination_card_title_01)));
        assertEquals("Distemper", text(summary.findViewById(R.id.vaccination_card_title_02)));
        assertEquals("Parvo", text(summary.findViewById(R.id.vaccination_card_title_03)));
        assertEquals("Deworming", text(summary.findViewById(R.id.medication_card_title_01)));
        // With a single medication, the second row of its card is hidden.
        assertEquals(View.GONE, summary.findViewById(R.id.medication_card_02).getVisibility());

        // The medication card lists the medications alone; no birth date, no age
        HistoryActivity list = openFromSummary(R.id.medication_card_edit_button);
        // One item only: the vaccinations of the same pet are not listed here.
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.list_history)).getAdapter().getItemCount());
        assertEquals("Deworming", text(row(list, 0).title));
        assertEquals(View.GONE, row(list, 0).age.getVisibility());

        // Removing the only one shows the empty text; UNDO hides it again
        menu(list, 0, R.id.action_context_menu_remove);
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_history).getVisibility());
        list.findViewById(R.id.snackbar_action).performClick();
        idle();
        // UNDO brings the entry back, so the list is no longer empty and the empty text is hidden
        // again.
        assertEquals(View.GONE, list.findViewById(R.id.no_history).getVisibility());
    }

    @Test
    public void anUndoneEntryCanBeRemovedAgain() {
        newPet(0);
        insert(207, 0, "Rabies");
        insert(207, 1, "Parvo");
        HistoryActivity list = openFromSummary(R.id.vaccination_card_edit_button);
        menu(list, 0, R.id.action_context_menu_remove);
        // UNDO writes the removed entry back, as the count of 2 then confirms.
        list.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals(2, stored(207).size());
        // Removed again, it leaves the database too
        menu(list, 0, R.id.action_context_menu_remove);
        // The second removal takes the other entry, now at row 0. A count of 0 shows that the
        // undone entry was truly deleted again, not just hidden.
        menu(list, 0, R.id.action_context_menu_remove);
        assertEquals(0, stored(207).size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_history).getVisibility());
    }
}
