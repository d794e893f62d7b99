/*
 * Drives the photo diary screens under Robolectric: the paged list, the editor with its image,
 * date, time and pet pickers, sharing, deleting, the calendar filter and the database queries
 * behind it. Pets and entries go straight into the database through DatabaseHelper. Activities are
 * then built from the intents the previous screen started, through start() and open(), with the
 * main looper idled after each step. The Gallery provider answers picks with the image written in
 * setUp. Calendar results are sent back through the calendarRequest field, so openCalendar() must
 * run before each returnTo().
 */
package net.talrozo.mypets.photodiary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.*;
import java.io.*;
import java.util.*;
import net.talrozo.mypets.*;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.PhotoDiary;
import net.talrozo.mypets.summary.SummaryActivity;
import net.talrozo.mypets.utils.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/**
 * The fixed width and height qualifiers make the screen size the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PhotoDiaryTest {

    /** The gallery app: a picked image's DATA column holds its path. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query, whatever the URI, with one row whose DATA column is the file that
         * setUp writes into the cache directory. An editor that reads the path from a picked URI
         * therefore gets a real JPEG.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            c.addRow(new Object[]{new File(getContext().getCacheDir(), "picked.jpg")});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Indexed by Calendar.MONTH, so MONTHS[m] is the button for month m, with 0 for January.
     */
    private static final int[] MONTHS = {R.id.btn_january, R.id.btn_february, R.id.btn_march, R.id.btn_april,
            R.id.btn_may, R.id.btn_june, R.id.btn_july, R.id.btn_august, R.id.btn_september, R.id.btn_october,
            R.id.btn_november, R.id.btn_december};
    /**
     * button1 and button2 are the platform ids of an alert dialog's positive and negative buttons.
     */
    private static final int OK = android.R.id.button1, CANCEL = android.R.id.button2;
    /**
     * A plain activity, built anew for each test instance, that serves as the context for the
     * database, resources and ImageHelper.
     */
    private final Activity ctx = Robolectric.setupActivity(Activity.class);
    /**
     * Set by openCalendar() and read by returnTo(), so a calendar result is delivered against the
     * same request intent the list started.
     */
    private Intent calendarRequest;

    /**
     * Marks external storage as mounted and registers Gallery under the authority test.gallery,
     * which pick() uses. It then writes the JPEG that the provider's single row points to.
     */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        writeImage(new File(ctx.getCacheDir(), "picked.jpg"));
    }

    @Test
    public void listShowsNewestFirstAndLoadsPagesOnScroll() {
        int max = newPet("Max"), bella = newPet("Bella");
        MainActivity main = open(MainActivity.class, new Intent());
        tap(main, R.id.navigation_drawer_photo_diary);
        // With no entry stored yet, the drawer list shows its empty view.
        assertTrue(shown(main, R.id.no_photo_diary));

        // total is two full pages plus five. With a limit of 10 that is 25 entries, so reaching
        // the end takes at least three loads.
        int limit = ctx.getResources().getInteger(R.integer.photo_diary_linear_fetch_limit);
        int total = 2 * limit + 5;
        long now = System.currentTimeMillis();
        long[] ids = new long[total];
        // Entries 1 to total-1 are i hours old and Max's only; entry 0 is added last, now, for
        // both pets. Bella also gets Bath, half an hour old. ids[i] keeps entry i's id for the
        // order check.
        for (int i = total - 1; i > 0; i--) ids[i] = addEntry("Walk " + i, "", now - i * 3600_000L, max);
        ids[0] = addEntry("Walk 0", "In the park", now, max, bella);
        addEntry("Bath", "", now - 1800_000L, bella);

        SummaryActivity summary = open(SummaryActivity.class, new Intent().putExtra("pet_id", max));
        tap(summary, R.id.photo_diary_card_edit_button);
        PhotoDiaryActivity list = start(summary, PhotoDiaryActivity.class);
        RecyclerView rv = list.findViewById(R.id.list_photo);
        // The first load holds fewer than all of Max's entries.
        assertTrue(count(rv) < total);
        View card = rv.getChildAt(0);
        assertEquals("Walk 0", text(card, R.id.title));
        assertEquals("In the park", text(card, R.id.note));
        assertEquals("Bella, Max", text(card, R.id.pet_names));
        // Date and time are compared joined, because they sit in two views.
        assertEquals(DateUtil.getShortDateWithoutYear(now) + DateUtil.getTime24(now), text(card, R.id.date) + text(card, R.id.time));
        // No image file exists for these entries, so the card falls back to the default thumbnail
        // resource.
        assertEquals(R.drawable.default_thumbnail_diary, shadowOf(((ImageView) card.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());
        // Scrolling to the end loads every page until all of Max's entries are in the adapter.
        assertEquals(total, scrollToEnd(rv));
        // Newest first: adapter position i holds the entry that is i hours old.
        for (int i = 0; i < total; i++) assertEquals(ids[i], rv.getAdapter().getItemId(i));

        // From the drawer the list covers every pet. That is all of Max's entries, plus Bella's
        // Bath, while the shared entry counts once.
        main = open(MainActivity.class, new Intent());
        tap(main, R.id.navigation_drawer_photo_diary);
        assertEquals(total + 1, scrollToEnd((RecyclerView) main.findViewById(R.id.list_photo))); // Walk 0 once
    }

    @Test
    public void addFromSubMenuThenEditFromCard() {
        int max = newPet("Max");
        newPet("Bella");
        MainActivity main = open(MainActivity.class, new Intent());
        tap(main, R.id.fab_add);
        ShadowDialog.getLatestDialog().findViewById(R.id.submenu_photo_diary).performClick();
        // Idle so the sub-menu click has started the editor before start() reads it.
        idle();
        PhotoDiaryEditActivity edit = start(main, PhotoDiaryEditActivity.class);

        pick(edit, R.id.btn_add_image);
        type(edit, R.id.edt_title, "First bath");
        type(edit, R.id.edt_note, "He hated it");
        // The picker month is zero-based, so (2020, 1, 29) is 29 February 2020, a leap day; the
        // card later shows it as 29/02/20.
        tap(edit, R.id.edt_date);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2020, 1, 29);
        click(OK);
        // 07:05 checks that hours and minutes are zero-padded on the card.
        tap(edit, R.id.edt_time);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 5);
        click(OK);
        AlertDialog pets = choosePets(edit);
        tick(pets, 1); // sorted by name: Bella, Max
        click(OK);
        // Saving needs an image, a title and at least one pet, and all three are set at this
        // point.
        clickDone(edit);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // After saving, the editor starts MainActivity, whose photo diary list shows the new entry
        // first.
        main = start(edit, MainActivity.class);
        View card = ((RecyclerView) main.findViewById(R.id.list_photo)).getChildAt(0);
        assertEquals("First bath", text(card, R.id.title));
        assertEquals("29/02/20 07:05", text(card, R.id.date) + " " + text(card, R.id.time));
        // The picked JPEG was stored, so the card shows a bitmap, not the default thumbnail.
        assertTrue(((ImageView) card.findViewById(R.id.photo)).getDrawable() instanceof BitmapDrawable);
        PhotoDiary pd = entries().get(0);
        assertArrayEquals(new int[]{max}, pd.petIdArray);
        assertEquals("He hated it", pd.note);
        // Both the full image and the thumbnail are stored under the entry's file name prefix.
        File dir = new ImageHelper(main).getPrivateImageDirectory();
        assertTrue(new File(dir, pd.fileNamePrefix + "FL.jpg").exists());
        assertTrue(new File(dir, pd.fileNamePrefix + "TH.jpg").exists());

        // The card's edit button opens the editor filled with the stored entry.
        press(card, R.string.edit);
        edit = start(main, PhotoDiaryEditActivity.class);
        assertEquals("First bath", text(edit, R.id.edt_title));
        type(edit, R.id.edt_title, "Bath day");
        // Leaving with a changed title asks first; the positive button keeps the editor open.
        edit.onBackPressed();
        click(OK); // keep editing
        assertFalse(edit.isFinishing());
        clickDone(edit);
        start(edit, MainActivity.class);
        assertEquals("Bath day", entries().get(0).title);
    }

    @Test
    public void shareAndDeleteEntries() throws Exception {
        int max = newPet("Max");
        long now = System.currentTimeMillis();
        addEntry("Walk", "Long one", now, max);
        addEntry("Nap", "", now - 3600_000L, max);
        // addEntry gives Walk the prefix DWalk, so this file is the stored full image of the Walk
        // entry.
        File photo = new File(new ImageHelper(ctx).getPrivateImageDirectory(), "DWalkFL.jpg");
        writeImage(photo);
        PhotoDiaryActivity list = openList(max);
        RecyclerView rv = list.findViewById(R.id.list_photo);

        press(rv.getChildAt(0), R.string.diary_share);
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the digit date and time, the title, "with" and the pet names, then
        // the note on a new line.
        assertEquals(DateUtil.getDigitDateTime(now) + " Walk with Max\nLong one", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", send.getType());
        press(rv.getChildAt(1), R.string.diary_share);
        send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM)); // no photo file
        assertEquals("text/plain", send.getType());

        // Cancelling the confirm dialog keeps both entries; confirming removes Walk, the newest,
        // so Nap moves to the top.
        press(rv.getChildAt(0), R.string.delete);
        click(CANCEL);
        assertEquals(2, entries().size());
        press(rv.getChildAt(0), R.string.delete);
        click(OK);
        assertEquals("Nap", text(rv.getChildAt(0), R.id.title));
        press(rv.getChildAt(0), R.string.delete);
        click(OK);
        assertEquals(0, entries().size());
        // With the last entry deleted, the list shows its empty view again.
        assertTrue(shown(list, R.id.no_photo_diary));
    }

    @Test
    public void filterOnePetsDiaryByMonthAndDay() {
        int max = newPet("Max"), bella = newPet("Bella");
        Calendar now = Calendar.getInstance();
        // other is six months away from m, so it is never m. For example, m = 10 gives other = 4.
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH), other = (m + 6) % 12;
        addEntry("Day one", "", at(y, m, 1, 10, 0), max);
        addEntry("Day two", "", at(y, m, 2, 10, 0), max);
        // Bella's entry sits in another month, so it tests that the calendar counts only the
        // listed pet's entries.
        addEntry("Bella's", "", at(y, other, 3, 10, 0), bella);
        PhotoDiaryActivity list = openList(max);
        RecyclerView rv = list.findViewById(R.id.list_photo);

        CalendarActivity cal = openCalendar(list);
        assertEquals(String.valueOf(y), text(cal, R.id.header_calendar_view));
        assertTrue(active(cal, MONTHS[m]));
        assertFalse(active(cal, MONTHS[other])); // only Max's entries count
        // The year before holds no entries, so month m is inactive there.
        tap(cal, R.id.btn_calendar_prev);
        assertEquals(String.valueOf(y - 1), text(cal, R.id.header_calendar_view));
        assertFalse(active(cal, MONTHS[m]));
        tap(cal, R.id.btn_calendar_next);
        // Picking month m filters the list to that month; the filter field shows the month without
        // a day.
        tap(cal, MONTHS[m]);
        returnTo(list, cal);
        assertEquals(2, count(rv));
        assertEquals("Day two", text(rv.getChildAt(0), R.id.title));
        assertEquals(DateUtil.getLongDateWithoutDayOfMonth(at(y, m, 1, 0, 0)), text(list, R.id.edt_calendar_filter));

        cal = openCalendar(list);
        // The month button switches to the day grid of the chosen month, where only days with
        // Max's entries are active.
        tap(cal, R.id.btn_month);
        assertTrue(active(cal, day(cal, 1)) && active(cal, day(cal, 2)));
        assertFalse(active(cal, day(cal, 3)));
        // The next month has no entries, so day 1 is inactive there.
        tap(cal, R.id.btn_calendar_next);
        assertFalse(active(cal, day(cal, 1)));
        tap(cal, R.id.btn_calendar_prev);
        // Picking day 2 leaves only Day two in the list, and the field shows the full date.
        tap(cal, day(cal, 2));
        returnTo(list, cal);
        assertEquals(1, count(rv));
        assertEquals(DateUtil.getLongDate(at(y, m, 2, 0, 0)), text(list, R.id.edt_calendar_filter));

        cal = openCalendar(list);
        // Closing the calendar leaves the day filter as it was.
        tap(cal, R.id.btn_close);
        returnTo(list, cal);
        assertEquals(1, count(rv));
        cal = openCalendar(list);
        // Show all clears the filter, and the field then reads "Show all".
        tap(cal, R.id.btn_show_all);
        returnTo(list, cal);
        assertEquals(2, count(rv));
        assertEquals("Show all", text(list, R.id.edt_calendar_filter));
    }

    @Test
    public void savingNeedsImageTitleAndPetAndLeavingAsksFirst() throws Exception {
        int max = newPet("Max");
        newPet("Bella");
        PhotoDiaryActivity list = openList(max);
        tap(list, R.id.fab_add);
        PhotoDiaryEditActivity edit = start(list, PhotoDiaryEditActivity.class);
        // Opened from a pet's list, the editor starts with that pet chosen.
        assertEquals("Max", text(edit, R.id.edt_pets));
        clickDone(edit);
        // Saving without an image shows a message dialog and saves nothing.
        assertEquals("Please select an image.", text(dialog().getWindow().getDecorView(), android.R.id.message));

        addCamera(edit);
        tap(edit, R.id.btn_add_image);
        tick(dialog(), 0); // Take photo
        Intent shoot = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The image is written at the capture intent's EXTRA_OUTPUT path before the result is
        // delivered, as a camera app would.
        writeImage(new File(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(edit).receiveResult(shoot, Activity.RESULT_OK, null);
        assertTrue(shown(edit, R.id.image));

        AlertDialog pets = choosePets(edit);
        // The dialog lists Bella then Max, so position 1 is Max, which was ticked.
        tick(pets, 1); // untick Max
        click(OK);
        assertEquals("None", text(edit, R.id.edt_pets));
        clickDone(edit);
        // With no title and no pet, saving shows both error views; typing a title hides its error.
        assertTrue(shown(edit, R.id.err_title));
        assertTrue(shown(edit, R.id.err_pets));
        type(edit, R.id.edt_title, "Nap");
        assertFalse(shown(edit, R.id.err_title));

        // Ticks on Bella are made twice and dropped twice, so the editor still has no pet and
        // saving must fail.
        pets = choosePets(edit);
        tick(pets, 0);
        click(CANCEL); // cancel takes the tick back
        pets = choosePets(edit);
        tick(pets, 0);
        pets.cancel(); // so does leaving the dialog with back
        idle();
        clickDone(edit);
        assertFalse(edit.isFinishing());
        assertEquals(0, entries().size());

        // Back with unsaved input asks; the negative button discards and returns to the list with
        // nothing stored.
        edit.onBackPressed();
        click(CANCEL); // discard
        start(edit, PhotoDiaryActivity.class);
        assertEquals(0, entries().size());
    }

    @Test
    public void aCancelledShotKeepsTheEarlierPickAndLeavesNoFile() throws Exception {
        PhotoDiaryActivity list = openList(newPet("Max"));
        tap(list, R.id.fab_add);
        PhotoDiaryEditActivity edit = start(list, PhotoDiaryEditActivity.class);
        type(edit, R.id.edt_title, "Nap");
        // The gallery image is picked first; a later shot is then cancelled.
        pick(edit, R.id.btn_add_image);
        addCamera(edit);
        tap(edit, R.id.btn_change_image);
        tick(dialog(), 0); // Take photo, then cancel
        Intent shoot = shadowOf(edit).getNextStartedActivityForResult().intent;
        File shot = new File(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(edit).receiveResult(shoot, Activity.RESULT_CANCELED, null);
        // The cancelled shot's output file is removed, and saving stores the earlier pick.
        assertFalse(shot.exists());
        clickDone(edit);
        File dir = new ImageHelper(edit).getPrivateImageDirectory();
        assertTrue(new File(dir, entries().get(0).fileNamePrefix + "FL.jpg").exists());
    }

    @Test
    public void aNoteTypedIntoAStoredEntryWithoutOneAsksBeforeLeaving() {
        int max = newPet("Max");
        // Stored with an empty note, so any note typed counts as a change.
        addEntry("Nap", "", System.currentTimeMillis(), max);
        PhotoDiaryActivity list = openList(max);
        press(((RecyclerView) list.findViewById(R.id.list_photo)).getChildAt(0), R.string.edit);
        PhotoDiaryEditActivity edit = start(list, PhotoDiaryEditActivity.class);
        type(edit, R.id.edt_note, "Snored");
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
    }

    @Test
    public void petsDialogOpensWithNoPetStored() {
        PhotoDiaryEditActivity edit = open(PhotoDiaryEditActivity.class, new Intent());
        // With no pet in the database the dialog still opens, with an empty list.
        assertEquals(0, choosePets(edit).getListView().getCount());
    }

    @Test
    public void loadingAStoredImageLeavesNoFileOpen() throws Exception {
        ImageHelper helper = new ImageHelper(ctx);
        writeImage(new File(helper.getPrivateImageDirectory(), "DWalkFL.jpg"));
        // Counts the process's open file descriptors before and after 50 loads of the same stored
        // image. A slack of 10 allows for descriptors opened by unrelated code.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) helper.getImageBitmap("DWalkFL.jpg");
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    /** Ranges start at local midnight; days and months are local ones, not SQLite's UTC ones. */
    @Test
    public void filterRangesFollowLocalDaysAndMonths() {
        // The default zone is changed and restored in finally, so later tests keep the original
        // zone.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            int max = newPet("Max");
            Calendar now = Calendar.getInstance();
            int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH);
            // In Tokyo, UTC+9, local 00:30 on day 1 is 15:30 UTC on the previous day, and local
            // midnight on day 2 is 15:00 UTC on day 1. Grouping by UTC would move both.
            addEntry("Early", "", at(y, m, 1, 0, 30), max);
            addEntry("Midnight", "", at(y, m, 2, 0, 0), max);
            // at() with month m + 1 rolls into January of the next year when m is 11. Its local
            // midnight is still the last day of month m in UTC, so it must not count for m.
            addEntry("Next month", "", at(y, m + 1, 1, 0, 0), max);
            DatabaseHelper db = db();
            Integer[] days = db.getActiveDays(y, m, new int[]{max});
            Arrays.sort(days);
            assertArrayEquals(new Integer[]{1, 2}, days);
            List<Integer> months = Arrays.asList(db.getActiveMonths(y, null));
            // The previous month must stay inactive; the 00:30 entry falls there in UTC.
            assertTrue(months.contains(m) && !months.contains((m + 11) % 12));
            // Max has two entries in month m; with day -1 the whole month is counted.
            assertEquals(2, db.getPhotoDiaryCount(new int[]{max}, -1, m, y));
            assertEquals("Midnight", db.getPhotoDiaryList(null, 2, m, y, 0, 0).get(0).title);
            db.close();
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /**
     * Opens the list filtered to one pet, as its summary screen would.
     */
    private PhotoDiaryActivity openList(int petId) {
        return open(PhotoDiaryActivity.class, new Intent().putExtra("pet_id", petId).putExtra("pet_name", "Max"));
    }

    /**
     * Taps the filter field and builds CalendarActivity from the request the list started, keeping
     * that request for returnTo().
     */
    private CalendarActivity openCalendar(Activity list) {
        tap(list, R.id.edt_calendar_filter);
        calendarRequest = shadowOf(list).getNextStartedActivityForResult().intent;
        return open(CalendarActivity.class, calendarRequest);
    }

    /**
     * Requires the calendar to have finished itself, then hands its result code and intent to the
     * list and idles so the list reloads.
     */
    private void returnTo(Activity list, CalendarActivity cal) {
        assertTrue(cal.isFinishing());
        shadowOf(list).receiveResult(calendarRequest, shadowOf(cal).getResultCode(), shadowOf(cal).getResultIntent());
        idle();
    }

    /**
     * Active means drawn in the accent colour and clickable; both must hold.
     */
    private static boolean active(Activity cal, int id) {
        TextView b = cal.findViewById(id);
        return b.getCurrentTextColor() == cal.getResources().getColor(R.color.accent) && b.isClickable();
    }

    /**
     * Searches the day grid, six rows by seven columns, by resource name and returns the first
     * cell showing the day number. It fails the test if none does.
     */
    private static int day(Activity cal, int dayOfMonth) {
        for (int row = 1; row <= 6; row++)
            for (int col = 1; col <= 7; col++) {
                int id = cal.getResources().getIdentifier("month_view_row0" + row + "_col0" + col, "id", cal.getPackageName());
                if (text(cal, id).equals(String.valueOf(dayOfMonth))) return id;
            }
        throw new AssertionError("no day " + dayOfMonth);
    }

    /**
     * clear() zeroes seconds and milliseconds, so the result is an exact minute in the default
     * zone. Calendar's leniency rolls overflowing months and days.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * Ten large scrolls, each followed by idling so any page load it triggers has finished, then
     * returns how many entries the adapter holds.
     */
    private static int scrollToEnd(RecyclerView rv) {
        for (int i = 0; i < 10; i++) {
            rv.scrollBy(0, 100000);
            idle();
        }
        return count(rv);
    }

    /** Picks the gallery's image through the given button, with no camera on the device. */
    private static void pick(Activity edit, int button) {
        // The button starts an activity for result; the result returns a content URI that the
        // Gallery provider resolves.
        tap(edit, button);
        ShadowActivity shadow = shadowOf(edit);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.gallery/1")));
    }

    /**
     * Turns on the camera feature and registers an activity for ACTION_IMAGE_CAPTURE, so the
     * editor offers taking a photo.
     */
    private static void addCamera(Activity a) {
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "test.camera";
        pm.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    private static AlertDialog choosePets(Activity edit) {
        tap(edit, R.id.btn_choose_pets);
        return dialog();
    }

    private static int count(RecyclerView rv) { return rv.getAdapter().getItemCount(); }

    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * Clicks the dialog's list row at position, using the position as the item id too.
     */
    private static void tick(AlertDialog dialog, int position) {
        ListView lv = dialog.getListView();
        lv.performItemClick(lv.getChildAt(position), position, position);
    }

    /**
     * Clicks a button of the latest dialog by its platform id, then idles so the click's effects
     * have run.
     */
    private static void click(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    /** A card's share, edit and delete buttons all take the entry's id, so they are found by label. */
    private static void press(View card, int label) {
        ArrayList<View> found = new ArrayList<View>();
        card.findViewsWithText(found, card.getResources().getString(label), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Clicks the first view whose content description matches; the test fails here if the card
        // has none.
        found.get(0).performClick();
    }

    /**
     * Triggers the toolbar's done action directly, without opening the menu.
     */
    private static void clickDone(Activity edit) {
        ((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        idle();
    }

    /**
     * Returns an open writable helper; the caller must close it.
     */
    private DatabaseHelper db() {
        DatabaseHelper db = new DatabaseHelper(ctx);
        db.openWritableDatabase();
        return db;
    }

    /**
     * Reads all stored entries, whatever their pet or date, with the newest at index 0 as the
     * tests use it.
     */
    private List<PhotoDiary> entries() {
        DatabaseHelper db = new DatabaseHelper(ctx);
        db.openReadableDatabase();
        List<PhotoDiary> list = db.getPhotoDiaryList(null, -1, -1, -1, 0, 0);
        db.close();
        return list;
    }

    /**
     * try-with-resources closes the helper once the pet is created.
     */
    private int newPet(String name) {
        try (DatabaseHelper db = db()) { return db.createNewPet(name); }
    }

    /**
     * The file name prefix is "D" plus the title, so an image named prefix + "FL.jpg" in the
     * private directory belongs to this entry.
     */
    private int addEntry(String title, String note, long millis, int... petIds) {
        PhotoDiary pd = new PhotoDiary();
        pd.title = title;
        pd.note = note;
        pd.dateTimeInMils = millis;
        pd.fileNamePrefix = "D" + title;
        pd.petIdArray = petIds;
        try (DatabaseHelper db = db()) { return db.insertPhotDiary(pd); }
    }

    /**
     * Creates parent directories, then writes a 64 by 48 JPEG at quality 90 and closes the stream.
     */
    private static void writeImage(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Takes the next activity that from started, checks its class and builds it from that same
     * intent.
     */
    private <T extends Activity> T start(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return open(cls, next);
    }

    /**
     * setClass points the intent at the target activity before building it.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent.setClass(ctx, cls)).setup().get();
        idle();
        return a;
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void type(Activity a, int id, String text) { ((TextView) a.findViewById(id)).setText(text); }

    /**
     * Looks up through the window's decor view, so views anywhere in the activity are found.
     */
    private static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    private static String text(View parent, int id) { return ((TextView) parent.findViewById(id)).getText().toString(); }
}
