/*
 * Fills one list row per Reminder in the list it was given. getView inflates a row only when no
 * recycled view is passed in, and keeps the row's two text views in a ViewHolder stored as the
 * view's tag. Each later call refills those views for the new position.
 */
package net.talrozo.mypets.summary;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import net.talrozo.mypets.R;
import net.talrozo.mypets.model.Reminder;
import net.talrozo.mypets.utils.DateUtil;

/**
 * Adapter for today's reminders on the summary screen's reminder card. Each row shows the time
 * and the title.
 */
public class SummarizedReminderAdapter extends BaseAdapter {

    /**
     * Every method reads this list directly, so it must not be null.
     */
    private List<Reminder> data;
    private LayoutInflater layoutinflater;

    public SummarizedReminderAdapter(Activity activity, List<Reminder> data) {
        layoutinflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the reminder's id field, not its position in the list.
        return data.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // attachToRoot is false because the list view adds the row to the parent itself.
            convertView = layoutinflater.inflate(R.layout.list_item_summarized_reminder, parent, false);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Reminder r = data.get(position);
        // Birthdays are titled as in ReminderRVAdapter and, as there, show no time. Setting ""
        // also clears a time left in a recycled row.
        if (r.title.equalsIgnoreCase("_BIRTHDAY_")) {
            Calendar d = Calendar.getInstance();
            d.setTimeInMillis(r.startDateTimeInMils);
            int birthYear = d.get(Calendar.YEAR);
            d.setTimeInMillis(r.dateTimeInMils);
            // Only calendar years are compared. For example, startDateTimeInMils in 2019 and
            // dateTimeInMils in 2024 give diff 5, shown as "5th Birthday".
            int diff = d.get(Calendar.YEAR) - birthYear;
            holder.time.setText("");
            holder.title.setText(r.petNames + "'s " + diff + DateUtil.getSuffix(diff) + " Birthday");
        } else {
            holder.time.setText(DateUtil.getTime24(r.dateTimeInMils));
            holder.title.setText(r.title);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView time;
        TextView title;
    }
}
