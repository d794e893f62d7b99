/*
 * Shows one pet's profile as a screen of cards and routes the user to the screens that edit each
 * part. onCreate reads the pet id from the starting intent, and loadData opens the database once
 * and hands it to one prepare method per card. Each prepare method fills its views or shows a
 * placeholder text, then wires an edit button to the private startActivity. startActivity maps a
 * numeric request code to a detail screen, passes the pet's id and name with it, and finishes this
 * screen. The options menu renames, re-photographs or deletes the pet, and Back and Up both return
 * to MainActivity.
 */
package net.talrozo.mypets.summary;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import net.talrozo.mypets.MainActivity;
import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.details.GeneralInfoActivity;
import net.talrozo.mypets.details.HistoryActivity;
import net.talrozo.mypets.details.IdentificationActivity;
import net.talrozo.mypets.details.MedicalInfoActivity;
import net.talrozo.mypets.model.History;
import net.talrozo.mypets.model.Pet;
import net.talrozo.mypets.model.PhotoDiary;
import net.talrozo.mypets.model.Reminder;
import net.talrozo.mypets.model.WeightAndHeight;
import net.talrozo.mypets.photodiary.PhotoDiaryActivity;
import net.talrozo.mypets.photodiary.PhotoDiaryEditActivity;
import net.talrozo.mypets.reminder.ReminderActivity;
import net.talrozo.mypets.utils.DateUtil;
import net.talrozo.mypets.utils.ImageHelper;
import net.talrozo.mypets.utils.StringUtil;
import net.talrozo.mypets.weightandheight.WeightAndHeightActivity;


/**
 * Summary screen for a single pet whose id arrives as the "pet_id" intent extra. Every card is
 * rebuilt from the database in onCreate. Edits happen on other screens, so nothing here is
 * refreshed in place except the name and the header photo.
 */
public class SummaryActivity extends AppCompatActivity {

