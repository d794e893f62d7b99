/*
 * RecyclerView adapter that shows a pet's weight-and-height entries as cards. A row with id -999
 * renders as a column header. Other rows show the date, the values with their units, and trend
 * icons that compare each entry with the next list item after converting both to grams or
 * centimetres. Tapping a row's check icon toggles its id in selectedIds and drives the owning
 * activity's showMenuDelete flag and options menu. deleteSelectedItem removes those ids from the
 * database and from the list, and addItem, deleteItem and updateList change the list and notify
 * the view.
 */
package net.talrozo.mypets.weightandheight;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.WeightAndHeight;

public class WeightAndHeightRVAdapter extends RecyclerView.Adapter<WeightAndHeightRVAdapter.ViewHolder> {

    /**
     * The adapter writes this activity's showMenuDelete field and calls its invalidateOptionsMenu.
     */
    private WeightAndHeightActivity activity;
    /**
     * The list passed in is stored by reference, so addItem, deleteItem and deleteSelectedItem
     * change the caller's list in place.
     */
    private List<WeightAndHeight> data;
    /**
     * Database ids of ticked rows. The list is null until the first tap and is set back to null
     * after deleteSelectedItem.
     */
    private List<Integer> selectedIds;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView date;
        TextView weight;
        ImageView iconWeight;
        TextView height;
        ImageView iconHeight;
        ImageView btnCheck;

