package net.talrozo.mypets.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * Schedules and cancels the system alarm behind a reminder's notification. Only one alarm per
 * reminder is pending at a time: AlarmReceiver schedules the next occurrence of a repeating
 * reminder after showing the current one.
 */
public class AlarmHelper {

    private Context context;

    public AlarmHelper(Context context) {
        this.context = context;
    }

    /**
     * Sets the alarm for the first occurrence whose notification time is still to come.
     * notificationType 1 notifies on the event day and 2 to 8 one to seven days before, always at
     * notificationHour:notificationMinute. repeatType 1 to 4 repeats the event daily, weekly,
     * monthly or yearly from dateTimeInMils; any other value means no repeat. Nothing is set when
     * notifications are off, or when a non-repeating reminder's notification time has passed.
     */
    public void createAlarm(int reminderId, int alarmId, long dateTimeInMils, int notificationType,
                            int notificationHour, int notificationMinute, int repeatType) {
        if (notificationType <= 0) {
            return;
        }
        boolean isRepeating = repeatType >= 1 && repeatType <= 4;
        long now = System.currentTimeMillis();

        int occurrence = 0;
        Calendar event = getOccurrence(dateTimeInMils, repeatType, occurrence);
        long triggerTime = getTriggerTime(event, notificationType, notificationHour, notificationMinute);
        while (isRepeating && triggerTime <= now) {
            occurrence++;
            event = getOccurrence(dateTimeInMils, repeatType, occurrence);
            triggerTime = getTriggerTime(event, notificationType, notificationHour, notificationMinute);
        }
        if (triggerTime <= now) {
            return;
        }

        PendingIntent pendingIntent = getPendingIntent(alarmId, reminderId, event.getTimeInMillis());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Exact alarms need a permission the app does not hold from API 31 on, so an inexact
        // alarm, which may come a little late, is set when they are not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        } else {
            // Before API 19 set is exact.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }

    /**
     * Cancels the alarm set under alarmId. Extras are not part of the PendingIntent match, so the
     * reminder id is not needed here.
     */
    public void cancelAlarm(int alarmId) {
        PendingIntent pendingIntent = getPendingIntent(alarmId, 0, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * FLAG_IMMUTABLE is required from target SDK 31 on but only exists from API 23.
     */
    static int getPendingIntentFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * The request code is the alarm id, so each reminder has its own PendingIntent. event_time is
     * the occurrence being notified, which the receiver shows and uses for birthday ages. alarm_id
     * lets the receiver ignore an alarm whose reminder id now belongs to another reminder.
     */
    private PendingIntent getPendingIntent(int alarmId, int reminderId, long eventTimeInMils) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("reminder_id", reminderId);
        intent.putExtra("alarm_id", alarmId);
        intent.putExtra("event_time", eventTimeInMils);
        return PendingIntent.getBroadcast(context, alarmId, intent, getPendingIntentFlags());
    }

    /**
     * Returns the n-th occurrence of the event, 0 being the stored date. Each one is counted from
     * the stored date, so a monthly event on the 31st falls on the 30th in 30-day months and is
     * back on the 31st afterwards.
     */
    private static Calendar getOccurrence(long dateTimeInMils, int repeatType, int n) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateTimeInMils);
        switch (repeatType) {
            case 1:
                cal.add(Calendar.DAY_OF_MONTH, n);
                break;
            case 2:
                cal.add(Calendar.DAY_OF_MONTH, 7 * n);
                break;
            case 3:
                cal.add(Calendar.MONTH, n);
                break;
            case 4:
                cal.add(Calendar.YEAR, n);
                break;
        }
        return cal;
    }

    /**
     * The notification comes notificationType - 1 days before the event's day, at the given time.
     * Example: an event on 10 May at 15:00 with type 3 (two days before) and 08:30 gives 8 May
     * 08:30.
     */
    private static long getTriggerTime(Calendar event, int notificationType, int hour, int minute) {
        Calendar cal = (Calendar) event.clone();
        cal.add(Calendar.DAY_OF_MONTH, -(notificationType - 1));
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