    /**
     * Passed to the database as the row limit for each history card; displayHistory has view slots
     * for exactly three rows, so raising this alone shows nothing more.
     */
    private static final int HISTORY_LIMIT = 3; // Only display the latest 3 entries
    /**
     * Created lazily for the photo chooser or the header image, or in onCreate when the activity
     * is being recreated. It must exist before onActivityResult arrives, because
     * handleImageChooserResult uses it without a null check.
     */
    private ImageHelper imageHelper;
    /**
     * Stays 0 when the extra is missing, and loadData then skips every card.
     */
    private int petId;
    /**
     * Set only from a non-empty database name or the rename dialog; it stays null otherwise and is
     * still passed on as the "pet_name" extra.
     */
    private String petName;
    /**
     * Filled by prepareGeneralInfo only for a positive birth date. It is sent only to the history
     * screen, and stays 0 when no birth date is known.
     */
    private long dateOfBirthInMils;
    /**
     * Chooses short date formats over long ones and is passed to the age formatter.
     */
    private boolean isSmallSize;
    /**
     * Looked up before loadData runs, because loadData and the rename dialog both set its title.
     */
    private CollapsingToolbarLayout mCollapsingToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lollipop and newer get the card-based layout and older versions a plain one. Both
        // layouts must define every view id looked up below, or findViewById returns null and the
        // card code throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.activity_summary_cardview);
        } else {
            setContentView(R.layout.activity_summary_oldview);
        }
        // A default of 0 leaves the screen empty rather than loading a pet, since loadData
        // requires an id above zero.
        petId = getIntent().getIntExtra("pet_id", 0);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.anim_toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show back button
        }
        try {
            // If the boolean resource is missing, the code falls back to the short date formats.
            isSmallSize = getResources().getBoolean(R.bool.is_small_size);
        } catch (Resources.NotFoundException ex) {
            isSmallSize = true;
        }
        mCollapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // The restore must happen before loadData, so that loadData reuses this helper instead of
        // creating a fresh one without the saved state.
        if (savedInstanceState != null) {
            // Recreated while the camera or gallery was open: the coming result needs a helper.
            imageHelper = new ImageHelper(this);
            imageHelper.restoreInstanceState(savedInstanceState);
        }
        loadData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The helper exists only after a photo was chosen or a header image was loaded, so there
        // may be no chooser state to keep.
        if (imageHelper != null) {
            imageHelper.saveInstanceState(outState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu offers rename, change photo and delete; each is handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.summary, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Up is treated like Back: both start MainActivity explicitly rather than just
            // finishing this screen.
            case android.R.id.home:
                createMainActivity();
                break;
            case R.id.action_change_pet_name:
                editPetName();
                break;
            case R.id.action_change_pet_photo:
                // Choosing a new photo is refused with a toast unless external storage reports
                // itself as mounted.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    // An existing helper is reused, so any state it already holds carries over to
                    // the new chooser run.
                    if (imageHelper == null) {
                        imageHelper = new ImageHelper(this);
                    }
                    imageHelper.createImageChooser();
                } else {
                    Toast.makeText(this, "External SD card not mounted", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_delete_this_pet:
                deletePet();
                break;
        }
        // The superclass result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default finish with an explicit start of MainActivity and the slide-down
        // exit used by createMainActivity.
        createMainActivity();
    }

    /**
     * When returned from image selection or camera
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // REQ_CAMERA and REQ_FILE share one handler, which passes the code on to ImageHelper. Any other
        // result is ignored.
        switch (requestCode) {
            case ImageHelper.REQ_CAMERA:
                handleImageChooserResult(requestCode, resultCode, intent);
                break;
            case ImageHelper.REQ_FILE:
                handleImageChooserResult(requestCode, resultCode, intent);
                break;
            default:
                break;
        }
    }

    /**
     * Handle image result from gallery or camera
     */
    private void handleImageChooserResult(int requestCode, int resultCode, Intent intent) {
        // The chooser result is forwarded to the helper even when the user cancelled; only the
        // save and display below depend on RESULT_OK.
        imageHelper.onImageChooserResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            try {
                // The database keeps only the prefix. Both this method and loadData append
                // TYPE_FULLSIZE to get the header file, so the two suffixes must stay equal.
                String resultFileNamePrefix = imageHelper.saveImage(ImageHelper.SCOPE_PROFILE); // Store the selected picture
                String fileName = imageHelper.getFileNameWithSuffix(resultFileNamePrefix, ImageHelper.TYPE_FULLSIZE);
                Bitmap bitmap = imageHelper.getImageBitmap(fileName);
                ImageView header = (ImageView) findViewById(R.id.header);
                header.setImageBitmap(bitmap);
                // Update DB file name - here it is the prefix only which will add suffix in 'load image' method
                DatabaseHelper db = new DatabaseHelper(this);
                db.openWritableDatabase();
                db.updatePetFileName(petId, resultFileNamePrefix);
                db.close();
            } catch (IOException e) {
                e.printStackTrace();
                // In case the image data is corrupted
                try {
                    TypedValue typedValue = new TypedValue();
                    // With resolveRefs set to true, typedValue.resourceId holds the theme's alert
                    // icon drawable, which the dialog uses as its icon.
                    getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
                    AlertDialog.Builder bld = new AlertDialog.Builder(this);
                    bld.setIcon(typedValue.resourceId);
                    bld.setMessage("Cannot save file!");
                    bld.setPositiveButton("Got it", null); // No action, just close the message
                    bld.create().show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses one readable connection for every card and closes it in finally. An exception in any
     * step is logged and stops the remaining cards, so the cards after the failing one keep their
     * layout defaults.
     */
    private void loadData() {
        if (petId > 0) {
            DatabaseHelper db = new DatabaseHelper(this);
            try {
                db.openReadableDatabase();
                Pet pet = db.getPet(petId);
                // An unknown id leaves every card untouched, including the placeholder texts and
                // the edit buttons.
                if (pet != null) {
                    // An empty name keeps the toolbar's existing title and leaves petName null.
                    if (!StringUtil.isEmpty(pet.name)) {
                        petName = pet.name;
                        mCollapsingToolbar.setTitle(petName);
                    }
                    // Show pet image
                    ImageView header = (ImageView) findViewById(R.id.header);
                    // A stored prefix gets the full-size suffix before loading. A null prefix or a
                    // missing file both fall back to the bundled default picture.
                    if (pet.fileNamePrefix != null) {
                        if (imageHelper == null) {
                            imageHelper = new ImageHelper(this);
                        }
                        try {
                            String fileName = imageHelper.getFileNameWithSuffix(pet.fileNamePrefix, ImageHelper.TYPE_FULLSIZE);
                            Bitmap bitmap = imageHelper.getImageBitmap(fileName);
                            header.setImageBitmap(bitmap);
                        } catch (FileNotFoundException e) {
                            header.setImageResource(R.drawable.default_fullsize_profile);
                        }
                    } else {
                        header.setImageResource(R.drawable.default_fullsize_profile);
                    }
                    // The three info sections come from the Pet object itself, and the other cards
                    // run their own queries on the open database. prepareGeneralInfo also records
                    // the birth date that the history cards later pass on.
                    prepareGeneralInfo(pet.generalInfo);
                    prepareIdentification(pet.identification);
                    prepareMedicalInfo(pet.medicalInfo);
                    preparePhotoDiary(db);
                    prepareReminder(db);
                    prepareWeightAndHeight(db);
                    prepareHistory(db);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                db.close();
            }
        }
    }

    /**
     * Views on this card are only ever made visible, never hidden. Any field left empty keeps its
     * layout visibility, and the placeholder text appears only when no field at all was shown.
     */
    private void prepareGeneralInfo(Pet.GeneralInfo generalInfo) {
        boolean hasData = false;
        if (generalInfo != null) {
            if (generalInfo.dateOfBirthInMils > 0)  {
                dateOfBirthInMils = generalInfo.dateOfBirthInMils;
            }
            // Brief info
            TextView briefInfo = (TextView) findViewById(R.id.general_info_card_gender_sterilization_breed);
            TextView dateOfBirth = (TextView) findViewById(R.id.general_info_card_dateofbirth);
            TextView dateAcquired = (TextView) findViewById(R.id.general_info_card_dateacquired);
            TextView age = (TextView) findViewById(R.id.general_info_card_age);
            TextView sireTitle = (TextView) findViewById(R.id.general_info_card_sire_title);
            TextView sireName = (TextView) findViewById(R.id.general_info_card_sire_name);
            TextView sireBreed = (TextView) findViewById(R.id.general_info_card_sire_breed);
            TextView dameTitle = (TextView) findViewById(R.id.general_info_card_dame_title);
            TextView dameName = (TextView) findViewById(R.id.general_info_card_dame_name);
            TextView dameBreed = (TextView) findViewById(R.id.general_info_card_dame_breed);
            // Each non-empty part ends with ". ", so gender "Male" and breed "Beagle" with no
            // sterilization value gives "Male. Beagle. ".
            String txt = "";
            if (!StringUtil.isEmpty(generalInfo.gender)) {
                txt = txt + generalInfo.gender + ". ";
            }
            if (!StringUtil.isEmpty(generalInfo.neuteredOrSpayed)) {
                txt = txt + generalInfo.neuteredOrSpayed + ". ";
            }
            if (!StringUtil.isEmpty(generalInfo.breed)) {
                txt = txt + generalInfo.breed + ". ";
            }
            // The trim check only matters if every part was empty; then the text is still "" and
            // the brief line stays hidden.
            if (!StringUtil.isEmpty(txt.trim())) {
                hasData = true;
                briefInfo.setText(txt);

                briefInfo.setVisibility(View.VISIBLE);
            }
            if (generalInfo.dateOfBirthInMils > 0) {
                hasData = true;
                // The label is followed by the date with its weekday, in the short form on small
                // screens and the long form otherwise. The age line takes the same size flag.
                String dob = getString(R.string.born_on) + " ";
                if (isSmallSize) {
                    dob += DateUtil.getShortDateWithDay(generalInfo.dateOfBirthInMils);
                } else {
                    dob += DateUtil.getLongDateWithDay(generalInfo.dateOfBirthInMils);
                }
                dateOfBirth.setText(dob);
                dateOfBirth.setVisibility(View.VISIBLE);
                age.setText(DateUtil.getAgeInShortFormat(generalInfo.dateOfBirthInMils, isSmallSize));
                age.setVisibility(View.VISIBLE);
            }
            if (generalInfo.dateAcquiredInMils > 0) {
                hasData = true;
                String acquired = getString(R.string.acquired_on) + " ";
                if (isSmallSize) {
                    acquired += DateUtil.getShortDateWithDay(generalInfo.dateAcquiredInMils);
                } else {
                    acquired += DateUtil.getLongDateWithDay(generalInfo.dateAcquiredInMils);
                }
                dateAcquired.setText(acquired);
                dateAcquired.setVisibility(View.VISIBLE);
            }
            // The sire heading appears when either the name or the breed exists, and each of the
            // two values then shows only if it is non-empty. The dame block below follows the same
            // rule.
            if (!StringUtil.isEmpty(generalInfo.sireName)
                || !StringUtil.isEmpty(generalInfo.sireBreed)) {
                hasData = true;
                sireTitle.setVisibility(View.VISIBLE);
                if (!StringUtil.isEmpty(generalInfo.sireName)) {
                    sireName.setText(generalInfo.sireName);
                    sireName.setVisibility(View.VISIBLE);
                }
                if (!StringUtil.isEmpty(generalInfo.sireBreed)) {
                    sireBreed.setText(generalInfo.sireBreed);
                    sireBreed.setVisibility(View.VISIBLE);
                }
            }
            if (!StringUtil.isEmpty(generalInfo.dameName)
                    || !StringUtil.isEmpty(generalInfo.dameBreed)) {
                hasData = true;
                dameTitle.setVisibility(View.VISIBLE);
                if (!StringUtil.isEmpty(generalInfo.dameName)) {
                    dameName.setText(generalInfo.dameName);
                    dameName.setVisibility(View.VISIBLE);
                }
                if (!StringUtil.isEmpty(generalInfo.dameBreed)) {
                    dameBreed.setText(generalInfo.dameBreed);
                    dameBreed.setVisibility(View.VISIBLE);
                }
            }
        }
        // hasData is true if any single line above was shown, so one filled field is enough to
        // hide the placeholder.
        if (!hasData) {
            TextView definition = (TextView) findViewById(R.id.general_info_definition);
            definition.setVisibility(View.VISIBLE);
        }
        ImageButton edtGeneralInfo = (ImageButton) findViewById(R.id.general_info_card_edit_button);
        edtGeneralInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 203 opens the general-info editor; see startActivity for the mapping.
                startActivity(203, false);
            }
        });
    }

    /**
     * Each identification field reveals its value and its title together, so a title never appears
     * without a value. The placeholder shows only when all four fields are empty or the section
     * object is null.
     */
    private void prepareIdentification(Pet.Identification identification) {
        boolean hasData = false;
        if (identification != null) {
            TextView microchipNo = (TextView) findViewById(R.id.identification_card_microchip);
            TextView licenseNo = (TextView) findViewById(R.id.identification_card_license);
            TextView color = (TextView) findViewById(R.id.identification_card_color);
            TextView markings = (TextView) findViewById(R.id.identification_card_markings);
            TextView microchipNoTitle = (TextView) findViewById(R.id.identification_card_microchip_title);
            TextView licenseNoTitle = (TextView) findViewById(R.id.identification_card_license_title);
            TextView colorTitle = (TextView) findViewById(R.id.identification_card_color_title);
            TextView markingsTitle = (TextView) findViewById(R.id.identification_card_markings_title);

            if (!StringUtil.isEmpty(identification.microchipNumber)) {
                hasData = true;
                microchipNo.setText(identification.microchipNumber);
                microchipNo.setVisibility(View.VISIBLE);
                microchipNoTitle.setVisibility(View.VISIBLE);
            }
            if (!StringUtil.isEmpty(identification.licenseNumber)) {
                hasData = true;
                licenseNo.setText(identification.licenseNumber);
                licenseNo.setVisibility(View.VISIBLE);
                licenseNoTitle.setVisibility(View.VISIBLE);
            }
            if (!StringUtil.isEmpty(identification.color)) {
                hasData = true;
                color.setText(identification.color);
                color.setVisibility(View.VISIBLE);
                colorTitle.setVisibility(View.VISIBLE);
            }
            if (!StringUtil.isEmpty(identification.markings)) {
                hasData = true;
                markings.setText(identification.markings);
                markings.setVisibility(View.VISIBLE);
                markingsTitle.setVisibility(View.VISIBLE);
            }
        }
        if (!hasData) {
            TextView definition = (TextView) findViewById(R.id.identification_definition);
            definition.setVisibility(View.VISIBLE);
        }
        ImageButton edtIdentification = (ImageButton) findViewById(R.id.identification_card_edit_button);
        edtIdentification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 204 opens the identification editor.
                startActivity(204, false);
            }
        });
    }

    /**
     * Allergies and medical conditions each live in their own layout, which is revealed as a whole
     * when its text is non-empty.
     */
    private void prepareMedicalInfo(Pet.MedicalInfo medicalInfo) {
        boolean hasData = false;
        if (medicalInfo != null) {
            TextView allergies = (TextView) findViewById(R.id.medical_info_card_allergies);
            TextView medicalContitions = (TextView) findViewById(R.id.medical_info_card_medical_conditions);

            if (!StringUtil.isEmpty(medicalInfo.allergies)) {
                hasData = true;
                allergies.setText(medicalInfo.allergies);
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.medical_info_card_allergies_layout);
                layout.setVisibility(View.VISIBLE);
            }
            if (!StringUtil.isEmpty(medicalInfo.medicalConditions)) {
                hasData = true;
                medicalContitions.setText(medicalInfo.medicalConditions);
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.medical_info_card_medical_conditions_layout);
                layout.setVisibility(View.VISIBLE);
            }
        }
        if (!hasData) {
            TextView definition = (TextView) findViewById(R.id.medical_info_definition);
            definition.setVisibility(View.VISIBLE);
        }
        ImageButton edtMedicalInfo = (ImageButton) findViewById(R.id.medical_info_card_edit_button);
        edtMedicalInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 205 opens the medical-info editor.
                startActivity(205, false);
            }
        });
    }

    /**
     * Shows only the most recent measurement returned for this pet. The placeholder appears only
     * when there is no record at all.
     */
    private void prepareWeightAndHeight(DatabaseHelper db) {
        TextView weightHeight = (TextView) findViewById(R.id.weight_height_card_details);
        WeightAndHeight wh = db.getRecentWeightAndHeight(petId);
        if (wh != null) {
            String txt = "";
            // Weight and height are each written as value, space, unit and a trailing space, and a
            // value of zero or less is left out. A record with neither value still shows an empty
            // line instead of the placeholder.
            if (wh.weight > 0) {
                txt += String.valueOf(wh.weight) + " " + wh.weightUom + " ";
            }
            if (wh.height > 0) {
                txt += String.valueOf(wh.height) + " " + wh.heightUom + " ";
            }
            weightHeight.setText(txt);
            weightHeight.setVisibility(View.VISIBLE);
        } else {
            TextView definition = (TextView) findViewById(R.id.weight_height_definition);
            definition.setVisibility(View.VISIBLE);
        }
        ImageButton edtWeightHeight = (ImageButton) findViewById(R.id.weight_height_card_edit_button);
        edtWeightHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 206 opens the weight and height screen.
                startActivity(206, false);
            }
        });
    }

    private void preparePhotoDiary(DatabaseHelper db) {
        // The column count from resources is passed among the query arguments, and the results are
        // shown one per numbered thumbnail view.
        int cols = getResources().getInteger(R.integer.summary_photo_diary_column);
        List<PhotoDiary> pdList = db.getPhotoDiaryList(new int[] {petId}, -1, -1, -1, cols, -1L);
        int size = pdList != null ? pdList.size() : 0;
        if (size > 0) {
            Bitmap bm = null;
            // A local helper is used here and does not touch the field used for the header photo.
            ImageHelper imageHelper = new ImageHelper(this);
            for (int i = 0; i < size; i++) {
                // Reset each time, so a missing file on one entry cannot show the previous entry's
                // bitmap.
                bm = null;
                try {
                    PhotoDiary pd = pdList.get(i);
                    // Thumbnails use TYPE_THUMBNAIL, while the header uses TYPE_FULLSIZE.
                    String fileName = imageHelper.getFileNameWithSuffix(pd.fileNamePrefix, ImageHelper.TYPE_THUMBNAIL);
                    bm = imageHelper.getImageBitmap(fileName);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // Thumbnail views are named photo1, photo2, ...
                String viewName = "photo" + (i + 1);
                // The view id is resolved by name at runtime. For example, the third entry, i = 2,
                // looks up "photo3"; a position without such a view is skipped by the null check.
                int id = getResources().getIdentifier(viewName, "id", getPackageName());
                ImageView photo = (ImageView) findViewById(id);
                if (photo != null) {
                    if (bm != null) {
                        photo.setImageBitmap(bm);
                    } else {
                        photo.setImageResource(R.drawable.default_thumbnail_diary);
                    }
                    photo.setVisibility(View.VISIBLE);
                }
            }

        } else {
            TextView definition = (TextView) findViewById(R.id.photo_diary_definition);
            definition.setVisibility(View.VISIBLE);
        }
        ImageButton edtPhotoDiary = (ImageButton) findViewById(R.id.photo_diary_card_edit_button);
        edtPhotoDiary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 210 opens the photo diary list.
                startActivity(210, false);
            }
        });
    }

    /**
     * Either shows the summarized reminders with an active bell icon, or the "none" text with an
     * empty bell. Both branches set every view's visibility, so the result does not depend on
     * layout defaults.
     */
    private void prepareReminder(DatabaseHelper db) {
        TextView noAlert = (TextView) findViewById(R.id.reminder_card_none);
        TextView alertTitle = (TextView) findViewById(R.id.reminder_card_title);
        ListView listView = (ListView) findViewById(R.id.list_reminder);
        ImageView icon = (ImageView) findViewById(R.id.reminder_card_icon);

        // Set dynamic data
        List<Reminder> data = db.getSummarizedReminderList(petId);
        if (data != null && data.size() > 0) {
            noAlert.setVisibility(View.GONE);
            alertTitle.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.ic_notifications_active_white_18dp);
            SummarizedReminderAdapter adapter = new SummarizedReminderAdapter(this, data);
            listView.setAdapter(adapter);

            // Workaround to auto adjust listview height to show all items necessary
            int numberOfItems = adapter.getCount();
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = adapter.getView(itemPos, null, listView);
                // measure(0, 0) measures each row with unspecified size. The list's height is then
                // set to the sum, so for three rows of 40 px the list becomes 120 px tall and
                // shows every row without scrolling inside its card.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

        } else {
            // Set default message
            noAlert.setVisibility(View.VISIBLE);
            alertTitle.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            icon.setImageResource(R.drawable.ic_notifications_none_white_18dp);
        }
        ImageButton edtReminder = (ImageButton) findViewById(R.id.reminder_card_edit_button);
        edtReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 212 opens the reminder screen.
                startActivity(212, false);
            }
        });
    }

    /**
     * The codes 207, 208 and 209 each name one history category in the database query. The same
     * codes select the card in displayHistory and are the request codes sent to the history
     * screen.
     */
    private void prepareHistory(DatabaseHelper db) {
        List<History> vaccinationList = db.getLatestHistoryList(petId, 207, HISTORY_LIMIT);
        displayHistory(vaccinationList, 207);
        List<History> medicationList = db.getLatestHistoryList(petId, 208, HISTORY_LIMIT);
        displayHistory(medicationList, 208);
        List<History> vetVisitList = db.getLatestHistoryList(petId, 209, HISTORY_LIMIT);
        displayHistory(vetVisitList, 209);

        ImageButton edtVaccination = (ImageButton) findViewById(R.id.vaccination_card_edit_button);
        edtVaccination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three history edit buttons go through the default branch of startActivity,
                // which opens the history screen with the birth date extra.
                startActivity(207, false);
            }
        });
        ImageButton edtMedication = (ImageButton) findViewById(R.id.medication_card_edit_button);
        edtMedication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(208, false);
            }
        });
        ImageButton edtVetVisit = (ImageButton) findViewById(R.id.vet_visit_card_edit_button);
        edtVetVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(209, false);
            }
        });
    }

    /**
     * Fills up to three fixed row slots of the card chosen by requestCode: list position 0 fills
     * slot 01, position 1 fills slot 02 and position 2 fills slot 03. A code other than 207, 208
     * or 209 changes nothing.
     */
    private void displayHistory(List<History> list, int requestCode) {

        // A null or empty list reveals the card's placeholder text instead of any row.
        if (list != null && list.size() >= 1) {
            History history = list.get(0);
            switch (requestCode) {
                case 207:
                    LinearLayout layout01 = (LinearLayout) findViewById(R.id.vaccination_card_01);
                    TextView date01 = (TextView) findViewById(R.id.vaccination_card_date_01);
                    TextView title01 = (TextView) findViewById(R.id.vaccination_card_title_01);
                    layout01.setVisibility(View.VISIBLE);
                    // Each row shows the date in digit form and the entry's title, and the slot's
                    // layout is made visible.
                    date01.setText(DateUtil.getDigitDate(history.dateInMils));
                    title01.setText(history.title);
                    break;
                case 208:
                    LinearLayout layout11 = (LinearLayout) findViewById(R.id.medication_card_01);
                    TextView date11 = (TextView) findViewById(R.id.medication_card_date_01);
                    TextView title11 = (TextView) findViewById(R.id.medication_card_title_01);
                    layout11.setVisibility(View.VISIBLE);
                    date11.setText(DateUtil.getDigitDate(history.dateInMils));
                    title11.setText(history.title);
                    break;
                case 209:
                    LinearLayout layout21 = (LinearLayout) findViewById(R.id.vet_visit_card_01);
                    TextView date21 = (TextView) findViewById(R.id.vet_visit_card_date_01);
                    TextView title21 = (TextView) findViewById(R.id.vet_visit_card_title_01);
                    layout21.setVisibility(View.VISIBLE);
                    date21.setText(DateUtil.getDigitDate(history.dateInMils));
                    title21.setText(history.title);
                    break;
                default:
                    break;
            }

            // The size checks are nested, so a list of two fills slots 01 and 02 and leaves 03 at
            // its layout default.
            if (list.size() > 1) {
                history = list.get(1);
                switch (requestCode) {
                    case 207:
                        LinearLayout layout02 = (LinearLayout) findViewById(R.id.vaccination_card_02);
                        TextView date02 = (TextView) findViewById(R.id.vaccination_card_date_02);
                        TextView title02 = (TextView) findViewById(R.id.vaccination_card_title_02);
                        layout02.setVisibility(View.VISIBLE);
                        date02.setText(DateUtil.getDigitDate(history.dateInMils));
                        title02.setText(history.title);
                        break;
                    case 208:
                        LinearLayout layout12 = (LinearLayout) findViewById(R.id.medication_card_02);
                        TextView date12 = (TextView) findViewById(R.id.medication_card_date_02);
                        TextView title12 = (TextView) findViewById(R.id.medication_card_title_02);
                        layout12.setVisibility(View.VISIBLE);
                        date12.setText(DateUtil.getDigitDate(history.dateInMils));
                        title12.setText(history.title);
                        break;
                    case 209:
                        LinearLayout layout22 = (LinearLayout) findViewById(R.id.vet_visit_card_02);
                        TextView date22 = (TextView) findViewById(R.id.vet_visit_card_date_02);
                        TextView title22 = (TextView) findViewById(R.id.vet_visit_card_title_02);
                        layout22.setVisibility(View.VISIBLE);
                        date22.setText(DateUtil.getDigitDate(history.dateInMils));
                        title22.setText(history.title);
                        break;
                    default:
                        break;
                }

                // Entries past the third are never displayed, which matches HISTORY_LIMIT.
                if (list.size() > 2) {
                    history = list.get(2);
                    switch (requestCode) {
                        case 207:
                            LinearLayout layout03 = (LinearLayout) findViewById(R.id.vaccination_card_03);
                            TextView date03 = (TextView) findViewById(R.id.vaccination_card_date_03);
                            TextView title03 = (TextView) findViewById(R.id.vaccination_card_title_03);
                            layout03.setVisibility(View.VISIBLE);
                            date03.setText(DateUtil.getDigitDate(history.dateInMils));
                            title03.setText(history.title);
                            break;
                        case 208:
                            LinearLayout layout13 = (LinearLayout) findViewById(R.id.medication_card_03);
                            TextView date13 = (TextView) findViewById(R.id.medication_card_date_03);
                            TextView title13 = (TextView) findViewById(R.id.medication_card_title_03);
                            layout13.setVisibility(View.VISIBLE);
                            date13.setText(DateUtil.getDigitDate(history.dateInMils));
                            title13.setText(history.title);
                            break;
                        case 209:
                            LinearLayout layout23 = (LinearLayout) findViewById(R.id.vet_visit_card_03);
                            TextView date23 = (TextView) findViewById(R.id.vet_visit_card_date_03);
                            TextView title23 = (TextView) findViewById(R.id.vet_visit_card_title_03);
                            layout23.setVisibility(View.VISIBLE);
                            date23.setText(DateUtil.getDigitDate(history.dateInMils));
                            title23.setText(history.title);
                            break;
                        default:
                            break;
                    }
                }
            }

        } else {
            switch (requestCode) {
                case 207:
                    TextView definition1 = (TextView) findViewById(R.id.vaccination_definition);
                    definition1.setVisibility(View.VISIBLE);
                    break;
                case 208:
                    TextView definition2 = (TextView) findViewById(R.id.medication_definition);
                    definition2.setVisibility(View.VISIBLE);
                    break;
                case 209:
                    TextView definition3 = (TextView) findViewById(R.id.vet_visit_definition);
                    definition3.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Overloads the framework startActivity with a request code that picks the target screen. The
     * code, pet id, pet name and forward flag always ride along. finish() then removes this
     * summary, so a later return shows a newly created summary loaded from the database.
     */
    private void startActivity(int requestCode, boolean isAutoForwardToNewEntry) {
        Intent intent;
        switch (requestCode) {
            case 203:
                intent = new Intent(this, GeneralInfoActivity.class);
                break;
            case 204:
                intent = new Intent(this, IdentificationActivity.class);
                break;
            case 205:
                intent = new Intent(this, MedicalInfoActivity.class);
                break;
            case 206:
                intent = new Intent(this, WeightAndHeightActivity.class);
                break;
            case 210:
                intent = new Intent(this, PhotoDiaryActivity.class);
                break;
            case 211:
                intent = new Intent(this, PhotoDiaryEditActivity.class);
                break;
            case 212:
                intent = new Intent(this, ReminderActivity.class);
                break;
            default:
                // Every code without its own case, including 207, 208 and 209, opens the history
                // screen. Only that screen receives the birth date, which is 0 when unknown.
                intent = new Intent(this, HistoryActivity.class);
                intent.putExtra("date_of_birth", dateOfBirthInMils);
                break;
        }
        intent.putExtra("request_code", requestCode);
        intent.putExtra("pet_id", petId);
        intent.putExtra("pet_name", petName);
        // All calls in this class pass false here.
        intent.putExtra("forward_to_new_entry", isAutoForwardToNewEntry);
        startActivity(intent);
        finish();
    }

    private void createMainActivity() {
        // A new MainActivity is started instead of returning to an existing one on the back stack.
        Intent myIntent = new Intent(this, MainActivity.class);
        startActivity(myIntent);
        // The incoming screen gets no animation, and this one leaves with the slide-down
        // animation.
        overridePendingTransition(0, R.anim.slide_down);
        // Finishes this screen, letting the support library run a return transition where the
        // platform supports one.
        supportFinishAfterTransition();
    }

    private void editPetName() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        CoordinatorLayout parent = (CoordinatorLayout) findViewById(R.id.layout_main);
        // The parent is passed only so the dialog view gets matching layout parameters; with
        // attachToRoot false it is not added to the screen.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_pet_name, parent, false);
        final EditText input = (EditText) view.findViewById(R.id.edt_pet_name);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(true)
                .setPositiveButton(getString(R.string.edit),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // AlertDialog closes after any button click, so an empty name
                                // shows the error toast and still closes the dialog.
                                if (!StringUtil.isEmpty(input)) {
                                    DatabaseHelper db = new DatabaseHelper(SummaryActivity.this);
                                    db.openWritableDatabase();
                                    // The database is written first; the field and the toolbar
                                    // title are updated only afterwards, so the title always
                                    // matches a name the database accepted.
                                    db.updatePetName(petId, input.getText().toString());
                                    db.close();
                                    petName = input.getText().toString();
                                    mCollapsingToolbar.setTitle(input.getText().toString());
                                    Toast.makeText(SummaryActivity.this,"Updated.", Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                } else {
                                    Toast.makeText(SummaryActivity.this,"Input name is empty. Cannot update.", Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Once the text field gains focus, the dialog window asks for the soft keyboard to stay
        // visible.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Asks for confirmation before deleting. A confirmed delete returns to MainActivity through
     * the same path as Back, so this screen never shows a deleted pet.
     */
    private void deletePet() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Delete this pet?");
        alertDialogBuilder.setMessage("All this pet's info will be deleted and unable to be recovered.");
        alertDialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // DELETE PET
                DatabaseHelper db = new DatabaseHelper(SummaryActivity.this);
                db.openWritableDatabase();
                // Only petId is passed, so any related rows are removed only as far as
                // DatabaseHelper.deletePet does it.
                db.deletePet(petId);
                db.close();
                createMainActivity();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
