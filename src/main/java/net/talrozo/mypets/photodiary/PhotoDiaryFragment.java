/*
 * Shows a scrollable list of photo diary entries for one pet, or for all pets when no pet id is
 * given, optionally filtered by a year, month and day chosen in a separate calendar screen.
 * getData reads one page from the database. The first page starts at offset zero, and later pages
 * are appended by the scroll listener as the user nears the end of the list. onActivityResult
 * stores a new filter and reloads the first page. The scroll listener and getData share the paging
 * flags and the total match count, which getData resets on every first load.
 */
package net.talrozo.mypets.photodiary;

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

import java.util.Calendar;
import java.util.List;

import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.PhotoDiary;
import net.talrozo.mypets.utils.DateUtil;

public class PhotoDiaryFragment extends Fragment {

    /**
     * The date filter fields start at -1 in onCreateView, and showCalendarPopup and
     * onActivityResult treat values below their checks as unset.
     */
    private int dayOfMonth;
    private int month; // begin from 0
    private int year;
    /**
     * Count of entries matching the current pet and date filter. It is refreshed only on a first
     * load that returns rows, and the scroll listener compares it with the adapter size to set
     * endOfData.
     */
    private int totalCount;
    private String petName;
    private int petId;
    private PhotoDiaryRVAdapter adapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private TextView edtCalendarFilter;
    private TextView noPhotoDiay;
    private int previousTotal = 0; // The total number of items in the data set after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    private boolean endOfData = false;
    private int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * Page size passed to the database query; it is also the number of items left below the screen
     * at which the next page is fetched.
     */
    private int limit;

