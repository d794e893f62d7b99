/*
 * Models a pet by id, name and file-name prefix, with three groups of details held in nested
 * classes: general info (gender, breed, dates in epoch millis, sire and dame), identification, and
 * medical notes. Each group has a static factory that returns a new empty instance, and the pet's
 * group fields stay null until assigned.
 */
package net.talrozo.mypets.model;

public class Pet {

	public int id;

	public String name;

	public String fileNamePrefix;

	public GeneralInfo generalInfo;

	public Identification identification;

	public MedicalInfo medicalInfo;

	public Pet() {

	}

	public Pet(String petName) {
		name = petName;
	}

	public static class GeneralInfo {

		public String gender;

		public String breed;

		public String neuteredOrSpayed;

		public long dateAcquiredInMils;

		public long dateOfBirthInMils;

		public String sireName;

		public String sireBreed;

		public String dameName;

		public String dameBreed;

		public static GeneralInfo getInstance() {
            return new GeneralInfo();
        }
	}

	public static class Identification {

		public String color;

		public String licenseNumber;

		public String microchipNumber;

		public String markings;

		public static Identification getInstance() {
            return new Identification();
        }
	}

	public static class MedicalInfo {

		public String medicalConditions;

		public String allergies;

		public static MedicalInfo getInstance() {
            return new MedicalInfo();
        }
	}

	@Override
	public String toString() {
		// An unnamed pet gives an empty string, so whatever displays a pet always gets a non-null
		// label.
		if (name != null) {
			return name;
		}
		return "";
	}
}
