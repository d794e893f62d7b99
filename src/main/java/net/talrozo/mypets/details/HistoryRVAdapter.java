/*
 * Turns a list of history entries into cards in a RecyclerView and handles each card's popup menu.
 * A bound card shows the date, the year only when it differs from the current one, and the pet's
 * age at the event when a birth date is known. It also shows the title, the description and, for
 * request code 209, the vet name. The menu starts HistoryEditActivity to edit or duplicate, using
 * the request code as the activity request code, or deletes the entry from the database and the
 * list and offers an undo snackbar that reinserts it. The list passed in is kept by reference, and
 * addItem, deleteItem and updateList change it while notifying the RecyclerView.
 */
package net.talrozo.mypets.details;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.History;
import net.talrozo.mypets.utils.DateUtil;
import net.talrozo.mypets.utils.StringUtil;

public class HistoryRVAdapter extends RecyclerView.Adapter<HistoryRVAdapter.ViewHolder> {

    private Activity activity;
    /**
     * Backing list; RecyclerView positions are indexes into it, and the menu finds entries by
     * their id field.
     */
    private List<History> data;
    /**
     * Passed to edit intents and database calls, and used as the activity request code; 209 also
     * makes onBindViewHolder cast every entry to VetVisit.
     */
    private int requestCode;
    /**
     * Birth time in milliseconds; zero or less hides the age line.
     */
    private long dateOfBirthInMils;

