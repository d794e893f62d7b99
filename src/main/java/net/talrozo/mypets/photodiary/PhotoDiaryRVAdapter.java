/*
 * Binds photo diary entries to cards, each showing a photo, date, time, pet names, title and note,
 * with share, edit and delete buttons. On each bind, every button's view id is set to the entry's
 * id. Click handlers read that id back and find the row with getIndex, so they act on the entry's
 * current position rather than the position it had when bound. Share sends text and, when
 * available, the image. Edit opens the editor and finishes the activity. Delete asks for
 * confirmation and then removes the entry from the database and the list. The fragment adds pages
 * with addList and swaps the whole list with updateList.
 */
package net.talrozo.mypets.photodiary;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.List;

import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.PhotoDiary;
import net.talrozo.mypets.utils.DateUtil;
import net.talrozo.mypets.utils.ImageHelper;
import net.talrozo.mypets.utils.StringUtil;

public class PhotoDiaryRVAdapter extends RecyclerView.Adapter<PhotoDiaryRVAdapter.PhotoDiaryViewHolder> {
    private Activity activity;
    private List<PhotoDiary> data;
    private int petId;
    private String petName;

    public PhotoDiaryRVAdapter(Activity activity, List<PhotoDiary> data) {
        this.activity=activity;
        this.data=data;
    }

    public void setPrimaryPet(int petId, String petName) {
        this.petId=petId;
        this.petName=petName;
    }

    @Override
    public long getItemId(int position) {
        // Returns the entry's database id rather than its position.
        return data.get(position).id;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public PhotoDiaryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        // Lollipop and later use the card view layout, and older versions use the other layout.
        // Both must contain the same view ids that the holder looks up.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            v= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_photo_diary_cardview, viewGroup, false);
        else
            v= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_photo_diary_oldview, viewGroup, false);

