/*
 * Records one dated weight-and-height entry for a pet and stores it through DatabaseHelper.
 * onCreate reads the pet id and the small-screen resource flag, then bindViews wires up the date
 * picker, the two unit spinners and the close and save buttons. The date fields and unit strings
 * are shared state: the listeners write them and saveData reads them at save time. On save,
 * checkData runs first. Valid input is inserted and returned with result code 1, with the new row
 * id under "weight_height_id"; invalid input or closing returns code 2 with no data.
 */
package net.talrozo.mypets.weightandheight;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.WeightAndHeight;
import net.talrozo.mypets.utils.DateUtil;
import net.talrozo.mypets.utils.StringUtil;

public class WeightAndHeightEditActivity extends AppCompatActivity {

    /**
     * The spinners show these arrays in order, and the selected position indexes back into them.
     * The strings must also match the cases in WeightAndHeightRVAdapter.convertToDefaultUOM, or
     * the trend comparison sees -1 for that unit.
     */
    private String[] UNIT_WEIGHT = { "kg.", "g.", "lb." };
    private String[] UNIT_HEIGHT = { "cm.", "in.", "ft." };

    private int petId;
    /**
     * The date chosen for the entry, starting at today. The month is zero-based, as Calendar.MONTH
     * returns it and DatePickerDialog expects it.
     */
    private int dayOfMonth;
    private int monthOfYear;
    private int year;

    private TextView edtDate;
    private EditText edtWeight;
    private EditText edtHeight;
    /**
     * Set only by the spinner listeners; saveData reads these fields rather than the spinners
     * themselves.
     */
    private String weightUom;
    private String heightUom;

