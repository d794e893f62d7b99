/*
 * Robolectric tests that drive the pet screens through their views, the same way a user would.
 * Static helpers seed rows through DatabaseHelper, launch activities, click views and read their
 * text. Each test writes its rows before it builds the activity that shows them, because a screen
 * loads its data during setup. next() takes the next intent that an activity started, checks it,
 * and launches the target with that same intent, so screen hops chain together. After a test
 * finishes an activity, its rows are read back from the database, and alarms are counted on the
 * AlarmManager shadow.
 */
package net.talrozo.mypets.summary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.design.widget.*;
import android.view.View;
import android.widget.*;
import java.io.*;
import java.util.*;
import net.talrozo.mypets.MainActivity;
import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.details.*;
import net.talrozo.mypets.model.*;
import net.talrozo.mypets.reminder.ReminderEditActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The pet jobs as a user runs them (the add-pet test holds the premium lock), then delete cascade and age text. */
@RunWith(RobolectricTestRunner.class)
public class PetsTest {

    /**
     * Runs the work posted to the main looper. Dialogs, adapters and click handlers can post work
     * there, so the tests call this before reading results.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Builds a new helper on the application context each time. Every caller must close the helper
     * it gets back.
     */
    static DatabaseHelper db() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.openWritableDatabase();
        return db;
    }

    /**
     * A birth of zero or less stores no general-info row, which leaves the pet with no age. The
     * Tom pets in the age and summary tests depend on this.
     */
    static int addPet(String name, long birth) {
        DatabaseHelper db = db();
        int id = db.createNewPet(name);
        if (birth > 0) {
            Pet.GeneralInfo gi = Pet.GeneralInfo.getInstance();
            gi.dateOfBirthInMils = birth;
            db.insertGeneralInfo(id, gi);
        }
        db.close();
        return id;
    }

    /**
     * Moves back n units from now, so a negative n gives a future time. For example, ago(DATE, -3)
     * is three days ahead.
     */
    static long ago(int field, int n) {
        Calendar c = Calendar.getInstance();
        c.add(field, -n);
        return c.getTimeInMillis();
    }

    /**
     * Joins the view texts with "|", so "Rex" and "2 years" give "Rex|2 years". The bar is skipped
     * while the text so far is still empty, so an empty first view makes the second view's text
     * appear with no bar.
     */
    static String text(Activity a, int... ids) {
        String s = "";
        for (int id : ids) s += (s.isEmpty() ? "" : "|") + ((TextView) a.findViewById(id)).getText();
        return s;
    }

    /**
     * Looks up a view id by its resource name at run time, which lets the card loops build names
     * like "weight_height_card_edit_button". getIdentifier returns 0 for an unknown name.
     */
    static int id(Activity a, String name) { return a.getResources().getIdentifier(name, "id", a.getPackageName()); }
    static void click(Activity a, int... ids) { for (int id : ids) a.findViewById(id).performClick(); }
    static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }
    static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }
    static Drawable image(View v, int id) { return ((ImageView) v.findViewById(id)).getDrawable(); }
    /**
     * Works only when the ImageView holds a BitmapDrawable; any other drawable makes the cast
     * throw.
     */
    static int width(View v, int id) { return ((BitmapDrawable) image(v, id)).getBitmap().getWidth(); }
    /**
     * Each call builds a new MainActivity through the full lifecycle, so the result shows the
     * database as it is now.
     */
    static MainActivity home() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
    /**
     * Runs pending work first, so a dialog shown from posted work is already the latest one.
     */
    static Dialog alert() { idle(); return ShadowDialog.getLatestDialog(); }
    /**
     * Clicks the positive button, then runs pending work so the dialog's action has finished
     * before any assertion.
     */
    static void press(Dialog d) { d.findViewById(android.R.id.button1).performClick(); idle(); }

    static int alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().size();
    }

    static String title(Activity a) {
        return ((CollapsingToolbarLayout) a.findViewById(R.id.collapsing_toolbar)).getTitle().toString();
    }

    /**
     * The add button opens a dialog. Its decor view is returned so the tests can find the submenu
     * items inside it.
     */
    static View openSubMenu(MainActivity main) {
        click(main, R.id.fab_add);
        return alert().getWindow().getDecorView();
    }

    /**
     * Runs pending work so the grid has laid out its children. getChildAt(0) is null when the grid
     * shows no pets.
     */
    static View firstCard(MainActivity main) {
        idle();
        return ((GridView) main.findViewById(R.id.list_pet)).getChildAt(0);
    }

    /**
     * Each call takes one queued intent off the shadow activity, so two screen hops need two
     * calls. A missing intent fails with a NullPointerException. Passing the intent on to
     * buildActivity keeps extras such as pet_id.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        click(from, button);
        return next(from, type);
    }

    /**
     * Opens the summary for one pet by putting the pet_id extra on the launching intent.
     */
    static SummaryActivity summary(int petId) {
        return Robolectric.buildActivity(SummaryActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SummaryActivity.class).putExtra("pet_id", petId)).setup().get();
    }

    /**
     * Clicking the field opens a DatePickerDialog. Calendar months are 0-based and so are
     * updateDate's months, so the month passes straight through.
     */
    static void pickDate(Activity a, int id, long date) {
        click(a, id);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        press(d);
    }

    @Test
    public void homeListsPetsAndGreysOutSubMenuItemsUntilAPetExists() {
        MainActivity main = home();
        assertTrue(shown(main, R.id.no_pet));
        View menu = openSubMenu(main);
        assertTrue(menu.findViewById(R.id.submenu_reminder_title).getAlpha() < 0.5f);
        menu.findViewById(R.id.submenu_reminder).performClick();
        menu.findViewById(R.id.submenu_photo_diary).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // A birth exactly two years back gives "2 years" with no month part.
        addPet("Rex", ago(Calendar.YEAR, 2));
        main = home();
        View card = firstCard(main);
        assertEquals("Rex|2 years", text(main, R.id.pet_name, R.id.pet_age));
        assertEquals(R.drawable.default_thumbnail_profile, shadowOf(image(card, R.id.pet_image)).getCreatedFromResId());
        openSubMenu(main).findViewById(R.id.submenu_reminder).performClick();
        next(main, ReminderEditActivity.class);

        // A new home activity, so the grid click below starts the only intent queued on it.
        main = home();
        GridView grid = (GridView) main.findViewById(R.id.list_pet);
        // Passing the adapter's item id makes the grid call its item-click listener as a real tap
        // would.
        grid.performItemClick(firstCard(main), 0, grid.getAdapter().getItemId(0));
        assertEquals("Rex", title(next(main, SummaryActivity.class)));
    }

    @Test
    public void addPetAsksForANameAndWithoutPremiumOnlyTheFirstIsListedAndAddingIsLocked() {
        MainActivity main = home();
        openSubMenu(main).findViewById(R.id.submenu_pet).performClick();
        Dialog dialog = alert();
        // Pressing OK with an empty name leaves the dialog open and puts the error on the input
        // layout.
        press(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Pet's name is required", ((TextInputLayout) dialog.findViewById(R.id.layout_input)).getError());
        ((EditText) dialog.findViewById(R.id.edt_pet_name)).setText("Rex");
        press(dialog);
        assertFalse(dialog.isShowing());
        assertEquals("Rex", title(next(main, SummaryActivity.class)));

        // Ben goes straight into the database. Without premium the home list keeps a single item,
        // and that item's text is "Rex".
        addPet("Ben", 0);
        main = home();
        ListAdapter pets = ((GridView) main.findViewById(R.id.list_pet)).getAdapter();
        assertEquals("1 Rex", pets.getCount() + " " + pets.getItem(0));
        View menu = openSubMenu(main);
        // Once a pet exists, the add-pet icon becomes a cart icon. Tapping it shows the purchase
        // toast, and the latest dialog has no name field, so no name prompt opened.
        assertEquals(R.drawable.ic_my_pets_shopping_cart_black_48dp,
                shadowOf(image(menu, R.id.submenu_pet_icon)).getCreatedFromResId());
        menu.findViewById(R.id.submenu_pet).performClick();
        assertEquals(main.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertNull(alert().findViewById(R.id.edt_pet_name));
    }

    @Test
    public void summaryFillsEveryCardAndItsButtonsOpenTheirScreens() {
        int petId = addPet("Rex", ago(Calendar.YEAR, 3));
        DatabaseHelper db = db();
        // Loop i runs 1 to 5 and dates each row 6 - i days back, so i = 1 is five days ago and i =
        // 5 is today. The first four history rows use code 207 and the fifth uses 209.
        for (int i = 1; i <= 5; i++) {
            WeightAndHeight wh = new WeightAndHeight();
            History h = History.VetVisit.getInstance();
            wh.petId = h.petId = petId;
            wh.dateInMils = h.dateInMils = ago(Calendar.DATE, 6 - i);
            wh.weight = i; wh.weightUom = "kg"; h.title = "Shot " + i;
            db.insertWeightAndHeight(wh);
            db.insertHistory(h, i < 5 ? 207 : 209);
        }
        PhotoDiary pd = new PhotoDiary();
        Reminder r = new Reminder();
        pd.petIdArray = r.petIdArray = new int[] {petId};
        pd.dateTimeInMils = r.dateTimeInMils = System.currentTimeMillis();
        r.title = "Walk";
        db.insertPhotDiary(pd);
        db.insertReminder(r);
        db.close();

        SummaryActivity s = summary(petId);
        assertEquals("Rex", title(s));
        // The weight card shows the newest weight, 5.0 kg. The 207 rows fill the vaccination card
        // newest first, with "Shot 4" in slot 01 and "Shot 2" in slot 03. The single 209 row fills
        // the vet-visit card.
        assertEquals("3 years|5.0 kg |Shot 4|Shot 2|Shot 5", text(s, R.id.general_info_card_age,
                R.id.weight_height_card_details, R.id.vaccination_card_title_01, R.id.vaccination_card_title_03, R.id.vet_visit_card_title_01));
        // One photo-diary row shows only the first photo slot. The medication card has no rows, so
        // it shows its placeholder text.
        assertTrue(shown(s, R.id.photo1) && !shown(s, R.id.photo2) && shown(s, R.id.medication_definition));
        assertEquals(1, ((ListView) s.findViewById(R.id.list_reminder)).getAdapter().getCount());
        // Each name is the prefix of the card's view ids, and the list order matches the expected
        // screens string below.
        String[] cards = {"general_info", "identification", "medical_info", "weight_height", "photo_diary",
                "reminder", "vaccination", "medication", "vet_visit"};
        String screens = "";
        for (String card : cards) {
            click(s, id(s, card + "_card_edit_button"));
            Intent intent = shadowOf(s).getNextStartedActivity();
            // The regex strips the package and the word Activity. For example,
            // "...details.GeneralInfoActivity" becomes "GeneralInfo", and the pet_id extra is
            // added after it. The expected 1 holds because Rex is the first pet row in this test's
            // database.
            screens += intent.getComponent().getClassName().replaceAll(".*\\.|Activity", "") + intent.getIntExtra("pet_id", 0) + " ";
        }
        assertEquals("GeneralInfo1 Identification1 MedicalInfo1 WeightAndHeight1 PhotoDiary1 Reminder1 History1 History1 History1 ",
                screens);

        // Tom has no rows at all. Every card shows its placeholder, and the reminder card uses its
        // own "none" view.
        s = summary(addPet("Tom", 0));
        for (String card : cards) {
            String placeholder = card.equals("reminder") ? "reminder_card_none" : card + "_definition";
            assertTrue(shown(s, id(s, placeholder)));
        }
        // The up arrow and the back button both lead back to MainActivity.
        shadowOf(s).clickMenuItem(android.R.id.home);
        next(s, MainActivity.class);
        s = summary(petId);
        s.onBackPressed();
        next(s, MainActivity.class);
    }

    /**
     * Serves the content URI the test hands back as a gallery pick. Every query returns a one-row
     * cursor whose DATA column holds path, so code that turns the URI into a file path reaches the
     * test JPEG. The write methods do nothing.
     */
    public static class Picked extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; it must be set before the pick
         * result is delivered.
         */
        static String path;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            c.addRow(new Object[] {path});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void renameChangePhotoAndDeleteThePet() throws Exception {
        int petId = addPet("Rex", 0);
        SummaryActivity s = summary(petId);
        shadowOf(s).clickMenuItem(R.id.action_change_pet_name);
        // Confirming the rename with an empty field shows a toast and keeps the old name.
        press(alert());
        assertEquals("Input name is empty. Cannot update.", ShadowToast.getTextOfLatestToast());
        shadowOf(s).clickMenuItem(R.id.action_change_pet_name);
        ((EditText) alert().findViewById(R.id.edt_pet_name)).setText("Max");
        press(alert());
        assertEquals("Max", title(s));

        File picked = new File(s.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 60×40 JPEG, so a width of 60 later shows that this exact image was loaded.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Picked.path = picked.getPath();
        Robolectric.setupContentProvider(Picked.class, "picker.test");
        // Marks external storage as mounted, because the pet images are written under its
        // MyPets/Images folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(s).clickMenuItem(R.id.action_change_pet_photo);
        Intent intent = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, intent.getAction());
        // Delivers the result as if the picker had returned this URI.
        shadowOf(s).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker.test/1")));
        assertEquals(60, width(s.getWindow().getDecorView(), R.id.header));
        DatabaseHelper db = db();
        Pet pet = db.getPet(petId);
        db.close();
        assertEquals("Max", pet.name);
        File dir = new File(Environment.getExternalStorageDirectory(), "MyPets/Images");
        // The pet's stored file prefix, followed by FL and TH, names the two image files the photo
        // change writes.
        File[] files = {new File(dir, pet.fileNamePrefix + "FL.jpg"), new File(dir, pet.fileNamePrefix + "TH.jpg")};
        assertTrue(files[0].exists() && files[1].exists());
        // The home card image is 480 pixels wide, while the picked source is 60.
        assertEquals(480, width(firstCard(home()), R.id.pet_image));
        // Confirming the delete removes both image files and returns to a home screen with no
        // pets.
        shadowOf(s).clickMenuItem(R.id.action_delete_this_pet);
        press(alert());
        assertTrue(shown(next(s, MainActivity.class), R.id.no_pet));
        assertFalse(files[0].exists() || files[1].exists());
    }

    @Test
    public void aPhotoTakenWhileTheSummaryIsRecreatedIsStillSaved() throws Exception {
        ActivityController<SummaryActivity> c = Robolectric.buildActivity(SummaryActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), SummaryActivity.class).putExtra("pet_id", addPet("Rex", 0))).setup();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPackageManager pm = shadowOf(c.get().getPackageManager());
        // Turning on the camera feature and adding a resolvable capture activity makes the
        // change-photo dialog offer a camera option.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "test.camera";
        pm.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(c.get()).clickMenuItem(R.id.action_change_pet_photo);
        ListView items = ((android.support.v7.app.AlertDialog) alert()).getListView();
        items.performItemClick(items.getChildAt(0), 0, 0); // Take photo
        // The capture intent's EXTRA_OUTPUT URI is where the camera should write. The test writes
        // the JPEG there itself, standing in for the camera app.
        Intent shoot = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        try (FileOutputStream out = new FileOutputStream(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Recreating destroys and rebuilds the activity before the result comes in. The new
        // instance gets null data, so it can only find the photo through an output path that
        // survived recreation; the 60 width proves it did.
        SummaryActivity s = c.recreate().get();
        shadowOf(s).receiveResult(shoot, Activity.RESULT_OK, null);
        assertEquals(60, width(s.getWindow().getDecorView(), R.id.header));
    }

    @Test
    public void generalInfoIsSavedShownAndKeepsABirthdayReminder() {
        int petId = addPet("Rex", 0);
        GeneralInfoActivity g = open(summary(petId), R.id.general_info_card_edit_button, GeneralInfoActivity.class);
        click(g, R.id.radio_female, R.id.edt_neutered_spayed);
        // Twenty-seven months back gives "2 years 3 months".
        pickDate(g, R.id.edt_dateofbirth, ago(Calendar.MONTH, 27));
        // GregorianCalendar months are 0-based, so 4 is May, which the card shows as "Sunday, 10
        // May 2020".
        pickDate(g, R.id.edt_dateacquired, new GregorianCalendar(2020, 4, 10).getTimeInMillis());
        type(g, R.id.edt_breed, "Beagle");
        type(g, R.id.edt_sire_name, "Duke");
        type(g, R.id.edt_dame_breed, "Collie");
        click(g, R.id.edt_reminder_enable);
        ((Spinner) g.findViewById(R.id.edt_notification_type)).setSelection(2);
        // Lets the spinner's selection callback run before the time is picked.
        idle();
        click(g, R.id.edt_notification_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        press(time);
        g.onBackPressed();

        SummaryActivity s = next(g, SummaryActivity.class);
        assertEquals("Female. Spayed. Beagle. |2 years 3 months|Acquired on Sunday, 10 May 2020|Duke|Collie",
                text(s, R.id.general_info_card_gender_sterilization_breed, R.id.general_info_card_age,
                        R.id.general_info_card_dateacquired, R.id.general_info_card_sire_name,
                        R.id.general_info_card_dame_breed));
        assertTrue(shown(s, R.id.general_info_card_dateofbirth));
        DatabaseHelper db = db();
        Reminder r = db.getBirthdayReminder(petId);
        db.close();
        assertEquals("2 4 9:30", r.notificationType + " " + r.repeatType + " " + r.notificationHour + ":" + r.notificationMinute);
        // Saving with the reminder enabled schedules exactly one alarm.
        assertEquals(1, alarms());

        g = open(s, R.id.general_info_card_edit_button, GeneralInfoActivity.class);
        assertTrue(((RadioButton) g.findViewById(R.id.radio_female)).isChecked());
        // Reopening the form loads the saved values, and the time is shown as "09:30".
        assertEquals("Beagle|09:30", text(g, R.id.edt_breed, R.id.edt_notification_time));
        // Turning the reminder off and leaving deletes both the birthday reminder row and its
        // alarm.
        click(g, R.id.edt_reminder_enable);
        shadowOf(g).clickMenuItem(android.R.id.home);
        next(g, SummaryActivity.class);
        db = db();
        assertNull(db.getBirthdayReminder(petId));
        db.close();
        assertEquals(0, alarms());
    }

    @Test
    public void identificationAndMedicalInfoAreSavedAndShown() {
        int petId = addPet("Rex", 0);
        IdentificationActivity ident = open(summary(petId), R.id.identification_card_edit_button, IdentificationActivity.class);
        type(ident, R.id.edt_microchip, "985");
        type(ident, R.id.edt_license, "L-7");
        type(ident, R.id.edt_color, "Brown");
        type(ident, R.id.edt_markings, "White paw");
        // Back saves identification; the medical screen is then left with the up arrow, and both
        // paths save.
        ident.onBackPressed();
        MedicalInfoActivity med = open(next(ident, SummaryActivity.class), R.id.medical_info_card_edit_button, MedicalInfoActivity.class);
        type(med, R.id.edt_allergies, "Pollen");
        type(med, R.id.edt_medical_conditions, "Asthma");
        shadowOf(med).clickMenuItem(android.R.id.home);
        SummaryActivity s = next(med, SummaryActivity.class);
        assertEquals("985|L-7|Brown|White paw|Pollen|Asthma", text(s, R.id.identification_card_microchip,
                R.id.identification_card_license, R.id.identification_card_color, R.id.identification_card_markings,
                R.id.medical_info_card_allergies, R.id.medical_info_card_medical_conditions));

        ident = open(s, R.id.identification_card_edit_button, IdentificationActivity.class);
        assertEquals("985|L-7|Brown|White paw", text(ident, R.id.edt_microchip, R.id.edt_license, R.id.edt_color, R.id.edt_markings));
        // The medical values load both from the summary returned by the edit screen and from a
        // newly built summary.
        med = open(summary(petId), R.id.medical_info_card_edit_button, MedicalInfoActivity.class);
        assertEquals("Pollen|Asthma", text(med, R.id.edt_allergies, R.id.edt_medical_conditions));
    }

    @Test
    public void deletingAPetTakesItsRowsAndWhatNoOtherPetShares() throws Exception {
        // Rex gets a birth date so that a general-info row exists and must be deleted with him.
        int gone = addPet("Rex", ago(Calendar.YEAR, 1)), kept = addPet("Tom", 0);
        File dir = new File(Environment.getExternalStorageDirectory(), "MyPets/Images");
        dir.mkdirs();
        // The names are the diary prefixes D0 and D1 followed by TH. D0 belongs to a diary only
        // Rex uses, and D1 to one he shares with Tom.
        File own = new File(dir, "D0TH.jpg"), shared = new File(dir, "D1TH.jpg");
        assertTrue(own.createNewFile() && shared.createNewFile());
        DatabaseHelper db = db();
        db.insertIdentification(gone, Pet.Identification.getInstance());
        db.insertMedicalInfo(gone, Pet.MedicalInfo.getInstance());
        WeightAndHeight wh = new WeightAndHeight();
        History h = History.VetVisit.getInstance();
        wh.petId = h.petId = gone;
        db.insertWeightAndHeight(wh);
        // Stores the same history object once under each of the codes 207, 208 and 209.
        for (int code = 207; code <= 209; code++) db.insertHistory(h, code);
        // Slots 0 and 1 hold the diary ids, and slots 2 and 3 the reminder ids, in loop order.
        int[] ids = new int[4];
        for (int i = 0; i < 2; i++) {
            PhotoDiary pd = new PhotoDiary();
            Reminder r = new Reminder();
            pd.petIdArray = r.petIdArray = i == 0 ? new int[] {gone} : new int[] {gone, kept};
            pd.fileNamePrefix = "D" + i;
            r.title = "Vet";
            r.dateTimeInMils = ago(Calendar.DATE, -3);
            r.notificationType = 1;
            ids[i] = db.insertPhotDiary(pd);
            ids[i + 2] = db.insertReminder(r);
        }
        db.close();
        SummaryActivity s = summary(gone);
        // Opening the summary leaves two alarms for the two future reminders.
        assertEquals(2, alarms());
        shadowOf(s).clickMenuItem(R.id.action_delete_this_pet);
        press(alert());

        db = db();
        // Concatenation prints a null row as "null". The three history counts are joined with no
        // space, so "000" means none is left in any code.
        assertEquals("null null null null 0 000", db.getPet(gone) + " " + db.getGeneralInfo(gone) + " "
                + db.getIdentification(gone) + " " + db.getMedicalInfo(gone) + " " + db.getWeightAndHeightList(gone).size()
                + " " + db.getHistoryList(gone, 207).size() + db.getHistoryList(gone, 208).size() + db.getHistoryList(gone, 209).size());
        // Rows owned only by Rex are gone. The shared rows stay, with Rex removed from their pet
        // id arrays.
        assertTrue(db.getPhotoDiary(ids[0]) == null && db.getReminder(ids[2]) == null);
        assertArrayEquals(new int[] {kept}, db.getPhotoDiary(ids[1]).petIdArray);
        assertArrayEquals(new int[] {kept}, db.getReminder(ids[3]).petIdArray);
        db.close();
        db.openReadableDatabase(); // a closed helper opens again
        // Tom is the only pet left.
        assertEquals(1, db.getNumberOfPets());
        db.close();
        // Only the image of the diary that Rex alone used is deleted. The shared reminder keeps
        // one alarm.
        assertFalse(own.exists());
        assertTrue(shared.exists());
        assertEquals(1, alarms());
    }

    @Test
    public void ageTextGivesTheTwoLargestWholeUnitsSinceBirth() {
        // A pet with no birth date shows no age line at all.
        assertFalse(shown(summary(addPet("Tom", 0)), R.id.general_info_card_age));
        // Each pair is a Calendar field and an amount to go back. For example, MONTH 13 gives "1
        // year 1 month", and DATE 5 has no larger unit, so it gives "5 days".
        int[][] births = {{Calendar.DATE, 1}, {Calendar.DATE, 5}, {Calendar.MONTH, 13}, {Calendar.MONTH, 26}};
        String ages = "";
        // Each age comes from a new pet and its own summary. Every entry ends with a bar, so the
        // expected string has a trailing bar.
        for (int[] b : births) ages += text(summary(addPet("Rex", ago(b[0], b[1]))), R.id.general_info_card_age) + "|";
        assertEquals("1 day|5 days|1 year 1 month|2 years 2 months|", ages);
    }
}
