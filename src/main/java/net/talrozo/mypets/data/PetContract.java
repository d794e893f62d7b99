/*
 * Gathers the database table and column names as string constants, one nested abstract class per
 * table, so other code can refer to a name instead of repeating a literal. Most tables carry a
 * u_pet_id column, and two tables hold only id pairs that link pets to diary entries and to
 * reminders. The three history tables share their columns by inheriting HistoryEntry's constants,
 * and each adds only its own table name.
 */
package net.talrozo.mypets.data;

// Database Schema
public class PetContract {

    /**
     * The column string u_id recurs in several tables here, so any query that joins them must
     * qualify it with the table name.
     */
    public static abstract class PetEntry {

        public static final String TABLE_NAME = "U_PET";

        public static final String COLUMN_NAME_ID = "u_id";

        public static final String COLUMN_NAME_NAME = "u_name";

        public static final String COLUMN_NAME_FILENAME_PREFIX = "u_filename";

    }

    /**
     * General details for a pet, found through u_pet_id; the two date column names mark their
     * values as millisecond counts.
     */
    public static abstract class GeneralInfoEntry {

        public static final String TABLE_NAME = "U_GENERAL_INFO";

        public static final String COLUMN_NAME_PET_ID = "u_pet_id";

        public static final String COLUMN_NAME_DATE_OF_BIRTH_IN_MILS = "u_date_of_birth_in_mils";

        public static final String COLUMN_NAME_DATE_ACQUIRED_IN_MILS = "u_date_acquired_in_mils";

        public static final String COLUMN_NAME_BREED = "u_breed";

        public static final String COLUMN_NAME_GENDER = "u_gender";

        public static final String COLUMN_NAME_NEUTERED_SPAYED = "u_neutered_spayed";

        public static final String COLUMN_NAME_SIRE_NAME = "u_sire_name";

        public static final String COLUMN_NAME_SIRE_BREED = "u_sire_breed";

        public static final String COLUMN_NAME_DAME_NAME = "u_dame_name";

        public static final String COLUMN_NAME_DAME_BREED = "u_dame_breed";

        /**
         * These four are data values, not column names, unlike the u_ prefixed constants above; by
         * their names they are the values for the gender and neutered or spayed columns.
         */
        public static final String CONSTANT_GENDER_MALE = "Male";

        public static final String CONSTANT_GENDER_FEMALE = "Female";

        public static final String CONSTANT_NEUTERED = "Neutered";

        public static final String CONSTANT_SPAYED = "Spayed";
    }

    public static abstract class IdentificationEntry {

        public static final String TABLE_NAME = "U_IDENTIFICATION";

        public static final String COLUMN_NAME_PET_ID = "u_pet_id";

        public static final String COLUMN_NAME_MICROCHIP = "u_microchip";

        public static final String COLUMN_NAME_LICENSE = "u_license";

        public static final String COLUMN_NAME_COLOR = "u_color";

        public static final String COLUMN_NAME_MARKINGS = "u_markings";

    }

    public static abstract class MedicalInfoEntry {

        public static final String TABLE_NAME = "U_MEDICAL_INFO";

        public static final String COLUMN_NAME_PET_ID = "u_pet_id";

        public static final String COLUMN_NAME_ALLERGIES = "u_allergies";

        public static final String COLUMN_NAME_MEDICAL_CONDITIONS = "u_medical_conditions";

    }

    /**
     * Has no TABLE_NAME of its own; each subclass adds one, and because static fields are
     * inherited, VaccinationEntry.COLUMN_NAME_TITLE resolves to the same "u_title" defined here.
     */
    public static abstract class HistoryEntry {

        public static final String COLUMN_NAME_ID = "u_id";

        public static final String COLUMN_NAME_PET_ID = "u_pet_id";

        public static final String COLUMN_NAME_TITLE = "u_title";

        public static final String COLUMN_NAME_DATE = "u_date";

