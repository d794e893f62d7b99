/*
 * Shows a form for creating, editing or duplicating a reminder tied to one or more pets, then
 * checks it and writes it to the database. onCreate reads the intent extras and binds the views
 * and their listeners. It loads every pet into three parallel arrays, then either fills the form
 * from a stored reminder or defaults it to now and the calling pet. The pickers and the pets
 * dialog update fields that saveEntry reads later. baseObj keeps the loaded values so
 * isContentChanged can compare them when the user leaves. Saving and leaving both end in
 * createCallingActivity, which starts the pet's reminder list or the main screen and finishes this
 * one.
 */
package net.talrozo.mypets.reminder;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.talrozo.mypets.MainActivity;
import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.Pet;
import net.talrozo.mypets.model.Reminder;
import net.talrozo.mypets.utils.DateUtil;
import net.talrozo.mypets.utils.StringUtil;

public class ReminderEditActivity extends AppCompatActivity {

    /**
     * Id of the reminder being edited. A value of 0 or less makes saveEntry insert a new row, and
     * after an insert it holds the id that insertReminder returned.
     */
    private int reminderId;
    /**
     * Pet the screen was opened for. When positive, that pet is ticked in advance, and leaving
     * goes back to its reminder list instead of the main screen.
     */
    private int petId;
    private String petName;
    /**
     * Date and time parts in Calendar form: month starts at 0 and hour runs 0–23. bindViews
     * replaces these first values with the current time, and fillIn replaces them with the stored
     * reminder's.
     */
    private int dayOfMonth = 0;
    private int month = -1;
    private int year = 0;
    private int hour = -1;
    private int minute = -1;

    /**
     * Notification time of day, 08:00 unless changed. saveEntry only copies it when the
     * notification type is above 0.
     */
    private int notificationHour = 8;
    private int notificationMinute = 0;

    /**
     * Chooses between the short and the long date format for every date label.
     */
    private boolean isSmallSize;

    /**
     * Filled by prepareAllPetArray. Index i means the same pet in all three arrays, and the ticked
     * flags are what saveEntry turns into the reminder's pet ids.
     */
    private boolean[] allCheckedPetIdArray;
    private int[] allPetIdArray;
    private String[] allPetNameArray;

    private TextView edtDate;
    private TextView edtTime;
    private TextView edtPets;
    private EditText edtTitle;
    private Spinner edtNotificationType;
    private TextView titleNotificationTime;
    private TextView edtNotificationTime;
    private Spinner edtRepeat;

    private TextView errPets;
    private TextView errTitle;

