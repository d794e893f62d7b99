/*
 * Shows a form for adding, editing or duplicating one history entry of a pet, and writes it to the
 * database. The launching intent supplies the entry id, pet id, request code and duplicate flag.
 * onCreate resets the date fields, then bindViews wires the date picker, title check and buttons,
 * and loadData fills the form from the stored entry. The year, month and dayOfMonth fields are
 * shared by loading, the date picker and saveData, which turns them into a midnight timestamp.
 * Saving needs a non-empty title and picks the History subtype from the request code; it returns
 * the saved id to the caller with result 1, while closing or going back returns result 2.
 */
package net.talrozo.mypets.details;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.History;
import net.talrozo.mypets.utils.DateUtil;
import net.talrozo.mypets.utils.StringUtil;

public class HistoryEditActivity extends AppCompatActivity {

    /**
     * Id of the entry being edited; zero or less means a new entry, and a duplicate sets it to -1
     * so saveData inserts instead of updating.
     */
    private int historyId;
    /**
     * Owner pet id, taken from the intent but replaced by the stored entry's pet id when an
     * existing entry is loaded.
     */
    private int petId;
    /**
     * Selects the entry kind: 207, 208 and 209 map to vaccination, medication and vet-visit
     * entries in saveData. Only 209 shows the vet field and its suggestions, and the code is also
     * passed to every database call.
     */
    private int requestCode;
    /**
     * Picks the short or long date format for the date text, and is set to true when the resource
     * is missing.
     */
    private boolean isSmallSize;

    private TextView edtDate;
    private AutoCompleteTextView edtVet;
    private EditText edtTitle;
    private EditText edtDescription;

    private TextView errTitle;