        PhotoDiaryViewHolder pvh = new PhotoDiaryViewHolder(v);
        return pvh;
    }

    public static class PhotoDiaryViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView date;
        TextView time;
        TextView petNames;
        TextView title;
        TextView note;
        ImageButton btnShare, btnEdit, btnDelete;

        /**
         * Looks up the child views once per card, so binding does not search the layout again.
         */
        PhotoDiaryViewHolder(View v) {
            super(v);
            photo = (ImageView) v.findViewById(R.id.photo);
            date = (TextView) v.findViewById(R.id.date);
            time = (TextView) v.findViewById(R.id.time);
            petNames = (TextView) v.findViewById(R.id.pet_names);
            title = (TextView) v.findViewById(R.id.title);
            note = (TextView) v.findViewById(R.id.note);
            btnShare = (ImageButton)v.findViewById(R.id.btn_share);
            btnEdit = (ImageButton)v.findViewById(R.id.btn_edit);
            btnDelete = (ImageButton)v.findViewById(R.id.btn_delete);
        }
    }

    @Override
    public void onBindViewHolder(PhotoDiaryViewHolder viewHolder, int position) {
        final PhotoDiary pd = data.get(position);
        // The view id carries the entry id to the click handlers, because a recycled holder's
        // position can go stale.
        viewHolder.btnShare.setId(pd.id);
        viewHolder.btnEdit.setId(pd.id);
        viewHolder.btnDelete.setId(pd.id);
        Bitmap bitmap;

        ImageHelper imageHelper = new ImageHelper(this.activity);

        try {
            // Loads the full-size image for the entry. If the file cannot be found, a default
            // diary thumbnail is shown instead.
            String fileName = imageHelper.getFileNameWithSuffix(pd.fileNamePrefix, ImageHelper.TYPE_FULLSIZE);
            bitmap = imageHelper.getImageBitmap(fileName);
            viewHolder.photo.setImageBitmap(bitmap);
        } catch (FileNotFoundException e) {
            viewHolder.photo.setImageResource(R.drawable.default_thumbnail_diary);
        }
        Calendar cal = Calendar.getInstance();
        // The current year must be read before setTimeInMillis replaces the calendar's time with
        // the entry's.
        int currentYear = cal.get(Calendar.YEAR);
        cal.setTimeInMillis(pd.dateTimeInMils);

        // Get Year only
        int year = cal.get(Calendar.YEAR);
        // Entries from the current year show a short date without the year, and older entries show
        // a numeric date with the year.
        if(year==currentYear)
            viewHolder.date.setText(DateUtil.getShortDateWithoutYear(cal.getTimeInMillis()));
        else
            viewHolder.date.setText(DateUtil.getDigit2Date(cal.getTimeInMillis()));
        viewHolder.time.setText(DateUtil.getTime24(cal.getTimeInMillis()));

        String petNames = pd.petNames;
        // Visibility is set in both branches because holders are reused, so a card that had pet
        // names must hide the view for an entry without them.
        if(!StringUtil.isEmpty(petNames)) {
            viewHolder.petNames.setText(petNames);
            viewHolder.petNames.setVisibility(View.VISIBLE);
        } else
            viewHolder.petNames.setVisibility(View.GONE);
        viewHolder.title.setText(pd.title);
        String note = pd.note;
        if(!StringUtil.isEmpty(note)) {
            viewHolder.note.setText(note);
            viewHolder.note.setVisibility(View.VISIBLE);
        } else
            viewHolder.note.setVisibility(View.GONE);


        viewHolder.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int photoDiaryId = v.getId();
                int position = getIndex(photoDiaryId);

                PhotoDiary pd = data.get(position);
                String title = pd.title;
                String dateTime = DateUtil.getDigitDateTime(pd.dateTimeInMils);
                String petNames = pd.petNames;
                String note = pd.note;

                // For example, "<date time> Walk with Max", followed by the note on a new line
                // when there is one. Without pet names the text ends at the title.
                String text = dateTime + " " + title + (StringUtil.isEmpty(petNames) ? "" : " with " + petNames);
                if(!StringUtil.isEmpty(note))
                    text += "\n" + note;

                String fileName;
                Uri imageUri=null;

                ImageHelper imageHelper = new ImageHelper(activity);
                // If the image file is missing, imageUri stays null and only text is shared.
                try {
                    fileName = imageHelper.getFileNameWithSuffix(pd.fileNamePrefix, ImageHelper.TYPE_FULLSIZE);
                    imageUri = imageHelper.getImageUri(fileName);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }


                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                if(imageUri!=null) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    shareIntent.setType("image/*");
                } else
                    shareIntent.setType("text/plain");

                activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getText(R.string.share_to)));
            }
        });

        viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get id of photo diary
                int photoDiaryId = v.getId();
                int position = getIndex(photoDiaryId);

                Intent myIntent = new Intent(activity, PhotoDiaryEditActivity.class);
                myIntent.putExtra("pet_id", petId);
                myIntent.putExtra("pet_name", petName);
                myIntent.putExtra("photo_diary_id", photoDiaryId);
                // The entry's current row is passed along with its id.
                myIntent.putExtra("position", position);

                activity.startActivity(myIntent);
                // The list activity is finished after the editor is launched.
                activity.finish();
            }
        });

        viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are final so the dialog's button callback can use them after this
                // handler returns.
                final int photoDiaryId = v.getId();
                final int position = getIndex(photoDiaryId);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setMessage(R.string.delete_this_entry);

                alertDialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DatabaseHelper db = new DatabaseHelper(activity);
                        db.openWritableDatabase();
                        // The entry is deleted from the database before it is removed from the
                        // list. The list is only updated when getIndex found the row.
                        db.deletePhotoDiary(photoDiaryId);
                        db.close();
                        if(position>=0)
                            deleteItem(position);
                        // The adapter holds no reference to the fragment, so the empty-list text
                        // is looked up in the activity and shown once the last entry is removed.
                        TextView noPhotoDiay = (TextView)activity.findViewById(R.id.no_photo_diary);
                        if(data!=null && data.size()>0)
                            noPhotoDiay.setVisibility(View.GONE);
                        else
                            noPhotoDiay.setVisibility(View.VISIBLE);
                    }
                });

                alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Scans the list from the start and returns the first row whose id matches. It returns -1 when
     * there is no match or the list is null or empty.
     */
    public int getIndex(long photoDiaryId) {
        int index = -1;
        if(data!=null && data.size()>0) {
            for(int i=0; i<data.size(); i++) {
                if(data.get(i).id==photoDiaryId) {
                    index=i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Inserts the entry at the given index and tells the view only that row was inserted, so the
     * other rows are not rebound.
     */
    public void addItem(PhotoDiary dataObj, int index) {
        data.add(index,dataObj);
        notifyItemInserted(index);
    }

    /**
     * Appends the rows after the current last row. For example, 10 existing rows plus a page of 10
     * reports rows 10 to 19 as inserted. The list passed in must not be null.
     */
    public void addList(List<PhotoDiary> dataList) {
        int index = data.size();
        data.addAll(dataList);
        notifyItemRangeInserted(index, dataList.size());
    }

    /**
     * Removes the row and notifies its removal, which shifts the rows below it up by one.
     */
    public void deleteItem(int index) {
        data.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Replaces the list reference rather than copying it, and redraws everything because the old
     * and new sizes can differ.
     */
    public void updateList(List<PhotoDiary> data) {
        this.data = data;
        notifyDataSetChanged();
    }

}
