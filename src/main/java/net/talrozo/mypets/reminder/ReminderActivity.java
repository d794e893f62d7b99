package net.talrozo.mypets.reminder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.talrozo.mypets.R;
import net.talrozo.mypets.summary.SummaryActivity;
import net.talrozo.mypets.utils.StringUtil;

/**
 * Hosts a ReminderFragment for one pet. Both up and back lead to a new SummaryActivity rather
 * than the previous screen.
 */
public class ReminderActivity extends AppCompatActivity {
    private int petId;
    private String petName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo diary layout is only a toolbar above an empty container, so it is reused here.
        setContentView(R.layout.activity_photo_diary);

        // Get intent data including pet id and name and store them in fields
        Intent intent = getIntent();
        // 0 when the extra is absent, which the fragment reads as "all pets".
        petId = intent.getIntExtra("pet_id", 0);
        // Null when the extra is absent.
        petName = intent.getStringExtra("pet_name");

        // Set the toolbar for the activity
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Customize toolbar content and show back button in the app bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // With a name, the pet name becomes the title and the screen name the subtitle.
            // Otherwise only the screen name is shown.
            if (!StringUtil.isEmpty(petName)) {
                getSupportActionBar().setTitle(petName);
                getSupportActionBar().setSubtitle(getString(R.string.activity_reminder));
            } else getSupportActionBar().setTitle(getString(R.string.activity_reminder));
        }

        createReminderFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                createSummaryActivity();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back navigation is replaced by opening the summary.
        createSummaryActivity();
    }

    // Create and set reminder fragment as the content view of the activity
    private void createReminderFragment() {
        ReminderFragment fragment = new ReminderFragment();
        Bundle args = new Bundle();
        args.putInt("pet_id", petId);
        args.putString("pet_name", petName);
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // As in PhotoDiaryActivity, every onCreate replaces the container's fragment with a fresh
        // one built from the intent extras, so the list is always reloaded from the database.
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    // Create and move to summary activity
    private void createSummaryActivity() {
        // finish() after starting removes this activity, so back from the summary does not return
        // here.
        Intent intent = new Intent(ReminderActivity.this, SummaryActivity.class);
        intent.putExtra("pet_id", petId);
        intent.putExtra("pet_name", petName);
        startActivity(intent);
        finish();
    }
}
