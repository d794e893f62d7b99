/*
 * Stores the app's pets, their details, health history, photo diary entries, reminders and weight
 * records in SQLite, and converts between table rows and model objects. When no database file
 * exists yet, the constructor copies a prebuilt database from the app's assets, so onCreate and
 * onUpgrade do nothing. Callers must open the database with openReadableDatabase or
 * openWritableDatabase before using a data method, because those methods work on the one
 * SQLiteDatabase held in db until close. Pets are linked to diary entries and reminders through
 * the join tables U_PHOTO_DIARY_PET and U_REMINDER_PET, and the update and delete methods rewrite
 * or clear those links along with the main rows. Reminder writes also create or cancel alarms
 * through AlarmHelper, and reminder reads move repeating entries to their next date before sorting
 * them into groups.
 */
package net.talrozo.mypets.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.talrozo.mypets.R;
import net.talrozo.mypets.model.History;
import net.talrozo.mypets.model.History.Medication;
import net.talrozo.mypets.model.History.Vaccination;
import net.talrozo.mypets.model.History.VetVisit;
import net.talrozo.mypets.model.Pet;
import net.talrozo.mypets.model.Pet.GeneralInfo;
import net.talrozo.mypets.model.Pet.Identification;
import net.talrozo.mypets.model.Pet.MedicalInfo;
import net.talrozo.mypets.model.PhotoDiary;
import net.talrozo.mypets.model.Reminder;
import net.talrozo.mypets.model.WeightAndHeight;
import net.talrozo.mypets.reminder.AlarmHelper;
import net.talrozo.mypets.utils.DateUtil;
import net.talrozo.mypets.utils.ImageHelper;
import net.talrozo.mypets.utils.StringUtil;

