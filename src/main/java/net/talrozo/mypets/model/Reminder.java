package net.talrozo.mypets.model;

import java.util.Calendar;

import net.talrozo.mypets.utils.DateUtil;

public class Reminder {

    public int id;

    public String title;

    public int type; // Id of item from the types list

    public int[] petIdArray;

    public String petNames;

    public long dateTimeInMils;

    public int notificationHour;

    public int notificationMinute;

    public int alarmId; // The system alarm id for the set alarm

    public long startDateTimeInMils;

    public int repeatType;

    public int notificationType;

    // Days remaining from now until the reminder date
    public long getDaysLeft() {
        // The current time is read on every call, so the result changes as the reminder date gets
        // closer without the reminder itself changing.
        return DateUtil.daysDiff(dateTimeInMils, Calendar.getInstance().getTimeInMillis());
    }
}