        ViewHolder(View v) {
            super(v);
            date = (TextView) v.findViewById(R.id.date);
            weight = (TextView) v.findViewById(R.id.weight);
            iconWeight = (ImageView) v.findViewById(R.id.weight_icon);
            height = (TextView) v.findViewById(R.id.height);
            iconHeight = (ImageView) v.findViewById(R.id.height_icon);
            btnCheck = (ImageView) v.findViewById(R.id.btn_check);
        }
    }

    public WeightAndHeightRVAdapter(WeightAndHeightActivity activity, List<WeightAndHeight> data) {
        this.activity = activity;
        this.data = data;
    }

    /**
     * Returns 0 while no row has ever been ticked.
     */
    public int getSelectedItemCount() {
        return (selectedIds != null ? selectedIds.size() : 0);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public WeightAndHeightRVAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_weight_height, viewGroup, false);
        ViewHolder pvh = new ViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        WeightAndHeight wh = data.get(position);
        int id = wh.id;

        // The -999 id marks the header row: it has no date, its icons are hidden, and its labels
        // are capitalised at secondary-text alpha.
        if (id == -999) {
            holder.date.setText("");
            holder.iconWeight.setVisibility(View.INVISIBLE);
            holder.iconHeight.setVisibility(View.INVISIBLE);
            holder.btnCheck.setVisibility(View.INVISIBLE);

            TypedValue outValue = new TypedValue();
            activity.getResources().getValue(R.dimen.light_secondary_text_alpha, outValue, true);
            float alpha = outValue.getFloat();

            holder.weight.setText(R.string.weight);
            holder.weight.setAlpha(alpha);
            holder.weight.setAllCaps(true);

            holder.height.setText(R.string.height);
            holder.height.setAlpha(alpha);
            holder.height.setAllCaps(true);
        } else {
            holder.date.setText(wh.getDateInShortFormat(Locale.getDefault()));

            String weightText = "";
            // A zero or negative value leaves that column blank; for example, height 0 shows
            // nothing.
            if (wh.weight > 0) {
                weightText = String.valueOf(wh.weight) + " " + wh.weightUom;
            }

            String heightText = "";
            if (wh.height > 0) {
                heightText = String.valueOf(wh.height) + " " + wh.heightUom;
            }

            holder.weight.setText(weightText);
            holder.height.setText(heightText);

            //icon ranking
            int size = data.size();
            // Each row is compared with the item below it at position+1, and the last row has
            // nothing below it, so its icons are hidden. For example, 2 kg at position 0 becomes
            // 2000 g, and 2500 g at position 1 stays 2500, so 2000 < 2500 shows the down icon.
            if (size > 1 && position < (size-1)) {

                holder.iconWeight.setVisibility(View.VISIBLE);
                holder.iconHeight.setVisibility(View.VISIBLE);

                int iconRankUpColor = activity.getResources().getColor(R.color.rank_up);
                int iconRankDownColor = activity.getResources().getColor(R.color.rank_down);
                int iconRankStillColor = activity.getResources().getColor(R.color.rank_still);

                //weight
                double currentWeight = convertToDefaultUOM(wh.weight, data.get(position).weightUom);
                // Converting first lets mixed units compare correctly: 1 lb. becomes 453.59237,
                // which is below 500 g., so the trend is down.
                double previousWeight = convertToDefaultUOM(data.get(position+1).weight, data.get(position+1).weightUom);

                if (currentWeight > previousWeight) {
                    holder.iconWeight.setImageResource(R.drawable.ic_ranking_up_black_16dp);
                    holder.iconWeight.setColorFilter(iconRankUpColor, PorterDuff.Mode.SRC_ATOP);
                } else if (currentWeight < previousWeight) {
                    holder.iconWeight.setImageResource(R.drawable.ic_ranking_down_black_16dp);
                    holder.iconWeight.setColorFilter(iconRankDownColor, PorterDuff.Mode.SRC_ATOP);
                } else {
                    holder.iconWeight.setImageResource(R.drawable.ic_ranking_still_black_16dp);
                    holder.iconWeight.setColorFilter(iconRankStillColor, PorterDuff.Mode.SRC_ATOP);
                }

                //height
                double currentHeight = convertToDefaultUOM(wh.height, wh.heightUom);
                double previousHeight = convertToDefaultUOM(data.get(position+1).height, data.get(position+1).heightUom);

                if (currentHeight > previousHeight) {
                    holder.iconHeight.setImageResource(R.drawable.ic_ranking_up_black_16dp);
                    holder.iconHeight.setColorFilter(iconRankUpColor, PorterDuff.Mode.SRC_ATOP);
                } else if (currentHeight < previousHeight) {
                    holder.iconHeight.setImageResource(R.drawable.ic_ranking_down_black_16dp);
                    holder.iconHeight.setColorFilter(iconRankDownColor, PorterDuff.Mode.SRC_ATOP);
                } else {
                    holder.iconHeight.setImageResource(R.drawable.ic_ranking_still_black_16dp);
                    holder.iconHeight.setColorFilter(iconRankStillColor, PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                holder.iconWeight.setVisibility(View.INVISIBLE);
                holder.iconHeight.setVisibility(View.INVISIBLE);
            }

            //set default LV icon
            holder.btnCheck.setId(id);
            holder.btnCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView icon = (ImageView) v;

                    if (selectedIds == null) {
                        selectedIds = new ArrayList<>();
                    }

                    if (selectedIds.contains(v.getId())) {
                        // Casting to Integer selects remove(Object), which removes the id, rather
                        // than remove(int), which would remove by index.
                        selectedIds.remove((Integer) v.getId());
                        setIcon(icon, false);
                    } else {
                        selectedIds.add(v.getId());
                        setIcon(icon, true);
                    }

                    // The Delete menu is shown while at least one row is ticked.
                    activity.showMenuDelete = selectedIds.size() > 0;
                    activity.invalidateOptionsMenu();
                }
            });

            //check if selected item
            if (selectedIds != null && selectedIds.size() > 0 && selectedIds.contains(id)) {
                activity.showMenuDelete = true;
                setIcon(holder.btnCheck, true);
            } else {
                // Other rows may still be ticked, so Delete follows the whole selection.
                activity.showMenuDelete = selectedIds != null && selectedIds.size() > 0;
                setIcon(holder.btnCheck, false);
            }

            // Each bind asks for a menu refresh so that the showMenuDelete value set just above
            // takes effect.
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void addItem(WeightAndHeight dataObj, int index) {
        data.add(index, dataObj);
        notifyItemInserted(index);
    }

    /**
     * Does nothing on a null or empty list or a negative index.
     */
    public void deleteItem(int index) {
        if (data != null && data.size() > 0 && index >= 0) {
            data.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * For each ticked id, the row is deleted from the database and removed from the list. One full
     * refresh follows, then the selection is cleared.
     */
    public void deleteSelectedItem() {
        if (data != null && data.size() > 0 && selectedIds != null && selectedIds.size() > 0) {
            DatabaseHelper db = new DatabaseHelper(activity);
            db.openWritableDatabase();

            for (Integer id : selectedIds) {
                db.deleteWeightAndHeight(id);

                // The position is looked up again for each id because earlier removals shift the
                // later rows.
                int index = getIndex(id);

                data.remove(index);
            }

            db.close();

            notifyDataSetChanged();

            selectedIds.clear();
            selectedIds = null;
        }
    }

    public void updateList(List<WeightAndHeight> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Linear search by entry id; returns -1 when the id is absent or the list is empty.
     */
    private int getIndex(long weightAndHeightId) {
        int index = -1;

        if (data != null && data.size() > 0) {
            for (int i=0;i<data.size();i++) {
                WeightAndHeight wh = data.get(i);
                if (wh.id == weightAndHeightId) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * A ticked row shows a check circle tinted with the accent colour at secondary alpha. An
     * unticked row shows an empty circle with no tint at hint alpha.
     */
    private void setIcon(ImageView icon, boolean isSelected) {
        if (isSelected) {
            icon.setImageResource(R.drawable.ic_check_circle_black_18dp);

            //set tinting
            int iconAccentColor = activity.getResources().getColor(R.color.accent);
            icon.setColorFilter(iconAccentColor, PorterDuff.Mode.SRC_ATOP);

            //set opacity
            TypedValue outValue = new TypedValue();
            activity.getResources().getValue(R.dimen.light_secondary_text_alpha, outValue, true);
            float alpha = outValue.getFloat();
            icon.setAlpha(alpha);
        } else {
            icon.setImageResource(R.drawable.ic_radio_button_unchecked_18dp);
            icon.clearColorFilter();

            //set opacity
            TypedValue outValue = new TypedValue();
            activity.getResources().getValue(R.dimen.light_disabled_or_hint_text_alpha, outValue, true);
            float alpha = outValue.getFloat();
            icon.setAlpha(alpha);
        }
    }

    /**
     * Converts weights to grams and heights to centimetres; for example, 2 kg. gives 2000 and 3
     * in. gives 7.62. An unrecognised unit string gives -1, and a null one makes the String switch
     * throw NullPointerException.
     */
    private double convertToDefaultUOM(float num, String uom) {
        //default is g. and cm. (weightUOM, heightUOM)
        double result;

        switch (uom) {
            //weight
            case "kg.":
                result = num * 1000;
                break;
            case "g.":
                result = num;
                break;
            case "lb.":
                result = num * 453.59237;
                break;
            //height
            case "cm.":
                result = num;
                break;
            case "in.":
                result = num * 2.54;
                break;
            case "ft.":
                result = num * 30.48;
                break;
            default:
                result = -1;
                break;
        }

        return result;
    }
}
