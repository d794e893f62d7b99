/*
 * Models one dated entry in a pet's history: id, owning pet id, timestamp in epoch millis, title
 * and notes. Three subclasses mark vet visits, vaccinations and medications, and only the vet
 * visit adds a field. A static factory turns a class object into a new instance of the matching
 * subclass.
 */
package net.talrozo.mypets.model;

public class History {

	public int id;

	public int petId;

	public long dateInMils;

	public String title;

	public String description; // Notes

	/**
	 * Compares by exact class equality, so History.class or any class outside the three subclasses
	 * returns null rather than a base instance.
	 */
	public static History getInstance(Class classType) {
		History history = null;
		if (classType.equals(Vaccination.class)) {
            history = Vaccination.getInstance();
        } else if (classType.equals(Medication.class)) {
            history = Medication.getInstance();
        } else if (classType.equals(VetVisit.class)) {
            history = VetVisit.getInstance();
        }
		return history;
	}

	public static class VetVisit extends History {

		public String vetName;

		public static VetVisit getInstance() {
			return new VetVisit();
		}

	}

	public static class Vaccination extends History {

		public static Vaccination getInstance() {
            return new Vaccination();
        }
	}

	public static class Medication extends History {

		public static Medication getInstance() {
            return new Medication();
        }

	}
}
