package net.talrozo.mypets.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.List;

import net.talrozo.mypets.R;
import net.talrozo.mypets.model.Pet;
import net.talrozo.mypets.utils.DateUtil;
import net.talrozo.mypets.utils.ImageHelper;

/**
 * Adapter class for displaying the pet details
 * on the home screen (Home Fragment)
 */
public class HomeGVAdapter extends BaseAdapter {

    /**
     * data must be non-null, because getCount and getView read it without checks.
     */
    private Activity activity;
    private List<Pet> data;
    private LayoutInflater layoutinflater;


    public HomeGVAdapter(Activity activity, List<Pet> data) {
        this.activity = activity;
        layoutinflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data  = data;
    }

    /**
    * Returns the number of items in the list
    */
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
            return data.get(position);
    }

    /**
    *  Returns the ID of the items
    */
    @Override
    public long getItemId(int position) {
        // The pet id is used as the row id, and HomeFragment relies on it to open that pet's
        // summary.
        return data.get(position).id;
    }

    /**
    * Return the View that appears at the specified position
    * in the Gridview including setting the required values to the appropriate fields
    */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // New rows store their child views in a ViewHolder tag. Recycled rows reuse it instead of
        // calling findViewById again.
        if (convertView == null) {
            holder = new ViewHolder();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // CardView layout on API 21 and above
                convertView = layoutinflater.inflate(R.layout.card_home_cardview, parent, false);
            } else {
                // Old viewing layout (without CardView)
                convertView = layoutinflater.inflate(R.layout.card_home_oldview, parent, false);
            }

            holder.petImage = (ImageView) convertView.findViewById(R.id.pet_image);
            holder.petName = (TextView) convertView.findViewById(R.id.pet_name);
            holder.petAge = (TextView) convertView.findViewById(R.id.pet_age);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Pet pet = data.get(position);

        ImageHelper imageHelper = new ImageHelper(activity);
        // The thumbnail name is built from the pet's file prefix with TYPE_THUMBNAIL.
        String fileName = imageHelper.getFileNameWithSuffix(pet.fileNamePrefix, ImageHelper.TYPE_THUMBNAIL);
        Bitmap bitmap = null;
        try {
            bitmap = imageHelper.getImageBitmap(fileName);
        } catch (FileNotFoundException e) {
            // no image stored; the default thumbnail is used
        }

        // Both branches set an image, so a recycled row never keeps the previous pet's picture. A
        // missing file or a null bitmap falls back to the default thumbnail.
        if (bitmap != null) {
            holder.petImage.setImageBitmap(bitmap);
        } else {
            holder.petImage.setImageResource(R.drawable.default_thumbnail_profile);
        }

        holder.petName.setText(pet.name);
        // Age stays empty unless a birth date above 0 is stored. Setting "" also clears text left
        // in a recycled row.
        String age = "";
        if (null != pet.generalInfo) {
            long birth = pet.generalInfo.dateOfBirthInMils;
            if (birth > 0) {
                age = DateUtil.getAgeInShortFormat(pet.generalInfo.dateOfBirthInMils, false);
            }
        }
        holder.petAge.setText(age);

        // Make the image square, using the GridView's column width for height and width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // getColumnWidth needs API 16, and parent must be a GridView. Below API 16 the image
            // keeps its layout size.
            int size = ((GridView) parent).getColumnWidth();
            holder.petImage.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView petImage;
        TextView petName;
        TextView petAge;
    }
}
