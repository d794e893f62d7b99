/*
 * Binds reminder rows and section headers to a RecyclerView, choosing the layout from each
 * Reminder's type field. getItemViewType returns that type, onCreateViewHolder maps it to a
 * header, no-date or with-date holder, and onBindViewHolder fills the holder based on its class.
 * Each item row's menu button opens edit, duplicate or remove actions. Remove deletes the reminder
 * from the database and reloads the shared data list with the same pet filter as the fragment. It
 * then offers an undo that re-inserts the stored copy. addItem, addList, deleteItem and updateList
 * change that same list and send the matching RecyclerView notifications.
 */
package net.talrozo.mypets.reminder;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.Reminder;
import net.talrozo.mypets.utils.DateUtil;

public class ReminderRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The host activity is used to inflate menus, to start the editor and finish itself, to open
     * the database and to look up no_reminder and layout_reminder in its layout.
     */
    private Activity activity;
    /**
     * Given to the editor and used on removal to reload the list; a value of 0 or less means all
     * pets, as in the fragment.
     */
    private int petId;
    private String petName;
    /**
     * Chooses the short date formats when true and the long ones when false.
     */
    private boolean isSmallSize;
    /**
     * Every callback reads this list, and it is replaced in full after a removal or an undo.
     */
    private List<Reminder> data;

    public ReminderRVAdapter(Activity activity, List<Reminder> data, int petId, String petName) {
        this.activity = activity;
        this.data = data;
        this.petId = petId;
        this.petName = petName;
        try {
            isSmallSize = activity.getResources().getBoolean(R.bool.is_small_size);
        } catch (Resources.NotFoundException e) {
            // A missing is_small_size resource falls back to the short date formats.
            isSmallSize = true;
        }
    }

    @Override
    public int getItemViewType(int position) {
        Reminder r = data.get(position);
        return r.type;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        // Types 2 and 3 use the time-only row, and types 4 and 6 use the row with a date and a day
        // counter. Every other type, such as 12, 13, 14 or 16, gets the header layout.
        switch (viewType) {
            case 2:
            case 3:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.card_reminder_linear_nodate, viewGroup, false);
                holder = new NoDateItemViewHolder(v);
                break;
            case 4:
            case 6:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.card_reminder_linear_withdate, viewGroup, false);
                holder = new WithDateItemViewHolder(v);
                break;
            default:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.card_reminder_linear_header, viewGroup, false);
                holder = new HeaderViewHolder(v);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Reminder r = data.get(position);
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.title.setText(r.title);
            // Only the four header types set a background color; any other type keeps whatever
            // background the card already has.
            switch (data.get(position).type) {
                case 12:
                    headerViewHolder.card.setBackgroundResource(R.color.todays_event);
                    break;
                case 13:
                    headerViewHolder.card.setBackgroundResource(R.color.tomorrows_event);
                    break;
                case 14:
                    headerViewHolder.card.setBackgroundResource(R.color.upcoming_event);
                    break;
                case 16:
                    headerViewHolder.card.setBackgroundResource(R.color.past_event);
                    break;
            }
        } else {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            Integer[] headers = new Integer[]{12, 13, 14, 16};
            // The divider is hidden when the next row is a header. For example, an item at
            // position 3 followed by a type-13 header at 4 has no divider. The last row has no
            // next row, so its divider is always shown.
            if (position < data.size() - 1 && Arrays.asList(headers).contains(data.get(position + 1).type)){
                itemViewHolder.divider.setVisibility(View.GONE);
            } else {
                itemViewHolder.divider.setVisibility(View.VISIBLE);
            }
            if (r.notificationType > 0) {
                itemViewHolder.icNotification.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.icNotification.setVisibility(View.GONE);
            }
            if (r.repeatType > 0) {
                itemViewHolder.icRepeat.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.icRepeat.setVisibility(View.GONE);
            }

            // Birthday rows get a generated title from the years of the start date and the
            // occurrence date. For example, start year Y and occurrence year Y+3 give diff 3, so
            // the title becomes petNames + "'s 3" + the suffix from DateUtil.getSuffix(3) + "
            // Birthday". The menu button is hidden for these rows.
            if (r.title.equalsIgnoreCase("_BIRTHDAY_")){
                Calendar d = Calendar.getInstance();
                d.setTimeInMillis(r.startDateTimeInMils);
                int birthYear = d.get(Calendar.YEAR);
                d.setTimeInMillis(r.dateTimeInMils);
                int nextYear = d.get(Calendar.YEAR);

                int diff = nextYear - birthYear;
                String title = r.petNames + "'s " + diff + DateUtil.getSuffix(diff) + " Birthday";
                itemViewHolder.title.setText(title);
                itemViewHolder.petIcon.setVisibility(View.GONE);
                itemViewHolder.petNames.setVisibility(View.GONE);
                if (itemViewHolder instanceof WithDateItemViewHolder){
                    ((WithDateItemViewHolder) itemViewHolder).dateTime.setText(isSmallSize ?
                            DateUtil.getShortDateWithDay(r.dateTimeInMils) :
                            DateUtil.getLongDateWithDay(r.dateTimeInMils));
                }
                itemViewHolder.btnContextMenu.setVisibility(View.INVISIBLE);
            } else {
                // In a regular row, the pet icon and names are made visible again, because a
                // recycled holder may last have shown a birthday row.
                itemViewHolder.title.setText(r.title);
                itemViewHolder.petIcon.setVisibility(View.VISIBLE);
                itemViewHolder.petNames.setVisibility(View.VISIBLE);
                itemViewHolder.petNames.setText(r.petNames);

                if (itemViewHolder instanceof NoDateItemViewHolder){
                    ((NoDateItemViewHolder) itemViewHolder).time.setText(DateUtil.getTime24(r.dateTimeInMils));
                }
                if (itemViewHolder instanceof WithDateItemViewHolder){
                    ((WithDateItemViewHolder) itemViewHolder).dateTime.setText(isSmallSize ?
                            DateUtil.getShortDateTimeWithDay(r.dateTimeInMils) :
                            DateUtil.getLongDateTimeWithDay(r.dateTimeInMils));
                }
                // The reminder id is stored as the button's view id, so the click handler reads it
                // back through v.getId(). The listener is set again on each bind, so a recycled
                // holder acts on the reminder it currently shows.
                itemViewHolder.btnContextMenu.setId(r.id);
                itemViewHolder.btnContextMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(activity, v);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.rv_context_menu, popup.getMenu());
                        popup.show();
                        final int reminderId = v.getId();
                        //registering popup with OnMenuItemClickListener
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.action_context_menu_edit:
                                        Intent myIntent = new Intent(activity, ReminderEditActivity.class);
                                        myIntent.putExtra("reminder_id", reminderId);
                                        myIntent.putExtra("pet_id", petId);
                                        myIntent.putExtra("pet_name", petName);
                                        activity.startActivity(myIntent);
                                        // Both edit and duplicate finish the host activity after
                                        // starting the editor; duplicate also sets the
                                        // "reminder_duplicate" flag.
                                        activity.finish();
                                        break;
                                    case R.id.action_context_menu_duplicate:
                                        Intent myIntentDup = new Intent(activity, ReminderEditActivity.class);
                                        myIntentDup.putExtra("reminder_id", reminderId);
                                        myIntentDup.putExtra("pet_id", petId);
                                        myIntentDup.putExtra("pet_name", petName);
                                        myIntentDup.putExtra("reminder_duplicate", true);
                                        activity.startActivity(myIntentDup);
                                        activity.finish();
                                        break;
                                    case R.id.action_context_menu_remove:
                                        // The row is taken from the in-memory list before the list
                                        // is reloaded, because the reload replaces data.
                                        int index = getIndex(reminderId);
                                        final Reminder deletedReminder = data.get(index);
                                        DatabaseHelper db = new DatabaseHelper(activity);
                                        db.openWritableDatabase();
                                        // The database copy gives the alarm id that deleteReminder
                                        // needs, and it is also the object that undo re-inserts.
                                        Reminder storedReminder = db.getReminder(reminderId);
                                        db.deleteReminder(reminderId, storedReminder.alarmId);
                                        if (petId > 0) {
                                            data = db.getReminderList(new int[]{petId});
                                        } else {
                                            data = db.getReminderList(null);
                                        }
                                        db.close();
                                        // updateList swaps in the reloaded list and rebinds every
                                        // row, since the positions after the removed row move.
                                        updateList(data);
                                        // no_reminder is looked up in the activity's layout
                                        // because the adapter holds no reference to the fragment's
                                        // view.
                                        TextView noReminder = (TextView) activity.findViewById(R.id.no_reminder);
                                        if (data != null && data.size() > 0) {
                                            noReminder.setVisibility(View.GONE);
                                        } else {
                                            noReminder.setVisibility(View.VISIBLE);
                                        }

                                        // Binding assumes that layout_reminder in the host layout
                                        // is a CoordinatorLayout.
                                        Snackbar snackbar = Snackbar.make((CoordinatorLayout) activity.findViewById(R.id.layout_reminder), "Deleted", Snackbar.LENGTH_LONG)
                                                .setAction("UNDO", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Undo re-inserts the stored reminder read before the
                                                        // deletion (the list copy of a repeating one holds its
                                                        // next date, not its start date) only when the saved
                                                        // copy has a positive id, then reloads the list with
                                                        // the same pet filter.
                                                        if (deletedReminder != null && deletedReminder.id > 0){
                                                            DatabaseHelper db = new DatabaseHelper(activity);
                                                            db.openWritableDatabase();
                                                            db.insertReminder(storedReminder);
                                                            if (petId > 0) {
                                                                data = db.getReminderList(new int[]{petId});
                                                            } else {
                                                                data = db.getReminderList(null);
                                                            }
                                                            db.close();
                                                            updateList(data);
                                                            // After a re-insert the list cannot be empty, so the
                                                            // empty-list text is hidden without checking.
                                                            noReminder.setVisibility(View.GONE);
                                                        }
                                                    }
                                                });

                                        // Changing action button text color
                                        snackbar.setActionTextColor(Color.RED);

                                        // Changing background and message text color
                                        View sbView = snackbar.getView();
                                        sbView.setBackgroundColor(Color.DKGRAY);
                                        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
                                        textView.setTextColor(Color.WHITE);

                                        snackbar.show();
                                        break;
                                }
                                return true;
                            }
                        });
                    }
                });
            }
            if (itemViewHolder instanceof WithDateItemViewHolder){
                // Only with-date rows show the counter. Type 6 rows relabel it as "ago" and use
                // "days" only when daysLeft is above 1, so both 0 and 1 read "day ago".
                long daysLeft = r.getDaysLeft();
                if (r.type == 6) {
                    String txt = "day" + (daysLeft > 1 ? "s" : "") + " ago";
                    ((WithDateItemViewHolder) itemViewHolder).daysTitle.setText(txt);
                }
                // Values of 1000 or more are shown as "999+" so the number fits the counter.
                if (daysLeft >= 1000) {
                    ((WithDateItemViewHolder) itemViewHolder).days.setText("999+");
                } else {
                    ((WithDateItemViewHolder) itemViewHolder).days.setText(String.valueOf(daysLeft));
                }

            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    /**
     * Holds the section title and the card whose background is colored by header type.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        LinearLayout card;
        TextView title;

        HeaderViewHolder(View v) {
            super(v);
            card = (LinearLayout) v.findViewById(R.id.card);
            title = (TextView) v.findViewById(R.id.title);
        }
    }

    /**
     * Adds the date text and the day counter with its label to the common item fields.
     */
    public static class WithDateItemViewHolder extends ItemViewHolder {
        TextView dateTime;
        TextView days;
        TextView daysTitle;

        WithDateItemViewHolder(View v) {
            super(v);
            dateTime = (TextView) v.findViewById(R.id.datetime);
            days = (TextView) v.findViewById(R.id.days);
            daysTitle = (TextView) v.findViewById(R.id.title_days);
        }
    }

    /**
     * Adds only a time field, filled with DateUtil.getTime24.
     */
    public static class NoDateItemViewHolder extends ItemViewHolder {
        TextView time;

        NoDateItemViewHolder(View v) {
            super(v);
            time = (TextView) v.findViewById(R.id.time);
        }
    }

    /**
     * Base class for both item layouts; binding assumes both layouts define every id looked up
     * here.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageButton btnContextMenu;
        TextView title;
        ImageView petIcon;
        TextView petNames;
        ImageView icNotification;
        ImageView icRepeat;
        View divider;

        ItemViewHolder(View v) {
            super(v);
            btnContextMenu = (ImageButton) v.findViewById(R.id.btn_context_menu);
            title = (TextView) v.findViewById(R.id.title);
            petIcon = (ImageView) v.findViewById(R.id.pet_icon);
            petNames = (TextView) v.findViewById(R.id.pet_names);
            icNotification = (ImageView) v.findViewById(R.id.ic_notification);
            icRepeat = (ImageView) v.findViewById(R.id.ic_repeat);
            divider = v.findViewById(R.id.divider);
        }
    }

    /**
     * Inserts at index, shifts later rows down by one and animates just that insertion.
     */
    public void addItem(Reminder dataObj, int index) {
        data.add(index, dataObj);
        notifyItemInserted(index);
    }

    /**
     * Appends at the end, so the old size is the first new position; a list of 5 plus 3 new rows
     * notifies positions 5 to 7.
     */
    public void addList(List<Reminder> dataList) {
        int index = data.size();
        data.addAll(dataList);
        notifyItemRangeInserted(index, dataList.size());
    }

    public void deleteItem(int index) {
        // A null or empty list, or a negative index, leaves the list and the view unchanged.
        if (data != null && data.size() > 0 && index >= 0) {
            data.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Replaces the list itself rather than copying into it, so later edits to the passed list
     * change what the adapter shows.
     */
    public void updateList(List<Reminder> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Linear search by reminder id. It returns the first matching position, or -1 when the list is
     * null, empty or has no match.
     */
    public int getIndex(long reminderId) {
        int index = -1;
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                Reminder r = data.get(i);
                if (r.id == reminderId) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }
}