    /**
     * Snapshot of the loaded reminder that isContentChanged compares against. It stays null for a
     * new reminder, so leaving never asks to discard.
     */
    private Reminder baseObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reminder_edit);

        final Intent intent = getIntent();
        // Missing extras read as 0 or null, which mean no calling pet and a new reminder.
        petId = intent.getIntExtra("pet_id", 0);
        petName = intent.getStringExtra("pet_name");
        reminderId = intent.getIntExtra("reminder_id", 0);
        final boolean isDuplicate = intent.getBooleanExtra("reminder_duplicate", false);

        final Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            //get the action bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // With a pet name, the name becomes the title and the screen name moves to the
            // subtitle. Without one, the screen name is the title.
            if (!StringUtil.isEmpty(petName)) {
                getSupportActionBar().setTitle(petName);
                getSupportActionBar().setSubtitle(getString(R.string.activity_reminder) + (isDuplicate ? " (Duplicate)" : ""));
            } else {
                getSupportActionBar().setTitle(getString(R.string.activity_reminder));
                getSupportActionBar().setSubtitle(isDuplicate ? "Duplicate" : "");
            }

        }

        // If the resource lookup fails, the short date format is used.
        try {
            isSmallSize = getResources().getBoolean(R.bool.is_small_size);
        } catch (Resources.NotFoundException ex) {
            isSmallSize = true;
        }

        // Must run before any filling in, because it finds the views the later steps write to and
        // sets the date fields to the current time.
        bindViews();

        final DatabaseHelper db = new DatabaseHelper(this);
        db.openReadableDatabase();
        // The pet arrays must exist before fillIn or getPetIdIndex use them.
        prepareAllPetArray(db);

        if (reminderId > 0) {
            // If no reminder is found for the id, nothing is filled in and baseObj stays null.
            Reminder r = db.getReminder(reminderId);
            if (r != null)
                fillIn(r);
        } else {
            // New reminder: the labels show the current date and time, which matches the parts
            // bindViews has just stored.
            Calendar cal = Calendar.getInstance();
            edtDate.setText(isSmallSize ? DateUtil.getShortDateWithDay(cal.getTimeInMillis()) : DateUtil.getLongDateWithDay(cal.getTimeInMillis()));
            edtTime.setText(DateUtil.getTime24(cal.getTimeInMillis()));
            edtPets.setText(getString(R.string.none));
            // prepareAllPetArray has already ticked this pet. This block sets the label to the
            // pet's name and ticks it again; if the pet is not in the list, the label stays
            // "none".
            if (petId > 0) {
                String petNames = "";
                int petIdIndex = getPetIdIndex(petId);
                if (petIdIndex >= 0) {
                    petNames = allPetNameArray[petIdIndex];
                    allCheckedPetIdArray[petIdIndex] = true;
                }
                if (!StringUtil.isEmpty(petNames))
                    edtPets.setText(petNames);
            }

        }

        // Only reads happen here. saveEntry opens its own writable connection.
        db.close();

        // Duplicating keeps the loaded values but sets the id to -1. saveEntry then inserts a new
        // row, and isContentChanged, which only checks ids above 0, reports no change.
        if (isDuplicate) {
            reminderId = -1;
            baseObj.id = reminderId;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.edit_data, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                checkBeforeReturningHome();
                break;

            // The screen is left only when validation passes. Otherwise the error labels stay
            // visible and the form stays open.
            case R.id.action_done:
                boolean isSuccess = saveEntry();
                if (isSuccess) {
                    Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    createCallingActivity();
                }
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same discard check as the toolbar's up button.
        checkBeforeReturningHome();
    }

    private void bindViews() {

        edtDate = (TextView) findViewById(R.id.edt_date);
        edtTime = (TextView) findViewById(R.id.edt_time);
        edtPets = (TextView) findViewById(R.id.edt_pets);
        edtTitle = (EditText) findViewById(R.id.edt_title);
        edtNotificationType = (Spinner) findViewById(R.id.edt_notification_type);
        titleNotificationTime = (TextView) findViewById(R.id.title_notification_time);
        edtNotificationTime = (TextView) findViewById(R.id.edt_notification_time);
        edtRepeat = (Spinner) findViewById(R.id.edt_repeat);
        errTitle = (TextView) findViewById(R.id.err_title);
        errPets = (TextView) findViewById(R.id.err_pets);

        // Hides the title error once the title is non-empty. Only saveEntry shows it again.
        edtTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (!StringUtil.isEmpty(edtTitle))
                    errTitle.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!StringUtil.isEmpty(edtTitle))
                    errTitle.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton btnChoosePets = (ImageButton) findViewById(R.id.btn_choose_pets);
        btnChoosePets.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copy of the ticks taken before the dialog opens, so Cancel or dismissal can put
                // them back.
                final boolean[] checkedItems = allCheckedPetIdArray.clone();

                final AlertDialog.Builder builder = new AlertDialog.Builder(ReminderEditActivity.this);
                builder.setTitle(getString(R.string.select_pets_in_the_photo));
                // The dialog gets the live array and the listener below writes into it as well, so
                // ticks take effect at once and are undone only by Cancel or dismissal.
                builder.setMultiChoiceItems(allPetNameArray,
                        allCheckedPetIdArray,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int indexSelected,
                                                boolean isChecked) {
                                if (isChecked) {
                                    allCheckedPetIdArray[indexSelected] = true;

                                } else if (allCheckedPetIdArray[indexSelected]) {
                                    allCheckedPetIdArray[indexSelected] = false;

                                }
                            }
                        })
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                        // Rebuilds the comma-joined label in list order. For
                                        // example, names "Rex", "Tom", "Bo" with indexes 0 and 2
                                        // ticked give "Rex, Bo". With nothing ticked the label
                                        // shows "none", and the pets error waits until save.
                                        if (allCheckedPetIdArray != null && allCheckedPetIdArray.length > 0) {
                                            String petNames = "";
                                            for (int i = 0; i < allCheckedPetIdArray.length; i++) {
                                                if (allCheckedPetIdArray[i]) {
                                                    petNames += (StringUtil.isEmpty(petNames) ? "" : ", ") + allPetNameArray[i];
                                                }
                                            }

                                            if (!StringUtil.isEmpty(petNames)) {
                                                edtPets.setText(petNames);
                                                errPets.setVisibility(View.INVISIBLE);
                                            } else {
                                                edtPets.setText(getString(R.string.none));
                                            }

                                        }
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Puts back the ticks from before the dialog opened.
                                        allCheckedPetIdArray = checkedItems.clone();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Leaving with back or a touch outside undoes the ticks as Cancel
                                // does.
                                allCheckedPetIdArray = checkedItems.clone();
                            }
                        });
                builder.create();
                builder.show();
            }
        });

        // Sets the held date and time to the current minute. For an existing reminder, fillIn
        // overwrites these later.
        final Calendar cal = Calendar.getInstance(Locale.getDefault());
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);

        edtDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The picker opens on the held date. Both the picker and Calendar count months
                // from 0, so no conversion is needed.
                DatePickerDialog mDatePicker = new DatePickerDialog(ReminderEditActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int y, int m, int d) {
                        year = y;
                        month = m;
                        dayOfMonth = d;

                        // Calendar.set leaves the current time of day unchanged; only the date
                        // part is formatted.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year, month, dayOfMonth);
                        edtDate.setText(isSmallSize ? DateUtil.getShortDateWithDay(calendar.getTimeInMillis()) : DateUtil.getLongDateWithDay(calendar.getTimeInMillis()));

                    }
                }, year, month, dayOfMonth);
                mDatePicker.show();
            }
        });

        edtTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The final true asks for a 24-hour picker, which matches the 24-hour label
                // format.
                TimePickerDialog mTimePicker = new TimePickerDialog(ReminderEditActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int h, int m) {
                        hour = h;
                        minute = m;

                        Calendar calendar = Calendar.getInstance();
                        // The whole date is set so the formatter gets a real instant, even though
                        // only the time is shown.
                        calendar.set(year, month, dayOfMonth, hour, minute);
                        edtTime.setText(DateUtil.getTime24(calendar.getTimeInMillis()));

                    }
                }, hour, minute, true);
                mTimePicker.show();
            }
        });

        edtNotificationTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                TimePickerDialog mTimePicker = new TimePickerDialog(ReminderEditActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int h, int m) {
                        notificationHour = h;
                        notificationMinute = m;

                        // Zero-padded HH:mm. For example, 7 and 5 become "07:05".
                        String txt = String.format("%02d", notificationHour) + ":" + String.format("%02d", notificationMinute);
                        edtNotificationTime.setText(txt);

                    }
                }, notificationHour, notificationMinute, true);
                mTimePicker.show();
            }
        });

        // The position in this list is stored as notificationType, and fillIn selects by that
        // stored number. Index 0 is none, 1 is on the day, and 2 to 8 are one to seven days
        // before.
        final String[] NOTIFICATION_TYPE = new String[]{getString(R.string.none),
                getString(R.string.on_the_day_of_event),
                getString(R.string.one_day_before),
                getString(R.string.two_days_before),
                getString(R.string.three_days_before),
                getString(R.string.four_days_before),
                getString(R.string.five_days_before),
                getString(R.string.six_days_before),
                getString(R.string.seven_days_before)
        };

        ArrayAdapter<String> notificationTypeAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_selected, NOTIFICATION_TYPE);
        notificationTypeAdapter.setDropDownViewResource(R.layout.spinner_item);
        edtNotificationType.setAdapter(notificationTypeAdapter);
        edtNotificationType.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any real notification shows the time row with the held time. INVISIBLE hides it
                // but keeps its space in the layout.
                if (position > 0) {
                    edtNotificationTime.setVisibility(View.VISIBLE);
                    titleNotificationTime.setVisibility(View.VISIBLE);
                    String txt = String.format("%02d", notificationHour) + ":" + String.format("%02d", notificationMinute);
                    edtNotificationTime.setText(txt);

                } else {
                    edtNotificationTime.setVisibility(View.INVISIBLE);
                    titleNotificationTime.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // As with notifications, the position is stored as repeatType, with 0 meaning no repeat.
        final String[] REPEAT_TYPE = new String[]{getString(R.string.none),
                getString(R.string.daily),
                getString(R.string.weekly),
                getString(R.string.monthly),
                getString(R.string.yearly)
        };

        ArrayAdapter<String> repeatTypeAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_selected, REPEAT_TYPE);
        repeatTypeAdapter.setDropDownViewResource(R.layout.spinner_item);
        edtRepeat.setAdapter(repeatTypeAdapter);

    }

    /**
     * Copies a stored reminder into the form and the held fields, and builds baseObj from the same
     * values so later comparisons start with nothing changed.
     */
    private void fillIn(final Reminder r) {

        baseObj = new Reminder();
        // The id comes from reminderId, not from r, so onCreate can reset it when duplicating.
        baseObj.id = reminderId;

        edtDate.setText(isSmallSize ? DateUtil.getShortDateWithDay(r.dateTimeInMils) : DateUtil.getLongDateWithDay(r.dateTimeInMils));
        edtTime.setText(DateUtil.getTime24(r.dateTimeInMils));
        Calendar cal = Calendar.getInstance();
        // Splits the stored time into parts so the pickers, saveEntry and isContentChanged all
        // work from the same values.
        cal.setTimeInMillis(r.dateTimeInMils);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        baseObj.dateTimeInMils = r.dateTimeInMils;

        edtTitle.setText(r.title);
        baseObj.title = r.title;

        String petNames = "";
        // Ids of pets not in the loaded list are skipped for the label and the ticks, but baseObj
        // keeps the full stored array.
        if (r.petIdArray != null && r.petIdArray.length > 0) {
            for (int i = 0; i < r.petIdArray.length; i++) {
                int petId = r.petIdArray[i];
                int petIdIndex = getPetIdIndex(petId);
                if (petIdIndex >= 0) {
                    petNames += (StringUtil.isEmpty(petNames) ? "" : ", ") + allPetNameArray[petIdIndex];
                    allCheckedPetIdArray[petIdIndex] = true;
                }
            }
            baseObj.petIdArray = r.petIdArray;
        }

        if (!StringUtil.isEmpty(petNames)) {
            edtPets.setText(petNames);
        } else {
            edtPets.setText(getString(R.string.none));
        }

        // Selects by the stored index. Visibility is also set directly below, so the notification
        // time row matches right away.
        edtNotificationType.setSelection(r.notificationType);
        String txt = String.format("%02d", r.notificationHour) + ":" + String.format("%02d", r.notificationMinute);
        edtNotificationTime.setText(txt);
        notificationHour = r.notificationHour;
        notificationMinute = r.notificationMinute;
        edtRepeat.setSelection(r.repeatType);

        if (r.notificationType > 0) {
            edtNotificationTime.setVisibility(View.VISIBLE);
            titleNotificationTime.setVisibility(View.VISIBLE);

        } else {
            edtNotificationTime.setVisibility(View.INVISIBLE);
            titleNotificationTime.setVisibility(View.INVISIBLE);
        }

        baseObj.notificationType = r.notificationType;
        baseObj.notificationHour = r.notificationHour;
        baseObj.notificationMinute = r.notificationMinute;
        baseObj.repeatType = r.repeatType;
        // alarmId is kept so that saveEntry can carry it into updateReminder for an existing
        // reminder.
        baseObj.alarmId = r.alarmId;

    }

    /**
     * Builds three parallel arrays indexed alike: pet ids, names and checked flags. When there are
     * no pets, all three are empty, so the pets dialog opens with nothing to tick.
     */
    private void prepareAllPetArray(final DatabaseHelper db) {

        allPetIdArray = new int[0];
        allPetNameArray = new String[0];
        allCheckedPetIdArray = new boolean[0];

        // An empty or null list leaves the three empty arrays set above.
        List<Pet> list = db.getPetList(true);
        if (list != null && list.size() > 0) {
            allPetIdArray = new int[list.size()];
            allPetNameArray = new String[list.size()];
            allCheckedPetIdArray = new boolean[list.size()];
            for (int i = 0; i < list.size(); i++) {
                Pet p = list.get(i);
                // A null pet or one without a name leaves its slot at the defaults: id 0, null
                // name and unticked.
                if (p != null && !StringUtil.isEmpty(p.name)) {
                    allPetIdArray[i] = p.id;
                    allPetNameArray[i] = p.name;
                    // Ticks only the pet the screen was opened for, and only when that id is
                    // positive.
                    allCheckedPetIdArray[i] = petId > 0 && petId == p.id;
                }
            }

        }

    }

    /**
     * Linear search that returns the first index holding the id, or -1 when the id is absent or no
     * pets are loaded.
     */
    private int getPetIdIndex(final int petId) {
        int petIdIndex = -1;
        if (allPetIdArray != null && allPetIdArray.length > 0) {
            for (int index = 0; index < allPetIdArray.length; index++) {
                if (petId == allPetIdArray[index]) {
                    petIdIndex = index;
                    break;
                }
            }

        }

        return petIdIndex;
    }

    private boolean isContentChanged() {

        // Only a snapshot with an id above 0 is compared. New and duplicated reminders return
        // false, so leaving them never asks.
        if (baseObj != null && baseObj.id > 0) {
            // Titles are trimmed and compared without regard to case, so "Vet " and "vet" count as
            // the same. A blank stored title skips this check. The pet selection is never
            // compared.
            if (!StringUtil.isEmpty(baseObj.title) && (StringUtil.isEmpty(edtTitle)
                    || !baseObj.title.trim().equalsIgnoreCase(edtTitle.getText().toString().trim()))) {
                return true;

            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(baseObj.dateTimeInMils);

                // Compares the held date and time parts and the spinner positions with the
                // snapshot. The notification time counts only when the stored type is above 0.
                if (year != cal.get(Calendar.YEAR)
                        || month != cal.get(Calendar.MONTH)
                        || dayOfMonth != cal.get(Calendar.DAY_OF_MONTH)
                        || hour != cal.get(Calendar.HOUR_OF_DAY)
                        || minute != cal.get(Calendar.MINUTE)
                        || edtNotificationType.getSelectedItemPosition() != baseObj.notificationType
                        || (baseObj.notificationType > 0 && (baseObj.notificationHour != notificationHour
                        || baseObj.notificationMinute != notificationMinute))
                        || baseObj.repeatType != edtRepeat.getSelectedItemPosition()) {
                    return true;
                }

            }

        }

        return false;
    }

    private boolean saveEntry() {
        // Both checks run before returning, so both error labels can show at once.
        boolean isSuccess = true;

        if (StringUtil.isEmpty(edtTitle)) {
            errTitle.setVisibility(View.VISIBLE);
            isSuccess = false;
        }

        // Collects the ticked pet ids in pet list order.
        List<Integer> list = new ArrayList<>();
        if (allCheckedPetIdArray != null && allCheckedPetIdArray.length > 0) {
            for (int i = 0; i < allCheckedPetIdArray.length; i++) {
                if (allCheckedPetIdArray[i]) {
                    list.add(allPetIdArray[i]);
                }
            }
        }

        if (list.size() <= 0) {
            isSuccess = false;
            errPets.setVisibility(View.VISIBLE);
        }

        if (isSuccess) {
            final Reminder r = new Reminder();
            int[] petIdArray = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                petIdArray[i] = list.get(i);
            }
            r.petIdArray = petIdArray;

            r.title = edtTitle.getText().toString();

            Calendar cal = Calendar.getInstance(Locale.getDefault());
            // Calendar.set does not reset seconds or milliseconds, so those come from the moment
            // of saving.
            cal.set(year, month, dayOfMonth, hour, minute);
            r.dateTimeInMils = cal.getTimeInMillis();

            r.notificationType = edtNotificationType.getSelectedItemPosition();
            // When there is no notification, the hour and minute fields of the new Reminder are
            // not set here.
            if (r.notificationType > 0) {
                r.notificationHour = notificationHour;
                r.notificationMinute = notificationMinute;
            }

            r.repeatType = edtRepeat.getSelectedItemPosition();

            final DatabaseHelper db = new DatabaseHelper(ReminderEditActivity.this);
            db.openWritableDatabase();
            // An existing reminder keeps its id and alarmId. Otherwise the id returned by the
            // insert is stored, and for a duplicate (-1) this takes the insert path.
            if (reminderId > 0) {
                r.id = reminderId;
                r.alarmId = baseObj.alarmId;
                db.updateReminder(r);

            } else {
                reminderId = db.insertReminder(r);
            }

            db.close();

        }

        return isSuccess;
    }

    private void checkBeforeReturningHome() {

        // Asks before leaving only when isContentChanged reports a change. Keep editing just
        // closes the dialog, and Discard leaves without saving.
        if (isContentChanged()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.discard_change);
            alertDialogBuilder.setPositiveButton(R.string.keep_editing, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    createCallingActivity();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else {
            createCallingActivity();
        }

    }

    private void createCallingActivity() {
        // A positive petId means the screen was opened from a pet, so that pet's reminder list is
        // shown again.
        if (petId > 0) {
            createReminderActivity();
        } else {
            createMainActivity();
        }

    }

    private void createReminderActivity() {
        final Intent i = new Intent(ReminderEditActivity.this, ReminderActivity.class);
        // Passes the pet back so the reminder list opens for the same pet.
        i.putExtra("pet_id", petId);
        i.putExtra("pet_name", petName);
        startActivity(i);
        // finish removes this form from the back stack, so Back from the next screen does not
        // return to it.
        finish();

    }

    private void createMainActivity() {
        final Intent i = new Intent(ReminderEditActivity.this, MainActivity.class);
        // Sends a fixed destination value under "main_dest_fragment" for MainActivity to read,
        // then finishes this screen.
        i.putExtra("main_dest_fragment", 212);
        startActivity(i);
        finish();

    }

}
