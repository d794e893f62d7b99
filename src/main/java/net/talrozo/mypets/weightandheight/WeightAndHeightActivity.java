/*
 * Shows one pet's weight and height history in a list, taking the pet id and name from the
 * launching intent and reading the records through DatabaseHelper. loadData both fetches the list
 * and, through checkData, sets the empty message and remembers the last weight and height units,
 * which are then passed to the edit screen. When a child screen returns result code 1, the list is
 * read again and handed to the adapter. Deleting works on the adapter's selection behind a
 * confirmation dialog. Both Up and Back start the summary page and finish this screen instead of
 * simply popping it.
 */
package net.talrozo.mypets.weightandheight;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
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
import net.talrozo.mypets.model.WeightAndHeight;
import net.talrozo.mypets.summary.SummaryActivity;
import net.talrozo.mypets.utils.StringUtil;

public class WeightAndHeightActivity extends AppCompatActivity {

    /**
     * Read only when the menu is built, so a change takes effect only after invalidateOptionsMenu;
     * the delete confirmation resets it to false.
     */
    public boolean showMenuDelete = false;

    private RecyclerView mRecyclerView;
    private WeightAndHeightRVAdapter adapter;
    private int petId;
    private String petName;

    private TextView noHistory;
    /**
     * Both stay null until checkData finds a record with a positive value and a unit of that kind,
     * and they keep their old value when a later load finds none.
     */
    private String lastUsedWeightUom = null;
    private String lastUsedHeightUom = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_height);

        // Get intent parameters
        Intent intent = getIntent();
        // A missing extra gives pet id 0, which is then used as-is for the query and passed on to
        // the edit and summary screens.
        this.petId = intent.getIntExtra("pet_id", 0);
        this.petName = intent.getStringExtra("pet_name");

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Without a pet name, the toolbar keeps its default title and gets no subtitle.
            if (!StringUtil.isEmpty(this.petName)) {
                getSupportActionBar().setTitle(this.petName);
                getSupportActionBar().setSubtitle(getString(R.string.card_header_weight_height));
            }
        }

        // This must be found before loadData runs, because checkData sets its visibility and would
        // otherwise dereference null.
        noHistory = (TextView)findViewById(R.id.no_history);

        // Load data
        List<WeightAndHeight> weightAndHeightList = loadData();

        mRecyclerView = (RecyclerView) findViewById(R.id.list_history);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new WeightAndHeightRVAdapter(this, weightAndHeightList);
        mRecyclerView.setAdapter(adapter);

        // Add weight_and_height button
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createWeightAndHeightEditActivity();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_list, menu);

        // Show the delete button only when requested
        MenuItem menuDelete = menu.findItem(R.id.action_delete);
        // findItem returns null if the inflated menu has no action_delete item, so that id must
        // stay in the menu resource.
        menuDelete.setVisible(this.showMenuDelete);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here, including the Home/Up button.
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                result = createSummaryActivity();
                break;
            case R.id.action_delete:
                result = deleteSelectedItem();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back always starts a fresh summary screen for this pet and
        // finishes this one.
        createSummaryActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 means the edit screen saved a record
        if (resultCode == 1) {
            noHistory.setVisibility(View.GONE);
            List<WeightAndHeight> weightAndHeightList = loadData();
            adapter.updateList(weightAndHeightList);
        }
    }

    private void createWeightAndHeightEditActivity() {
        // Start a new activity for the edit screen
        Intent myIntent = new Intent(this, WeightAndHeightEditActivity.class);
        myIntent.putExtra("pet_id", petId);
        myIntent.putExtra("pet_name", petName);
        myIntent.putExtra("weight_uom_last_used", lastUsedWeightUom);
        myIntent.putExtra("height_uom_last_used", lastUsedHeightUom);
        startActivityForResult(myIntent, 206);
    }

    private boolean createSummaryActivity() {
        // Back to its parent: Summary Page
        Intent intent = new Intent(this, SummaryActivity.class);
        intent.putExtra("pet_id", petId);
        startActivity(intent);
        finish();
        // Returning true marks the Up click as handled.
        return true;
    }

    private List<WeightAndHeight> loadData() {

        List<WeightAndHeight> weightAndHeightList;

        // A new helper is opened for reading and closed for each load, so no connection is held
        // between loads.
        DatabaseHelper db = new DatabaseHelper(this);
        db.openReadableDatabase();
        weightAndHeightList = db.getWeightAndHeightList(petId);
        db.close();

        // Check to see if it can show empty message
        checkData(weightAndHeightList);

        return weightAndHeightList;
    }

    private void checkData(List<WeightAndHeight> weightAndHeightList) {
        // A null or empty list shows the empty message and leaves the remembered units untouched.
        if (weightAndHeightList != null && weightAndHeightList.size() > 0) {
            noHistory.setVisibility(View.GONE);

            // Remember the last used units of weight and height

            boolean hasWeightUom = false, hasHeightUom = false;

            // The list is newest first, so each unit comes from the newest entry that has a value
            // of its kind. The loop ends once both kinds are found.
            for (int i=0; i<weightAndHeightList.size(); i++) {
                WeightAndHeight weightAndHeight = weightAndHeightList.get(i);
                // For example, with a newest record of 5 kg and height 0, followed by 4 lb and 30
                // cm, the weight unit is kg from the first record and the height unit is cm from
                // the second, where the loop stops.
                if (!hasWeightUom && weightAndHeight.weight > 0 && weightAndHeight.weightUom != null) {
                    lastUsedWeightUom = weightAndHeight.weightUom;
                    hasWeightUom = true;
                }
                if (!hasHeightUom && weightAndHeight.height > 0 && weightAndHeight.heightUom != null) {
                    lastUsedHeightUom = weightAndHeight.heightUom;
                    hasHeightUom = true;
                }
                if (hasWeightUom && hasHeightUom) {
                    break;
                }
            }
        } else {
            noHistory.setVisibility(View.VISIBLE);
        }
    }

    private boolean deleteSelectedItem() {

        // With nothing selected, no dialog appears, but the click is still reported as handled.
        int countSelectedItem = adapter.getSelectedItemCount();
        if (countSelectedItem > 0) {

            // Create an alert dialog builder
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // Build the confirmation message and the buttons
            String msg;
            if (countSelectedItem > 1) {
                // For example, three selected items give "Delete all 3 selected items?".
                msg = "Delete all " + countSelectedItem + " selected items?";
            } else {
                msg = "Delete the selected item?";
            }
            alertDialogBuilder.setMessage(msg);
            alertDialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User just confirmed to delete the selected item
                    adapter.deleteSelectedItem();
                    // The empty message follows the adapter's remaining count instead of a new
                    // database read.
                    if (adapter.getItemCount() > 0) {
                        noHistory.setVisibility(View.GONE);
                    } else {
                        noHistory.setVisibility(View.VISIBLE);
                    }
                    // The delete action is hidden again only after a confirmed deletion;
                    // cancelling leaves it shown.
                    showMenuDelete = false;
                    invalidateOptionsMenu();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancels. No need to do anything.
                    dialog.dismiss();
                }
            });

            // Create the AlertDialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // Show the dialog
            alertDialog.show();
        }

        return true;
    }

}
