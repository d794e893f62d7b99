/*
 * Edits the microchip, license, color and markings of one pet, and saves them when the user
 * leaves. onCreate reads the pet id and name from the intent, sets up the toolbar, and fills the
 * fields from the database when a record exists. Both the Up button and Back call saveData, then
 * open SummaryActivity for the same pet and finish this screen. saveData updates the pet's
 * identification row and inserts one when the update returns zero or less.
 */
package net.talrozo.mypets.details;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.Pet;
import net.talrozo.mypets.summary.SummaryActivity;
import net.talrozo.mypets.utils.StringUtil;

public class IdentificationActivity extends AppCompatActivity {

    /**
     * Key for loading, saving and the summary screen; zero when the intent has no pet_id.
     */
    private int petId;

    private EditText edtMicrochip;
    private EditText edtLicense;
    private EditText edtColor;
    private EditText edtMarkings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identification);

        // Get selected pet ID
        Intent intent = getIntent();
        petId = intent.getIntExtra("pet_id", 0);
        String petName = intent.getStringExtra("pet_name");

        // Set up the toolbar as the action bar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Without a passed name the title stays at its default, while the subtitle is always
            // set.
            if (petName != null) {
                getSupportActionBar().setTitle(petName);
            }
            getSupportActionBar().setSubtitle(getString(R.string.card_header_identification));
        }

        bindViews();

        // Load data from the database
        DatabaseHelper db = new DatabaseHelper(this);
        db.openReadableDatabase();
        // A null result means there is no record yet, so the fields keep their layout values.
        Pet.Identification identification = db.getIdentification(petId);
        db.close();

        // Fill in data retrieved from the database (if available)
        if (identification != null) {
            fillIn(identification);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up saves first, then replaces this screen with a new summary screen instead of
                // returning to the previous one.
                saveData();
                return createSummaryActivity();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back saves and opens the summary the same way as Up, in place of the default back
        // behavior.
        saveData();
        createSummaryActivity();
    }

    private boolean createSummaryActivity() {
        // Passes only pet_id to the summary and finishes this activity; returning true marks the
        // Up click as consumed.
        Intent intent = new Intent(this, SummaryActivity.class);
        intent.putExtra("pet_id", petId);
        startActivity(intent);
        finish();
        return true;
    }

    // Bind the UI views
    private void bindViews() {

        edtMicrochip = (EditText) findViewById(R.id.edt_microchip);
        edtLicense = (EditText) findViewById(R.id.edt_license);
        edtColor = (EditText) findViewById(R.id.edt_color);
        edtMarkings = (EditText) findViewById(R.id.edt_markings);

    }

    // Fill pet fields with the data retrieved from the database
    private void fillIn(Pet.Identification identification) {

        // Empty stored values are skipped, leaving the field's layout text.
        if (!StringUtil.isEmpty(identification.microchipNumber))
            edtMicrochip.setText(identification.microchipNumber);

        if (!StringUtil.isEmpty(identification.licenseNumber))
            edtLicense.setText(identification.licenseNumber);

        if (!StringUtil.isEmpty(identification.color))
            edtColor.setText(identification.color);

        if (!StringUtil.isEmpty(identification.markings))
            edtMarkings.setText(identification.markings);
    }

    // Get inserted data and update information about the pet
    private void saveData() {

        Pet.Identification identification = Pet.Identification.getInstance();
        // Empty fields are not copied, so those members keep the values getInstance gave them.
        if (!StringUtil.isEmpty(edtMicrochip))
            identification.microchipNumber = edtMicrochip.getText().toString();
        if (!StringUtil.isEmpty(edtLicense))
            identification.licenseNumber = edtLicense.getText().toString();
        if (!StringUtil.isEmpty(edtColor))
            identification.color = edtColor.getText().toString();
        if (!StringUtil.isEmpty(edtMarkings))
            identification.markings = edtMarkings.getText().toString();

        DatabaseHelper db = new DatabaseHelper(this);
        db.openWritableDatabase();

        // Update the database or add new entry if updating failed
        if (db.updateIdentification(petId, identification) <= 0) {
            db.insertIdentification(petId, identification);
        }

        db.close();
    }
}
