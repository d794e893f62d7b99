/*
 * Checks the main screen's navigation drawer: which list each item opens and when, the share and
 * rate intents it sends, and how the premium state changes the drawer and the home grid. Each test
 * puts pets straight into the database through addPets, builds MainActivity fresh, clicks drawer
 * views, and reads the fragment held in R.id.container_body. The premium state is set through the
 * static PaidPremium.set, and unpaid() puts it back to false after every test.
 */
package net.talrozo.mypets.navigationdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import net.talrozo.mypets.MainActivity;
import net.talrozo.mypets.R;
import net.talrozo.mypets.billing.PaidPremium;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.home.HomeFragment;
import net.talrozo.mypets.photodiary.PhotoDiaryFragment;
import net.talrozo.mypets.reminder.ReminderFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    /**
     * Runs after every test, pass or fail, so a test that turns premium on does not leave later
     * tests starting in the paid state.
     */
    @After
    public void unpaid() {
        PaidPremium.set(false);
    }

    @Test
    public void drawerOpensTheListsOnlyOnceAPetExists() {
        // With no pet stored, both list items are clicked but the content must stay on
        // HomeFragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_drawer_photo_diary).performClick();
        main.findViewById(R.id.navigation_drawer_reminders).performClick();
        assertTrue(content(main) instanceof HomeFragment);

        // Once a pet exists, the activity is built again and the same drawer items now switch the
        // content.
        addPets("Rex");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A selected item's title is drawn in the accent colour, so the checks below compare text
        // colours with this value to see which item is marked.
        int accent = main.getResources().getColor(R.color.accent);
        main.findViewById(R.id.navigation_drawer_photo_diary).performClick();
        // Idling the main looper runs the queued fragment change before the content is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof PhotoDiaryFragment);
        assertEquals(accent, title(main, R.id.navigation_drawer_photo_diary_title).getCurrentTextColor());

        main.findViewById(R.id.navigation_drawer_reminders).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof ReminderFragment);
        assertEquals(accent, title(main, R.id.navigation_drawer_reminders_title).getCurrentTextColor());
        // Choosing reminders must also take the accent off the photo diary title, so the mark
        // moves rather than adds up.
        assertTrue(accent != title(main, R.id.navigation_drawer_photo_diary_title).getCurrentTextColor());

        // My pets brings the home fragment back.
        main.findViewById(R.id.navigation_drawer_my_pets).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof HomeFragment);

        // Other screens come back to MainActivity with the list to show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The test expects extra value 210 to open the photo diary list with its title marked, and
        // 212 the reminder list. The same intent object is reused, with its extra overwritten
        // before the second build.
        intent.putExtra("main_dest_fragment", 210);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(content(main) instanceof PhotoDiaryFragment);
        assertEquals(accent, title(main, R.id.navigation_drawer_photo_diary_title).getCurrentTextColor());
        intent.putExtra("main_dest_fragment", 212);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(content(main) instanceof ReminderFragment);
    }

    @Test
    public void shareAndRateHandTheUserToOtherApps() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_drawer_share_this_app).performClick();
        // Sharing starts a chooser whose EXTRA_INTENT is an ACTION_SEND intent; its text must
        // contain the app's store id.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=net.talrozo.mypets"));

        main.findViewById(R.id.navigation_drawer_rate_this_app).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=net.talrozo.mypets", rate.getDataString());
    }

    @Test
    public void buyProEndsUnpaidAndUnlocksNothing() {
        // Unpaid: the buy item is visible and the premium label is gone.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation_drawer_buy_pro).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.premium_version).getVisibility());

        // The click ends with the "not completed" toast and changes neither view.
        main.findViewById(R.id.navigation_drawer_buy_pro).performClick();
        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.premium_version).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation_drawer_buy_pro).getVisibility());
    }

    @Test
    public void paidPremiumShowsItsLabelAndEveryPetAndAddsMore() {
        // Pets and the premium flag are both set before the activity is built, so it starts in the
        // paid state with two pets stored.
        addPets("Rex", "Bella");
        PaidPremium.set(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.navigation_drawer_buy_pro).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.premium_version).getVisibility());
        // The home grid's adapter must hold both stored pets.
        assertEquals(2, ((GridView) main.findViewById(R.id.list_pet)).getAdapter().getCount());

        // From the add sub-menu the pet item must open a dialog containing the pet name field.
        View subMenu = openSubMenu(main);
        subMenu.findViewById(R.id.submenu_pet).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.edt_pet_name) != null);
    }

    /**
     * Opens a writable database, creates one pet per name and closes it, so an activity built
     * afterwards reads them.
     */
    private static void addPets(String... names) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.openWritableDatabase();
        for (String name : names) {
            db.createNewPet(name);
        }
        db.close();
    }

    /**
     * Clicks the add button and idles so the sub-menu dialog shows, then returns that dialog's
     * root view for its items to be clicked.
     */
    private static View openSubMenu(MainActivity main) {
        main.findViewById(R.id.fab_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.submenu_pet).getRootView();
    }

    /**
     * Returns whatever fragment currently fills the main content container.
     */
    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    private static TextView title(MainActivity main, int id) {
        return (TextView) main.findViewById(id);
    }
}
