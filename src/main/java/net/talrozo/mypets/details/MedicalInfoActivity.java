/*
 * Shows and edits a pet's allergies and medical conditions for the pet given by the pet_id extra,
 * with the pet_name extra as the toolbar title. onCreate binds the two text fields and fills them
 * from the stored record when one exists. The Up button and Back both save the fields through
 * saveData, then replace this screen with the pet's summary screen.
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

/**
 * Activity for viewing and editing
 * pet's medical information data
 */
public class MedicalInfoActivity extends AppCompatActivity {

    private EditText edtAllergies;
    private EditText edtMedicalConditions;
    private int petId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_info);

        Intent intent = getIntent();
        // A missing pet_id extra yields 0, and that 0 is then used for both the lookup here and
        // the later save.
        petId = intent.getIntExtra("pet_id", 0);
        String petName = intent.getStringExtra("pet_name");

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        //show the pet's name as title and the section as subtitle
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (null != petName) {
                getSupportActionBar().setTitle(petName);
            }
            getSupportActionBar().setSubtitle(getString(R.string.card_header_medical_info));
        }

        bindViews();

        //to fill existing data of medical information
        DatabaseHelper db = new DatabaseHelper(this);
        db.openReadableDatabase();
        // A null result means no record exists yet for this pet, and the fields then stay blank.
        Pet.MedicalInfo medicalInfo = db.getMedicalInfo(petId);
        db.close();
        if(medicalInfo != null) {
            fillIn(medicalInfo);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Saving before leaving keeps edits whether the user exits by Up or by Back;
                // createSummaryActivity returns true, which marks the event handled.
                saveData();
                handled = createSummaryActivity();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; the screen saves and hands off to the summary screen,
        // which finishes this activity instead.
        saveData();
        createSummaryActivity();
    }


    private boolean createSummaryActivity() {
        // Navigate to the pet's summary screen.
        Intent intent = new Intent(this, SummaryActivity.class);
        intent.putExtra("pet_id", petId);
        startActivity(intent);
        // finish removes this screen, so returning from the summary does not reopen it.
        finish();
        return true;
    }

    private void bindViews() {
        edtAllergies = (EditText) findViewById(R.id.edt_allergies);
        edtMedicalConditions = (EditText) findViewById(R.id.edt_medical_conditions);
    }

    private void fillIn(Pet.MedicalInfo medicalInfo) {
        // Empty stored values are skipped, so the layout's empty field is left as it is.
        if (!StringUtil.isEmpty(medicalInfo.allergies)){
            edtAllergies.setText(medicalInfo.allergies);
        }
        if (!StringUtil.isEmpty(medicalInfo.medicalConditions)) {
            edtMedicalConditions.setText(medicalInfo.medicalConditions);
        }
    }

    private void saveData(){
        // A field whose text box is empty is not assigned below, so it keeps whatever value
        // getInstance supplies.
        Pet.MedicalInfo medicalInfo = Pet.MedicalInfo.getInstance();

        if (!StringUtil.isEmpty(edtAllergies)) {
            medicalInfo.allergies = edtAllergies.getText().toString();
        }
        if (!StringUtil.isEmpty(edtMedicalConditions)) {
            medicalInfo.medicalConditions = edtMedicalConditions.getText().toString();
        }

        DatabaseHelper db = new DatabaseHelper(this);
        db.openWritableDatabase();
        // The existing record is looked up again on the writable connection to choose between an
        // update and a first-time insert.
        if (null != db.getMedicalInfo(petId)) {
            db.updateMedicalInfo(petId, medicalInfo);
        } else {
            //INSERT
            db.insertMedicalInfo(petId, medicalInfo);
        }
        db.close();
    }
}
