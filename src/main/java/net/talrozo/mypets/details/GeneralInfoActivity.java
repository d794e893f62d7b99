/*
 * Edits a pet's general profile (gender, neutered or spayed, dates of birth and acquisition,
 * breed, and the sire's and dame's names and breeds) together with an optional birthday reminder.
 * onCreate reads the pet id, binds the views and their listeners, then fills them from the
 * database. The pickers keep chosen values in fields (editedDateOfBirth, editedDateAcquired,
 * notificationHour, notificationMinute); the displayed text is never parsed back. Leaving by up or
 * back runs saveData first, then opens SummaryActivity for the same pet. saveData updates or
 * inserts the general info, then creates, updates or deletes the birthday reminder.
 */
package net.talrozo.mypets.details;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.Pet;
import net.talrozo.mypets.model.Reminder;
import net.talrozo.mypets.summary.SummaryActivity;
import net.talrozo.mypets.utils.DateUtil;
import net.talrozo.mypets.utils.StringUtil;

public class GeneralInfoActivity extends AppCompatActivity {

    /**
     * Pet being edited, taken from the "pet_id" extra; it is 0 when the extra is absent.
     */
    private int petId;
    /**
     * Id of the pet's stored birthday reminder, set by fillIn or by the insert in saveData. A
     * value of 0 makes saveData insert a new reminder instead of loading and updating one.
     */
    private int reminderId;

    private RadioButton radioMale;
    private RadioButton radioFemale;
    private CheckBox edtNeuteredSpayed;
    private TextView edtDateOfBirth;
    private TextView edtDateAcquired;
    private EditText edtBreed;
    private EditText edtSireName;
    private EditText edtSireBreed;
    private EditText edtDameName;
    private EditText edtDameBreed;
    /**
     * Chosen dates as epoch millis at local midnight. A value of 0 means not set: the picker then
     * opens on today and saveData leaves the field unassigned.
     */
    private long editedDateOfBirth;
    private long editedDateAcquired;
    private CheckBox edtReminderEnable;
    private RelativeLayout layoutNotificationType;
    private Spinner edtNotificationType;
    private TextView titleNotificationTime;
    private TextView edtNotificationTime;
    /**
     * Reminder time shown and saved. It defaults to 08:00 until a stored reminder or the time
     * picker replaces it.
     */
    private int notificationHour = 8;
    private int notificationMinute = 0;