    public PhotoDiaryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_photo_diary, container, false);

        Bundle args = getArguments();
        // A pet id of 0, which is the default when the argument is absent, makes getData query
        // entries of all pets.
        petId = args.getInt("pet_id", 0);
        petName = args.getString("pet_name");
        // Row to scroll to after the first page is shown; it is only applied when it falls inside
        // that page.
        int position = args.getInt("position", 0);

        dayOfMonth = -1;
        month = -1;
        year = -1;

        loadViews(rootView, position);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results count only when the calendar screen returns code 1; any other result leaves the
        // current filter and list as they are.
        if(resultCode==1) {

            switch (requestCode) {
                case 214:
                    year = intent.getIntExtra("year", -1);
                    month = intent.getIntExtra("month", -1);
                    dayOfMonth = intent.getIntExtra("day_of_month", -1);
                    // The filter fields must be set before this call because getData reads them;
                    // the reload also resets the paging flags.
                    adapter.updateList(getData(true));

                    // A year above 0 with a month of 0 or more means a month was picked; anything
                    // else shows the "show all" label.
                    if (year > 0 && month >= 0) {
                        // Set text from calendar in here
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);

                        // For example, a day of 15 shows a full date. With a day of -1 the
                        // calendar is set to day 1 so it holds a valid date, and the text leaves
                        // the day out.
                        if (dayOfMonth > 0) {
                            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            edtCalendarFilter.setText(DateUtil.getLongDate(cal.getTimeInMillis()));
                        } else {
                            cal.set(Calendar.DAY_OF_MONTH, 1);
                            edtCalendarFilter.setText(DateUtil.getLongDateWithoutDayOfMonth(cal.getTimeInMillis()));
                        }
                    } else {
                        edtCalendarFilter.setText(getString(R.string.show_all));
                    }
                    break;
            }
        }
    }

    private void loadViews(View rootView, int position) {
        noPhotoDiay = (TextView)rootView.findViewById(R.id.no_photo_diary);
        edtCalendarFilter = (TextView) rootView.findViewById(R.id.edt_calendar_filter);
        edtCalendarFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalendarPopup();
            }
        });
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list_photo);
        mRecyclerView.setHasFixedSize(true);

        // Use linear layout
        mLayoutManager = new LinearLayoutManager(this.getActivity());
        // The page size has to be read before the first getData call below, which passes it as the
        // query limit.
        limit = this.getResources().getInteger(R.integer.photo_diary_linear_fetch_limit);
        mRecyclerView.setLayoutManager(mLayoutManager);

        List<PhotoDiary> data = getData(true);

        adapter = new PhotoDiaryRVAdapter(this.getActivity(), data);
        // Gives the adapter the pet so the edit screen it opens keeps the same pet.
        if(petId>0)
            adapter.setPrimaryPet(petId, petName);

        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = mRecyclerView.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                // After a page is requested, paging waits until the item count grows past the
                // count recorded last time, then records the new count.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }

                }
                // For example, with limit 10, 30 items, 5 on screen and the first visible at 15:
                // 30 - 5 = 25 <= 15 + 10, so the next page is fetched.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + limit))  {
                    // End has been reached, load the next page
                    if(!endOfData) {
                        List<PhotoDiary> data = getData(false);
                        if (data != null && data.size() > 0) {
                            adapter.addList(data);
                        }
                        // Once the adapter holds every matching entry, no further queries are made
                        // for this filter.
                        if(totalCount<=adapter.getItemCount())
                            endOfData=true;

                    }

                    // This is set even when nothing was added, so no new page is requested until
                    // the item count rises above previousTotal.
                    loading = true;
                }
            }
        });

        if(position>0 && data!=null && position<data.size()) {
            mRecyclerView.scrollToPosition(position);
        }

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewPhoto();
            }
        });
    }

    /**
     * Reads one page of up to limit entries. A first load starts at offset 0; later loads start at
     * the adapter's current size, so the adapter must already exist. A database helper is opened
     * and closed on each call. The result may be null.
     */
    private List<PhotoDiary> getData(boolean isFirstLoad) {
        long offset;
        if(isFirstLoad)
            offset=0;
        else
            offset = adapter.getItemCount();

        DatabaseHelper db = new DatabaseHelper(this.getActivity());
        db.openReadableDatabase();
        List<PhotoDiary> data;

        // Passing null instead of a pet id array asks for entries of all pets.
        if(petId>0)
            data = db.getPhotoDiaryList(new int[]{petId}, dayOfMonth, month, year, limit, offset);
        else
            data = db.getPhotoDiaryList(null, dayOfMonth, month, year, limit, offset);

        int size;
        if(data==null)
            size=0;
        else size = data.size();


        // A first load starts paging over and toggles the empty-list text. If it returns no rows,
        // totalCount keeps its previous value.
        if(isFirstLoad) {
            previousTotal = 0;
            endOfData = false;
            loading = true;

            if(size>0) {
                // Hide no photo diary text
                noPhotoDiay.setVisibility(View.GONE);

                if (petId > 0) {
                    totalCount = db.getPhotoDiaryCount(new int[]{petId}, dayOfMonth, month, year);
                } else {
                    totalCount = db.getPhotoDiaryCount(null, dayOfMonth, month, year);
                }
            } else {
                noPhotoDiay.setVisibility(View.VISIBLE);
            }
        }

        db.close();

        return data;
    }

    /**
     * Passes the current month and year so the calendar can open on them, and passes the pet only
     * when one is set.
     */
    private void showCalendarPopup() {
        Intent myIntent = new Intent(this.getActivity(), CalendarActivity.class);
        if (month >= 0)
            myIntent.putExtra("month", month);
        if (year > 0)
            myIntent.putExtra("year", year);
        if (petId > 0)
            myIntent.putExtra("pet_id_array", new int[]{petId});

        // The request code 214 is the one onActivityResult checks.
        startActivityForResult(myIntent, 214);
    }

    private void addNewPhoto() {
        Intent myIntent = new Intent(this.getActivity(), PhotoDiaryEditActivity.class);
        myIntent.putExtra("pet_id", petId);
        myIntent.putExtra("pet_name", petName);
        startActivity(myIntent);
        // The host activity is finished once the editor has been started.
        this.getActivity().finish();
    }
}
