/*
 * Robolectric tests drive the weight-and-height screens through their own views: they open the
 * history list from the summary card, add entries through the edit screen, check the rows stored
 * by DatabaseHelper, check the trend icons and delete ticked rows. Each helper that touches the
 * database opens a fresh helper into the shared db field and closes it after one call, and petId
 * ties every intent and query to the pet made by newPet(). Navigation is simulated by taking the
 * next started Intent from the current activity's shadow and building the target activity from it.
 * Results from the edit screen are handed back to the list by hand.
 */
package net.talrozo.mypets.weightandheight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.WeightAndHeight;
import net.talrozo.mypets.summary.SummaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Weight and height, from the summary's card. */
@RunWith(RobolectricTestRunner.class)
public class WeightAndHeightTest {

    /**
     * Application context from Robolectric, used to build each database helper and each intent.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds whichever helper open() made last, so callers can close it right after their single
     * call.
     */
    private DatabaseHelper db;
    private int petId;

    /**
     * Runs the tasks posted to the main looper, so adapter updates and dialogs exist before the
     * asserts that follow.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DatabaseHelper open() {
        db = new DatabaseHelper(app);
        db.openWritableDatabase();
        return db;
    }

    private void newPet() {
        // The returned id is what later intents pass as "pet_id" and what stored() queries by.
        petId = open().createNewPet("Rex");
        db.close();
    }

    /**
     * Reads the rows fresh each time; the tests rely on them coming back newest first, so index 0
     * is the entry with the latest date.
     */
    private List<WeightAndHeight> stored() {
        List<WeightAndHeight> list = open().getWeightAndHeightList(petId);
        db.close();
        return list;
    }

    /**
     * Takes the queued intent and checks that it targets the expected class, then builds that
     * activity from the same intent so its extras, such as the pet id, carry over.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Opens the history list straight away for the current pet, skipping the summary screen.
     */
    private WeightAndHeightActivity list() {
        Intent intent = new Intent(app, WeightAndHeightActivity.class).putExtra("pet_id", petId);
        return Robolectric.buildActivity(WeightAndHeightActivity.class, intent).setup().get();
    }

