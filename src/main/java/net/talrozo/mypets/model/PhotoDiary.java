package net.talrozo.mypets.model;

public class PhotoDiary {

	public int id;

	/**
	 * Ids of the selected pets; petNames holds their names as one string.
	 */
	public int[] petIdArray;

	public String petNames; // Names of the pets selected

	public long dateTimeInMils;

	public String fileNamePrefix;

	public String title;

	public String note;
}
