package net.talrozo.mypets.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

import net.talrozo.mypets.MainActivity;
import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.Reminder;
import net.talrozo.mypets.utils.DateUtil;
import net.talrozo.mypets.utils.StringUtil;

/**
 * Receives the alarms set by AlarmHelper. The reminder is read again from the database, so a
 * reminder deleted or switched to no notification in the meantime shows nothing. A repeating
 * reminder gets its next alarm set here.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        int reminderId = intent.getIntExtra("reminder_id", 0);
        if (reminderId <= 0) {
            return;
        }

        DatabaseHelper db = new DatabaseHelper(context);
        db.openReadableDatabase();
        Reminder r = db.getReminder(reminderId);
        db.close();
        // An alarm set for data that a restore replaced may carry a reused reminder id.
        if (r == null || r.notificationType <= 0
                || r.alarmId != intent.getIntExtra("alarm_id", r.alarmId)) {
            return;
        }

        // The occurrence the alarm was set for. Without the extra the stored date is used.
        long eventTime = intent.getLongExtra("event_time", r.dateTimeInMils);
        showNotification(context, r, eventTime);

        if (r.repeatType > 0) {
            // The current notification time has passed, so this sets the following occurrence.
            AlarmHelper alarm = new AlarmHelper(context);
            alarm.createAlarm(r.id, r.alarmId, r.dateTimeInMils, r.notificationType,
                    r.notificationHour, r.notificationMinute, r.repeatType);
        }
    }

    /**
     * The notification id is the alarm id, so a later occurrence of the same reminder replaces an
     * earlier one still on display. Tapping it opens the reminder list on the main screen.
     */
    private void showNotification(Context context, Reminder r, long eventTime) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again does nothing, so this is safe on every alarm.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.activity_reminder), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        String title;
        String text;
        // Birthdays are titled as in ReminderRVAdapter. The age compares calendar years only, the
        // stored date being the date of birth.
        if (r.title.equalsIgnoreCase("_BIRTHDAY_")) {
            Calendar d = Calendar.getInstance();
            d.setTimeInMillis(r.dateTimeInMils);
            int birthYear = d.get(Calendar.YEAR);
            d.setTimeInMillis(eventTime);
            int diff = d.get(Calendar.YEAR) - birthYear;
            title = r.petNames + "'s " + diff + DateUtil.getSuffix(diff) + " Birthday";
            text = DateUtil.getShortDateWithDay(eventTime);
        } else {
            title = r.title;
            text = DateUtil.getShortDateTimeWithDay(eventTime);
            if (!StringUtil.isEmpty(r.petNames)) {
                text = r.petNames + " - " + text;
            }
        }

        Intent intent = new Intent(context, MainActivity.class);
        // main_dest_fragment tells MainActivity which screen to show, 212 being the reminders.
        intent.putExtra("main_dest_fragment", 212);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, r.alarmId, intent,
                AlarmHelper.getPendingIntentFlags());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notifications_active_white_18dp)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        notificationManager.notify(r.alarmId, builder.build());
    }
}
