/*
 * Lists one kind of history entry for a pet. The "request_code" extra chooses the toolbar subtitle
 * and is passed to the database query, the list adapter and the edit screen. onCreate loads the
 * entries through loadData, which also toggles the empty message, then sets up the RecyclerView.
 * The add button opens HistoryEditActivity for a result; when it returns result code 1, the list
 * is reloaded and scrolled to the returned "history_id". Up and back both open SummaryActivity for
 * the pet without saving anything here.
 */
package net.talrozo.mypets.details;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.History;
import net.talrozo.mypets.summary.SummaryActivity;
import net.talrozo.mypets.utils.StringUtil;

public class HistoryActivity extends AppCompatActivity {

    /**
     * Kind of history shown. It is also used as the request code for startActivityForResult.
     */
    private int requestCode;
    private int petId;
    private String petName;
    private RecyclerView mRecyclerView;
    private HistoryRVAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Intent intent = getIntent();
        requestCode = intent.getIntExtra("request_code", 0);
        petId = intent.getIntExtra("pet_id", 0);
        petName = intent.getStringExtra("pet_name");
        // Passed only to the adapter; it is 0 when the extra is absent.
        long dateOfBirthInMils = intent.getLongExtra("date_of_birth", 0);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (!StringUtil.isEmpty(petName)) {
                getSupportActionBar().setTitle(petName);
            }
            // The request code selects the kind of history shown
            switch (requestCode) {
                case 207:
                    getSupportActionBar().setSubtitle(getString(R.string.card_header_vaccination));
                    break;
                case 208:
                    getSupportActionBar().setSubtitle(getString(R.string.card_header_medication));
                    break;
                case 209:
                    getSupportActionBar().setSubtitle(getString(R.string.card_header_vet_visit));
                    break;
                default:
                    break;
            }
        }

        // Data is loaded before the RecyclerView is set up; checkData finds its own view, so this
        // order is safe for the empty message.
        List<History> data = loadData();
        mRecyclerView = (RecyclerView) findViewById(R.id.list_history);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new HistoryRVAdapter(this, data, dateOfBirthInMils, requestCode);
        mRecyclerView.setAdapter(adapter);

        //"Add New" button
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createHistoryEditActivity();
            }
        });

        // Opening the edit screen at once, after the adapter exists, lets its result refresh the
        // list as usual.
        boolean isForward = intent.getBooleanExtra("forward_to_new_entry", false);
        if (isForward) {
            createHistoryEditActivity();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated displays an empty options menu.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                return createSummaryActivity();

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        createSummaryActivity();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only result code 1 triggers a refresh. The whole list is reloaded, then scrolled to the
        // position the adapter reports for the new id.
        if (resultCode == 1) {
            int newId = intent.getIntExtra("history_id", -1);
            List<History> data = loadData();
            adapter.updateList(data);
            int index = adapter.getIndex(newId);
            mRecyclerView.scrollToPosition(index);
        }
    }

    /**
     * Launch HistoryEditActivity to add a new history item
     */
    private void createHistoryEditActivity() {
        Intent myIntent = new Intent(this, HistoryEditActivity.class);
        myIntent.putExtra("pet_id", petId);
        myIntent.putExtra("pet_name", petName);
        myIntent.putExtra("request_code", requestCode);
        // onActivityResult here checks only the result code, not the request code.
        startActivityForResult(myIntent, requestCode);
    }


    private boolean createSummaryActivity() {
        Intent intent = new Intent(HistoryActivity.this, SummaryActivity.class);
        intent.putExtra("pet_id", petId);
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * Fetch the history entries of the current kind for the given pet
     * @return List of History items
     */
    private List<History> loadData() {
        DatabaseHelper db = new DatabaseHelper(this);
        db.openReadableDatabase();
        List<History> data = db.getHistoryList(petId, requestCode);
        db.close();
        // This runs on every load, including the reload after a result, so the message tracks the
        // current list.
        checkData(data);
        return data;
    }

    /**
     * Check if the List of History items is empty and if so show the "No entries" message
     * @param data the loaded History items, may be null
     */
    private void checkData(List<History> data) {
        TextView noHistory = (TextView) findViewById(R.id.no_history);
        // A null list and an empty list both show the "No entries" message.
        if (data != null && data.size() > 0) {
            noHistory.setVisibility(View.GONE);
        } else {
            noHistory.setVisibility(View.VISIBLE);
        }
    }
}