    private boolean isSmallSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_weight_height_edit);

        // Falls back to 0 when the caller passes no "pet_id" extra.
        petId = getIntent().getIntExtra("pet_id", 0);

        //check if small/tall screen
        try {
            // If the boolean resource is missing, the code uses the short date format.
            isSmallSize = getResources().getBoolean(R.bool.is_small_size);
        } catch (Resources.NotFoundException e) {
            isSmallSize = true;
        }

        bindViews();
    }

    private void bindViews() {
        ImageButton btnClose;
        ImageButton btnSave;

        edtDate = (TextView) findViewById(R.id.edt_date);
        edtWeight = (EditText) findViewById(R.id.edt_weight);
        edtHeight = (EditText) findViewById(R.id.edt_height);
        Spinner edtWeightUom = (Spinner) findViewById(R.id.edt_weight_uom);
        Spinner edtHeightUom = (Spinner) findViewById(R.id.edt_height_uom);

        Calendar cal = Calendar.getInstance();
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        monthOfYear = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        // Today's date is shown before any pick; onDateSet repeats the same short/long format
        // choice.
        edtDate.setText(isSmallSize ? DateUtil.getShortDateWithDay(cal.getTimeInMillis()) : DateUtil.getLongDateWithDay(cal.getTimeInMillis()));
        edtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the stored date, so reopening it shows the last pick rather
                // than today.
                DatePickerDialog mDatePicker = new DatePickerDialog(WeightAndHeightEditActivity.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedYear, int selectedMonth, int selectedDayOfMonth) {
                        year = selectedYear;
                        monthOfYear = selectedMonth;
                        dayOfMonth = selectedDayOfMonth;

                        Calendar cal = Calendar.getInstance();
                        // Only the date fields change, and the time of day stays at now; this is
                        // fine because the value is only used for display, and saveData zeroes the
                        // time.
                        cal.set(year, monthOfYear, dayOfMonth);

                        edtDate.setText(isSmallSize ? DateUtil.getShortDateWithDay(cal.getTimeInMillis()) : DateUtil.getLongDateWithDay(cal.getTimeInMillis()));
                    }
                }, year, monthOfYear, dayOfMonth);
                mDatePicker.show();
            }
        });

        //get weight/height uom from last insert
        Intent intent = getIntent();
        // Either extra may be null, for example on a first entry; getIndex then selects index 0,
        // which is kg. or cm.
        String defaultWeightUom = intent.getStringExtra("weight_uom_last_used");
        String defaultHeightUom = intent.getStringExtra("height_uom_last_used");

        //spinner
        ArrayAdapter<String> weightAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item_selected, UNIT_WEIGHT);
        weightAdapter.setDropDownViewResource(R.layout.spinner_item);
        edtWeightUom.setAdapter(weightAdapter);
        edtWeightUom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                weightUom = UNIT_WEIGHT[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The listener is attached before setSelection so that the selection callback records the
        // initial unit.
        edtWeightUom.setSelection(getIndex(UNIT_WEIGHT, defaultWeightUom));

        ArrayAdapter<String> heightAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item_selected, UNIT_HEIGHT);
        heightAdapter.setDropDownViewResource(R.layout.spinner_item);
        edtHeightUom.setAdapter(heightAdapter);
        edtHeightUom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                heightUom = UNIT_HEIGHT[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        edtHeightUom.setSelection(getIndex(UNIT_HEIGHT, defaultHeightUom));

        btnClose = (ImageButton) findViewById(R.id.btn_back);
        btnSave = (ImageButton) findViewById(R.id.btn_done);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(2);
                finish();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If validation fails, nothing is saved and the screen closes with the same code 2
                // as the close button.
                if (checkData()) {
                    long newId = saveData();

                    Intent data = new Intent();
                    data.putExtra("weight_height_id", newId);
                    setResult(1, data);

                    finish();
                } else {
                    setResult(2);
                    finish();
                }
            }
        });
    }

    /**
     * Case-insensitive linear search that returns the first match. For example, "LB." in
     * UNIT_WEIGHT gives 2; a null array, null text or no match gives 0.
     */
    private int getIndex(String[] arrays, String txt) {
        int index = 0;

        if (arrays != null && txt != null) {
            for (int i=0;i<arrays.length;i++) {
                if (txt.equalsIgnoreCase(arrays[i])) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * An empty field counts as 0 and a non-numeric one throws, which is caught and gives false. The
     * entry passes when at least one value is above zero. For example, weight "3" and height "0"
     * or "" pass, but weight "3" and height "x" fail.
     */
    private boolean checkData() {
        boolean result = false;

        if (!StringUtil.isEmpty(edtWeight) || !StringUtil.isEmpty(edtHeight)) {
            try {
                float weight = StringUtil.isEmpty(edtWeight) ? 0 : Float.parseFloat(edtWeight.getText().toString());
                float height = StringUtil.isEmpty(edtHeight) ? 0 : Float.parseFloat(edtHeight.getText().toString());

                // Written as !(x <= 0), so a text that parses to NaN also counts as above zero,
                // along with any positive value.
                if (!(weight <= 0) || !(height <= 0)) {
                    result = true;
                }
            } catch (Exception ex) {
                //nothing
            }
        }

        return result;
    }

    /**
     * Parses the fields the same way as checkData, with empty meaning 0, and relies on checkData
     * having passed, since parse errors are not caught here. It opens the database, inserts,
     * closes it and returns the id from insertWeightAndHeight.
     */
    private long saveData() {
        WeightAndHeight wh = new WeightAndHeight();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        // Zeroing the time means every entry stores the picked day's local midnight, whatever hour
        // it was saved.
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        wh.dateInMils = calendar.getTimeInMillis();

        wh.petId = petId;
        wh.weight = StringUtil.isEmpty(edtWeight) ? 0 : Float.parseFloat(edtWeight.getText().toString());
        wh.weightUom = weightUom;
        wh.height = StringUtil.isEmpty(edtHeight) ? 0 : Float.parseFloat(edtHeight.getText().toString());
        wh.heightUom = heightUom;

        DatabaseHelper db = new DatabaseHelper(this);
        db.openWritableDatabase();
        long newId = db.insertWeightAndHeight(wh);
        db.close();

        return newId;
    }
}
