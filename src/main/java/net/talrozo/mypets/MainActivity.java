package net.talrozo.mypets;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import java.util.List;

import net.talrozo.mypets.backuprestore.BackupRestoreActivity;
import net.talrozo.mypets.billing.BillingStandIn;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.home.HomeFragment;
import net.talrozo.mypets.model.Reminder;
import net.talrozo.mypets.navigationdrawer.NavigationDrawerFragment;
import net.talrozo.mypets.photodiary.PhotoDiaryFragment;
import net.talrozo.mypets.reminder.AlarmHelper;
import net.talrozo.mypets.reminder.ReminderFragment;

/**
 * Hosts the navigation drawer and shows the home, photo diary or reminder list for all pets. The
 * "main_dest_fragment" extra (210 or 212) opens one of the lists directly, and "position" is
 * handed on to the photo diary list.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.FragmentDrawerListener {

    /**
     * Read from the billing service when the activity starts; the home screen and the add-pet
     * lock depend on it.
     */
    public boolean mIsPremium;

    private final BillingStandIn billing = new BillingStandIn();

    private NavigationDrawerFragment drawerFragment;

    private DrawerLayout drawerLayout;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mIsPremium = billing.isPremiumOwned();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setDrawerListener(this);
        setUpDrawer();

        int dest = getIntent().getIntExtra("main_dest_fragment", 201);
        drawerFragment.setDrawerItem(dest);
        displayView(dest);
    }

    // The drawer's Photo Diary and Reminders items are enabled only once a pet exists.
    private void setUpDrawer() {
        DatabaseHelper db = new DatabaseHelper(this);
        db.openReadableDatabase();
        boolean isPetCreated = db.getNumberOfPets() > 0;
        db.close();

        drawerFragment.setUp(R.id.fragment_navigation_drawer, drawerLayout, toolbar, isPetCreated);
        drawerFragment.setPremiumVersionUI(mIsPremium);
    }

    @Override
    public void onDrawerItemSelected(int itemId) {
        displayView(itemId);
    }

    /**
     * 201 home, 210 photo diary and 212 reminders replace the content; 216 share, 217 rate, 218 buy
     * pro and 219 backup / restore leave it as it is.
     */
    private void displayView(int itemId) {
        Fragment fragment = null;
        Bundle args = new Bundle();
        switch (itemId) {
            case 201:
                fragment = new HomeFragment();
                args.putBoolean("show_blank_screen", false);
                setTitle(R.string.app_name);
                break;
            case 210:
                fragment = new PhotoDiaryFragment();
                args.putInt("pet_id", 0);
                args.putInt("position", getIntent().getIntExtra("position", 0));
                setTitle(R.string.activity_photo_diary);
                break;
            case 212:
                fragment = new ReminderFragment();
                args.putInt("pet_id", 0);
                setTitle(R.string.activity_reminder);
                break;
            case 216:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_this_app_text)
                        + " https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(share, getString(R.string.share_to)));
                break;
            case 217:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException ex) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            case 218:
                onUpgradeAppButtonClicked();
                break;
            case 219:
                startActivityForResult(new Intent(this, BackupRestoreActivity.class), 219);
                break;
        }

        if (fragment != null) {
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_body, fragment).commit();
        }
    }

    /**
     * Starts the premium purchase flow; only a paid purchase unlocks the premium features.
     */
    public void onUpgradeAppButtonClicked() {
        billing.launchPurchaseFlow(this, new BillingStandIn.PurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(boolean isPaid) {
                if (isPaid) {
                    mIsPremium = true;
                    drawerFragment.setPremiumVersionUI(true);
                    drawerFragment.setDrawerItem(201);
                    displayView(201);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.purchase_not_completed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Result 1 means a backup was restored: its reminders get their alarms back, and the
        // main screen is started afresh, so the drawer is set up for the restored data alone.
        if (requestCode == 219 && resultCode == 1) {
            DatabaseHelper db = new DatabaseHelper(this);
            db.openReadableDatabase();
            List<Reminder> reminders = db.getAllNotifyingReminder();
            db.close();

            AlarmHelper alarm = new AlarmHelper(this);
            for (Reminder r : reminders) {
                alarm.createAlarm(r.id, r.alarmId, r.dateTimeInMils, r.notificationType,
                        r.notificationHour, r.notificationMinute, r.repeatType);
            }

            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }
}
