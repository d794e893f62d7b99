/*
 * Lists reminders for one pet, or for all pets when no positive pet id is passed, in a vertical
 * RecyclerView with a button to add a reminder. onCreateView reads the "pet_id" and "pet_name"
 * arguments and then calls loadData, which finds the views, loads the rows through getData and
 * hands them to ReminderRVAdapter along with the pet id and name. getData also shows or hides the
 * empty-list text. The add button passes the same pet id and name on to the reminder editor.
 */
package net.talrozo.mypets.reminder;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.Reminder;

public class ReminderFragment extends Fragment {

    private int petId;
    private String petName;
    private TextView noReminder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reminder, container,
                false);

        Bundle args = getArguments();
        // A missing "pet_id" argument gives 0, which getData treats as the all-pets case.
        petId = args.getInt("pet_id", 0);
        petName = args.getString("pet_name");

        loadData(rootView);

        return rootView;
    }

    private void loadData(View rootView) {
        // noReminder has to be found before getData runs, because getData sets its visibility.
        noReminder = (TextView) rootView.findViewById(R.id.no_reminder);
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list_reminder);

        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        List<Reminder> data = getData();
        ReminderRVAdapter adapter = new ReminderRVAdapter(getActivity(), data, petId, petName);
        mRecyclerView.setAdapter(adapter);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewReminder();
            }
        });
    }

    private List<Reminder> getData() {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        db.openReadableDatabase();
        List<Reminder> data;
        // A positive id is wrapped in a one-element array to filter by that pet; 0 or less passes
        // null to getReminderList for the unfiltered list.
        if (petId > 0) {
            data = db.getReminderList(new int[]{petId});
        } else {
            data = db.getReminderList(null);
        }
        // A null or empty result shows the empty-list text, so the list and the message are not
        // both visible.
        if (data != null && data.size() > 0) {
            noReminder.setVisibility(View.GONE);
        } else {
            noReminder.setVisibility(View.VISIBLE);
        }
        db.close();
        return data;
    }

    private void addNewReminder() {
        Intent myIntent = new Intent(getActivity(), ReminderEditActivity.class);
        myIntent.putExtra("pet_id", petId);
        myIntent.putExtra("pet_name", petName);
        startActivity(myIntent);
        // Finishing the host removes it from the back stack, so only the editor stays open.
        getActivity().finish();
    }

}
