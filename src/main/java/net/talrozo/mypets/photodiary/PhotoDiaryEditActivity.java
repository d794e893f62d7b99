/*
 * Creates or edits one photo diary entry: an image, a date and time, a title, a note and the pets
 * shown in the photo. onCreate reads the pet_id, pet_name, photo_diary_id and position extras and
 * loads all pets into three index-matched arrays. It then either fills the form from a stored
 * entry, copying it into baseObj, or starts a new entry at the current time. Image picks come back
 * through onActivityResult to ImageHelper and set isImageChanged. Done validates and writes the
 * entry; home and back compare the form with baseObj and ask before discarding, and both ways then
 * open the calling screen and finish. The year to minute fields hold the chosen date and time,
 * which the pickers, the change check and the save all share.
 */
package net.talrozo.mypets.photodiary;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.talrozo.mypets.MainActivity;
import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.Pet;
import net.talrozo.mypets.model.PhotoDiary;
import net.talrozo.mypets.utils.DateUtil;
import net.talrozo.mypets.utils.ExifUtil;
import net.talrozo.mypets.utils.ImageHelper;
import net.talrozo.mypets.utils.StringUtil;

public class PhotoDiaryEditActivity extends AppCompatActivity {
	/**
	 * Pet that opened this screen, or 0 for none; it decides in createCallingActivity whether
	 * leaving goes to that pet's diary or to the main screen.
	 */
	private int petId;
	private String petName;
	
	/**
	 * 0 means a new entry; after an insert it takes the id returned by insertPhotDiary.
	 */
	private int photoDiaryId;
	/**
	 * Not used here except to pass back unchanged to whichever screen is opened on leaving.
	 */
	private int position;
	
	private LinearLayout btnAddImage;
	private ImageView btnChangeImage;
	/**
	 * Made lazily: on restore, on first chooser open, or in fillIn. handleImageChooserResult uses
	 * it without a null check, so it must exist before a chooser result arrives.
	 */
	private ImageHelper imageHelper;
	private ImageView image;
	
	private TextView edtDate;
	private TextView edtTime;
	private TextView edtPets;
	private EditText edtTitle;
	private EditText edtNote;
	private TextView errTitle;
	private TextView errPets;
	
    private int[] allPetIdArray;
    private String[] allPetNameArray;
    /**
     * Live tick state: the pets dialog edits it in place, and saveEntry turns ticked indexes into
     * pet ids.
     */
    private boolean[] allCheckedPetIdArray;

	/**
	 * Snapshot of a stored entry's id, file prefix, date, title, note and pets; null for a new
	 * entry. isContentChanged compares against it, and saveEntry reuses its prefix when no new
	 * image was picked.
	 */
	private PhotoDiary baseObj;
	/**
	 * Set only by an OK chooser result that yields a bitmap.
	 */
	private boolean isImageChanged;
	