        public static final String COLUMN_NAME_DESCRIPTION = "u_description";

    }

    public static abstract class VaccinationEntry extends HistoryEntry {

        public static final String TABLE_NAME = "U_VACCINATION";

    }

    public static abstract class MedicationEntry extends HistoryEntry {

        public static final String TABLE_NAME = "U_MEDICATION";

    }

    /**
     * Vet visits take every history column plus a vet name, the only history subclass with an
     * extra column.
     */
    public static abstract class VetVisitEntry extends HistoryEntry {

        public static final String TABLE_NAME = "U_VET_VISIT";

        public static final String COLUMN_NAME_VET_NAME = "u_vet_name";

    }

    /**
     * Each measurement has its own unit column beside it, so weight and height units are stored
     * separately per row.
     */
    public static abstract class WeightAndHeightEntry {

        public static final String TABLE_NAME = "U_WEIGHT_HEIGHT";

        public static final String COLUMN_NAME_ID = "u_id";

        public static final String COLUMN_NAME_PET_ID = "u_pet_id";

        public static final String COLUMN_NAME_DATE = "u_date";

        public static final String COLUMN_NAME_WEIGHT = "u_weight";

        public static final String COLUMN_NAME_WEIGHT_UOM = "u_weight_uom";

        public static final String COLUMN_NAME_HEIGHT = "u_height";

        public static final String COLUMN_NAME_HEIGHT_UOM = "u_height_uom";

    }

    /**
     * Diary entries have no pet id column; they are tied to pets only through the rows of
     * PhotoDiaryPetEntry.
     */
    public static abstract class PhotoDiaryEntry {

        public static final String TABLE_NAME = "U_PHOTO_DIARY";

        public static final String COLUMN_NAME_ID = "u_id";

        public static final String COLUMN_NAME_DATETIME = "u_datetime";

        public static final String COLUMN_NAME_TITLE = "u_title";

        public static final String COLUMN_NAME_NOTE = "u_note";

        public static final String COLUMN_NAME_FILENAME_PREFIX = "u_filename";

    }

    /**
     * Pairs u_pet_id with u_photo_diary_id and has no id column of its own.
     */
    public static abstract class PhotoDiaryPetEntry {

        public static final String TABLE_NAME = "U_PHOTO_DIARY_PET";

        public static final String COLUMN_NAME_PET_ID = "u_pet_id";

        public static final String COLUMN_NAME_PHOTO_DIARY_ID = "u_photo_diary_id";

    }

    /**
     * Reminder rows carry an alarm id apart from u_id, and keep notification hour, minute and
     * repeat type as separate columns.
     */
    public static abstract class ReminderEntry {

        public static final String TABLE_NAME = "U_REMINDER";

        public static final String COLUMN_NAME_ID = "u_id";

        public static final String COLUMN_NAME_ALARM_ID = "u_alarm_id";

        public static final String COLUMN_NAME_DATETIME = "u_datetime";

        public static final String COLUMN_NAME_DATE = "u_date";

        public static final String COLUMN_NAME_TITLE = "u_title";

        public static final String COLUMN_NAME_NOTIFICATION_TYPE = "u_notification_type";

        public static final String COLUMN_NAME_NOTIFICATION_HOUR = "u_notification_hour";

        public static final String COLUMN_NAME_NOTIFICATION_MINUTE = "u_notification_minute";

        public static final String COLUMN_NAME_REPEAT_TYPE = "u_repeat_type";

    }

    /**
     * Links reminders to pets the same way PhotoDiaryPetEntry links diary entries, with only two
     * id columns.
     */
    public static abstract class ReminderPetEntry {

        public static final String TABLE_NAME = "U_REMINDER_PET";

        public static final String COLUMN_NAME_REMINDER_ID = "u_reminder_id";

        public static final String COLUMN_NAME_PET_ID = "u_pet_id";

    }
}