    // Provide a suitable constructor
    public HistoryRVAdapter(Activity activity, List<History> data, long dateOfBirthInMils, int requestCode) {
        this.activity = activity;
        this.data = data;
        this.requestCode = requestCode;
        this.dateOfBirthInMils = dateOfBirthInMils;
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    // Holds the views of a single history card
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // provide a direct reference to each of the views within a data item
        // used to cache the views within the item layout for fast access
        ImageButton btnContextMenu;
        TextView date;
        TextView year;
        TextView age;
        TextView title;
        TextView description;
        TextView vet;

        /**
         * Looks the views up once per inflated card so each rebind reuses them.
         */
        ViewHolder(View v) {
            super(v);
            btnContextMenu = (ImageButton) v.findViewById(R.id.btn_context_menu);
            date = (TextView) v.findViewById(R.id.date);
            year = (TextView) v.findViewById(R.id.year);
            age = (TextView) v.findViewById(R.id.age);
            vet = (TextView) v.findViewById(R.id.vet);
            title = (TextView) v.findViewById(R.id.title);
            description = (TextView) v.findViewById(R.id.description);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_details_history, viewGroup, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // The current year is read before the calendar moves to the entry's time. An entry dated
        // the year before the current one shows that year separately, while entries from this year
        // show only day and month.
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        cal.setTimeInMillis(data.get(position).dateInMils);
        int year = cal.get(Calendar.YEAR);

        holder.date.setText(
                DateUtil.getShortDateWithoutYear(data.get(position).dateInMils));
        // Show year as a standalone text when history date was not during the current year
        if (currentYear == year) {
            holder.year.setVisibility(View.GONE);
        } else {
            holder.year.setText(String.valueOf(year));
            holder.year.setVisibility(View.VISIBLE);
        }
        // Print pet's age at a time the event took place
        if (dateOfBirthInMils > 0 && data.get(position).dateInMils > 0) {
            // The age line appears only when both the birth time and the entry time are positive.
            String txt = "At age "
                    + DateUtil.getDateRangeInShortFormat(
                    dateOfBirthInMils, data.get(position).dateInMils, false)
                    + " old";
            holder.age.setText(txt);
            holder.age.setVisibility(View.VISIBLE);
        } else {
            holder.age.setVisibility(View.GONE);
        }
        holder.title.setText(data.get(position).title);
        String desc = data.get(position).description;
        // Each visibility is set in both branches because a recycled holder keeps the state of the
        // card it showed before.
        if (!StringUtil.isEmpty(desc)) {
            holder.description.setText(desc);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }
        if (209 == requestCode &&
                !StringUtil.isEmpty(((History.VetVisit) data.get(position)).vetName)) {
            String txt = "Veterinarian: " + ((History.VetVisit) data.get(position)).vetName;
            holder.vet.setText(txt);
            holder.vet.setVisibility(View.VISIBLE);
        } else {
            holder.vet.setVisibility(View.GONE);
        }
        // The button's view id is overwritten with the entry id and read back on click, so the
        // menu acts on the entry by id rather than by the bound position, which shifts when items
        // are added or removed.
        holder.btnContextMenu.setId(data.get(position).id);
        holder.btnContextMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //creating a popup menu
                PopupMenu popup = new PopupMenu(activity, v);
                //inflating menu from xml resource
                popup.getMenuInflater().inflate(R.menu.rv_context_menu, popup.getMenu());
                //displaying the popup
                popup.show();

                // Read from the clicked button, which holds the id from its latest bind.
                final int historyId = v.getId();
                //adding click listener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_context_menu_edit:
                                // Call page to edit this history entry
                                Intent myIntent = new Intent(
                                        activity, HistoryEditActivity.class);
                                // Edit passes only the id; duplicate adds history_duplicate, so
                                // HistoryEditActivity loads this entry but saves a new one.
                                myIntent.putExtra("history_id", historyId);
                                myIntent.putExtra("request_code", requestCode);
                                activity.startActivityForResult(myIntent, requestCode);
                                break;
                            case R.id.action_context_menu_duplicate:
                                // Call page to add a history entry using data from this one
                                Intent myIntentDup = new Intent(
                                        activity, HistoryEditActivity.class);
                                myIntentDup.putExtra("history_id", historyId);
                                myIntentDup.putExtra("history_duplicate", true);
                                myIntentDup.putExtra("request_code", requestCode);
                                activity.startActivityForResult(myIntentDup, requestCode);
                                break;
                            case R.id.action_context_menu_remove:
                                // Get item index and delete the item from the list
                                final int index = getIndex(historyId);
                                final History deletedHistory = data.get(index);
                                // Remove the item from the DB
                                DatabaseHelper db = new DatabaseHelper(activity);
                                db.openWritableDatabase();
                                // The row is deleted before the list changes, so the database and
                                // the cards agree even if undo is never pressed.
                                db.deleteHistory(historyId, requestCode);
                                db.close();

                                deleteItem(index);

                                TextView noHistory = (TextView)
                                        activity.findViewById(R.id.no_history);
                                // The empty-state text in the hosting activity is toggled to match
                                // what is left in the list.
                                if (data != null && data.size() > 0) {
                                    noHistory.setVisibility(View.GONE);
                                } else {
                                    noHistory.setVisibility(View.VISIBLE);
                                }

                                // Show the Undo snack bar
                                Snackbar snackbar = Snackbar
                                        .make((CoordinatorLayout) activity.findViewById(R.id.layout_history),
                                                "Deleted", Snackbar.LENGTH_LONG)
                                        .setAction("UNDO", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // if undo action is set restore history item
                                                if (deletedHistory != null && deletedHistory.id > 0) {
                                                    DatabaseHelper db = new DatabaseHelper(activity);
                                                    db.openWritableDatabase();
                                                    deletedHistory.id = db.insertHistory(deletedHistory, requestCode);
                                                    db.close();

                                                    addItem(deletedHistory, index);
                                                    noHistory.setVisibility(View.GONE);
                                                }
                                            }
                                        });

                                // Colours the action text red and the bar dark gray, and makes the
                                // message text white.
                                snackbar.setActionTextColor(Color.RED);
                                View snackbarView = snackbar.getView();
                                snackbarView.setBackgroundColor(Color.DKGRAY);
                                TextView textView =
                                        (TextView) snackbarView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(Color.WHITE);
                                snackbar.show();
                                break;
                            default:
                                break;
                        }
                        // Each menu item is reported as handled, including unknown ones.
                        return true;
                    }
                });
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * The index must lie between 0 and the list size; the insert is animated at that position.
     */
    public void addItem(History dataObj, int index) {
        data.add(index, dataObj);
        notifyItemInserted(index);
    }

    public void deleteItem(int index) {
        // Does nothing when the list is null or empty or the index is negative.
        if (data != null && data.size() > 0 && index >= 0) {
            data.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Replaces the list reference and redraws every card; later addItem and deleteItem calls
     * change the new list.
     */
    public void updateList(List<History> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Linear search by entry id that returns -1 when the list is null, empty or has no match. For
     * ids 4, 9 and 12, searching for 9 returns 1.
     */
    public int getIndex(long historyId) {
        int index = -1;
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                History h = data.get(i);
                if (h.id == historyId) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }
}
