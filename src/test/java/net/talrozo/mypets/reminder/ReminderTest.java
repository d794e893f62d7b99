/*
 * Runs the reminder feature as a user would, building each screen from the intent the previous one
 * started. It then checks what the database, alarm manager and notification manager hold. Pets and
 * reminders mostly go straight into the database through newPet() and add(), with dates from
 * day(), which counts days from today so the expectations hold on any run date. rows() flattens
 * each laid-out row into its visible texts joined by "|", and alarms() selects a reminder's
 * scheduled alarms by the reminder_id extra.
 */
package net.talrozo.mypets.reminder;

import static java.util.Calendar.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.talrozo.mypets.MainActivity;
import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.home.HomeSubMenuDialogFragment;
import net.talrozo.mypets.model.Reminder;
import net.talrozo.mypets.summary.SummaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Reminder list, editor, removal, notifications and the summary card, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * The application context, used for the database and the alarm and notification services.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void listForOnePetFromSummaryAndAllPetsFromDrawer() {
        int rex = newPet("Rex"), mia = newPet("Mia");
        // Before any reminder exists, the pet's list shows its empty text.
        Activity list = openFromSummary(rex);
        assertTrue(shown(list, R.id.no_reminder));
        assertEquals("No reminders yet", text(list, R.id.no_reminder));

        add(rex, "Vet", day(0, 12, 0), 0);
        // A weekly reminder that started 13 days ago next falls 14 days after its start, which is
        // tomorrow.
        add(rex, "Walk", day(-13, 12, 0), 2); // weekly
        add(rex, "Bath", day(5, 12, 0), 0);
        add(rex, "Shot", day(-3, 12, 0), 0);
        // Born 5 days from now, three years back, so the 3rd birthday is 5 days away and is listed
        // under Upcoming.
        Calendar birth = day(5, 0, 0);
        birth.add(YEAR, -3);
        add(rex, "_BIRTHDAY_", birth, 4); // as the general info screen saves it
        // Mia's reminder must stay out of Rex's list.
        add(mia, "Groom", day(0, 9, 0), 0);

        list = openFromSummary(rex);
        List<String> rows = rows(list);
        // Headers are rows of their own. Nine rows are four headers (Today, Tomorrow, Upcoming,
        // Past events) and Rex's five reminders.
        assertEquals("[Today, 12:00|Vet|Rex, Tomorrow, 12:00|Walk|Rex, Upcoming]", rows.subList(0, 5).toString());
        assertTrue(rows.get(5), rows.get(5).matches("\\d\\|days left\\|[^|]+\\|Rex's 3rd Birthday"));
        assertTrue(rows.get(6), rows.get(6).matches("5\\|days left\\|.* 12:00\\|Bath\\|Rex"));
        assertEquals("Past events", rows.get(7));
        assertTrue(rows.get(8), rows.get(8).matches("3\\|days ago\\|.*\\|Shot\\|Rex"));
        assertEquals(9, rows.size());
        RecyclerView rv = list.findViewById(R.id.list_reminder); // no line under a section's last row
        // Vet at index 1 is the last row of Today, so its divider is gone; the birthday at 5 is
        // followed by Bath in the same section, so its divider shows.
        assertEquals(View.GONE, rv.getChildAt(1).findViewById(R.id.divider).getVisibility());
        assertEquals(View.VISIBLE, rv.getChildAt(5).findViewById(R.id.divider).getVisibility());

        // From the drawer the list covers every pet: today's two reminders come in time order,
        // 09:00 Groom before 12:00 Vet.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_drawer_reminders).performClick();
        idle();
        assertEquals("Reminders", main.getTitle().toString());
        assertEquals("[Today, 09:00|Groom|Mia, 12:00|Vet|Rex]", rows(main).subList(0, 3).toString());
    }

    @Test
    public void addFromHomeThenEditAndDuplicateFromTheList() {
        int rex = newPet("Rex");
        newPet("Mia");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.fab_add).performClick();
        idle();
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(HomeSubMenuDialogFragment.TAG))
                .getDialog().findViewById(R.id.submenu_reminder).performClick();
        ReminderEditActivity edit = next(home, ReminderEditActivity.class);

        // Saving the empty editor shows both errors and starts no screen.
        done(edit);
        assertTrue(shown(edit, R.id.err_title));
        assertTrue(shown(edit, R.id.err_pets));
        assertNull(shadowOf(edit).getNextStartedActivity());
        type(edit, "Vet visit");
        edit.findViewById(R.id.btn_choose_pets).performClick();
        idle();
        AlertDialog pets = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = pets.getListView();
        // The adapter builds a fresh row view for the click. Position 1 is Rex even though Rex was
        // stored first, and the label check confirms it.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        click(pets, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Rex", text(edit, R.id.edt_pets));
        done(edit);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        MainActivity main = next(edit, MainActivity.class);
        // Row 1 follows the first header; its time is matched by pattern because it depends on the
        // current time. A fresh database gives the first reminder id 1.
        assertTrue(rows(main).get(1).matches("\\d\\d:\\d\\d\\|Vet visit\\|Rex"));
        assertEquals("Vet visit", reminder(1).title);
        assertArrayEquals(new int[]{rex}, reminder(1).petIdArray);

        rowMenu(main, 1, R.id.action_context_menu_edit);
        edit = next(main, ReminderEditActivity.class);
        assertEquals("Vet visit", text(edit, R.id.edt_title));
        type(edit, "Vet check");
        // Back with a changed title asks first; the negative button discards the change and leaves
        // the stored title as it was.
        edit.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Discard your changes?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Keep editing", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Discard", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(ask, AlertDialog.BUTTON_NEGATIVE);
        main = next(edit, MainActivity.class);
        assertEquals("Vet visit", reminder(1).title);

        rowMenu(main, 1, R.id.action_context_menu_edit);
        edit = next(main, ReminderEditActivity.class);
        type(edit, "Vet check");
        done(edit);
        main = next(edit, MainActivity.class);
        assertEquals("Vet check", reminder(1).title);

        // Duplicate opens the editor marked as a copy, and saving it stores a second reminder, id
        // 2.
        rowMenu(main, 1, R.id.action_context_menu_duplicate);
        edit = next(main, ReminderEditActivity.class);
        assertEquals("Duplicate", edit.getSupportActionBar().getSubtitle().toString());
        done(edit);
        main = next(edit, MainActivity.class);
        assertEquals("Vet check", reminder(2).title);
        // Compared in whole minutes, so the copy may differ from the original only in seconds and
        // milliseconds.
        assertEquals(reminder(1).dateTimeInMils / 60000, reminder(2).dateTimeInMils / 60000);
        // One header plus the two reminders.
        assertEquals(3, rows(main).size());
    }

    @Test
    public void petsDialogOpensWithNoPetAndLeavingItKeepsTheSelection() {
        // The same intent builds the editor twice, before and after a pet exists.
        Intent intent = new Intent(ctx, ReminderEditActivity.class);
        ReminderEditActivity edit = Robolectric.buildActivity(ReminderEditActivity.class, intent).setup().get();
        edit.findViewById(R.id.btn_choose_pets).performClick();
        idle();
        assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());

        newPet("Rex");
        edit = Robolectric.buildActivity(ReminderEditActivity.class, intent).setup().get();
        type(edit, "Vet");
        edit.findViewById(R.id.btn_choose_pets).performClick();
        idle();
        AlertDialog pets = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = pets.getListView();
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        pets.cancel(); // back leaves the dialog without its tick
        idle();
        done(edit);
        // The cancelled tick left no pet chosen, so saving shows the pets error.
        assertTrue(shown(edit, R.id.err_pets));
    }

    @Test
    public void removeAndUndoPutReminderAndAlarmBack() {
        int rex = newPet("Rex");
        // Starts two months ago at 12:00, repeats monthly and notifies on the day at 09:00, so an
        // alarm is scheduled.
        Calendar start = day(0, 12, 0);
        start.add(MONTH, -2);
        int id = add(rex, "Pills", start, 1, 9, 0, 3); // monthly, listed at its next date
        Activity list = openFromSummary(rex);
        assertEquals(1, alarms(id).size());

        // Removing deletes the row, the stored reminder and its alarm, and the list falls back to
        // its empty view.
        rowMenu(list, id, R.id.action_context_menu_remove);
        assertTrue(shown(list, R.id.no_reminder));
        assertTrue(rows(list).isEmpty());
        assertNull(reminder(id));
        assertTrue(alarms(id).isEmpty());

        // Undo brings the reminder back with its original start date, not the listed next date,
        // and schedules its alarm again.
        list.findViewById(android.support.design.R.id.snackbar_action).performClick(); // UNDO
        idle();
        assertFalse(shown(list, R.id.no_reminder));
        assertTrue(rows(list).get(1).contains("|Pills|Rex"));
        assertEquals(start.getTimeInMillis(), reminder(id).dateTimeInMils);
        assertEquals(1, alarms(id).size());
    }

    @Test
    public void notificationAlarmPostsNotificationAndEditReplacesIt() throws Exception {
        int rex = newPet("Rex");
        Activity list = openFromSummary(rex);
        list.findViewById(R.id.fab_add).performClick();
        ReminderEditActivity edit = next(list, ReminderEditActivity.class);
        type(edit, "Worming");
        // The event is 3 days from today.
        pickDate(edit, day(3, 0, 0));
        ((Spinner) edit.findViewById(R.id.edt_notification_type)).setSelection(3); // 2 days before
        // Idle so the spinner's choice reaches the editor before the time is picked.
        idle();
        edit.findViewById(R.id.edt_notification_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 15);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        done(edit);
        list = next(edit, ReminderActivity.class);
        // Type 3 triggers 3 - 1 = 2 days before the event: day 3 minus 2 is day 1, at the picked
        // 07:15.
        assertEquals(day(1, 7, 15).getTimeInMillis(), alarms(1).get(0).getTriggerAtMs());

        // Sending the alarm's pending intent by hand stands in for it firing, and must post a
        // notification titled with the reminder.
        alarms(1).get(0).operation.send();
        idle();
        Notification n = notifications().get(0);
        assertEquals("Worming", title(n));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Rex - "));

        rowMenu(list, 1, R.id.action_context_menu_edit);
        edit = next(list, ReminderEditActivity.class);
        ((Spinner) edit.findViewById(R.id.edt_notification_type)).setSelection(1); // on the day
        done(edit);
        // Editing replaces the alarm rather than adding one; type 1 triggers on the event day
        // itself.
        assertEquals(1, alarms(1).size());
        assertEquals(day(3, 7, 15).getTimeInMillis(), alarms(1).get(0).getTriggerAtMs());

        Calendar birth = day(10, 0, 0);
        birth.add(YEAR, -3);
        // A birthday notifying one day before at 09:00 posts its own notification, titled with the
        // pet's age.
        int bd = add(rex, "_BIRTHDAY_", birth, 2, 9, 0, 4); // as the general info screen saves it
        alarms(bd).get(0).operation.send();
        idle();
        assertEquals(2, notifications().size());
        assertTrue(notifications().stream().anyMatch(x -> title(x).equals("Rex's 3rd Birthday")));
    }

    @Test
    public void summaryCardListsPetsRemindersOfToday() {
        // The summary card lists only the given pet's reminders for today, in time order.
        int rex = newPet("Rex"), mia = newPet("Mia");
        SummaryActivity summary = summary(rex);
        assertTrue(shown(summary, R.id.reminder_card_none));
        assertEquals("No reminders today.", text(summary, R.id.reminder_card_none));

        add(rex, "Vet", day(0, 12, 0), 0);
        // Started 10 days ago and repeating daily, so it falls today at 07:30, before Vet at
        // 12:00; Bath tomorrow and Mia's Groom are left out.
        add(rex, "Walk", day(-10, 7, 30), 1); // daily
        add(rex, "Bath", day(1, 12, 0), 0);
        add(mia, "Groom", day(0, 9, 0), 0);
        summary = summary(rex);
        assertFalse(shown(summary, R.id.reminder_card_none));
        ListView card = summary.findViewById(R.id.list_reminder);
        assertEquals(2, card.getAdapter().getCount());
        assertEquals("07:30|Walk", texts(card.getAdapter().getView(0, null, card)));
        assertEquals("12:00|Vet", texts(card.getAdapter().getView(1, null, card)));
    }

    /** Section and date of repeating reminders; monthly: an earlier day this month goes to next month. */
    @Test
    public void repeatingRemindersListedAtNextDate() {
        int rex = newPet("Rex");
        // first is 10:00 on day 1 of this month.
        Calendar first = day(0, 10, 0);
        first.set(DAY_OF_MONTH, 1);
        // yearly started two years before tomorrow, so its next date is tomorrow.
        Calendar yearly = day(1, 10, 0);
        yearly.add(YEAR, -2);
        int daily = add(rex, "d", day(-10, 10, 0), 1);
        int weekly = add(rex, "w", day(-14, 10, 0), 2);
        int monthly = add(rex, "m", first, 3);
        int annual = add(rex, "y", yearly, 4);
        // Repeats monthly but has not started yet, so it is listed at its own date in section 4.
        int future = add(rex, "f", day(20, 10, 0), 3);
        DatabaseHelper db = new DatabaseHelper(ctx);
        db.openReadableDatabase();
        List<Reminder> list = db.getReminderList(new int[]{rex});
        db.close();

        // 10 days is a whole number of daily repeats and 14 of weekly ones, so both fall today, in
        // section 2.
        assertListed(list, daily, 2, day(0, 10, 0));
        assertListed(list, weekly, 2, day(0, 10, 0));
        assertListed(list, future, 4, day(20, 10, 0));
        // A monthly reminder on the 1st moves to next month's 1st unless today is the 1st itself.
        if (day(0, 10, 0).get(DAY_OF_MONTH) > 1) first.add(MONTH, 1);
        assertEquals(first.getTimeInMillis(), find(list, monthly).dateTimeInMils);
        yearly.add(YEAR, 2);
        assertEquals(yearly.getTimeInMillis(), find(list, annual).dateTimeInMils);
    }

    /** Dated rows: "day ago" for one day, counts of 1000 and more shown as 999+. */
    @Test
    public void datedRowsCountDaysLeftOrAgo() {
        int rex = newPet("Rex");
        // One reminder a day ago, one 1100 days ago and one 1200 days ahead.
        add(rex, "a", day(-1, 12, 0), 0);
        add(rex, "b", day(-1100, 12, 0), 0);
        add(rex, "c", day(1200, 12, 0), 0);
        List<String> rows = rows(openFromSummary(rex));
        // Rows: 0 Upcoming header, 1 c, 2 Past events header, then b at 3 and a at 4, so past rows
        // here run oldest first.
        assertTrue(rows.get(1).startsWith("999+|days left|"));
        assertTrue(rows.get(3).startsWith("999+|days ago|"));
        assertTrue(rows.get(4).startsWith("1|day ago|"));
    }

    /** Trigger: event day minus (type - 1) days at the chosen time; the next future one when repeating. */
    @Test
    public void alarmTriggerTimes() {
        int rex = newPet("Rex");
        // Event 10 days ahead, type 3, so 2 days earlier at 08:30: day 8.
        int once = add(rex, "o", day(10, 15, 0), 3, 8, 30, 0);
        // 21 days back is three weeks, so the next date is today at 15:00. Its type 2 trigger,
        // yesterday at 00:00, has passed, so the alarm goes to the following week's day 7 minus
        // one day: day 6 at 00:00.
        int weekly = add(rex, "w", day(-21, 15, 0), 2, 0, 0, 2);
        // A one-off event that is over gets no alarm, and type 0 means no alarm at all.
        int passed = add(rex, "p", day(-1, 15, 0), 1, 8, 0, 0);
        int none = add(rex, "n", day(5, 15, 0), 0, 8, 0, 0);
        assertEquals(day(8, 8, 30).getTimeInMillis(), alarms(once).get(0).getTriggerAtMs());
        assertEquals(day(6, 0, 0).getTimeInMillis(), alarms(weekly).get(0).getTriggerAtMs());
        assertTrue(alarms(passed).isEmpty());
        assertTrue(alarms(none).isEmpty());
    }

    /**
     * The listed copy's type field holds the section number, and its date holds the next
     * occurrence.
     */
    private static void assertListed(List<Reminder> list, int reminderId, int section, Calendar date) {
        assertEquals(section, find(list, reminderId).type);
        assertEquals(date.getTimeInMillis(), find(list, reminderId).dateTimeInMils);
    }
    /**
     * Skips entries whose type is 10 or more, so only reminder rows match; fails the test if the
     * id is missing.
     */
    private static Reminder find(List<Reminder> list, int reminderId) {
        for (Reminder r : list) if (r.id == reminderId && r.type < 10) return r;
        throw new AssertionError("not listed: " + reminderId);
    }

    private int newPet(String name) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        db.openWritableDatabase();
        int id = db.createNewPet(name);
        db.close();
        return id;
    }

    /**
     * Adds a reminder with notification type 0, which schedules no alarm.
     */
    private int add(int pet, String title, Calendar when, int repeat) {
        return add(pet, title, when, 0, 0, 0, repeat);
    }

    private int add(int pet, String title, Calendar when, int notify, int hour, int minute, int repeat) {
        Reminder r = new Reminder();
        r.title = title;
        r.petIdArray = new int[]{pet};
        r.dateTimeInMils = when.getTimeInMillis();
        r.notificationType = notify;
        r.notificationHour = hour;
        r.notificationMinute = minute;
        r.repeatType = repeat;
        DatabaseHelper db = new DatabaseHelper(ctx);
        db.openWritableDatabase();
        int id = db.insertReminder(r);
        db.close();
        // Waits for the clock's millisecond to change, so each added reminder's alarm gets a
        // different id.
        for (long t = System.currentTimeMillis(); t == System.currentTimeMillis(); ) { } // alarm ids are clock ms
        return id;
    }

    private Reminder reminder(int reminderId) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        db.openReadableDatabase();
        Reminder r = db.getReminder(reminderId);
        db.close();
        return r;
    }

    /**
     * Day-of-month plus offset relies on Calendar's leniency to roll into other months and years,
     * so on 30 January an offset of 5 gives 4 February. Seconds and milliseconds are zeroed so
     * results equal stored times exactly.
     */
    private static Calendar day(int offset, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(c.get(YEAR), c.get(MONTH), c.get(DAY_OF_MONTH) + offset, hour, minute, 0);
        c.set(MILLISECOND, 0);
        return c;
    }

    /**
     * Keeps the scheduled alarms whose pending intent carries this reminder_id; an intent without
     * the extra reads as 0.
     */
    private List<ScheduledAlarm> alarms(int reminderId) {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("reminder_id", 0) == reminderId) out.add(a);
        }
        return out;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private SummaryActivity summary(int pet) {
        Intent i = new Intent(ctx, SummaryActivity.class).putExtra("pet_id", pet);
        SummaryActivity s = Robolectric.buildActivity(SummaryActivity.class, i).setup().get();
        idle();
        return s;
    }

    private ReminderActivity openFromSummary(int pet) {
        SummaryActivity s = summary(pet);
        s.findViewById(R.id.reminder_card_edit_button).performClick();
        return next(s, ReminderActivity.class);
    }

    /**
     * Takes the next activity from started, checks its class and that from has finished, then
     * builds the new one and idles.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        assertTrue(from.isFinishing());
        T a = Robolectric.buildActivity(type, i).setup().get();
        idle();
        return a;
    }

    /**
     * Clicks the editor's done menu item and idles so saving and any follow-up have run.
     */
    private static void done(Activity edit) {
        shadowOf(edit).clickMenuItem(R.id.action_done);
        idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Sets the picker to the given day and confirms with the positive button.
     */
    private static void pickDate(Activity edit, Calendar c) {
        edit.findViewById(R.id.edt_date).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(YEAR), c.get(MONTH), c.get(DAY_OF_MONTH));
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Laying out the list first creates the row views, so the menu button can be found by the
     * reminder id. The popup's listener is then called directly with the chosen item.
     */
    private static void rowMenu(Activity a, int reminderId, int item) {
        rows(a); // The row's menu button carries the reminder id as its view id.
        a.findViewById(R.id.list_reminder).findViewById(reminderId).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /** Visible texts of each list row, joined by "|". */
    private static List<String> rows(Activity a) {
        // Measuring and laying out at 1080 by 8000 pixels makes the list create views for the rows
        // that fit, so the tests read them as children in order.
        RecyclerView rv = a.findViewById(R.id.list_reminder);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(texts(rv.getChildAt(i)));
        return rows;
    }

    /**
     * Depth first, skipping hidden views and their children. Non-empty texts are joined by "|"
     * with no leading or doubled separators, so a row reads like "5|days left|...|Bath|Rex".
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        String s = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            s += s.isEmpty() || t.isEmpty() ? t : "|" + t;
        }
        return s;
    }

    private static boolean shown(Activity a, int viewId) {
        return a.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    private static void type(Activity edit, String title) {
        ((EditText) edit.findViewById(R.id.edt_title)).setText(title);
    }

    /**
     * The notification's title as stored in its extras.
     */
    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Activity a, int viewId) {
        return ((TextView) a.findViewById(viewId)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
