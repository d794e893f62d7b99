/*
 * Lists the user's pets in a grid and offers, through a floating button, a bottom menu for adding
 * a pet, a photo diary entry or a reminder. loadViews reads the pet list from the database, fills
 * the grid and wires the button. showSubMenu opens HomeSubMenuDialogFragment with this fragment as
 * target under request code 215, and that dialog reports the chosen item by calling
 * onActivityResult directly with result code 210, 212 or 213. Each choice that opens a screen
 * starts it and finishes the host activity, which must be MainActivity because its mIsPremium flag
 * is read here.
 */
package net.talrozo.mypets.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import net.talrozo.mypets.MainActivity;
import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;
import net.talrozo.mypets.model.Pet;
import net.talrozo.mypets.photodiary.PhotoDiaryEditActivity;
import net.talrozo.mypets.reminder.ReminderEditActivity;
import net.talrozo.mypets.summary.SummaryActivity;
import net.talrozo.mypets.utils.StringUtil;

/**
 * Home page listing the pets
 */
public class HomeFragment extends Fragment {

    private View rootView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // getArguments must be non-null, so the fragment has to be created with an arguments
        // bundle; when show_blank_screen is true, the grid, the no-pet text and the button
        // listener are never set up.
        boolean showBlankScreen = getArguments().getBoolean("show_blank_screen", false);
        if (!showBlankScreen) {
            loadViews();
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Intent myIntent;
        // Request code 215 is the one showSubMenu gives the dialog; any other request code, and
        // any other result code, is ignored.
        switch (requestCode) {
            // result from the sub menu dialog
            case 215 :
                // 210 comes from the photo diary menu item and 212 from the reminder item; the
                // host activity is finished so the new screen replaces it.
                if (resultCode == 210) {
                    myIntent = new Intent(getActivity(), PhotoDiaryEditActivity.class);
                    startActivity(myIntent);
                    getActivity().finish();
                } else if (resultCode == 212) {
                    myIntent = new Intent(getActivity(), ReminderEditActivity.class);
                    startActivity(myIntent);
                    getActivity().finish();
                } else if (resultCode == 213) {
                    // 213 comes from the pet menu item when adding is not locked, and it opens the
                    // name dialog rather than a new screen.
                    createNewPet();
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void loadViews() {

        DatabaseHelper db = new DatabaseHelper(getActivity());
        db.openReadableDatabase();
        List<Pet> data = db.getPetList(((MainActivity)getActivity()).mIsPremium);
        db.close();


        TextView noPet = (TextView) rootView.findViewById(R.id.no_pet);
        // A null or empty list shows the no-pet text and leaves the grid without an adapter or
        // click listener.
        if (data != null && data.size() > 0) {
            noPet.setVisibility(View.GONE);
            GridView gridView = (GridView) rootView.findViewById(R.id.list_pet);
            HomeGVAdapter adapter = new HomeGVAdapter(getActivity(), data);
            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Intent myIntent = new Intent(getActivity(), SummaryActivity.class);
                    // id comes from the adapter's getItemId, which returns the pet's database id,
                    // so it is passed on as the pet_id the summary screen reads.
                    myIntent.putExtra("pet_id", (int) id);
                    startActivity(myIntent);
                    getActivity().finish();
                }
            });
        } else {
            noPet.setVisibility(View.VISIBLE);
        }

        // The count is captured when the views load, and every later tap on the button decides
        // locking from this snapshot.
        int count = data != null ? data.size() : 0;

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSubMenu(count);
            }
        });
    }

    private void showSubMenu(int petCount) {
        // Any dialog already shown under the same tag is removed in the same transaction, and
        // adding to the back stack lets Back close the new one.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(HomeSubMenuDialogFragment.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        boolean isSubMenuPetLocked;
        // Adding is locked only for a non-premium user who already has a pet. For example, a
        // premium user is never locked, a non-premium user with 0 pets is unlocked, and one with 1
        // pet is locked. The second argument greys out photo diary and reminder when there are no
        // pets.
        if (((MainActivity)getActivity()).mIsPremium || petCount < 1) {
            isSubMenuPetLocked = false;
        } else {
            isSubMenuPetLocked = true;
        }

        // Create and show the dialog.
        DialogFragment subMenuDialogFragment = HomeSubMenuDialogFragment.newInstance(isSubMenuPetLocked, petCount > 0);
        // The target and request code let the dialog send its choice back to onActivityResult as
        // request 215.
        subMenuDialogFragment.setTargetFragment(this, 215);
        subMenuDialogFragment.setCancelable(true);
        subMenuDialogFragment.show(ft, HomeSubMenuDialogFragment.TAG);
    }


    public void createNewPet() {
        // get dialog_pet_name.xml view
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        final CoordinatorLayout parent = (CoordinatorLayout) rootView.findViewById(R.id.layout_main);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pet_name, parent, false);
        final EditText input = (EditText) view.findViewById(R.id.edt_pet_name);
        final TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.layout_input);
        alertDialogBuilder.setView(view);

        // The buttons get null listeners here and real ones in onShow, so the positive button does
        // not close the dialog by itself and can keep it open when the name is empty.
        final AlertDialog alertDialog = alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(getString(R.string.add), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A non-empty name creates the pet; an empty one shows an error on the
                        // input layout and leaves the dialog open.
                        if (!StringUtil.isEmpty(input)) {
                            DatabaseHelper db = new DatabaseHelper(getActivity());
                            db.openWritableDatabase();
                            int petId = db.createNewPet(input.getText().toString());
                            db.close();

                            // Only a positive id counts as a created pet; any other value closes
                            // the dialog without navigating.
                            if (petId > 0) {
                                Intent myIntent = new Intent(getActivity(), SummaryActivity.class);
                                myIntent.putExtra("pet_id", petId);
                                startActivity(myIntent);
                                getActivity().finish();
                            }
                            alertDialog.dismiss();
                        } else {
                            inputLayout.setErrorEnabled(true);
                            inputLayout.setError("Pet's name is required");
                        }
                    }
                });

                Button btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.cancel();
                    }
                });
            }
        });

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                           @Override
                                           public void onFocusChange(View v, boolean hasFocus) {
                                               if (hasFocus) {
                                                   // When the name field gains focus, the window is
                                                   // told to keep the soft keyboard showing.
                                                   alertDialog.getWindow().setSoftInputMode(
                                                           WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                               }
                                           }
                                       }
        );
        alertDialog.show();
    }
}