    /**
     * Selected date parts in Calendar terms, so month is zero-based; -1 means not yet set.
     */
    protected int dayOfMonth;
    protected int month;
    protected int year;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_edit);

        // Get the passed history, pet and request data
        Intent intent = getIntent();
        // Missing extras fall back to zero, which for historyId means a new entry.
        historyId = intent.getIntExtra("history_id", 0);
        petId = intent.getIntExtra("pet_id", 0);
        requestCode = intent.getIntExtra("request_code", 0);
        boolean isDuplicate = intent.getBooleanExtra("history_duplicate", false);

        // Check whether the small-size layout is in use
        try {
            isSmallSize = getResources().getBoolean(R.bool.is_small_size);
        } catch (Resources.NotFoundException nfe) {
            isSmallSize = true;
        }

        // Set default year, month, day of month
        dayOfMonth = -1;
        month = -1;
        year = -1;

        // bindViews must run before loadData, which writes into the views it binds; the -1 values
        // make bindViews fill in today's date first.
        bindViews();
        loadData();

        // Set the title of the activity according to the requested action
        TextView title = (TextView) findViewById(R.id.title_activity);
        // The title is chosen after loadData, so a duplicate is first loaded from the source
        // entry's id and only then has historyId cleared.
        if (isDuplicate) {
            // Set default id in case of adding when history id is available
            historyId = -1;
            title.setText(getString(R.string.action_context_menu_duplicate));
        } else {
            if (historyId > 0) {
                title.setText(R.string.action_context_menu_edit);
            } else {
                title.setText(R.string.action_add);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Going back sets result code 2 with no data, the same as the close button, and saves
        // nothing.
        setResult(2);
        finish();
    }

    // Bind the UI views
    private void bindViews() {

        edtDate = (TextView) findViewById(R.id.edt_date);
        edtVet = (AutoCompleteTextView) findViewById(R.id.edt_vet);
        edtTitle = (EditText) findViewById(R.id.edt_title);
        errTitle = (TextView) findViewById(R.id.err_title);
        edtDescription = (EditText) findViewById(R.id.edt_description);

        // Default date is current.
        Calendar cal = Calendar.getInstance();
        // Always true on this path because onCreate sets year to -1 first; loadData later
        // overwrites these values for an existing entry.
        if (year < 0) {
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        }

        // Init the date picker dialog
        edtDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The dialog is built on each click from the current fields, so it opens on the
                // loaded or last chosen date.
                DatePickerDialog mDatePicker = new DatePickerDialog(HistoryEditActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int selectedYear,
                                                  int selectedMonth, int selectedDay) {

                                // Stores the chosen parts for saveData and the next dialog, then
                                // shows the date; selectedMonth is zero-based, so picking the 5th
                                // of March gives month 2.
                                year = selectedYear;
                                month = selectedMonth;
                                dayOfMonth = selectedDay;

                                Calendar cal = Calendar.getInstance();
                                cal.set(year, month, dayOfMonth);

                                edtDate.setText(isSmallSize ?
                                        DateUtil.getShortDateWithDay(cal.getTimeInMillis()) :
                                        DateUtil.getLongDateWithDay(cal.getTimeInMillis()));
                            }
                        }, year, month, dayOfMonth);
                mDatePicker.show();
            }
        });

        // Hide the error message for title
        edtTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            // This method is called to notify you that, within $s,
            // the $count characters beginning at $start have just replaced old text that had length $before.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only hides the error once the title is non-empty; showing it again is left to
                // checkData on save.
                if (!StringUtil.isEmpty(edtTitle))
                    errTitle.setVisibility(View.INVISIBLE);
            }

            // This method is called to notify you that, somewhere within $s,
            // the text has been changed.
            public void afterTextChanged(Editable s) {
                if (!StringUtil.isEmpty(edtTitle))
                    errTitle.setVisibility(View.INVISIBLE);
            }
        });

        // Show veterinary name according to the request code
        if (requestCode == 209) {
            LinearLayout layoutVet = (LinearLayout) findViewById(R.id.layout_vet);
            layoutVet.setVisibility(View.VISIBLE);
        }

        ImageButton btnClose = (ImageButton) findViewById(R.id.btn_back);
        ImageButton btnSave = (ImageButton) findViewById(R.id.btn_done);

        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(2);
                finish();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While the title is empty nothing is saved and the activity stays open with the
                // error shown.
                if (checkData()) {
                    // saveData returns the new or edited entry's id, so the list can scroll to it.
                    historyId = saveData();

                    Intent data = new Intent();
                    // The id is -1 when the request code matched no entry kind, because saveData
                    // then writes nothing.
                    data.putExtra("history_id", historyId);
                    // Return to the parent activity with result code 1
                    setResult(1, data);
                    finish();
                }
            }
        });
    }

    // Load data from the database
    private void loadData() {

        // One read-only connection serves both the entry lookup and the vet list, and it is closed
        // at the end of the method.
        DatabaseHelper db = new DatabaseHelper(this);
        db.openReadableDatabase();

        // Load history details
        Calendar calendar = Calendar.getInstance();
        // For a duplicate, historyId still holds the source entry's id here, so that entry's
        // fields are copied into the form.
        if (historyId > 0) {
            History history = db.getHistory(historyId, requestCode);
            if (history != null) {
                // Saving then uses the stored entry's pet, not the pet id passed in the intent.
                petId = history.petId;

                // A stored date of zero or less leaves the calendar at now and keeps today's date
                // from bindViews, so the shown date and the date fields stay in step.
                if (history.dateInMils > 0) {
                    calendar.setTimeInMillis(history.dateInMils);
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                }

                // Fill in the title and description
                if (!StringUtil.isEmpty(history.title)) edtTitle.setText(history.title);
                if (!StringUtil.isEmpty(history.description)) edtDescription.setText(history.description);
                // Fill in the veterinary data
                if (history instanceof History.VetVisit) {
                    if (!StringUtil.isEmpty(((History.VetVisit) history).vetName))
                        edtVet.setText(((History.VetVisit) history).vetName);
                }
            }
        } else {
            // Default date is current
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        }

        // Show the initial date
        edtDate.setText(isSmallSize ?
                DateUtil.getShortDateWithDay(calendar.getTimeInMillis()) :
                DateUtil.getLongDateWithDay(calendar.getTimeInMillis()));

        // Load veterinarian names
        if (requestCode == 209) {
            // When the database returns no vet names, no adapter or touch handler is set and the
            // field stays plain text.
            String[] vets = db.getVetArray();
            if (vets != null && vets.length > 0) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        this, android.R.layout.simple_list_item_1, vets);
                edtVet.setAdapter(adapter);
                edtVet.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Pressing focuses the field and releasing opens the whole suggestion list
                        // even before anything is typed; returning false lets the view handle the
                        // touch as usual.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                edtVet.setFocusable(true);
                                edtVet.requestFocus();
                                break;

                            case MotionEvent.ACTION_UP:
                                edtVet.showDropDown();
                                break;
                        }
                        return false;
                    }
                });
            }
        }
        db.close();
    }


    // Check input data and return true if input is valid
    // Otherwise return false
    private boolean checkData() {
        // Only the title is required; the date, vet and description may be empty.
        boolean result = true;
        if (StringUtil.isEmpty(edtTitle)) {
            errTitle.setVisibility(View.VISIBLE);
            result = false;
        }
        return result;
    }

    // Get inserted data and add to the history
    private int saveData() {

        // The stored time is local midnight of the chosen day; without zeroing the fields, the
        // current time of day from getInstance would be kept.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        History instance = null;
        // An unknown request code leaves instance null, so nothing is written and -1 is returned.
        switch (requestCode) {
            case 207:
                instance = History.getInstance(History.Vaccination.class); break;
            case 208:
                instance = History.getInstance(History.Medication.class); break;
            case 209:
                instance = History.getInstance(History.VetVisit.class);
                if (instance != null) {
                    // An empty vet name is not copied, so vetName keeps whatever value getInstance
                    // gave it.
                    if (!StringUtil.isEmpty(edtVet))
                        ((History.VetVisit) instance).vetName = edtVet.getText().toString();
                }
                break;
        }

        // The edited entry's id on update, -1 when nothing is saved.
        int newId = -1;

        if (instance != null) {
            instance.dateInMils = calendar.getTimeInMillis();
            // Empty title or description fields are likewise left as the new instance holds them.
            if (!StringUtil.isEmpty(edtTitle))
                instance.title = edtTitle.getText().toString();
            if (!StringUtil.isEmpty(edtDescription))
                instance.description = edtDescription.getText().toString();
            instance.petId = petId;

            DatabaseHelper db = new DatabaseHelper(this);
            db.openWritableDatabase();
            // A positive id updates that row and returns the same id. Otherwise the id from
            // insertHistory is returned, which also covers duplicates whose id was set to -1.
            if (historyId > 0) {
                instance.id = historyId;
                db.updateHistory(instance, requestCode);
                newId = historyId;
            } else {
                newId = db.insertHistory(instance, requestCode);
            }
            db.close();
        }

        return newId;
    }
}