	/**
	 * month is zero-based, as Calendar.MONTH and DatePicker use it. bindViews sets these to now
	 * and fillIn overwrites them for a stored entry.
	 */
	private int year, month, dayOfMonth, hour, minute;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_diary_edit);
		Intent intent = getIntent();
		// Missing extras default to 0, which means no pet and a new entry.
		this.petId = intent.getIntExtra("pet_id", 0);
		this.petName = intent.getStringExtra("pet_name");
		this.photoDiaryId = intent.getIntExtra("photo_diary_id", 0);
		this.position = intent.getIntExtra("position", 0);
		
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			if (!StringUtil.isEmpty(this.petName)) {
				getSupportActionBar().setTitle(this.petName);
				getSupportActionBar().setSubtitle(this.getString(R.string.activity_photo_diary));
			}
			else {
				getSupportActionBar().setTitle(this.getString(R.string.activity_photo_diary));
			}
		}
		
		this.isImageChanged =false;
		if (savedInstanceState != null) {
			// Recreated while the camera or gallery was open: the coming result needs a helper.
			this.imageHelper = new ImageHelper(this);
			this.imageHelper.restoreInstanceState(savedInstanceState);
		}

		// Must run before fillIn and the new-entry branch, which write to the views it binds.
		this.bindViews();
		
		DatabaseHelper db = new DatabaseHelper(this);
		db.openReadableDatabase();
		// The pet arrays must exist before fillIn and getPetIdIndex search them.
		prepareAllPetArray(db);
		
		// If the id is set but no row comes back, the form keeps its layout defaults: no date,
		// time or pets text is set.
		if (this.photoDiaryId > 0) {
			PhotoDiary pd = db.getPhotoDiary(this.photoDiaryId);
			if (pd != null) {
				fillIn(pd);
			}
		}
		else {
			this.btnAddImage.setVisibility(View.VISIBLE);
			this.btnChangeImage.setVisibility(View.INVISIBLE);
			
			Calendar cal = Calendar.getInstance();
			this.edtDate.setText(DateUtil.getShortDateWithDay(cal.getTimeInMillis()));
			this.edtTime.setText(DateUtil.getTime24(cal.getTimeInMillis()));
			this.edtPets.setText(getString(R.string.none));
			// prepareAllPetArray has already ticked this pet; this branch puts its name in the
			// pets label.
			if (this.petId > 0) {
				String petNames = "";
				int petIdIndex = getPetIdIndex(this.petId);
				if (petIdIndex >= 0) {
					petNames = allPetNameArray[petIdIndex];
					this.allCheckedPetIdArray[petIdIndex] = true;
				}
				if (!StringUtil.isEmpty(petNames)) {
					this.edtPets.setText(petNames);
				}
			}
		}
		db.close();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a helper that already exists has state to keep; onCreate rebuilds a helper from
		// this bundle on recreation.
		if (this.imageHelper != null) {
			this.imageHelper.saveInstanceState(outState);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.edit_data, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				checkBeforeReturningHome();
				break;				
			case R.id.action_done:
				// On failure saveEntry has already shown the no-image dialog or the error labels,
				// so the screen stays open.
				boolean isSuccess = saveEntry();
				if (isSuccess) {
					Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
					createCallingActivity();
				}
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back never finishes the activity directly; every exit goes
		// through createCallingActivity.
		checkBeforeReturningHome();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// request codes used by ImageHelper's image chooser
		switch (requestCode) {
			// Both request codes take the same path; any other code is ignored and super is not
			// called.
			case ImageHelper.REQ_CAMERA:
				handleImageChooserResult(requestCode, resultCode, intent);
				break;
			case ImageHelper.REQ_FILE:
				handleImageChooserResult(requestCode, resultCode, intent);
				break;
		}
	}
	
	/**
	 * The helper receives every result, cancels included. Only an OK result with a bitmap changes
	 * the view and the flag, so a cancelled pick leaves the previous image and isImageChanged as
	 * they were.
	 */
	private void handleImageChooserResult(int requestCode, int resultCode, Intent intent) {
		this.imageHelper.onImageChooserResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			Bitmap bitmap = imageHelper.getOriginalImageBitmap();
			if (bitmap != null) {
        		// The bitmap goes to ExifUtil.rotateBitmap together with the original file path
        		// before it is shown.
        		Bitmap orientedBitmap = ExifUtil.rotateBitmap(this.imageHelper.getOriginalImagePath(), bitmap);
        		image.setImageBitmap(orientedBitmap);
        		image.setVisibility(View.VISIBLE);
        		
        		this.btnAddImage.setVisibility(View.INVISIBLE);
        		this.btnChangeImage.setVisibility(View.VISIBLE);
        		
    			this.isImageChanged = true;
			}						
		}
	}
	
	private void bindViews() {
		this.btnAddImage = (LinearLayout) findViewById(R.id.btn_add_image);
		this.btnChangeImage = (ImageView) findViewById(R.id.btn_change_image);
		this.image = (ImageView) findViewById(R.id.image);
		this.edtDate = (TextView) findViewById(R.id.edt_date);
		this.edtTime = (TextView) findViewById(R.id.edt_time);
		this.edtPets = (TextView) findViewById(R.id.edt_pets);
		this.edtTitle = (EditText) findViewById(R.id.edt_title);
		this.edtNote = (EditText) findViewById(R.id.edt_note);		
		this.errTitle = (TextView) findViewById(R.id.err_title);
		this.errPets = (TextView) findViewById(R.id.err_pets);
		// The add and change buttons open the same chooser; only their visibility differs.
		this.btnAddImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createImageChooser();
			}
		});
		this.btnChangeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createImageChooser();
			}
		});
		ImageButton btnChoosePets = (ImageButton) findViewById(R.id.btn_choose_pets);
        btnChoosePets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Snapshot taken before the dialog opens, so Cancel and dismissal can restore the
            	// ticks.
            	final boolean[] checkedItems = allCheckedPetIdArray.clone();
            	AlertDialog.Builder builder = new AlertDialog.Builder(PhotoDiaryEditActivity.this);
            	builder.setTitle(getString(R.string.select_pets_in_the_photo));
            	// The dialog gets the live array itself, so each tick marks it at once; the
            	// listener writes the same entries.
            	builder.setMultiChoiceItems(allPetNameArray, allCheckedPetIdArray, new DialogInterface.OnMultiChoiceClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int indexSelected,boolean isChecked) {
            			if (isChecked) {
            				allCheckedPetIdArray[indexSelected] = true;
            			}
            			else if (allCheckedPetIdArray[indexSelected]) {
            				allCheckedPetIdArray[indexSelected] = false;
            			}
            		}
            	}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int id) {
            			// Rebuilds the label from ticked names joined by ", ". For example, ticks
            			// at 0 and 2 of Rex, Mia, Bo give "Rex, Bo". With nothing ticked it shows
            			// none and leaves the pets error label as it was.
            			if (allCheckedPetIdArray != null && allCheckedPetIdArray.length > 0) {
            				String petNames = "";
            				for (int i=0; i<allCheckedPetIdArray.length; i++) {
            					if (allCheckedPetIdArray[i]) {
            						petNames += (!StringUtil.isEmpty(petNames) ? ", " : "") + allPetNameArray[i];
            					}
            				}
            				if (!StringUtil.isEmpty(petNames)) {	
                				edtPets.setText(petNames);
                				errPets.setVisibility(View.INVISIBLE);
                			}
                			else {
                				edtPets.setText(getString(R.string.none));
                			}
            			}
            		}
            	}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int id) {
            			// Cloned again so the restored array and the snapshot are not one object
            			// if the dialog is opened later.
            			allCheckedPetIdArray = checkedItems.clone();
            		}
            	}).setOnCancelListener(new DialogInterface.OnCancelListener() {
            		public void onCancel(DialogInterface dialog) {
            			// Leaving with back or a touch outside undoes the ticks as Cancel does.
            			allCheckedPetIdArray = checkedItems.clone();
            		}
            	});
            	builder.create();
            	builder.show();
            }
        });
        
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		this.year = cal.get(Calendar.YEAR);
		this.month = cal.get(Calendar.MONTH);
		this.dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);	
		this.hour = cal.get(Calendar.HOUR_OF_DAY);
		this.minute = cal.get(Calendar.MINUTE);		
        this.edtDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog mDatePicker = new DatePickerDialog(PhotoDiaryEditActivity.this, new DatePickerDialog.OnDateSetListener() {
			        @Override
			        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			        	year = selectedYear;
			        	month = selectedMonth;
			        	dayOfMonth = selectedDay;
			        	Calendar cal = Calendar.getInstance();
						cal.set(year, month, dayOfMonth);
	        			edtDate.setText(DateUtil.getShortDateWithDay(cal.getTimeInMillis()));
			        }
			    }, year, month, dayOfMonth);
			    mDatePicker.show();
			}        	
		});
		this.edtTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerDialog mTimePicker = new TimePickerDialog(PhotoDiaryEditActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
						hour = selectedHour;
						minute = selectedMinute;
						Calendar cal = Calendar.getInstance();
						// The date is combined here only to build millis for the label; the label
						// shows only the time.
						cal.set(year, month, dayOfMonth, hour, minute);
	        			edtTime.setText(DateUtil.getTime24(cal.getTimeInMillis()));
					}
				}, hour, minute, true);
				mTimePicker.show();
			}        	
		});
        
        // Typing a non-empty title hides the error; clearing the field does not show it again,
        // since only saveEntry does that.
        this.edtTitle.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!StringUtil.isEmpty(edtTitle))
					errTitle.setVisibility(View.INVISIBLE);				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (!StringUtil.isEmpty(edtTitle))
					errTitle.setVisibility(View.INVISIBLE);	
			}
		});
	}

    /**
     * The three arrays share indexes. A null pet or one without a name leaves id 0 and a null name
     * at its index. The pet passed in by pet_id starts out checked. With no pets all three are
     * empty, so the pets dialog opens with nothing to tick.
     */
    private void prepareAllPetArray(DatabaseHelper db) {
    	// Start with empty arrays so getPetIdIndex, the dialog and saveEntry all work when the
    	// list is null or empty.
    	this.allPetIdArray = new int[0];
    	this.allPetNameArray = new String[0];
    	this.allCheckedPetIdArray = new boolean[0];
    	List<Pet> list = db.getPetList(true);
    	if (list != null && list.size() > 0) {
    		this.allPetIdArray = new int[list.size()];
    		this.allPetNameArray = new String[list.size()];
    		this.allCheckedPetIdArray = new boolean[list.size()];
    		for (int i=0; i<list.size(); i++) {
    			Pet pet = list.get(i);
    			if (pet != null && !StringUtil.isEmpty(pet.name)) {
    				this.allPetIdArray[i] = pet.id;
    				this.allPetNameArray[i] = pet.name;
    				// A petId of 0 ticks nothing, even a slot left with id 0 by a skipped pet.
    				this.allCheckedPetIdArray[i] = this.petId > 0 && this.petId == pet.id;
    			}
    		}
    	}
    }
    
    private void createImageChooser() {
    	// The chooser opens only while external storage reports mounted; otherwise a toast is all
    	// that happens.
    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {        	
    		Toast.makeText(this, "External SD card not mounted", Toast.LENGTH_LONG).show();
    	}
    	else {
            // An existing helper is reused, so state restored in onCreate is kept.
            if(this.imageHelper == null) {
                this.imageHelper = new ImageHelper(this);
            }
            this.imageHelper.createImageChooser();
    	}
    }
		
    private void fillIn(PhotoDiary pd) {
    	// Copies only the fields that are later compared or reused. Title and note stay null when
    	// empty, which isContentChanged treats as nothing stored.
    	this.baseObj = new PhotoDiary();
    	this.baseObj.id = pd.id;
    	this.baseObj.fileNamePrefix = pd.fileNamePrefix;
    	if (this.imageHelper == null) {
    		this.imageHelper = new ImageHelper(this);
    	}
    	
    	// Start in the no-image state, so a null or zero-width bitmap or a missing file leaves the
    	// add button showing.
    	this.image.setVisibility(View.GONE);
    	this.btnAddImage.setVisibility(View.VISIBLE);
		this.btnChangeImage.setVisibility(View.INVISIBLE);
		try {
			// The full-size image file name is built from the stored prefix.
			String fileName = imageHelper.getFileNameWithSuffix(pd.fileNamePrefix, ImageHelper.TYPE_FULLSIZE);
			Bitmap bm = imageHelper.getImageBitmap(fileName);
			if (bm != null && bm.getWidth() > 0) {
				this.image.setImageBitmap(bm);
				this.image.setVisibility(View.VISIBLE);
				this.btnAddImage.setVisibility(View.INVISIBLE);
				this.btnChangeImage.setVisibility(View.VISIBLE);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			this.image.setVisibility(View.GONE);
	    	this.btnAddImage.setVisibility(View.VISIBLE);
			this.btnChangeImage.setVisibility(View.INVISIBLE);
		}
		
    	this.edtDate.setText(DateUtil.getShortDateWithDay(pd.dateTimeInMils));
    	this.edtTime.setText(DateUtil.getTime24(pd.dateTimeInMils));
    	// Pickers, the change check and the save all read year to minute, so these fields are
    	// taken from the stored millis. Seconds are dropped, and the save zeroes them too.
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(pd.dateTimeInMils);
    	this.year = cal.get(Calendar.YEAR);
    	this.month = cal.get(Calendar.MONTH);
    	this.dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    	this.hour = cal.get(Calendar.HOUR_OF_DAY);
    	this.minute = cal.get(Calendar.MINUTE);
    	
		this.baseObj.dateTimeInMils = pd.dateTimeInMils;
    	
    	if (!StringUtil.isEmpty(pd.title)) {
    		this.edtTitle.setText(pd.title);
    		this.baseObj.title = pd.title;
    	}    	
    	if (!StringUtil.isEmpty(pd.note)) {
    		this.edtNote.setText(pd.note);
    		this.baseObj.note = pd.note;
    	}
    	
    	String petNames = "";
    	// Stored ids absent from the pet list get no name and no tick, but baseObj keeps the whole
    	// stored array.
    	if (pd.petIdArray != null && pd.petIdArray.length > 0) {
    		for (int i=0; i<pd.petIdArray.length; i++) {
    			int petId = pd.petIdArray[i];
    			int petIdIndex = getPetIdIndex(petId);
    			if (petIdIndex >= 0) {
        			petNames += (!StringUtil.isEmpty(petNames) ? ", " : "") + this.allPetNameArray[petIdIndex];
        			this.allCheckedPetIdArray[petIdIndex] = true;
        			
        		}
    		}
    		this.baseObj.petIdArray = pd.petIdArray;
    	}    	
		if (!StringUtil.isEmpty(petNames)) {
			this.edtPets.setText(petNames);
		}
		else {
			this.edtPets.setText(getString(R.string.none));
		}
    }
    
    /**
     * Linear search that returns the first index holding the id, or -1. For example, ids 4, 7, 9
     * and a search for 7 give 1.
     */
    private int getPetIdIndex(int petId) {
    	int petIdIndex = -1;
    	if (this.allPetIdArray != null && this.allPetIdArray.length > 0) {
    		for (int index=0; index<this.allPetIdArray.length; index++) {
    			if (petId == this.allPetIdArray[index]) {
    				petIdIndex = index;
    				break;
    			}
    		}
    	}
    	return petIdIndex;
    }
    
    /**
     * An image picked in this session always counts as a change. For a new entry (baseObj null),
     * only that counts. For a stored entry, title and note are compared trimmed and ignoring case,
     * so " Walk" and "walk" count as equal, and a note typed where none was stored counts too. The
     * date and time are compared to the minute.
     */
    private boolean isContentChanged() {
    	boolean isContentChanged = this.isImageChanged;
    	if (!isContentChanged && this.baseObj != null && this.baseObj.id > 0) {
    		// A title counts only when one was stored: it has changed if the field is now empty or
    		// differs. Pet ticks are not part of this check.
    		if (!StringUtil.isEmpty(this.baseObj.title) && (StringUtil.isEmpty(this.edtTitle) || !this.baseObj.title.trim().equalsIgnoreCase(this.edtTitle.getText().toString().trim())))
    			isContentChanged = true;
    		else if (StringUtil.isEmpty(this.baseObj.note) ? !StringUtil.isEmpty(this.edtNote) : (StringUtil.isEmpty(this.edtNote) || !this.baseObj.note.trim().equalsIgnoreCase(this.edtNote.getText().toString().trim()))) 
    			isContentChanged = true;
    		else {
    			// The check uses the local calendar. For example, a stored 14:05:30 and fields set
    			// to 14:05 count as equal.
    			Calendar cal = Calendar.getInstance();
    	    	cal.setTimeInMillis(this.baseObj.dateTimeInMils);
    			if (this.year != cal.get(Calendar.YEAR) || this.month != cal.get(Calendar.MONTH) ||
    					this.dayOfMonth != cal.get(Calendar.DAY_OF_MONTH) || this.hour != cal.get(Calendar.HOUR_OF_DAY) ||
    					this.minute != cal.get(Calendar.MINUTE)) {
    				isContentChanged = true;
    			}
    		}
    	}
		return isContentChanged;
    }
    
    private boolean saveEntry() {
		// Needs either an image picked now or a stored prefix; this returns before any field is
		// checked.
		if (!this.isImageChanged && (this.baseObj == null || StringUtil.isEmpty(this.baseObj.fileNamePrefix))) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(R.string.error_no_selected_image);
			alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			return false;
		}
				
		boolean isSuccess = true;
		// Title and pets are both checked before returning, so both error labels can show at once.
		if (StringUtil.isEmpty(this.edtTitle)) {
			this.errTitle.setVisibility(View.VISIBLE);
			isSuccess = false;
		}
		
		// Ticked indexes become pet ids in list order.
		List<Integer> list = new ArrayList<Integer>();
		if (this.allCheckedPetIdArray != null && this.allCheckedPetIdArray.length > 0) {
			for (int i=0; i<this.allCheckedPetIdArray.length; i++) {
				if (this.allCheckedPetIdArray[i])
					list.add(this.allPetIdArray[i]);
			}
		}
		if (list.size() <= 0) {
			isSuccess = false;
			this.errPets.setVisibility(View.VISIBLE);
		}
		
		if (isSuccess) {
			DatabaseHelper db = new DatabaseHelper(this);
			try {
				db.openWritableDatabase();
				PhotoDiary pd = new PhotoDiary();
				
				pd.title = this.edtTitle.getText().toString();
				pd.note = this.edtNote.getText().toString();
				int[] petIdArray = new int[list.size()];
				for (int i=0; i<list.size(); i++) {
					petIdArray[i] = list.get(i);
				}
				pd.petIdArray = petIdArray;
				
				Calendar cal = Calendar.getInstance();	
				// Seconds and milliseconds are zeroed, so a given minute always gives the same
				// millis.
				cal.set(this.year, this.month, this.dayOfMonth, this.hour, this.minute);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				pd.dateTimeInMils = cal.getTimeInMillis();
				
				// In the else branch baseObj cannot be null: the opening check returned unless an
				// image was picked or baseObj had a prefix.
				if (this.isImageChanged) {
					pd.fileNamePrefix = this.imageHelper.saveImage(ImageHelper.SCOPE_DIARY);
				}
				else {
					pd.fileNamePrefix = this.baseObj.fileNamePrefix;
				}

				// A positive id updates that row; otherwise a new row is inserted and its id is
				// kept.
				if (this.photoDiaryId > 0) {
					pd.id = this.photoDiaryId;
					db.updatePhotDiary(pd);
				}
				else {
					this.photoDiaryId = db.insertPhotDiary(pd);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				isSuccess = false;
			}
			finally {
				db.close();
			}
		}
		return isSuccess;
    }
        
    private void checkBeforeReturningHome() {
    	// Keep editing only closes the dialog; Discard leaves without saving.
    	if (this.isContentChanged()) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(R.string.discard_change);
			alertDialogBuilder.setPositiveButton(R.string.keep_editing, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialogBuilder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					createCallingActivity();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		else {
			createCallingActivity();
		}
    }
    
    private void createCallingActivity() {
		if (this.petId > 0)
			createPhotoDiaryActivity();
		else
			createMainActivity();
	}
    
	private void createPhotoDiaryActivity() {
		// Opens the pet's diary list with the same pet and position, then finishes this screen so
		// it is not left on the back stack.
		Intent intent = new Intent(this, PhotoDiaryActivity.class);
		intent.putExtra("pet_id", this.petId);
		intent.putExtra("pet_name", this.petName);
		intent.putExtra("position", this.position);
		startActivity(intent);
		this.finish();
	}
	
	private void createMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// Passes the fixed destination value 210 and the position to the main screen, then
		// finishes this one.
		intent.putExtra("main_dest_fragment", 210);
		intent.putExtra("position", this.position);
		startActivity(intent);
		this.finish();
	}
}