/**
 * Each instance keeps its own handle in db, so two instances open two separate handles to the same
 * file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Serves both as the name of the asset that is copied in and as the name of the file in the
	 * app's database directory.
	 */
	public static final String DATABASE_NAME = "mypets.db";
	public static final int DATABASE_VERSION = 1;
	/**
	 * Used for file paths, assets, string resources and AlarmHelper; deletePet also casts it to
	 * Activity.
	 */
	private final Context mContext;
	/**
	 * Null until an open method succeeds, and null again after close.
	 */
	private SQLiteDatabase db;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		try {
			// The copy runs in the constructor, before any open call, so the file is in place by
			// the time open looks for it; an IOException is printed and swallowed, so construction
			// never fails because of it.
			createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty because the tables come with the copied asset file; SQLiteOpenHelper still calls it
	 * when createDataBase makes the empty file through getReadableDatabase.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Do onCreate from assets
	}

	/**
	 * Empty, so raising DATABASE_VERSION changes no tables, and createDataBase never replaces a
	 * file that already exists.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Do upgrade from assets
	}

	/**
	 * Copies only when the file is missing; a file that is already there is kept as it is,
	 * whatever its contents.
	 */
	public void createDataBase() throws IOException {
		File f = mContext.getDatabasePath(DATABASE_NAME);
		if(f == null || !f.exists()) {
	         //By calling this method and empty database will be created into the default system path
	         //of your application so we are gonna be able to overwrite that database with our database.
	    	getReadableDatabase();
	    	// Releases the handle that getReadableDatabase opened, so the file is not held open
	    	// while copyDataBase overwrites it; db is still null at this point, so only the
	    	// superclass close does any work.
	    	close();
			copyDataBase();
		}
	}
	 
	/**
	 * Overwrites the database file byte for byte with the asset of the same name, reading 1024
	 * bytes at a time.
	 */
	private void copyDataBase() throws IOException {
	 
		//Open your local db as the input stream
    	InputStream myInput = mContext.getAssets().open(DATABASE_NAME);
     
    	// Path to the just created empty db
    	OutputStream myOutput = new FileOutputStream(mContext.getDatabasePath(DATABASE_NAME));
     
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns -1 at the end of the asset, which ends the loop, and write uses only the
    	// count just read, so a short final chunk is not padded.
    	while ((length = myInput.read(buffer)) > 0){
    		myOutput.write(buffer, 0, length);
    	}
     
    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
	}
	
	/**
	 * The file is opened once and kept in db. Until close, later calls return true without
	 * reopening, so the flags of the first successful call stay in effect. Every data method uses
	 * db and needs one of the open methods to have been called first.
	 */
	private boolean open(int flags) throws SQLException {
		// openDatabase reports a file it cannot open by throwing SQLiteException, a subclass of
		// SQLException, rather than by returning null.
		if(db == null)
			db = SQLiteDatabase.openDatabase(mContext.getDatabasePath(DATABASE_NAME).getPath(), null, flags); 
		
		// So false appears only if db is still null; a failed open shows up as an exception
		// instead.
		return db != null;	
	}
	
	/**
	 * Closes this class's own handle first and then any handle the superclass opened through
	 * getReadableDatabase or getWritableDatabase.
	 */
	@Override
	public synchronized void close() {
		if(db != null) {
			db.close();
			// A later open call opens the file again instead of keeping the closed one.
			db = null;
		}
		super.close();

	}
	
	public boolean openReadableDatabase()  {
		// Opens read-only, so inserts, updates and deletes through this handle fail;
		// NO_LOCALIZED_COLLATORS means the LOCALIZED collator is not set up.
		return open(SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
	}
	
	public boolean openWritableDatabase()  {
		// The file must already exist, because CREATE_IF_NECESSARY is not passed; the
		// constructor's copy is what creates it.
		return open(SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Stores a new pet that has only a name; populatePetContent writes NULL for a non-positive id
	 * and for a prefix that StringUtil.isEmpty rejects.
	 */
	public int createNewPet(String petName){
		Pet pet = new Pet(petName);
		ContentValues newValues = populatePetContent(pet);
		// insert returns the new row id, or -1 on failure, and the cast keeps -1 as -1.
		int generatedId = (int)db.insert("U_PET", null, newValues);
		
		return generatedId;
	}
	
	/**
	 * Changes only u_name; the number of rows changed is discarded, so the result is true even
	 * when no row has petId.
	 */
	public boolean updatePetName(int petId, String petName) {
		ContentValues newValues = new ContentValues();
		newValues.put("u_name", petName);
		
		db.update("U_PET", newValues, "u_id = ? ", new String[]{String.valueOf(petId)} );
		
		return true;
	}
	
	/**
	 * Stores the prefix that deletePet later reads through getPet to find the pet's full-size and
	 * thumbnail image files.
	 */
	public boolean updatePetFileName(int petId, String petFileNamePrefix) {
		ContentValues newValues = new ContentValues();
		newValues.put("u_filename", petFileNamePrefix);
		
		db.update("U_PET", newValues, "u_id = ? ", new String[]{String.valueOf(petId)} );
		
		return true;
	}
	
	public Pet getPet(int petId) {
		Pet pet = null;
		// An id of zero or less returns null without running a query.
		if(petId > 0) {
			Cursor c = db.query("U_PET", null, "u_id = ? ", new String[]{String.valueOf(petId)}, null, null, null, null);
			// Only the first matching row is used; the break stops the loop after it.
			while(c.moveToNext()) {
				pet = populatePet(c);
				break;
			}
	        if (!c.isClosed())
	            c.close();
	        
			// The three detail parts come from separate tables keyed by u_pet_id, and each one
			// stays null when its table has no row for the pet.
			if(pet != null && pet.id > 0) {
				pet.generalInfo = getGeneralInfo(petId);
				pet.identification = getIdentification(petId);
				pet.medicalInfo = getMedicalInfo(petId);			
			}
		}
		
		return pet;
	}
	
	public int getNumberOfPets() {
		// COUNT(*) always returns exactly one row, so moveToFirst cannot miss, and an empty table
		// gives 0.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM U_PET", null);  
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
		
	}
	/*
	 * Get all pets ordered by name, or only the first pet added
	 */
	public List<Pet> getPetList(boolean all) {		
		List<Pet> list = new ArrayList<Pet>();
		// With all false, ordering by u_id with a limit of 1 returns only the pet with the lowest
		// id; with all true, every pet comes back sorted by name with no limit.
		Cursor c = db.query("U_PET", null, null, null, null, null, all ? "u_name" : "u_id" , all ? null : String.valueOf(1));
		
		if( c != null && c.moveToFirst() ) {
			do {
				Pet p = populatePet(c);
				// Rows whose id reads as zero or less are skipped; only generalInfo is loaded for
				// each pet, whereas getPet also loads identification and medicalInfo.
				if(p.id > 0) {
					p.generalInfo = getGeneralInfo(p.id);
					list.add(p);
				}
			}
			while (c.moveToNext());
		}
        if (c != null && !c.isClosed())
            c.close();
        
        return list;
	}
	
	/**
	 * Returns the names of the given pets joined by commas, or "" for a null or empty array or for
	 * ids that match no pet.
	 */
	private String getPetNames(int[] petIdArray) {
		String petNames = "";
		if(petIdArray != null && petIdArray.length > 0) {
			String sql = "SELECT DISTINCT u_name FROM U_PET WHERE u_id in ";
			// Arrays.toString turns {3, 7} into "[3, 7]", and the two replaces make that "(3, 7)"
			// for the IN clause.
			String petIdInList = Arrays.toString(petIdArray);
			petIdInList = petIdInList.replace("[", "(");
			petIdInList = petIdInList.replace("]", ")");
			sql += petIdInList;
			// DISTINCT combined with sorting means two pets with the same name appear once: ids 3
			// and 7 both named Max give just "Max".
			sql += " ORDER BY u_name";
			
			Cursor c = db.rawQuery(sql, null);
			// i counts the names written so far, so the separator goes before every name except
			// the first, giving for example "Bella, Max".
			int i = 1;
			if( c != null && c.moveToFirst() ) {
				do {
					if(i > 1)
						petNames += ", ";
					
					petNames += c.getString(0);
					i++;
				}
				while (c.moveToNext());
			}
	        if (c != null && !c.isClosed())
	            c.close();
		}
		return petNames;
	}
	
	/**
	 * Reads only the three U_PET columns; the detail parts are left for the caller to load.
	 */
	private Pet populatePet(Cursor c) {
		Pet newPet = new Pet();
		newPet.id = c.getInt(c.getColumnIndex("u_id"));
		newPet.name = c.getString(c.getColumnIndex("u_name"));
		newPet.fileNamePrefix = c.getString(c.getColumnIndex("u_filename"));
		
		return newPet;
	}
	
	private ContentValues populatePetContent(Pet pet) {
		ContentValues newValues = new ContentValues();
		
		// With a positive id the row is written with exactly that key; otherwise u_id is NULL, and
		// the id that insert returns is the one callers use.
		if(pet.id > 0)
			newValues.put("u_id", pet.id);
		else {
			newValues.putNull("u_id");
		}
		
		newValues.put("u_name", pet.name);
		
		// A prefix rejected by StringUtil.isEmpty is stored as NULL, which reads back as null and
		// makes deletePet skip the image files.
		if(!StringUtil.isEmpty(pet.fileNamePrefix))
			newValues.put("u_filename", pet.fileNamePrefix);
		else {
			newValues.putNull("u_filename");
		}
		return newValues;
	}
	
	/**
	 * Adds a row keyed by u_pet_id; getGeneralInfo reads back only the first row it finds for a
	 * pet.
	 */
	public void insertGeneralInfo(int petId, GeneralInfo generalInfo) {
		ContentValues newValues = populateGeneralInfoContent(petId, generalInfo);
		db.insert("U_GENERAL_INFO", null, newValues);
		
	}
	
	/**
	 * Returns the number of rows changed, which is 0 when the pet has no row yet;
	 * insertGeneralInfo is the method that adds one.
	 */
	public int updateGeneralInfo(int petId, GeneralInfo generalInfo) {
		ContentValues newValues = populateGeneralInfoContent(petId, generalInfo);
		
		int n = db.update("U_GENERAL_INFO", newValues, "u_pet_id = ? ", new String[]{String.valueOf(petId)} );
		return n;
	}
	
	/**
	 * Returns null when the pet has no row; otherwise it uses only the first row.
	 */
	public GeneralInfo getGeneralInfo(int petId) {
		GeneralInfo generalInfo = null;
		Cursor c = db.query("U_GENERAL_INFO", null, "u_pet_id = ? ", new String[]{String.valueOf(petId)}, null, null, null, null);
		while(c.moveToNext()) {
			generalInfo = populateGeneralInfo(c);
			break;
		}
        if (!c.isClosed())
            c.close();
        
		return generalInfo;
	}
	
	/**
	 * Copies each column into the object that GeneralInfo.getInstance returns; both dates are read
	 * as millisecond longs.
	 */
	private GeneralInfo populateGeneralInfo(Cursor c) {
		GeneralInfo newGeneralInfo = GeneralInfo.getInstance();
		newGeneralInfo.gender = c.getString(c.getColumnIndex("u_gender"));
		newGeneralInfo.neuteredOrSpayed = c.getString(c.getColumnIndex("u_neutered_spayed"));
		newGeneralInfo.breed = c.getString(c.getColumnIndex("u_breed"));
		newGeneralInfo.dateOfBirthInMils = c.getLong(c.getColumnIndex("u_date_of_birth_in_mils"));
		newGeneralInfo.dateAcquiredInMils = c.getLong(c.getColumnIndex("u_date_acquired_in_mils"));
		newGeneralInfo.sireName = c.getString(c.getColumnIndex("u_sire_name"));
		newGeneralInfo.sireBreed = c.getString(c.getColumnIndex("u_sire_breed"));
		newGeneralInfo.dameName = c.getString(c.getColumnIndex("u_dame_name"));
		newGeneralInfo.dameBreed = c.getString(c.getColumnIndex("u_dame_breed"));
		return newGeneralInfo;
	}
	
	/**
	 * u_pet_id is written as well, so the same values work for an insert and for an update keyed
	 * by pet id.
	 */
	private ContentValues populateGeneralInfoContent(int petId, GeneralInfo generalInfo) {
		ContentValues newValues = new ContentValues();
		newValues.put("u_pet_id", petId);
		newValues.put("u_gender", generalInfo.gender);
		newValues.put("u_neutered_spayed", generalInfo.neuteredOrSpayed);
		newValues.put("u_breed", generalInfo.breed);
		newValues.put("u_date_of_birth_in_mils", generalInfo.dateOfBirthInMils);
		newValues.put("u_date_acquired_in_mils", generalInfo.dateAcquiredInMils);
		newValues.put("u_sire_name", generalInfo.sireName);
		newValues.put("u_sire_breed", generalInfo.sireBreed);
		newValues.put("u_dame_name", generalInfo.dameName);
		newValues.put("u_dame_breed", generalInfo.dameBreed);
		return newValues;
	}
	
	/**
	 * Adds a U_IDENTIFICATION row keyed by u_pet_id; getIdentification reads only the first row
	 * for a pet.
	 */
	public void insertIdentification(int petId, Identification identification) {
		ContentValues newValues = populateIdentificationContent(petId, identification);
		db.insert("U_IDENTIFICATION", null, newValues);
		
	}
	
	/**
	 * Returns the number of rows changed, which is 0 when the pet has no identification row yet.
	 */
	public int updateIdentification(int petId, Identification identification) {
		ContentValues newValues = populateIdentificationContent(petId, identification);
		
		int n = db.update("U_IDENTIFICATION", newValues, "u_pet_id = ? ", new String[]{String.valueOf(petId)} );
		return n;
	}
		
	/**
	 * Returns null when the pet has no row; otherwise it uses only the first row.
	 */
	public Identification getIdentification(int petId) {
		Identification identification = null;
		Cursor c = db.query("U_IDENTIFICATION", null, "u_pet_id = ? ", new String[]{String.valueOf(petId)}, null, null, null, null);
		while(c.moveToNext()) {
			identification = populateIdentification(c);
			break;
		}
        if (!c.isClosed())
            c.close();
        
		return identification;
	}
	
	private Identification populateIdentification(Cursor c) {
		Identification newIdentification = Identification.getInstance();
		newIdentification.microchipNumber = c.getString(c.getColumnIndex("u_microchip"));
		newIdentification.licenseNumber = c.getString(c.getColumnIndex("u_license"));
		newIdentification.color = c.getString(c.getColumnIndex("u_color"));
		newIdentification.markings = c.getString(c.getColumnIndex("u_markings"));
		return newIdentification;
	}
	
	/**
	 * Includes u_pet_id, so these values serve both insertIdentification and updateIdentification.
	 */
	private ContentValues populateIdentificationContent(int petId, Identification identification) {
		ContentValues newValues = new ContentValues();
		newValues.put("u_pet_id", petId);
		newValues.put("u_microchip", identification.microchipNumber);
		newValues.put("u_license", identification.licenseNumber);
		newValues.put("u_color", identification.color);
		newValues.put("u_markings", identification.markings);
		return newValues;
	}
	
	/**
	 * Adds a U_MEDICAL_INFO row keyed by u_pet_id; getMedicalInfo reads only the first row for a
	 * pet.
	 */
	public void insertMedicalInfo(int petId, MedicalInfo medicalInfo) {
		ContentValues newValues = populateMedicalInfoContent(petId, medicalInfo);
		db.insert("U_MEDICAL_INFO", null, newValues);
		
	}
	
	/**
	 * Returns the number of rows changed, which is 0 when the pet has no medical row yet.
	 */
	public int updateMedicalInfo(int petId, MedicalInfo medicalInfo) {
		ContentValues newValues = populateMedicalInfoContent(petId, medicalInfo);
		
		int n = db.update("U_MEDICAL_INFO", newValues, "u_pet_id = ? ", new String[]{String.valueOf(petId)} );
		return n;
	}
	
	/**
	 * Returns null when the pet has no row; otherwise it uses only the first row.
	 */
	public MedicalInfo getMedicalInfo(int petId) {
		MedicalInfo medicalInfo = null;
		Cursor c = db.query("U_MEDICAL_INFO", null, "u_pet_id = ? ", new String[]{String.valueOf(petId)}, null, null, null, null);
		while(c.moveToNext()) {
			medicalInfo = populateMedicalInfo(c);
			break;
		}
        if (!c.isClosed())
            c.close();
        
		return medicalInfo;
	}
	
	private MedicalInfo populateMedicalInfo(Cursor c) {
		MedicalInfo newMedicalInfo = MedicalInfo.getInstance();
		newMedicalInfo.allergies = c.getString(c.getColumnIndex("u_allergies"));
		newMedicalInfo.medicalConditions = c.getString(c.getColumnIndex("u_medical_conditions"));
		return newMedicalInfo;
	}
	
	/**
	 * Includes u_pet_id, so these values serve both insertMedicalInfo and updateMedicalInfo.
	 */
	private ContentValues populateMedicalInfoContent(int petId, MedicalInfo medicalInfo) {
		ContentValues newValues = new ContentValues();
		newValues.put("u_pet_id", petId);
		newValues.put("u_allergies", medicalInfo.allergies);
		newValues.put("u_medical_conditions", medicalInfo.medicalConditions);
		return newValues;
	}
	
	/**
	 * Any code other than 207, 208 or 209 gives null, and each public history method then returns
	 * 0 or null without touching db.
	 */
	private String getHistoryTableName(int requestCode) {
		String tableName = null;
		switch (requestCode) {
		case 207: // vaccination
			tableName = "U_VACCINATION";
			break;

		case 208: // medication
			tableName = "U_MEDICATION";
			break;
			
		case 209: // vet visit
			tableName = "U_VET_VISIT";
			break;
			
		default:
			break;
		}
		return tableName;
		
	}
	
	/**
	 * populateHistoryContent never writes u_id, so insert picks the id; the result is the row id,
	 * or -1 on failure.
	 */
	public int insertHistory(History history, int requestCode) {
		ContentValues newValues = populateHistoryContent(history, requestCode);
		String tableName = getHistoryTableName(requestCode);
		return tableName == null ? 0 : (int)db.insert(tableName, null, newValues);
	}
	
	/**
	 * The row is found by history.id, which is not among the written values, so the id itself
	 * never changes.
	 */
	public int updateHistory(History history, int requestCode) {
		ContentValues newValues = populateHistoryContent(history, requestCode);
		String tableName = getHistoryTableName(requestCode);
		return tableName == null ? 0 : db.update(tableName, newValues, "u_id = ? ", new String[]{String.valueOf(history.id)} );
	}
	
	/**
	 * Returns the number of rows removed: 0 for an unknown request code or for an id that matches
	 * nothing.
	 */
	public int deleteHistory(int id, int requestCode) {
		String tableName = getHistoryTableName(requestCode);
		return tableName == null ? 0 : db.delete(tableName, "u_id = ? ", new String[]{String.valueOf(id)} );
	}
	
	/**
	 * Returns null for an unknown request code or an unmatched id; otherwise it uses only the
	 * first row.
	 */
	public History getHistory(int historyId, int requestCode) {
		History history = null;
		String tableName = getHistoryTableName(requestCode);
		if(tableName != null) {
			Cursor c = db.query(tableName, null, "u_id = ? ", new String[]{String.valueOf(historyId)}, null, null, null, null);
			while(c.moveToNext()) {
				history = populateHistory(c, requestCode);
				break;
			}
	        if (!c.isClosed())
	            c.close();
		}
		return history;
	}
	
	public List<History> getLatestHistoryList(int petId, int requestCode, int latestNum) {
		List<History> list = null;
		String tableName = getHistoryTableName(requestCode);
		if(tableName != null) {
			// Newest first by u_date. A latestNum of zero or less passes no limit, so every row
			// comes back; latestNum 3 returns the three most recent.
			Cursor c = db.query(tableName, null, "u_pet_id = ? ", new String[]{String.valueOf(petId)}, null, null, "u_date DESC ", latestNum <= 0 ? null : String.valueOf(latestNum));

			// The list is created only for a known request code, so callers get null for an
			// unknown code and an empty list when the pet has no rows.
			list = new ArrayList<History>();
			if( c != null && c.moveToFirst() ) {
				do {
					History h = populateHistory(c, requestCode);
					list.add(h);
				}
				while (c.moveToNext());
			}
	        if (c != null && !c.isClosed())
	            c.close();
		}
        
        return list;
	}
	
	/*
	 * Get all histories for request code
	 */
	public List<History> getHistoryList(int petId, int requestCode) {
		List<History> list = null;
		String tableName = getHistoryTableName(requestCode);
		if(tableName != null) {
			// The same query as getLatestHistoryList with latestNum 0, so all of the pet's rows
			// come back, newest first.
			Cursor c = db.query(tableName, null, "u_pet_id = ? ", new String[]{String.valueOf(petId)}, null, null, "u_date DESC ", null);

			list = new ArrayList<History>();
			if( c != null && c.moveToFirst() ) {
				do {
					History h = populateHistory(c, requestCode);
					list.add(h);
				}
				while (c.moveToNext());
			}
	        if (c != null && !c.isClosed())
	            c.close();
		}
        
        return list;
	}
	
	/**
	 * The request code chooses the subclass; all three share the id, pet id, date, title and
	 * description columns read after the switch.
	 */
	private History populateHistory(Cursor c, int requestCode) {
		History newHistory = null;
		switch (requestCode) {
		case 207:
			newHistory = Vaccination.getInstance();
			break;

		case 208:
			newHistory = Medication.getInstance();
			break;
			
		case 209:
			// u_vet_name exists only in U_VET_VISIT, so it is read only for code 209.
			newHistory = VetVisit.getInstance();
			((VetVisit)newHistory).vetName = c.getString(c.getColumnIndex("u_vet_name"));	
			break;
			
		default:
			// Returns null before reading any column, so an unknown code never reaches the shared
			// reads below.
			return null;
		}
		
		newHistory.id = c.getInt(c.getColumnIndex("u_id"));
		newHistory.petId = c.getInt(c.getColumnIndex("u_pet_id"));
		newHistory.dateInMils = c.getLong(c.getColumnIndex("u_date"));
		newHistory.title = c.getString(c.getColumnIndex("u_title"));
		newHistory.description = c.getString(c.getColumnIndex("u_description"));
		
		return newHistory;
	}
	
	/**
	 * Codes 207 and 208 write only the shared columns; an unknown code returns null, which the
	 * callers never pass to db because the table name is null too.
	 */
	private ContentValues populateHistoryContent(History history, int requestCode) {
		ContentValues newValues = new ContentValues();
		switch (requestCode) {
		case 207:
		case 208:
			break;
			
		case 209:
			// For code 209 the history object must be a VetVisit, or this cast throws
			// ClassCastException.
			newValues.put("u_vet_name", ((VetVisit)history).vetName);
			break;
			
		default:
			return null;
		}
		
		newValues.put("u_pet_id", history.petId);
		newValues.put("u_date", history.dateInMils);
		newValues.put("u_title", history.title);
		newValues.put("u_description", history.description);
		
		return newValues;
	}
	
	/**
	 * DISTINCT together with ORDER BY gives each non-null vet name once, in sorted order; when
	 * there are no names the result is null rather than an empty array.
	 */
	public String[] getVetArray() {
		String[] array = null;
		Cursor c = db.query(true, "U_VET_VISIT", new String[]{"u_vet_name"}, "u_vet_name is not null ", null, null, null, "u_vet_name", null);
		int i = 0;
		if(c != null && c.moveToFirst()) {
			// getCount is known once the cursor is on its first row, so the array is sized exactly
			// to the number of distinct names.
			array = new String[c.getCount()];
			do {
				array[i++] = c.getString(0);
			}
			while (c.moveToNext());
		}
		
        if (c != null && !c.isClosed())
            c.close();
		
		return array;
	}
	
	/**
	 * Counts diary entries, not links: COUNT(DISTINCT pd.u_id) counts an entry tagged with two
	 * chosen pets once, and the inner join leaves out entries that have no pet link.
	 */
	public int getPhotoDiaryCount(int[] petIdArray, int day, int month, int year) {

		String sql = "SELECT COUNT(DISTINCT pd.u_id) " + 
					 " FROM U_PHOTO_DIARY pd " + 
				     " INNER JOIN U_PHOTO_DIARY_PET pp " +
					 " ON pd.u_id =  pp.u_photo_diary_id";
		
		String[] selectionArg = null;
		
		Calendar startCal = Calendar.getInstance();
		Calendar endCal = Calendar.getInstance();
		// clear resets every field, milliseconds included, so the set calls below produce exact
		// local midnights.
		startCal.clear();
		endCal.clear();
		// A month below 0 or a year of 0 or less means no date filter; month is 0-based, so
		// January is 0.
		if(month >= 0 && year > 0) {
			if(day > 0) {
				// Day 15, month 1, year 2024 starts the range at 15 February 00:00, and after the
				// add below it ends at 16 February 00:00.
				startCal.set(year, month, day, 0, 0, 0);
				endCal.setTimeInMillis(startCal.getTimeInMillis());
				
			}
			else {
				// Day 0, month 1, year 2024 starts at 1 February and sets the end to 29 February,
				// the month's actual maximum, which the add below moves to 1 March.
				startCal.set(year, month, 1, 0, 0, 0);
				endCal.set(year, month, startCal.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
			
			// Adding one day turns the end into an exclusive bound, which the queries compare with
			// <.
			endCal.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		if(petIdArray != null && petIdArray.length > 0) { // filter by pets and month/year if provided
			sql += " WHERE pp.u_pet_id in ";
			String petIdInList = Arrays.toString(petIdArray);
			petIdInList = petIdInList.replace("[", "(");
			petIdInList = petIdInList.replace("]", ")");
			sql += petIdInList + " ";
			
			if(month >= 0 && year > 0) {
				sql += " AND pd.u_datetime >= ? ";
				sql += " AND pd.u_datetime < ? ";
				
				selectionArg = new String[]{String.valueOf(startCal.getTimeInMillis()), 
						String.valueOf(endCal.getTimeInMillis())};
			}
			
		}
		else if(month >= 0 && year > 0) {
			sql += " WHERE pd.u_datetime >= ? ";
			sql += " AND pd.u_datetime < ? ";
			
			selectionArg = new String[]{String.valueOf(startCal.getTimeInMillis()), 
					String.valueOf(endCal.getTimeInMillis())};
		}

		// selectionArg is null exactly when no ? placeholders were added.
		Cursor c = db.rawQuery(sql, selectionArg);
		int count = 0;
		if( c != null && c.moveToNext() ) {
			count = c.getInt(0);
		}
		
        if (c != null && !c.isClosed())
            c.close();
        
        return count;
	}
	
	/**
	 * Returns one page of diary entries, newest first; each entry then costs two more queries, one
	 * for its pet ids and one for their names.
	 */
	public List<PhotoDiary> getPhotoDiaryList(int[] petIdArray, int day, int month, int year, int limit, long offset) { 
		// WHERE 1 = 1 lets every optional filter below start with AND.
		String sql = "SELECT DISTINCT pd.* " + 
					 " FROM U_PHOTO_DIARY pd " + 
				     " INNER JOIN U_PHOTO_DIARY_PET pp " +
					 " ON pd.u_id =  pp.u_photo_diary_id WHERE 1 = 1 ";
		
		String[] selectionArg = null;
		
		Calendar startCal = Calendar.getInstance();
		Calendar endCal = Calendar.getInstance();
		startCal.clear();
		endCal.clear();
		if(month >= 0 && year > 0) {
			if(day > 0) {
				startCal.set(year, month, day, 0, 0, 0);
				endCal.setTimeInMillis(startCal.getTimeInMillis());
			}
			else {
				startCal.set(year, month, 1, 0, 0, 0);
				endCal.set(year, month, startCal.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
			
			endCal.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		// The pet filter and the date filter are added independently, and either, both or neither
		// may be present.
		if(petIdArray != null && petIdArray.length > 0) {
			String petIdInList = Arrays.toString(petIdArray);
			petIdInList = petIdInList.replace("[", "(");
			petIdInList = petIdInList.replace("]", ")");
			sql += " AND pp.u_pet_id in " + petIdInList + " ";
		}
		
		if(month >= 0 && year > 0) {
			sql += " AND pd.u_datetime >= ? ";
			sql += " AND pd.u_datetime < ? ";
			
			selectionArg = new String[]{String.valueOf(startCal.getTimeInMillis()), 
					String.valueOf(endCal.getTimeInMillis())};
		}
		
		sql += " ORDER BY pd.u_datetime DESC ";
		// A limit of zero or less adds no LIMIT clause; limit 20 with offset 40 returns the third
		// page of 20.
		sql += limit > 0 ? " LIMIT " + limit : "";
		sql += offset > 0 ? " OFFSET " + offset : "";

		Cursor c = db.rawQuery(sql, selectionArg);
		
		List<PhotoDiary> list = new ArrayList<PhotoDiary>();
		if( c != null && c.moveToFirst() ) {
			do {
				PhotoDiary pd = populatePhotoDiary(c);
				// Each entry gets every pet linked to it, not only the pets that were used in the
				// filter.
				pd.petIdArray = getPetIdsByPhotoDiaryId(pd.id);
				if(pd.petIdArray != null && pd.petIdArray.length > 0) {
					pd.petNames = getPetNames(pd.petIdArray);
				}
				
				list.add(pd);
			}
			while (c.moveToNext());
		}
		
        if (c != null && !c.isClosed())
            c.close();
        
        return list;
	}
	
	/**
	 * Returns null, not an empty array, when the entry has no links, which is why callers check
	 * for null first.
	 */
	private int[] getPetIdsByPhotoDiaryId(int photoDiaryId) {
		int[] array = null;
		Cursor c = db.query(true, "U_PHOTO_DIARY_PET", new String[]{"u_pet_id"}, "u_photo_diary_id = ? ", new String[]{String.valueOf(photoDiaryId)}, null, null, null, null);
		int i = 0;
		if(c != null && c.moveToFirst()) {
			array = new int[c.getCount()];
			do {
				array[i++] = c.getInt(0);
			}
			while (c.moveToNext());
		}
		
        if (c != null && !c.isClosed())
            c.close();
		
	    return array; 
	}
	
	public PhotoDiary getPhotoDiary(int photoDiaryId) {
		// Only the pet ids are loaded here; petNames is left unset, unlike in getPhotoDiaryList.
		Cursor c = db.query(true, "U_PHOTO_DIARY", null, "u_id = ? ", new String[]{String.valueOf(photoDiaryId)}, null, null, null, null);
		PhotoDiary pd = null;
		if(c != null && c.moveToNext()) {
			pd = populatePhotoDiary(c);
			pd.petIdArray = getPetIdsByPhotoDiaryId(photoDiaryId);
		}
		if (c != null && !c.isClosed())
            c.close();
		
	    return pd;
	}
	
	/**
	 * Returns the day-of-month numbers that have diary entries in the chosen month, or in the
	 * whole year when month is negative; null when nothing matches.
	 */
	public Integer[] getActiveDays(int year, int month, int[] petIdArray) {
		// The day is read from each entry's time in the local zone, like the range bounds below,
		// which are local midnights.
		String sql = "SELECT DISTINCT u_datetime "
				+ " FROM U_PHOTO_DIARY pd " 
				+ " INNER JOIN U_PHOTO_DIARY_PET pp " 
				+ " ON pd.u_id =  pp.u_photo_diary_id"; 
		
		String[] selectionArg = null;
		Calendar startDate, endDate;
		
		// month is 0-based, and a negative month widens the range to the whole year.
		if(month >= 0) {
			startDate = new GregorianCalendar(year, month, 1, 0, 0, 0); //month is 0-based
			// Ends at midnight on the month's last day; for February 2023 that is 28 February,
			// which the add below moves to 1 March.
			endDate = new GregorianCalendar(year, month, startDate.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
		}
		else {
			startDate = new GregorianCalendar(year, Calendar.JANUARY, 1, 0, 0, 0); // The first day
			endDate = new GregorianCalendar(year, Calendar.DECEMBER, 31, 0, 0, 0); // The last day
		}

		// Makes the end exclusive: in the whole-year case, 31 December becomes 1 January of the
		// following year.
		endDate.add(Calendar.DAY_OF_MONTH, 1);
		
		if(petIdArray != null && petIdArray.length > 0) {
			sql += " WHERE pp.u_pet_id in ";
			String petIdInList = Arrays.toString(petIdArray);
			petIdInList = petIdInList.replace("[", "(");
			petIdInList = petIdInList.replace("]", ")");
			sql += petIdInList + " ";	
			// When pets are given, the range is applied only when month >= 0 and year > 0;
			// otherwise every entry linked to those pets is read, whatever its date.
			if(month >= 0 && year > 0) {
				sql += " AND pd.u_datetime >= ? ";
				sql += " AND pd.u_datetime < ? ";

				selectionArg = new String[]{String.valueOf(startDate.getTimeInMillis()), 
						String.valueOf(endDate.getTimeInMillis())};
			}
			
		}
		else {
			// Without pets, the range is always applied, including the whole-year range when the
			// month is negative.
			sql += " WHERE pd.u_datetime >= ? ";
			sql += " AND pd.u_datetime < ? ";
			
			selectionArg = new String[]{String.valueOf(startDate.getTimeInMillis()), 
					String.valueOf(endDate.getTimeInMillis())};
		}
		
		Cursor c = db.rawQuery(sql, selectionArg);
		Integer[] array = null;
		if(c != null && c.moveToFirst()) {
			// LinkedHashSet drops repeated days and keeps the order in which rows arrive, since
			// the query has no ORDER BY; over a whole year, 5 January and 5 March both give the
			// single number 5.
			Set<Integer> days = new LinkedHashSet<Integer>();
			Calendar cal = Calendar.getInstance();
			do {
				cal.setTimeInMillis(c.getLong(0));
				days.add(cal.get(Calendar.DAY_OF_MONTH));
			}
			while (c.moveToNext());
			// Sized to the distinct days, so three entries on the 5th and one on the 9th give {5,
			// 9} in arrival order.
			array = days.toArray(new Integer[days.size()]);
		}
		
        if (c != null && !c.isClosed())
            c.close();
        
        return array;
	}
	
	/**
	 * Returns the 0-based months of the given year that have diary entries, optionally only for
	 * the given pets; null when none match.
	 */
	public Integer[] getActiveMonths(int year, int[] petIdArray) {
		String sql = "SELECT DISTINCT u_datetime "
					+ " FROM U_PHOTO_DIARY pd " 
					+ " INNER JOIN U_PHOTO_DIARY_PET pp " 
					+ " ON pd.u_id =  pp.u_photo_diary_id"; 
		Calendar startDate, endDate;
			
		startDate = new GregorianCalendar(year, Calendar.JANUARY, 1, 0, 0, 0); // The first day
		endDate = new GregorianCalendar(year, Calendar.DECEMBER, 31, 0, 0, 0); // The last day
			
		// The end becomes 1 January of the next year, an exclusive bound.
		endDate.add(Calendar.DAY_OF_MONTH, 1);
		
		String[] selectionArg;
		// Both branches use the same year range and differ only in the pet filter.
		if(petIdArray != null && petIdArray.length > 0) {
			sql += " WHERE pp.u_pet_id in ";
			String petIdInList = Arrays.toString(petIdArray);
			petIdInList = petIdInList.replace("[", "(");
			petIdInList = petIdInList.replace("]", ")");
			sql += petIdInList + " ";
		
			sql += " AND pd.u_datetime >= ? ";
			sql += " AND pd.u_datetime < ? ";
				
			selectionArg = new String[]{String.valueOf(startDate.getTimeInMillis()), 
						String.valueOf(endDate.getTimeInMillis())};

		}
		else {
			sql += " WHERE pd.u_datetime >= ? ";
			sql += " AND pd.u_datetime < ? ";
			
			selectionArg = new String[]{String.valueOf(startDate.getTimeInMillis()), 
					String.valueOf(endDate.getTimeInMillis())};
		}
		
		Cursor c = db.rawQuery(sql, selectionArg);
		Integer[] array = null;
		if(c != null && c.moveToFirst()) {
			// Months are read in the local zone and are 0-based as in Calendar.
			Set<Integer> months = new LinkedHashSet<Integer>();
			Calendar cal = Calendar.getInstance();
			do {
				cal.setTimeInMillis(c.getLong(0));
				months.add(cal.get(Calendar.MONTH));
			}
			while (c.moveToNext());
			array = months.toArray(new Integer[months.size()]);
		}
			
        if (c != null && !c.isClosed())
            c.close();
            
        return array;
	}

	/**
	 * Inserts the entry and then one link row for each positive pet id; links are skipped if the
	 * entry insert fails, and zero or negative ids in the array are ignored.
	 */
	public int insertPhotDiary(PhotoDiary pd){
		ContentValues newValues = populatePhotoDiaryContent(pd);
		// -1 on failure, which the id > 0 check below treats as no links.
		int id = (int)db.insert("U_PHOTO_DIARY", null, newValues);
		if(id > 0 && pd.petIdArray != null && pd.petIdArray.length > 0) { //Insert into U_PHOTO_DIARY_PET
			for(int i = 0; i < pd.petIdArray.length; i++) {
				int petId = pd.petIdArray[i];
				if(petId > 0) {
					ContentValues cv = new ContentValues();
					cv.put("u_photo_diary_id", id);
					cv.put("u_pet_id", petId);
					db.insert("U_PHOTO_DIARY_PET", null, cv);
				}
			}
		}
		
		return id;
	}
	
	/**
	 * Rewrites the entry's columns by pd.id and returns the number of rows changed.
	 */
	public int updatePhotDiary(PhotoDiary pd) {
        ContentValues newValues = populatePhotoDiaryContent(pd);
        
        int count = db.update("U_PHOTO_DIARY", newValues, "u_id = ? ", new String[]{String.valueOf(pd.id)} );
        
        // Links are replaced only when the update found the row: all old links are deleted and the
        // current petIdArray is inserted, so a pet dropped from the array loses its link, and a
        // null or empty array leaves the entry out of every joined query.
        if(count > 0) {
        	//Delete all pets belong to this pd from U_PHOTO_DIARY_PET
        	deleteAllPhotoDiaryPetByPhotoDiaryId(pd.id);
        	
        	//Then Insert into U_PHOTO_DIARY_PET
			if(pd.petIdArray != null && pd.petIdArray.length > 0) { 
				for(int i = 0; i < pd.petIdArray.length; i++) {
					int petId = pd.petIdArray[i];
					if(petId > 0) {
						ContentValues cv = new ContentValues();
						cv.put("u_photo_diary_id", pd.id);
						cv.put("u_pet_id", petId);
						db.insert("U_PHOTO_DIARY_PET", null, cv);
					}
				}
			}
        }
        	
        return count;
	}
	
	/**
	 * Links are removed first and then the entry; the entry's image files stay on disk, whereas
	 * deletePet removes the files of entries it orphans.
	 */
	public int deletePhotoDiary(int photoDiaryId) {
		int count = 0;
        if(photoDiaryId > 0){
			//Delete all pets belong to this pd from U_PHOTO_DIARY_PET
        	deleteAllPhotoDiaryPetByPhotoDiaryId(photoDiaryId);
            
            count = db.delete("U_PHOTO_DIARY", "u_id = ? ", new String[]{String.valueOf(photoDiaryId)} );
        }
        
        return count;
	}
	
	/**
	 * A non-positive id deletes nothing and returns 0.
	 */
	private int deleteAllPhotoDiaryPetByPhotoDiaryId(int photoDiaryId) {
		int count = 0;
        if(photoDiaryId > 0){
            count = db.delete("U_PHOTO_DIARY_PET", "u_photo_diary_id = ? ", new String[]{String.valueOf(photoDiaryId)} );
        }
        return count;
	}

	/**
	 * petIdArray and petNames are left for callers to fill.
	 */
	private PhotoDiary populatePhotoDiary(Cursor c) {
		PhotoDiary newPhotoDiary = new PhotoDiary();
		newPhotoDiary.id = c.getInt(c.getColumnIndex("u_id"));
		newPhotoDiary.dateTimeInMils = c.getLong(c.getColumnIndex("u_datetime"));
		newPhotoDiary.title = c.getString(c.getColumnIndex("u_title"));
		newPhotoDiary.note = c.getString(c.getColumnIndex("u_note"));
		newPhotoDiary.fileNamePrefix = c.getString(c.getColumnIndex("u_filename"));
		
		return newPhotoDiary;
	}
	
	/**
	 * A non-positive id is written as NULL in u_id; u_filename is written as given, even when it
	 * is null, unlike in populatePetContent.
	 */
	private ContentValues populatePhotoDiaryContent(PhotoDiary pd) {
		ContentValues newValues = new ContentValues();
		
		if(pd.id > 0)
			newValues.put("u_id", pd.id);
		else {
			newValues.putNull("u_id");
		}
		
		newValues.put("u_datetime", pd.dateTimeInMils);
		
		newValues.put("u_title", pd.title);
		
		newValues.put("u_note", pd.note);
		
		newValues.put("u_filename", pd.fileNamePrefix);
		
		return newValues;
	}

	/**
	 * Reads every reminder with a positive notification type, across all pets; pet ids and names
	 * are not loaded, and no ordering is requested.
	 */
	public List<Reminder> getAllNotifyingReminder() {
		List<Reminder> list = new ArrayList<Reminder>();

		Cursor c = db.query("U_REMINDER", null, "u_notification_type > ? ", new String[]{String.valueOf(0)}, null, null, null, null);
		if( c != null && c.moveToFirst() ) {
			do {
				Reminder r = populateReminder(c);
				list.add(r);
			}
			while (c.moveToNext());
		}
		
        if (c != null && !c.isClosed())
            c.close();
            
        return list;
	}

	/**
	 * Builds one list with a header entry in front of each non-empty group: today (12), tomorrow
	 * (13), upcoming (14), then past (16). One-off reminders arrive already grouped from the
	 * query, while repeating ones and birthdays are moved to their next date here and inserted
	 * into today, tomorrow or upcoming.
	 */
	public List<Reminder> getReminderList(int[] petIdArray) {
		List<Reminder> list = new ArrayList<Reminder>();
		
		List<Reminder> todayList = getReminderListByType(petIdArray, 2);
		List<Reminder> tomorrowList = getReminderListByType(petIdArray, 3);
		List<Reminder> upcomingList = getReminderListByType(petIdArray, 4);
		List<Reminder> pastList = getReminderListByType(petIdArray, 6);
		
		// Today's local midnight, the reference point for deciding whether a reminder is past and
		// how many days away it is.
		Calendar todate = Calendar.getInstance(); //Today
		todate.set(Calendar.HOUR_OF_DAY, 0);
		todate.set(Calendar.MINUTE, 0);
		todate.set(Calendar.SECOND, 0);
		todate.set(Calendar.MILLISECOND, 0);
		
		List<Reminder> birthDayList = getReminderListByType(petIdArray, 1);
		List<Reminder> repeatList = getReminderListByType(petIdArray, 5);
		// Birthdays are appended after the other repeating reminders and go through the same loop.
		if(birthDayList.size() > 0)
			repeatList.addAll(birthDayList);
		
		if(repeatList.size() > 0) {
			for(int i = 0; i < repeatList.size(); i++) {
				Reminder r = repeatList.get(i);
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(r.dateTimeInMils);
				
				// The time of day is saved before the date is cut to midnight, so it can be put
				// back on the moved date.
				int hour = date.get(Calendar.HOUR_OF_DAY);
				int minute = date.get(Calendar.MINUTE);
				
				date.set(Calendar.HOUR_OF_DAY, 0);
				date.set(Calendar.MINUTE, 0);
				date.set(Calendar.SECOND, 0);
				date.set(Calendar.MILLISECOND, 0);
				
				long diff = 0;
				
				// Both sides are midnights, so a reminder set earlier today is not treated as past
				// here and takes the else branch.
				if(date.getTimeInMillis() < todate.getTimeInMillis()) { //reminder in the past
					switch (r.repeatType) {
					// Moves the date to today at the saved time; diff stays 0, so a past daily
					// reminder is always shown under today.
					case 1: // daily
						// startDateTimeInMils keeps the stored date, and dateTimeInMils is then
						// replaced with the next occurrence.
						r.startDateTimeInMils = r.dateTimeInMils;
						
						date.set(Calendar.YEAR, todate.get(Calendar.YEAR));
						date.set(Calendar.MONTH, todate.get(Calendar.MONTH));
						date.set(Calendar.DAY_OF_MONTH, todate.get(Calendar.DAY_OF_MONTH));
						date.set(Calendar.HOUR_OF_DAY, hour);
						date.set(Calendar.MINUTE, minute);
						
						r.dateTimeInMils = date.getTimeInMillis();
						break;
						
					case 2: // weekly
						r.startDateTimeInMils = r.dateTimeInMils;
						
						diff = DateUtil.daysDiff(date.getTimeInMillis(), todate.getTimeInMillis());
						// Rounds up to whole weeks: a diff of 10 gives ceil(10 / 7.0) * 7 = 14,
						// landing on the same weekday 4 days after today, while a diff of 14 gives
						// 14 and lands on today.
						int days = (int)(Math.ceil(diff / 7.0) * 7);
						
						date.add(Calendar.DAY_OF_MONTH, days);//date = day of the week in this week
						diff = DateUtil.daysDiff(todate.getTimeInMillis(), date.getTimeInMillis());//diff = 0 for today, or 7 for any date after today
						
						date.set(Calendar.HOUR_OF_DAY, hour);
						date.set(Calendar.MINUTE, minute);
						
						r.dateTimeInMils = date.getTimeInMillis();
						break;
						
					case 3: // monthly
						r.startDateTimeInMils = r.dateTimeInMils;
						
						int years = todate.get(Calendar.YEAR) - date.get(Calendar.YEAR);
						// The months between the two dates: from 15 November 2023 to today 20
						// January 2024 gives 1 * 12 + 0 - 10 = 2.
						int monthDiff = years * 12 + todate.get(Calendar.MONTH) - date.get(Calendar.MONTH);
						
						// With 15 November and today 20 January, day 20 is later than 15, so 3
						// months are added and the date becomes 15 February; with today 10
						// January, adding 2 gives 15 January.
						if(monthDiff > 0) { //full monthly cycle
							if(todate.get(Calendar.DAY_OF_MONTH) > date.get(Calendar.DAY_OF_MONTH))//move to the next cycle
								date.add(Calendar.MONTH, monthDiff + 1);
							else
								date.add(Calendar.MONTH, monthDiff);
						}
						else if(todate.getTimeInMillis() > date.getTimeInMillis()) {
							// Same month but an earlier day, so the next occurrence is one month
							// later.
							date.add(Calendar.MONTH, 1);
						}
						
						diff = DateUtil.daysDiff(date.getTimeInMillis(), todate.getTimeInMillis());
						
						date.set(Calendar.HOUR_OF_DAY, hour);
						date.set(Calendar.MINUTE, minute);
						
						r.dateTimeInMils = date.getTimeInMillis();
						
						break;
						
					case 4: // annual
						r.startDateTimeInMils = r.dateTimeInMils;
						
						// 5 June 2020 with today 1 March 2024 gives yearDiff 4; March comes before
						// June, so 4 years are added, giving 5 June 2024. With today in August, 5
						// years are added instead, giving 5 June 2025.
						int yearDiff = todate.get(Calendar.YEAR) - date.get(Calendar.YEAR);
						
						if(yearDiff > 0) { //full year cycle
							if(todate.get(Calendar.MONTH) > date.get(Calendar.MONTH))//move to the next cycle
								date.add(Calendar.YEAR, yearDiff + 1);
							else if(todate.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
									todate.get(Calendar.DAY_OF_MONTH) > date.get(Calendar.DAY_OF_MONTH))//move to the next cycle
								date.add(Calendar.YEAR, yearDiff + 1);
							else {
								date.add(Calendar.YEAR, yearDiff);
							}						
						}
						else if(todate.getTimeInMillis() > date.getTimeInMillis()) {
							// Same year but an earlier date, so the next occurrence is one year
							// later.
							date.add(Calendar.YEAR, 1);
						}
						
						diff = DateUtil.daysDiff(date.getTimeInMillis(), todate.getTimeInMillis());
						
						// For birthdays r.type still holds 1 here, as getReminderListByType set
						// it; the grouping below overwrites it, so this check has to come first.
						if(r.type != 1) { //not a birthday: use hour and minute
							date.set(Calendar.HOUR_OF_DAY, hour);
							date.set(Calendar.MINUTE, minute);
						}
						else { //set always at midnight
							date.set(Calendar.HOUR_OF_DAY, 0);
							date.set(Calendar.MINUTE, 0);
						}
						
						r.dateTimeInMils = date.getTimeInMillis();
						
						break;
					// Any other repeat type leaves date and diff unchanged, so diff stays 0 and
					// the reminder is grouped under today.
					default:
						break;
					}
					
				}
				else {// reminder today or upcoming
					r.startDateTimeInMils = r.dateTimeInMils;
					
					// The reminder is today or later, so diff is its distance in days from today.
					diff = DateUtil.daysDiff(date.getTimeInMillis(), todate.getTimeInMillis());
				}
				
				// A diff of 0 goes to today, 1 to tomorrow and anything else to upcoming, and
				// r.type is set to the group the reminder joins.
				if(diff == 0) { //Today
					r.type = 2;
					boolean found = false;
					if(todayList != null && todayList.size() > 0) {
						int position = 0;
						for (Reminder rm : todayList) { //Today sorted already, find the location to insert to
							// Inserts before the first entry with a later time, so equal times go
							// after the existing ones; 09:00 lands between 08:00 and 10:00.
							if(rm.dateTimeInMils > r.dateTimeInMils) {
								todayList.add(position, r);
								found = true;
								break;
							}
							position++;
						}
					}
					else
						todayList = new ArrayList<Reminder>();
					
					// Appends when no later entry exists or when the list was empty.
					if(!found)
						todayList.add(r);
				}
				else if(diff == 1) { //Tomorrow
					r.type = 3;
					boolean found = false;
					if(tomorrowList != null && tomorrowList.size() > 0) {
						int position = 0;
						for (Reminder rm : tomorrowList) { //Tomorrow sorted already, find the location to insert to
							if(rm.dateTimeInMils > r.dateTimeInMils) {
								tomorrowList.add(position, r);
								found = true;
								break;
							}
							position++;
						}
					}
					else
						tomorrowList = new ArrayList<Reminder>();
					
					if(!found)
						tomorrowList.add(r);
				}
				else { //Upcoming
					r.type = 4;
					boolean found = false;
					if(upcomingList != null && upcomingList.size() > 0) {
						int position = 0;
						for (Reminder rm : upcomingList) { //Upcomings are sorted already, find the location to insert to
							if(rm.dateTimeInMils > r.dateTimeInMils) {
								upcomingList.add(position, r);
								found = true;
								break;
							}
							position++;
						}
					}
					else
						upcomingList = new ArrayList<Reminder>();
					
					if(!found)
						upcomingList.add(r);
				}
				
			}
		}
		
		// Each header is a bare Reminder with only a type and a title, placed in front of its
		// group.
		if(todayList != null && todayList.size() > 0) {
			Reminder t = new Reminder();
			t.type = 12;
			t.title = mContext.getString(R.string.today);
			list.add(t);
			list.addAll(todayList);
		}
		
		if(tomorrowList != null && tomorrowList.size() > 0) {
			Reminder t = new Reminder();
			t.type = 13;
			t.title = mContext.getString(R.string.tomorrow);
			list.add(t);
			list.addAll(tomorrowList);
		}
		
		if(upcomingList != null && upcomingList.size() > 0) {
			Reminder t = new Reminder();
			t.type = 14;
			t.title = mContext.getString(R.string.upcoming);
			list.add(t);
			list.addAll(upcomingList);
		}
		
		// Past one-off reminders come last, in ascending u_datetime order as the query returns
		// them.
		if(pastList != null && pastList.size() > 0) {
			Reminder t = new Reminder();
			t.type = 16;
			t.title = mContext.getString(R.string.past_events);
			list.add(t);
			list.addAll(pastList);
		}
		
		return list;
	}
	
	/**
	 * Moves repeating reminders and birthdays for one pet exactly as getReminderList does, but
	 * keeps only those that land on today; the result is never null and is empty when nothing
	 * falls on today.
	 */
	public List<Reminder> getSummarizedReminderList(int petId) {
		int[] petIdArray = new int[1];
		petIdArray[0] = petId;
		
		// One-off reminders already due today, sorted by time, form the base that the repeating
		// ones are inserted into.
		List<Reminder> todayList = getReminderListByType(petIdArray, 2);
		
		Calendar todate = Calendar.getInstance(); //Today
		todate.set(Calendar.HOUR_OF_DAY, 0);
		todate.set(Calendar.MINUTE, 0);
		todate.set(Calendar.SECOND, 0);
		todate.set(Calendar.MILLISECOND, 0);
		
		List<Reminder> birthDayList = getReminderListByType(petIdArray, 1);
		List<Reminder> repeatList = getReminderListByType(petIdArray, 5);
		if(birthDayList.size() > 0)
			repeatList.addAll(birthDayList);
		
		if(repeatList.size() > 0) {
			for(int i = 0; i < repeatList.size(); i++) {
				Reminder r = repeatList.get(i);
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(r.dateTimeInMils);
				
				int hour = date.get(Calendar.HOUR_OF_DAY);
				int minute = date.get(Calendar.MINUTE);
				
				date.set(Calendar.HOUR_OF_DAY, 0);
				date.set(Calendar.MINUTE, 0);
				date.set(Calendar.SECOND, 0);
				date.set(Calendar.MILLISECOND, 0);
				
				long diff = 0;
				
				if(date.getTimeInMillis() < todate.getTimeInMillis()) { //reminder in the past
					switch (r.repeatType) {
					case 1: // daily
						r.startDateTimeInMils = r.dateTimeInMils;
						
						date.set(Calendar.YEAR, todate.get(Calendar.YEAR));
						date.set(Calendar.MONTH, todate.get(Calendar.MONTH));
						date.set(Calendar.DAY_OF_MONTH, todate.get(Calendar.DAY_OF_MONTH));
						date.set(Calendar.HOUR_OF_DAY, hour);
						date.set(Calendar.MINUTE, minute);
						
						r.dateTimeInMils = date.getTimeInMillis();
						break;
						
					// The date rules here match getReminderList case for case, so a change to one
					// method needs the same change in the other.
					case 2: // weekly
						r.startDateTimeInMils = r.dateTimeInMils;
						
						diff = DateUtil.daysDiff(date.getTimeInMillis(), todate.getTimeInMillis());
						int days = (int)(Math.ceil(diff / 7.0) * 7);
						
						date.add(Calendar.DAY_OF_MONTH, days);//date = day of the week in this week
						diff = DateUtil.daysDiff(todate.getTimeInMillis(), date.getTimeInMillis());//diff = 0 for today, or 7 for any date after today
						
						date.set(Calendar.HOUR_OF_DAY, hour);
						date.set(Calendar.MINUTE, minute);
						
						r.dateTimeInMils = date.getTimeInMillis();
						break;
						
					case 3: // monthly
						r.startDateTimeInMils = r.dateTimeInMils;
						
						int years = todate.get(Calendar.YEAR) - date.get(Calendar.YEAR);
						int monthDiff = years * 12 + todate.get(Calendar.MONTH) - date.get(Calendar.MONTH);
						
						if(monthDiff > 0) { //full monthly cycle
							if(todate.get(Calendar.DAY_OF_MONTH) > date.get(Calendar.DAY_OF_MONTH))//move to the next cycle
								date.add(Calendar.MONTH, monthDiff + 1);
							else
								date.add(Calendar.MONTH, monthDiff);
						}
						else if(todate.getTimeInMillis() > date.getTimeInMillis()) {
							date.add(Calendar.MONTH, 1);
						}
						
						diff = DateUtil.daysDiff(date.getTimeInMillis(), todate.getTimeInMillis());
						
						date.set(Calendar.HOUR_OF_DAY, hour);
						date.set(Calendar.MINUTE, minute);
						
						r.dateTimeInMils = date.getTimeInMillis();
						
						break;
						
					case 4: // annual
						r.startDateTimeInMils = r.dateTimeInMils;
						
						int yearDiff = todate.get(Calendar.YEAR) - date.get(Calendar.YEAR);
						
						if(yearDiff > 0) { //full year cycle
							if(todate.get(Calendar.MONTH) > date.get(Calendar.MONTH))//move to the next cycle
								date.add(Calendar.YEAR, yearDiff + 1);
							else if(todate.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
									todate.get(Calendar.DAY_OF_MONTH) > date.get(Calendar.DAY_OF_MONTH))//move to the next cycle
								date.add(Calendar.YEAR, yearDiff + 1);
							else {
								date.add(Calendar.YEAR, yearDiff);
							}
						}
						else if(todate.getTimeInMillis() > date.getTimeInMillis()) {
							date.add(Calendar.YEAR, 1);
						}
						
						diff = DateUtil.daysDiff(date.getTimeInMillis(), todate.getTimeInMillis());
						
						if(r.type != 1) {
							date.set(Calendar.HOUR_OF_DAY, hour);
							date.set(Calendar.MINUTE, minute);
						}
						else {
							date.set(Calendar.HOUR_OF_DAY, 0);
							date.set(Calendar.MINUTE, 0);
						}
						
						r.dateTimeInMils = date.getTimeInMillis();
						
						break;
					default:
						break;
					}
					
				}
				else {// reminder today or upcoming
					r.startDateTimeInMils = r.dateTimeInMils;
					
					diff = DateUtil.daysDiff(date.getTimeInMillis(), todate.getTimeInMillis());
				}
				
				// Reminders that move to tomorrow or later are dropped here.
				if(diff == 0) { //Today
					r.type = 2;
					boolean found = false;
					if(todayList != null && todayList.size() > 0) {
						int position = 0;
						for (Reminder rm : todayList) { //Today sorted already, find the location to insert to
							if(rm.dateTimeInMils > r.dateTimeInMils) {
								todayList.add(position, r);
								found = true;
								break;
							}
							position++;
						}
					}
					else
						todayList = new ArrayList<Reminder>();
					
					if(!found)
						todayList.add(r);
				}
			}
		}
		
		return todayList;
	}
	
	/**
	 * Runs one query per group: 1 birthdays, 2 today, 3 tomorrow, 4 upcoming, 5 other repeating
	 * reminders, 6 past; groups 2, 3, 4 and 6 take only non-repeating rows and compare u_date, the
	 * stored midnight of each reminder.
	 */
	private List<Reminder> getReminderListByType(int[] petIdArray, int type) {
		
		Calendar cal = Calendar.getInstance();
		// Today's local midnight, and the two adds below give the next two midnights: on 10 March
		// the bounds are 10, 11 and 12 March at 00:00.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);  
		cal.set(Calendar.MILLISECOND, 0);
		long today = cal.getTimeInMillis();
		
		cal.add(Calendar.DAY_OF_MONTH, 1);
		long tomorrow = cal.getTimeInMillis();
		
		cal.add(Calendar.DAY_OF_MONTH, 1);
		long dayAfterTomorrow = cal.getTimeInMillis();
		
		// DISTINCT r.* stops a reminder linked to several of the chosen pets from appearing once
		// per pet.
		String sql = "SELECT DISTINCT r.* " + 
					" FROM U_REMINDER r " + 
				    " INNER JOIN U_REMINDER_PET p " +
					" ON r.u_id =  p.u_reminder_id WHERE 1=1 ";
		
		String[] selectionArg = null;
		
		if(petIdArray != null && petIdArray.length > 0) {
			String petIdInList = Arrays.toString(petIdArray);
			petIdInList = petIdInList.replace("[", "(");
			petIdInList = petIdInList.replace("]", ")");
			sql += " AND p.u_pet_id in " + petIdInList + " ";
		}
		
		switch (type) {
		// Birthdays are recognised only by the fixed title _BIRTHDAY_, whatever their repeat type.
		case 1: // birthday
			sql += " AND r.u_title = ? ";
			selectionArg = new String[]{"_BIRTHDAY_"};
			break;
			
		case 2: // today
			sql += " AND r.u_date >= ? ";
			sql += " AND r.u_date < ? ";
			sql += " AND r.u_repeat_type <= 0 ";
			
			selectionArg = new String[]{String.valueOf(today), 
					String.valueOf(tomorrow)};
			break;

		case 3: // tomorrow
			sql += " AND r.u_date >= ? ";
			sql += " AND r.u_date < ? ";
			sql += " AND r.u_repeat_type <= 0 ";
			
			selectionArg = new String[]{String.valueOf(tomorrow), 
					String.valueOf(dayAfterTomorrow)};
			break;
			
		// Starts at the day after tomorrow, so upcoming never overlaps today or tomorrow.
		case 4: // upcoming
			sql += " AND r.u_date >= ? ";
			sql += " AND r.u_repeat_type <= 0 ";
			
			selectionArg = new String[]{String.valueOf(dayAfterTomorrow)};
			break;
			
		case 5: // repeating, except birthdays
			sql += " AND r.u_repeat_type > 0 ";
			sql += " AND r.u_title <> ? ";
			selectionArg = new String[]{"_BIRTHDAY_"};
			break;
			
		// Past means any day before today; rows for today are in group 2.
		case 6: // past
			sql += " AND r.u_date < ? ";
			sql += " AND r.u_repeat_type <= 0 ";
			
			selectionArg = new String[]{String.valueOf(today)}; 
			break;
			
		// Any other type adds no condition and returns every reminder linked to the pets.
		default:
			break;
		}
		
		// Each group comes back in ascending u_datetime order, which the insertion loop in
		// getReminderList relies on.
		sql += " ORDER BY r.u_datetime ";

		Cursor c = db.rawQuery(sql, selectionArg);
		
		List<Reminder> list = new ArrayList<Reminder>();
		if( c != null && c.moveToFirst() ) {
			do {
				Reminder r = populateReminder(c);
				// Each row costs two more queries, one for its pet ids and one for their names.
				r.petIdArray = getPetIdsByReminderId(r.id);
				if(r.petIdArray != null && r.petIdArray.length > 0) {
					r.petNames = getPetNames(r.petIdArray);
				}
				// The group number is stored in r.type, which getReminderList reads for birthdays
				// and then replaces for repeating reminders.
				r.type = type;
				list.add(r);
			}
			while (c.moveToNext());
		}
		
        if (c != null && !c.isClosed())
            c.close();
        
        return list;
	}
	
	/**
	 * Returns null, not an empty array, when the reminder has no pet links.
	 */
	private int[] getPetIdsByReminderId(int reminderId) {
		int[] array = null;
		Cursor c = db.query(true, "U_REMINDER_PET", new String[]{"u_pet_id"}, "u_reminder_id = ? ", new String[]{String.valueOf(reminderId)}, null, null, null, null);
		int i = 0;
		if(c != null && c.moveToFirst()) {
			array = new int[c.getCount()];
			do {
				array[i++] = c.getInt(0);
			}
			while (c.moveToNext());
		}
        if (c != null && !c.isClosed())
            c.close();

        return array;
	}
	
	public Reminder getReminder(int reminderId) {
		// Loads the reminder with its pet ids and names, or returns null when no row has the id.
		Cursor c = db.query(true, "U_REMINDER", null, "u_id = ? ", new String[]{String.valueOf(reminderId)}, null, null, null, null);
		Reminder r = null;
		if(c != null && c.moveToNext()) {
			r = populateReminder(c);
			r.petIdArray = getPetIdsByReminderId(reminderId);
			if(r.petIdArray != null && r.petIdArray.length > 0) {
				r.petNames = getPetNames(r.petIdArray);
			}
		}
		if (c != null && !c.isClosed())
            c.close();
		
	    return r;
	}
	
	/**
	 * Returns the first reminder titled _BIRTHDAY_ that is linked to the pet, or null; pet ids and
	 * names are not loaded.
	 */
	public Reminder getBirthdayReminder(int petId) {
		String sql = "SELECT DISTINCT r.* " + 
				" FROM U_REMINDER r " + 
			    " INNER JOIN U_REMINDER_PET p " +
				" ON r.u_id =  p.u_reminder_id " +
				" WHERE p.u_pet_id = ? " + 
				" AND r.u_title = ? ";
		
		String[] selectionArg = {String.valueOf(petId), "_BIRTHDAY_"};
		Cursor c = db.rawQuery(sql, selectionArg);
		Reminder r = null;
		if(c != null && c.moveToNext()) {
			r = populateReminder(c);
		}
		if (c != null && !c.isClosed())
            c.close();
		
	    return r;
	}
	
	/**
	 * Stores the reminder, links it to each positive pet id and, when notification is on,
	 * schedules its alarm; returns the row id, or -1 on failure.
	 */
	public int insertReminder(Reminder r) {
		
		// The low 31 bits of the clock keep the id positive, as deletePet and GeneralInfoActivity
		// expect. It is set before populateReminderContent so that it is stored with the row.
		r.alarmId = (int)(System.currentTimeMillis() & Integer.MAX_VALUE);
		
		ContentValues newValues = populateReminderContent(r);
		// -1 on failure, which skips both the links and the alarm below.
		int id = (int)db.insert("U_REMINDER", null, newValues);
		if(id > 0 && r.petIdArray != null && r.petIdArray.length > 0) { //Insert into U_REMINDER_PET
			for(int i = 0; i < r.petIdArray.length; i++) {
				int petId = r.petIdArray[i];
				if(petId > 0) {
					ContentValues cv = new ContentValues();
					cv.put("u_reminder_id", id);
					cv.put("u_pet_id", petId);
					db.insert("U_REMINDER_PET", null, cv);
				}
			}
		}
		
		// An alarm is made only for a stored row with a positive notification type; updateReminder
		// and deleteReminder later cancel it by the same alarmId.
		if(id > 0 && r.notificationType > 0) {
			AlarmHelper alarm = new AlarmHelper(mContext);
			alarm.createAlarm(id, r.alarmId, r.dateTimeInMils, r.notificationType, r.notificationHour, r.notificationMinute, r.repeatType);
		}
		
		return id;
	}
	
	/**
	 * r.alarmId is written back unchanged, so a recreated alarm keeps the id that deleteReminder
	 * and deletePet cancel by.
	 */
	public int updateReminder(Reminder r) {
		ContentValues newValues = populateReminderContent(r);
		
		int count = db.update("U_REMINDER", newValues, "u_id = ? ", new String[]{String.valueOf(r.id)} );
		
		if(count > 0) {
			//Delete all pets belong to this reminder from U_REMINDER_PET
			deleteAllReminderPetByReminderId(r.id);
			
			//Then Insert into U_REMINDER_PET
			if(r.petIdArray != null && r.petIdArray.length > 0) { 
				for(int i = 0; i < r.petIdArray.length; i++) {
					int petId = r.petIdArray[i];
					if(petId > 0) {
						ContentValues cv = new ContentValues();
						cv.put("u_reminder_id", r.id);
						cv.put("u_pet_id", petId);
						db.insert("U_REMINDER_PET", null, cv);
					}
				}
			}
			
			// The old alarm is cancelled before any new one is made, so setting the notification
			// type to 0 leaves no alarm at all.
			AlarmHelper alarm = new AlarmHelper(mContext);
			alarm.cancelAlarm(r.alarmId);
			
			if(r.notificationType > 0) { //Refresh the alarm
				alarm.createAlarm(r.id, r.alarmId, r.dateTimeInMils, r.notificationType, r.notificationHour, r.notificationMinute, r.repeatType);
			}
		}
		
		return count;
	}
	
	/**
	 * alarmId comes from the caller because the row is already deleted by the time the alarm is
	 * cancelled; a non-positive reminderId does nothing and returns 0.
	 */
	public int deleteReminder(int reminderId, int alarmId) {
		int count = 0;
        if(reminderId > 0) {
    		//Delete all pets belong to this reminder from U_REMINDER_PET
        	deleteAllReminderPetByReminderId(reminderId);
            
            count = db.delete("U_REMINDER", "u_id = ? ", new String[]{String.valueOf(reminderId)} );
            
            //Cancel alarm
            AlarmHelper alarm = new AlarmHelper(mContext);
            alarm.cancelAlarm(alarmId);
        }
        
        return count;
	}
	
	private int deleteAllReminderPetByReminderId(int reminderId) {
		int count = 0;
        if(reminderId > 0){
        	count = db.delete("U_REMINDER_PET", "u_reminder_id = ? ", new String[]{String.valueOf(reminderId)} );
        }
        return count;
	}
	
	/**
	 * u_date is not read; startDateTimeInMils, petIdArray, petNames and the group type are left
	 * for callers to set.
	 */
	private Reminder populateReminder(Cursor c) {
		Reminder r = new Reminder();
		r.id = c.getInt(c.getColumnIndex("u_id"));
		r.dateTimeInMils = c.getLong(c.getColumnIndex("u_datetime"));
		r.title = c.getString(c.getColumnIndex("u_title"));
		r.notificationType = c.getInt(c.getColumnIndex("u_notification_type"));
		r.notificationHour = c.getInt(c.getColumnIndex("u_notification_hour"));
		r.notificationMinute = c.getInt(c.getColumnIndex("u_notification_minute"));
		r.repeatType = c.getInt(c.getColumnIndex("u_repeat_type"));		
		r.alarmId = c.getInt(c.getColumnIndex("u_alarm_id"));
		
		return r;
	}
	
	/**
	 * A non-positive id is written as NULL in u_id; every other column, including u_alarm_id, is
	 * written as given.
	 */
	private ContentValues populateReminderContent(Reminder r) {
		ContentValues newValues = new ContentValues();
		
		if(r.id > 0)
			newValues.put("u_id", r.id);
		else {
			newValues.putNull("u_id");
		}
		
		newValues.put("u_datetime", r.dateTimeInMils);
		
		newValues.put("u_title", r.title);
		
		newValues.put("u_notification_type", r.notificationType);
		newValues.put("u_notification_hour", r.notificationHour);
		newValues.put("u_notification_minute", r.notificationMinute);
		newValues.put("u_repeat_type", r.repeatType);
		newValues.put("u_alarm_id", r.alarmId);
		
		// u_date is the local midnight of dateTimeInMils, so a reminder at 14:30 on 10 March gets
		// 10 March 00:00, the column that getReminderListByType compares against its day bounds.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(r.dateTimeInMils);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		newValues.put("u_date", cal.getTimeInMillis());
		
		return newValues;
	}
	
	/**
	 * Newest first by u_date; the list is empty when the pet has no rows.
	 */
	public List<WeightAndHeight> getWeightAndHeightList(int petId) {
		Cursor c = db.query("U_WEIGHT_HEIGHT", null, "u_pet_id = ? ", new String[]{String.valueOf(petId)}, null, null, "u_date DESC ", null);

		List<WeightAndHeight> list = new ArrayList<WeightAndHeight>();
		if( c != null && c.moveToFirst() ) {
			do {
				WeightAndHeight wh = populateWeightAndHeight(c);
				list.add(wh);
			}
			while (c.moveToNext());
		}
		
        if (c != null && !c.isClosed())
            c.close();
        
        return list;
	}
	
	public WeightAndHeight getRecentWeightAndHeight(int petId) {
		// A limit of 1 on descending date gives the latest entry, or null when the pet has none.
		Cursor c = db.query("U_WEIGHT_HEIGHT", null, "u_pet_id = ? ", new String[]{String.valueOf(petId)}, null, null, "u_date DESC ", " 1 ");

		WeightAndHeight wh = null;
		if( c != null && c.moveToNext() ) {
			wh = populateWeightAndHeight(c);
		}
		
        if (c != null && !c.isClosed())
            c.close();
        
        return wh;
	}
	
	/**
	 * Returns the new row id, or -1 on failure; a non-positive id is stored as NULL.
	 */
	public int insertWeightAndHeight(WeightAndHeight wh){
		ContentValues newValues = populateWeightAndHeightContent(wh);
		int id = (int)db.insert("U_WEIGHT_HEIGHT", null, newValues);
		
		return id;
	}
	
	/**
	 * A non-positive id deletes nothing and returns 0.
	 */
	public int deleteWeightAndHeight(int weightAndHeightId) {
		int count = 0;
        if(weightAndHeightId > 0){
            count = db.delete("U_WEIGHT_HEIGHT", "u_id = ? ", new String[]{String.valueOf(weightAndHeightId)} );
        }
        
        return count;
	}

	private WeightAndHeight populateWeightAndHeight(Cursor c) {
		WeightAndHeight wh = new WeightAndHeight();
		wh.id = c.getInt(c.getColumnIndex("u_id"));
		wh.petId = c.getInt(c.getColumnIndex("u_pet_id"));
		wh.dateInMils = c.getLong(c.getColumnIndex("u_date"));
		wh.weight = c.getFloat(c.getColumnIndex("u_weight"));
		wh.weightUom = c.getString(c.getColumnIndex("u_weight_uom"));
		wh.height = c.getFloat(c.getColumnIndex("u_height"));
		wh.heightUom = c.getString(c.getColumnIndex("u_height_uom"));
		
		return wh;
	}
	
	private ContentValues populateWeightAndHeightContent(WeightAndHeight wh) {
		ContentValues newValues = new ContentValues();
		
		if(wh.id > 0)
			newValues.put("u_id", wh.id);
		else {
			newValues.putNull("u_id");
		}
		
		newValues.put("u_pet_id", wh.petId);
		newValues.put("u_date", wh.dateInMils);
		newValues.put("u_weight", wh.weight);
		newValues.put("u_weight_uom", wh.weightUom);
		newValues.put("u_height", wh.height);
		newValues.put("u_height_uom", wh.heightUom);
		
		return newValues;
	}

	/**
	 * Removes a pet's image files and every row tied to it; diary entries and reminders shared
	 * with other pets survive and only lose this pet's link.
	 */
	public void deletePet(int petId) {
        if(petId > 0){
        	// mContext must be an Activity here, or the cast throws ClassCastException before
        	// anything is deleted.
        	ImageHelper imageHelper = new ImageHelper((Activity)mContext);
        	// The pet is read before its row is deleted, because its file name prefix is needed to
        	// find the images.
        	Pet pet = getPet(petId);
        	if(pet != null && pet.fileNamePrefix != null) {
        		//Delete pet's photos
        		try {
    				// Both the full-size and the thumbnail files are removed; a failure is printed
    				// and the row deletions still go ahead.
    				String fileName = imageHelper.getFileNameWithSuffix(pet.fileNamePrefix, ImageHelper.TYPE_FULLSIZE);
                	imageHelper.deleteImage(fileName);
                	fileName = imageHelper.getFileNameWithSuffix(pet.fileNamePrefix, ImageHelper.TYPE_THUMBNAIL);
                	imageHelper.deleteImage(fileName);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
        	}
        	
        	//Delete pet
            db.delete("U_PET", "u_id = ? ", new String[]{String.valueOf(petId)} );
            
            //Delete all from U_GENERAL_INFO
            db.delete("U_GENERAL_INFO", "u_pet_id = ? ", new String[]{String.valueOf(petId)} );
            
            //Delete all from U_MEDICAL_INFO
            db.delete("U_MEDICAL_INFO", "u_pet_id = ? ", new String[]{String.valueOf(petId)} );
           
            //Delete all from U_IDENTIFICATION
            db.delete("U_IDENTIFICATION", "u_pet_id = ? ", new String[]{String.valueOf(petId)} );
                                   
            //Delete all from U_WEIGHT_HEIGHT
            db.delete("U_WEIGHT_HEIGHT", "u_pet_id = ? ", new String[]{String.valueOf(petId)} );
           
            //Delete all from U_VACCINATION, U_MEDICATION, U_VET_VISIT
            db.delete("U_VACCINATION", "u_pet_id = ? ", new String[]{String.valueOf(petId)} );
            db.delete("U_MEDICATION", "u_pet_id = ? ", new String[]{String.valueOf(petId)} );
            db.delete("U_VET_VISIT", "u_pet_id = ? ", new String[]{String.valueOf(petId)} );
           
            //Delete all from U_PHOTO_DIARY_PET                      
            int count = db.delete("U_PHOTO_DIARY_PET", "u_pet_id = ? ", new String[]{String.valueOf(petId)} );
            // New orphans can appear only when this pet had links; the query then finds every
            // entry left with no link, including any orphaned earlier, and its files are removed
            // before the rows that hold their prefixes are deleted.
            if(count > 0) {
            	//Find all pd not in U_PHOTO_DIARY_PET, for deleting pics using the filenames
            	Cursor c = db.query(true, "U_PHOTO_DIARY", new String[]{"u_filename"}, "u_id NOT IN ( SELECT u_photo_diary_id FROM U_PHOTO_DIARY_PET ) ", null, null, null, null, null);
        		if( c != null && c.moveToFirst() ) {
        			do {
        				String fileNamePrefix = c.getString(0);
        				if(!StringUtil.isEmpty(fileNamePrefix)) {
        		        	//Delete pd's photos
        		    		try {
        		    			String fileName = imageHelper.getFileNameWithSuffix(fileNamePrefix, ImageHelper.TYPE_FULLSIZE);
        		            	imageHelper.deleteImage(fileName);
        		            	fileName = imageHelper.getFileNameWithSuffix(fileNamePrefix, ImageHelper.TYPE_THUMBNAIL);
        		            	imageHelper.deleteImage(fileName);
        		    		} catch (Exception e) {
        		    			e.printStackTrace();
        		    		}	
        				}
        			} while (c.moveToNext());
        		}
                if (c != null && !c.isClosed())
                    c.close();
                
        		//Delete with id not in U_PHOTO_DIARY_PET
                db.delete("U_PHOTO_DIARY", "u_id NOT IN ( SELECT u_photo_diary_id FROM U_PHOTO_DIARY_PET ) ", null);
            }
         
            //Delete all from U_REMINDER_PET
            count = db.delete("U_REMINDER_PET", "u_pet_id = ? ", new String[]{String.valueOf(petId)} );
            // Reminders left with no pet have their alarms cancelled by u_alarm_id and are then
            // deleted, while a reminder shared with another pet keeps its alarm.
            if(count > 0) {
            	//Find all reminders not in U_REMINDER_PET, for canceling alarms using the alarmIds
            	Cursor c = db.query(true, "U_REMINDER", new String[]{"u_alarm_id"}, "u_id NOT IN ( SELECT u_reminder_id FROM U_REMINDER_PET ) ", null, null, null, null, null);
        		if( c != null && c.moveToFirst() ) {
        			AlarmHelper alarm = new AlarmHelper(mContext);
        			do {
        				int alarmId = c.getInt(0);
        				// Zero or negative alarm ids are skipped.
        				if(alarmId > 0) { //Cancel alarms
        					alarm.cancelAlarm(alarmId);
        				}
        			} while (c.moveToNext());
        		}
                if (c != null && !c.isClosed())
                    c.close();
                
        		//Delete with id not in U_REMINDER_PET
                db.delete("U_REMINDER", "u_id NOT IN ( SELECT u_reminder_id FROM U_REMINDER_PET ) ", null);
            }
            
        } 
	}
}
