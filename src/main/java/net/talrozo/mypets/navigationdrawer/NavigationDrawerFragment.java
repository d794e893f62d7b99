/*
 * Drives the app's side navigation drawer: it inflates the layout, wires each entry to report a
 * numeric id to a listener, highlights the current entry and keeps the toolbar's drawer toggle in
 * step with the drawer. The host must call setDrawerListener, and then setUp after onCreateView,
 * because the click handlers use the listener and rootView and need the DrawerLayout and container
 * view that setUp stores. Photo Diary and Reminders stay dimmed with no click listener until
 * enablePhotoDiaryAndReminderDrawer runs, either from setUp or later. The title colour captured at
 * inflation is shared state that resetAllItemsColor uses to undo highlighting.
 */
package net.talrozo.mypets.navigationdrawer;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.talrozo.mypets.R;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Animates the toolbar's drawer icon. It is created in setUp and synced once the drawer layout
     * has been laid out.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;

    /**
     * Receives the id of each tapped entry. The handlers call it unconditionally, so it must be
     * set before any tap.
     */
    private FragmentDrawerListener drawerListener;

    /**
     * The drawer's own view in the activity, found by fragment id in setUp and passed to every
     * closeDrawer call.
     */
    private View containerView;

    /**
     * The title colour read at inflation, which resetAllItemsColor reapplies to entries that are
     * not highlighted.
     */
    private int defaultTextColor;

    /**
     * The inflated layout that every lookup in this class searches; it is null until onCreateView
     * runs.
     */
    private View rootView;

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework itself adds the returned view to
        // the container.
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        final TextView title = (TextView) rootView.findViewById(R.id.navigation_drawer_my_pets_title);

        // Read before any highlighting is applied, so it holds the layout's plain colour.
        defaultTextColor = title.getCurrentTextColor();

        return rootView;
    }


    /**
     * Initialize all items for the Navigation Drawer.
     *
     * @param fragmentId   ID of fragment associated with the navigation drawer.
     * @param drawerLayout Main view for the navigation drawer layout.
     * @param toolbar      Toolbar.
     * @param isPetCreated When a pet has been created the photo diary and reminders drawer options are made accessible.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar, boolean isPetCreated) {

        // The handlers built here read mDrawerLayout and containerView only when tapped, so those
        // fields can be assigned further down as long as no tap arrives before setUp returns.
        LinearLayout drawerMyPets = (LinearLayout) rootView.findViewById(R.id.navigation_drawer_my_pets);

        drawerMyPets.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 201 is the id the listener receives for My Pets, and the same number selects the
                // highlight in setDrawerItem.
                drawerListener.onDrawerItemSelected(201); // My Pets
                mDrawerLayout.closeDrawer(containerView);
                setDrawerItem(201);
            }
        });

        if (isPetCreated) {
            enablePhotoDiaryAndReminderDrawer();
        } else {
            // Dim the Photo Diary and Reminder items
            ImageView pdIcon = (ImageView) rootView.findViewById(R.id.navigation_drawer_photo_diary_icon);
            // Icons drop to a lower alpha than titles (0.1 against 0.2), and this branch attaches
            // no click listener to either row.
            pdIcon.setAlpha(0.1f);
            TextView pdTitle = (TextView) rootView.findViewById(R.id.navigation_drawer_photo_diary_title);
            pdTitle.setAlpha(0.2f);

            ImageView rIcon = (ImageView) rootView.findViewById(R.id.navigation_drawer_reminders_icon);
            rIcon.setAlpha(0.1f);
            TextView rTitle = (TextView) rootView.findViewById(R.id.navigation_drawer_reminders_title);
            rTitle.setAlpha(0.2f);
        }

        // Initialise other Navigation Drawer items for the click listener
        LinearLayout drawerBackupRestore = (LinearLayout) rootView
                .findViewById(R.id.navigation_drawer_backup_restore);
        LinearLayout drawerShareThisApp = (LinearLayout) rootView
                .findViewById(R.id.navigation_drawer_share_this_app);
        LinearLayout drawerRateThisApp = (LinearLayout) rootView
                .findViewById(R.id.navigation_drawer_rate_this_app);
        LinearLayout drawerBuyPro = (LinearLayout) rootView.findViewById(R.id.navigation_drawer_buy_pro);

        // These four entries only notify and close, without calling setDrawerItem, so the entry
        // that was highlighted before stays marked.
        drawerBackupRestore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerListener.onDrawerItemSelected(219); // Backup / Restore
                mDrawerLayout.closeDrawer(containerView);
            }
        });
        drawerShareThisApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerListener.onDrawerItemSelected(216); // Share this app
                mDrawerLayout.closeDrawer(containerView);
            }
        });
        drawerRateThisApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerListener.onDrawerItemSelected(217); // Rate this app
                mDrawerLayout.closeDrawer(containerView);
            }
        });
        drawerBuyPro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerListener.onDrawerItemSelected(218); // Buy Pro
                mDrawerLayout.closeDrawer(containerView);
            }
        });

        // Marks My Pets as the starting selection. This is fine before mDrawerLayout is assigned
        // because setDrawerItem touches only views inside rootView.
        setDrawerItem(201);

        /*
         * Navigation Drawer methods start here
		 */
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // The string ids are the toggle's accessibility descriptions for the open and closed
        // states, and the overrides add behaviour on top of the default icon animation.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebuilds the options menu so its items can react to the new drawer state.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar as the drawer slides: offset 0 keeps alpha 1, half open (0.5)
                // gives 0.75 and fully open (1) gives 0.5.
                toolbar.setAlpha(1 - slideOffset / 2);
            }
        };

        // setDrawerListener replaces any earlier listener on the layout, so the toggle becomes the
        // single receiver of drawer events.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Synchronize the drawer indicator with the state of the linked DrawerLayout
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers syncState until the layout pass, so the toggle reads the drawer's
                // real open or closed state.
                mDrawerToggle.syncState();
            }
        });


    }

    /**
     * Only 201, 210 and 212 have a highlight. Any other id, such as 219, runs the reset and then
     * leaves every entry unhighlighted.
     */
    public void setDrawerItem(int request) {
        // Reset all colors first
        resetAllItemsColor(rootView);

        // Highlight the selected drawer item in the Navigation Drawer
        int iconAccentColor = getResources().getColor(R.color.accent);

        // These stay null for an id that has no match, and the check below uses that to skip
        // highlighting.
        ImageView icon = null;
        TextView title = null;
        switch (request) {
            case 201: { // My Pets
                icon = (ImageView) rootView.findViewById(R.id.navigation_drawer_my_pets_icon);
                title = (TextView) rootView.findViewById(R.id.navigation_drawer_my_pets_title);
                break;
            }
            case 210: { // Photo Diary
                icon = (ImageView) rootView.findViewById(R.id.navigation_drawer_photo_diary_icon);
                title = (TextView) rootView.findViewById(R.id.navigation_drawer_photo_diary_title);
                break;
            }
            case 212: { // Reminders
                icon = (ImageView) rootView.findViewById(R.id.navigation_drawer_reminders_icon);
                title = (TextView) rootView.findViewById(R.id.navigation_drawer_reminders_title);
                break;
            }
        }
        if (icon != null && title != null) {
            // SRC_ATOP paints the accent only over the icon's opaque pixels, so the icon keeps its
            // shape.
            icon.setColorFilter(iconAccentColor, PorterDuff.Mode.SRC_ATOP);
            title.setTextColor(iconAccentColor);
        }
    }

    /**
     * Exactly one of the Buy Pro entry and the premium badge is shown: premium hides Buy Pro and
     * shows the badge, and non-premium does the reverse.
     */
    public void setPremiumVersionUI(boolean isPremium) {
        rootView.findViewById(R.id.navigation_drawer_buy_pro).setVisibility(
                isPremium ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.premium_version).setVisibility(
                isPremium ? View.VISIBLE : View.GONE);

    }

    /**
     * Restores normal alpha and attaches the two click listeners. It may run after setUp once a
     * pet exists, and calling it again only replaces the listeners.
     */
    public void enablePhotoDiaryAndReminderDrawer() {
        LinearLayout drawerPhotoDiary = (LinearLayout) rootView
                .findViewById(R.id.navigation_drawer_photo_diary);
        LinearLayout drawerReminders = (LinearLayout) rootView
                .findViewById(R.id.navigation_drawer_reminders);

        // One TypedValue serves both reads, and each float is copied out before the next getValue
        // overwrites it.
        TypedValue outValue = new TypedValue();
        // Passing true resolves resource references down to the final float value.
        getResources().getValue(R.dimen.light_primary_text_alpha, outValue, true);
        final float alpha1 = outValue.getFloat();
        getResources().getValue(R.dimen.light_secondary_text_alpha, outValue, true);
        final float alpha2 = outValue.getFloat();

        ImageView pdIcon = (ImageView) rootView.findViewById(R.id.navigation_drawer_photo_diary_icon);
        // As in the dimmed state, icons take the secondary alpha and titles take the primary one.
        pdIcon.setAlpha(alpha2);
        TextView pdTitle = (TextView) rootView.findViewById(R.id.navigation_drawer_photo_diary_title);
        pdTitle.setAlpha(alpha1);

        drawerPhotoDiary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerListener.onDrawerItemSelected(210); // Photo Diary
                mDrawerLayout.closeDrawer(containerView);
                // The highlight follows the tap so the coloured entry matches the screen that was
                // just selected.
                setDrawerItem(210);
            }
        });

        ImageView rIcon = (ImageView) rootView.findViewById(R.id.navigation_drawer_reminders_icon);
        rIcon.setAlpha(alpha2);
        TextView rTitle = (TextView) rootView.findViewById(R.id.navigation_drawer_reminders_title);
        rTitle.setAlpha(alpha1);

        drawerReminders.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerListener.onDrawerItemSelected(212); // Reminders
                mDrawerLayout.closeDrawer(containerView);
                setDrawerItem(212);
            }
        });

    }

    /**
     * Clears highlighting from the three selectable entries. The parameter shadows the field, but
     * the one caller always passes rootView.
     */
    private void resetAllItemsColor(View rootView) {
        ImageView myPetsIcon = (ImageView) rootView.findViewById(R.id.navigation_drawer_my_pets_icon);
        myPetsIcon.clearColorFilter();
        TextView myPetsTitle = (TextView) rootView.findViewById(R.id.navigation_drawer_my_pets_title);
        myPetsTitle.setTextColor(defaultTextColor);

        ImageView photoDiaryIcon = (ImageView) rootView.findViewById(R.id.navigation_drawer_photo_diary_icon);
        photoDiaryIcon.clearColorFilter();
        TextView photoDiaryTitle = (TextView) rootView.findViewById(R.id.navigation_drawer_photo_diary_title);
        photoDiaryTitle.setTextColor(defaultTextColor);

        ImageView remindersIcon = (ImageView) rootView.findViewById(R.id.navigation_drawer_reminders_icon);
        remindersIcon.clearColorFilter();
        TextView remindersTitle = (TextView) rootView.findViewById(R.id.navigation_drawer_reminders_title);
        remindersTitle.setTextColor(defaultTextColor);
    }

    /**
     * Implemented by the host, which receives one of the ids this class sends: 201, 210, 212, 216,
     * 217, 218 or 219.
     */
    public interface FragmentDrawerListener {
        public void onDrawerItemSelected(int itemId);
    }
}