    /**
     * Chooses short or long date text wherever a date is displayed.
     */
    private boolean isSmallSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_info);

        //Get pet to edit
        Intent intent = getIntent();
        petId = intent.getIntExtra("pet_id", 0);
        String petName = intent.getStringExtra("pet_name");

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(petName);
            getSupportActionBar().setSubtitle(getString(R.string.card_header_general_info));
        }

        // The boolean resource can differ per screen configuration; if the lookup throws
        // NotFoundException, the short format is used.
        try {
            isSmallSize = this.getResources().getBoolean(R.bool.is_small_size);
        } catch (Resources.NotFoundException e) {
            isSmallSize = true;
        }

        // Views and listeners must exist before fillIn writes into them, because fillIn's
        // setChecked and setSelection calls rely on these listeners.
        bindViews();

        //Populate views with the database data
        DatabaseHelper db = new DatabaseHelper(this);
        db.openReadableDatabase();
        Pet.GeneralInfo generalInfo = db.getGeneralInfo(petId);
        // With no stored row for this pet, the views keep their layout defaults and the reminder
        // is not loaded either, so reminderId stays 0.
        if (generalInfo != null) {
            Reminder reminder = db.getBirthdayReminder(petId);
            fillIn(generalInfo, reminder);
        }
        db.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added here; the result of the superclass is returned unchanged.
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Saving before navigating means SummaryActivity reads the rows just written.
                saveData();
                return createSummaryActivity();

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        saveData();
        createSummaryActivity();
    }


    /**
     * Finishing this activity after starting the summary keeps it off the back stack. Returning
     * true marks the up press as handled.
     */
    private boolean createSummaryActivity() {
        Intent intent = new Intent(GeneralInfoActivity.this, SummaryActivity.class);
        intent.putExtra("pet_id", petId);
        startActivity(intent);
        finish();
        return true;
    }


    /**
     * Initialize views and their listeners
     */
    private void bindViews() {
        radioMale = (RadioButton) findViewById(R.id.radio_male);
        radioFemale = (RadioButton) findViewById(R.id.radio_female);
        edtNeuteredSpayed = (CheckBox) findViewById(R.id.edt_neutered_spayed);
        edtDateOfBirth = (TextView) findViewById(R.id.edt_dateofbirth);
        edtDateAcquired = (TextView) findViewById(R.id.edt_dateacquired);
        edtBreed = (EditText) findViewById(R.id.edt_breed);
        edtSireName = (EditText) findViewById(R.id.edt_sire_name);
        edtSireBreed = (EditText) findViewById(R.id.edt_sire_breed);
        edtDameName = (EditText) findViewById(R.id.edt_dame_name);
        edtDameBreed = (EditText) findViewById(R.id.edt_dame_breed);

        //Listener for both radio buttons
        RadioButton.OnCheckedChangeListener onRadioCheckedChangedListener =
                new RadioButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The two buttons are managed by hand: checking one unchecks the other.
                        // That unchecking fires this listener again with isChecked false, which
                        // does nothing, so the calls do not loop.
                        switch (buttonView.getId()) {
                            case R.id.radio_male: {
                                if (isChecked) {
                                    radioFemale.setChecked(false);
                                }
                                break;
                            }
                            case R.id.radio_female: {
                                if (isChecked) {
                                    radioMale.setChecked(false);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                };

        radioMale.setOnCheckedChangeListener(onRadioCheckedChangedListener);
        radioFemale.setOnCheckedChangeListener(onRadioCheckedChangedListener);

        //Show the date picker when user clicks the edit text
        edtDateOfBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the stored date, or on today when none has been chosen.
                Calendar oldDate = Calendar.getInstance();
                if (editedDateOfBirth > 0) {
                    oldDate.setTimeInMillis(editedDateOfBirth);
                }
                DatePickerDialog datePicker = new DatePickerDialog(GeneralInfoActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                // getInstance() carries the current time of day, so hour, minute,
                                // second and millisecond are cleared. The month arrives
                                // zero-based, e.g. 15 March 2020 comes in as (2020, 2, 15) and
                                // becomes local midnight of that day.
                                Calendar newDate = Calendar.getInstance();
                                newDate.set(year, monthOfYear, dayOfMonth);
                                newDate.set(Calendar.HOUR_OF_DAY, 0);
                                newDate.set(Calendar.MINUTE, 0);
                                newDate.set(Calendar.SECOND, 0);
                                newDate.set(Calendar.MILLISECOND, 0);

                                editedDateOfBirth = newDate.getTimeInMillis();
                                edtDateOfBirth.setText(isSmallSize ?
                                        DateUtil.getShortDateWithDay(editedDateOfBirth) :
                                        DateUtil.getLongDateWithDay(editedDateOfBirth));
                            }
                        }, oldDate.get(Calendar.YEAR),
                        oldDate.get(Calendar.MONTH),
                        oldDate.get(Calendar.DAY_OF_MONTH));
                // Cancelling or tapping outside leaves editedDateOfBirth and the text unchanged.
                datePicker.setCancelable(true);
                datePicker.setCanceledOnTouchOutside(true);
                datePicker.show();
            }
        });

        //Show the date picker when user clicks the edit text
        edtDateAcquired.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar oldDate = Calendar.getInstance();
                if (editedDateAcquired > 0) {
                    oldDate.setTimeInMillis(editedDateAcquired);
                }
                DatePickerDialog datePicker = new DatePickerDialog(GeneralInfoActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                // Same midnight normalisation as the date of birth, writing into
                                // editedDateAcquired instead.
                                Calendar newDate = Calendar.getInstance();
                                newDate.set(year, monthOfYear, dayOfMonth);
                                newDate.set(Calendar.HOUR_OF_DAY, 0);
                                newDate.set(Calendar.MINUTE, 0);
                                newDate.set(Calendar.SECOND, 0);
                                newDate.set(Calendar.MILLISECOND, 0);

                                editedDateAcquired = newDate.getTimeInMillis();
                                edtDateAcquired.setText(isSmallSize ?
                                        DateUtil.getShortDateWithDay(editedDateAcquired) :
                                        DateUtil.getLongDateWithDay(editedDateAcquired));

                            }
                        }, oldDate.get(Calendar.YEAR),
                        oldDate.get(Calendar.MONTH),
                        oldDate.get(Calendar.DAY_OF_MONTH));
                datePicker.setCancelable(true);
                datePicker.setCanceledOnTouchOutside(true);
                datePicker.show();
            }
        });

        edtReminderEnable  = (CheckBox) findViewById(R.id.edt_reminder_enable);
        layoutNotificationType  = (RelativeLayout) findViewById(R.id.layout_notification_type);
        edtNotificationType = (Spinner) findViewById(R.id.edt_notification_type);
        titleNotificationTime = (TextView) findViewById(R.id.title_notification_time);
        edtNotificationTime  = (TextView) findViewById(R.id.edt_notification_time);

        // Shows the notification section only while reminders are enabled. fillIn's
        // setChecked(true) also fires this, revealing the section for a stored reminder.
        edtReminderEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layoutNotificationType.setVisibility(View.VISIBLE);
                } else {
                    layoutNotificationType.setVisibility(View.GONE);
                }
            }
        });

        //Show the time picker when user clicks the edit text
        edtNotificationTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog mTimePicker;
                // The dialog starts at the current fields and runs in 24-hour mode (the final
                // true).
                mTimePicker = new TimePickerDialog(GeneralInfoActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker,
                                                  int selectedHour, int selectedMinute) {
                                // Stored in fields so that reopening the picker and saveData both
                                // see the last choice. The text is zero-padded, e.g. 9 and 5
                                // become "09:05".
                                notificationHour = selectedHour;
                                notificationMinute = selectedMinute;
                                String txt = String.format("%02d", notificationHour) +
                                        ":" + String.format("%02d", notificationMinute);
                                edtNotificationTime.setText(txt);
                            }
                        }, notificationHour, notificationMinute, true);
                mTimePicker.show();
            }
        });

        // An item's position in this array is what gets stored as notificationType: 0 none, 1 on
        // the day, 2 to 8 one to seven days before. Reordering it would change what stored
        // reminders mean on reload.
        String[] NOTIFICATION_TYPE = new String[]{
                getString(R.string.none),
                getString(R.string.on_the_day_of_event),
                getString(R.string.one_day_before),
                getString(R.string.two_days_before),
                getString(R.string.three_days_before),
                getString(R.string.four_days_before),
                getString(R.string.five_days_before),
                getString(R.string.six_days_before),
                getString(R.string.seven_days_before)
        };
        ArrayAdapter<String> notificationTypeAdapter = new ArrayAdapter<>(
                this, R.layout.spinner_item_selected, NOTIFICATION_TYPE);
        notificationTypeAdapter.setDropDownViewResource(R.layout.spinner_item);
        edtNotificationType.setAdapter(notificationTypeAdapter);
        edtNotificationType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any choice other than none shows the time row and redraws its text from the
                // current hour and minute fields.
                if (position > 0) {
                    edtNotificationTime.setVisibility(View.VISIBLE);
                    titleNotificationTime.setVisibility(View.VISIBLE);
                    String txt = String.format("%02d", notificationHour) +
                            ":" + String.format("%02d", notificationMinute);
                    edtNotificationTime.setText(txt);
                } else {
                    edtNotificationTime.setVisibility(View.GONE);
                    titleNotificationTime.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Populate views with the database data
     */
    private void fillIn(Pet.GeneralInfo generalInfo, Reminder reminder) {
        // Both buttons are cleared first. Gender matches case-insensitively, and any other value
        // leaves neither checked.
        radioMale.setChecked(false);
        radioFemale.setChecked(false);
        if (!StringUtil.isEmpty(generalInfo.gender)) {
            if (generalInfo.gender.equalsIgnoreCase("Male")) {
                radioMale.setChecked(true);
            } else if (generalInfo.gender.equalsIgnoreCase("Female")) {
                radioFemale.setChecked(true);
            }
        }

        // Any non-empty stored value checks the box; the stored wording is rebuilt from gender by
        // saveData.
        if (!StringUtil.isEmpty(generalInfo.neuteredOrSpayed)) {
            edtNeuteredSpayed.setChecked(true);
        }

        // Zero or negative stored dates leave the layout's text in place, and the picker will open
        // on today.
        editedDateOfBirth = generalInfo.dateOfBirthInMils;
        if (editedDateOfBirth > 0) {
            edtDateOfBirth.setText(isSmallSize ?
                    DateUtil.getShortDateWithDay(editedDateOfBirth) :
                    DateUtil.getLongDateWithDay(editedDateOfBirth));
        }

        editedDateAcquired = generalInfo.dateAcquiredInMils;
        if (editedDateAcquired > 0) {
            edtDateAcquired.setText(isSmallSize ?
                    DateUtil.getShortDateWithDay(editedDateAcquired) :
                    DateUtil.getLongDateWithDay(editedDateAcquired));
        }

        if (!StringUtil.isEmpty(generalInfo.breed)) {
            edtBreed.setText(generalInfo.breed);
        }

        if (!StringUtil.isEmpty(generalInfo.sireName)) {
            edtSireName.setText(generalInfo.sireName);
        }

        if (!StringUtil.isEmpty(generalInfo.sireBreed)) {
            edtSireBreed.setText(generalInfo.sireBreed);
        }

        if (!StringUtil.isEmpty(generalInfo.dameName)) {
            edtDameName.setText(generalInfo.dameName);
        }

        if (!StringUtil.isEmpty(generalInfo.dameBreed)) {
            edtDameBreed.setText(generalInfo.dameBreed);
        }

        // The reminder is applied only when it has a positive id. Hour and minute are set before
        // setSelection, so the spinner listener formats the stored time whenever it fires.
        if (reminder != null && reminder.id > 0) {
            reminderId = reminder.id;
            notificationHour = reminder.notificationHour;
            notificationMinute = reminder.notificationMinute;
            edtNotificationType.setSelection(reminder.notificationType);

            String txt = String.format("%02d", reminder.notificationHour) +
                    ":" + String.format("%02d", reminder.notificationMinute);
            edtNotificationTime.setText(txt);

            // Checking the box fires its listener, which makes the notification type section
            // visible.
            edtReminderEnable.setChecked(true);
        }
    }

    /**
     * Save or update the database with the user provided data
     */
    private void saveData() {
        // Each field is assigned below only when its view holds a value; otherwise it keeps
        // whatever getInstance() supplied.
        Pet.GeneralInfo generalInfo = Pet.GeneralInfo.getInstance();

        if (radioMale.isChecked()) {
            generalInfo.gender = "Male";
        } else if (radioFemale.isChecked()) {
            generalInfo.gender = "Female";
        }

        // The wording follows gender: Male gives "Neutered", Female gives "Spayed", and no gender
        // gives "Neutered/Spayed". An unchecked box leaves the field unassigned.
        if (edtNeuteredSpayed.isChecked()) {
            if (!StringUtil.isEmpty(generalInfo.gender)) {
                switch (generalInfo.gender) {
                    case "Male": {
                        generalInfo.neuteredOrSpayed = "Neutered";
                        break;
                    }
                    case "Female": {
                        generalInfo.neuteredOrSpayed = "Spayed";
                        break;
                    }
                }
            } else {
                generalInfo.neuteredOrSpayed = "Neutered/Spayed";
            }
        }

        if (editedDateOfBirth > 0) {
            generalInfo.dateOfBirthInMils = editedDateOfBirth;
        }

        if (editedDateAcquired > 0) {
            generalInfo.dateAcquiredInMils = editedDateAcquired;
        }

        // Uses the StringUtil.isEmpty overload that takes the EditText itself.
        if (!StringUtil.isEmpty(edtBreed)) {
            generalInfo.breed = edtBreed.getText().toString();
        }

        if (!StringUtil.isEmpty(edtSireName)) {
            generalInfo.sireName = edtSireName.getText().toString();
        }

        if (!StringUtil.isEmpty(edtSireBreed)) {
            generalInfo.sireBreed = edtSireBreed.getText().toString();
        }

        if (!StringUtil.isEmpty(edtDameName)) {
            generalInfo.dameName = edtDameName.getText().toString();
        }

        if (!StringUtil.isEmpty(edtDameBreed)) {
            generalInfo.dameBreed = edtDameBreed.getText().toString();
        }


        Reminder reminder = null;
        DatabaseHelper db = new DatabaseHelper(this);
        db.openWritableDatabase();
        // Update is tried first. When no row changed (the first save for this pet returns 0), a
        // new row is inserted.
        int updatedRows = db.updateGeneralInfo(petId, generalInfo);
        if (updatedRows <= 0) {
            db.insertGeneralInfo(petId, generalInfo);
        }

        // The stored reminder is reloaded so that fields not set below carry over into the update.
        if (reminderId > 0) {
            reminder = db.getReminder(reminderId);
        }

        // A reminder requires both a date of birth and the checkbox, and it is dated at that
        // birth-date midnight. Hour and minute are copied only when a type other than none is
        // chosen.
        if (editedDateOfBirth > 0 && edtReminderEnable.isChecked()) {
            if (reminder == null) {
                reminder = new Reminder();
            }
            reminder.title = "_BIRTHDAY_";
            reminder.dateTimeInMils = editedDateOfBirth;
            reminder.notificationType = edtNotificationType.getSelectedItemPosition();
            if (reminder.notificationType > 0) {
                reminder.notificationHour = notificationHour;
                reminder.notificationMinute = notificationMinute;
            }
            reminder.repeatType = 4;
            reminder.petIdArray = new int[]{petId};
            // A loaded reminder (positive id) is updated. Otherwise a new one is inserted, and its
            // returned id is kept so a later save from this screen updates it instead of inserting
            // again.
            if (reminder.id > 0) {
                db.updateReminder(reminder);
            } else {
                reminderId = db.insertReminder(reminder);
            }
        } else if (reminderId > 0 && reminder != null && reminder.alarmId > 0) {
            db.deleteReminder(reminderId, reminder.alarmId);
        }

        db.close();
    }

}
