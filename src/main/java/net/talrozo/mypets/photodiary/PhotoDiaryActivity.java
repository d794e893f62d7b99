package net.talrozo.mypets.photodiary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import net.talrozo.mypets.R;
import net.talrozo.mypets.summary.SummaryActivity;
import net.talrozo.mypets.utils.StringUtil;

/**
 * Hosts a PhotoDiaryFragment for one pet. Both up and back lead to a new SummaryActivity rather
 * than the previous screen.
 */
public class PhotoDiaryActivity extends AppCompatActivity {
    private int petId;
    private String petName;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_diary);

        // Get intent data including pet id, name and position and store them in fields
        Intent intent = getIntent();
        // 0 when the extra is absent, and forwarded as is to the fragment and the summary.
        petId = intent.getIntExtra("pet_id", 0);
        // Null when the extra is absent.
        petName = intent.getStringExtra("pet_name");
        position = intent.getIntExtra("position", 0);

        // Set the toolbar for the activity
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Customize toolbar content and show back button in the app bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // If a pet name was passed, set it as toolbar title and set subtitle
            if (!StringUtil.isEmpty(petName)) {
                // With a name, the pet name becomes the title and the screen name the subtitle.
                // Otherwise only the screen name is shown.
                getSupportActionBar().setTitle(petName);
                getSupportActionBar().setSubtitle(getString(R.string.activity_photo_diary));
            } else getSupportActionBar().setTitle(getString(R.string.activity_photo_diary));
        }

        createPhotoDiaryFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the menu has no items.
        return true;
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

    // Create and set photo diary fragment as the content view of the activity
    private void createPhotoDiaryFragment() {
        // Create the main fragment that holds the photo diary view
        PhotoDiaryFragment fragment = new PhotoDiaryFragment();
        // Create bundle and pass data to the fragment
        Bundle args = new Bundle();
        args.putInt("pet_id", petId);
        args.putString("pet_name", petName);
        args.putInt("position", position);
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // savedInstanceState is not checked. Every onCreate, including one after a configuration
        // change, replaces the container's fragment with a fresh one built from the intent extras.
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    // Create and move to summary activity
    private void createSummaryActivity() {
        // finish() after starting removes this activity, so back from the summary does not return
        // here.
        Intent intent = new Intent(PhotoDiaryActivity.this, SummaryActivity.class);
        intent.putExtra("pet_id", petId);
        intent.putExtra("pet_name", petName);
        startActivity(intent);
        finish();
    }
}