    /** Adds an entry on the edit screen (null / -1: left as it comes) and returns its result. */
    private static void add(WeightAndHeightActivity list, int daysAgo, String weight, int weightUnit,
                            String height, int heightUnit) {
        list.findViewById(R.id.fab_add).performClick();
        WeightAndHeightEditActivity edit = next(list, WeightAndHeightEditActivity.class);
        // A daysAgo of 0 keeps the date the screen starts with; 7, for example, moves a calendar
        // back seven days and confirms it in the date dialog.
        if (daysAgo > 0) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, -daysAgo);
            edit.findViewById(R.id.edt_date).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        if (weight != null) ((EditText) edit.findViewById(R.id.edt_weight)).setText(weight);
        if (height != null) ((EditText) edit.findViewById(R.id.edt_height)).setText(height);
        // By the tests, weight positions are 0 kg., 1 g. and 2 lb., and height positions are 0
        // cm., 1 in. and 2 ft.; a negative value keeps what is preselected.
        if (weightUnit >= 0) ((Spinner) edit.findViewById(R.id.edt_weight_uom)).setSelection(weightUnit);
        if (heightUnit >= 0) ((Spinner) edit.findViewById(R.id.edt_height_uom)).setSelection(heightUnit);
        idle();
        // Recovers the request that launched the edit screen, so its result can later be delivered
        // against it.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        edit.findViewById(R.id.btn_done).performClick();
        // Done must close the screen even when nothing is saved, as anEntryNeedsANumberAboveZero
        // depends on.
        assertTrue(edit.isFinishing());
        // Robolectric does not route the result back by itself, so the list's result handling is
        // triggered here with the edit screen's code and data.
        shadowOf(list).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
    }

    /**
     * Gives null for a position that is not laid out, which the scrolling test checks for.
     */
    private static WeightAndHeightRVAdapter.ViewHolder row(Activity list, int position) {
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.list_history);
        return (WeightAndHeightRVAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(position);
    }

    private static int icon(ImageView view) {
        // The resource the drawable was created from, so icons can be compared with R.drawable
        // constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void addListAndDeleteEntriesFromTheSummary() {
        newPet();
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class,
                new Intent(app, SummaryActivity.class).putExtra("pet_id", petId)).setup().get();
        summary.findViewById(R.id.weight_height_card_edit_button).performClick();
        WeightAndHeightActivity list = next(summary, WeightAndHeightActivity.class);
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_history).getVisibility());

        // A week ago only the weight, in the preselected kg.; today 11 lb. and 16 in.
        add(list, 7, "5", -1, null, -1);
        add(list, 0, "11", 2, "16", 1);
        List<WeightAndHeight> rows = stored();
        assertEquals(2, rows.size());
        assertEquals("lb.", rows.get(0).weightUom);
        assertEquals("kg.", rows.get(1).weightUom);
        // 11 lb. is about 4.99 kg., just under the 5 kg. of the week before, hence the down icon
        // on row 0.
        assertEquals("11.0 lb.", text(row(list, 0).weight));
        assertEquals(R.drawable.ic_ranking_down_black_16dp, icon(row(list, 0).iconWeight));
        assertEquals("5.0 kg.", text(row(list, 1).weight));

        list.onBackPressed();
        summary = next(list, SummaryActivity.class);
        // The card shows the newest entry, weight then height, each followed by a space.
        assertEquals("11.0 lb. 16.0 in. ", text(summary.findViewById(R.id.weight_height_card_details)));

        summary.findViewById(R.id.weight_height_card_edit_button).performClick();
        list = next(summary, WeightAndHeightActivity.class);
        // The units last used come preselected
        list.findViewById(R.id.fab_add).performClick();
        WeightAndHeightEditActivity edit = next(list, WeightAndHeightEditActivity.class);
        assertEquals("lb.", ((Spinner) edit.findViewById(R.id.edt_weight_uom)).getSelectedItem());
        assertEquals("in.", ((Spinner) edit.findViewById(R.id.edt_height_uom)).getSelectedItem());
        // Going back adds nothing, so the list still has two rows to tick.
        edit.findViewById(R.id.btn_back).performClick();

        // Tick both and delete after confirming
        row(list, 0).btnCheck.performClick();
        row(list, 1).btnCheck.performClick();
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_delete));
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message counts the ticked rows.
        assertEquals("Delete all 2 selected items?", text(confirm.findViewById(android.R.id.message)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, stored().size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_history).getVisibility());
    }

    @Test
    public void deleteStaysWhileATickedRowIsScrolledAway() {
        newPet();
        // Inserts 25 entries, oldest first, each i days ago with weight i, so row 0 is yesterday's
        // 1 kg. and row 24 the oldest.
        for (int i = 25; i > 0; i--) {
            WeightAndHeight wh = new WeightAndHeight();
            wh.petId = petId;
            wh.dateInMils = System.currentTimeMillis() - i * 86400000L;
            wh.weight = i;
            wh.weightUom = "kg.";
            wh.heightUom = "cm.";
            open().insertWeightAndHeight(wh);
            db.close();
        }
        WeightAndHeightActivity list = list();
        row(list, 0).btnCheck.performClick();
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.list_history);
        rv.scrollToPosition(24);
        idle();
        // Row 0 is now off screen and its holder is gone, yet the delete action must stay visible,
        // so the tick has to outlive the view.
        assertTrue(row(list, 24) != null && row(list, 0) == null);
        Toolbar toolbar = (Toolbar) list.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void trendIconsCompareValuesAcrossUnits() {
        newPet();
        WeightAndHeightActivity list = list();
        // Entries two days ago, yesterday and today; each row's icons compare it with the next
        // older row.
        add(list, 2, "2.2", 2, "31", 0);
        add(list, 1, "1000", 1, "1", 2);
        add(list, 0, "1", 0, "12", 1);
        // 1 kg. = 1000 g. and 12 in. = 1 ft.
        assertEquals(R.drawable.ic_ranking_still_black_16dp, icon(row(list, 0).iconWeight));
        assertEquals(R.drawable.ic_ranking_still_black_16dp, icon(row(list, 0).iconHeight));
        // 1000 g. > 2.2 lb. (998 g.) and 1 ft. (30.48 cm.) < 31 cm.
        assertEquals(R.drawable.ic_ranking_up_black_16dp, icon(row(list, 1).iconWeight));
        assertEquals(R.drawable.ic_ranking_down_black_16dp, icon(row(list, 1).iconHeight));
    }

    @Test
    public void anEntryNeedsANumberAboveZero() {
        newPet();
        WeightAndHeightActivity list = list();
        // Both fields left at 0: the screen closes and nothing is saved
        add(list, 0, null, -1, null, -1);
        // Nothing stored, because neither field was above zero.
        assertEquals(0, stored().size());
        // Only the height filled in
        add(list, 0, null, -1, "45", -1);
        List<WeightAndHeight> rows = stored();
        assertEquals(1, rows.size());
        assertEquals(45f, rows.get(0).height, 0f);
        // With no unit chosen, the height is saved in the preselected cm.
        assertEquals("cm.", rows.get(0).heightUom);
        // Only the weight, the height field emptied
        add(list, 1, "3", -1, "", -1);
        rows = stored();
        assertEquals(2, rows.size());
        assertEquals(3f, rows.get(1).weight, 0f);
    }
}
