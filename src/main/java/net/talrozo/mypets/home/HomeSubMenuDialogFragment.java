/*
 * Shows a small menu at the bottom of the screen with three items (add a pet, add a photo diary
 * entry, add a reminder). The menu sends the chosen item back to its target fragment by calling
 * that fragment's onActivityResult with the target request code and result 213, 210 or 212.
 * newInstance sets two flags that onCreateView reads: one swaps the pet item for a purchase entry,
 * and the other enables or greys out the other two items. Each item that has a listener dismisses
 * the dialog after acting.
 */
package net.talrozo.mypets.home;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.talrozo.mypets.MainActivity;
import net.talrozo.mypets.R;

/**
 * DialogFragment for showing sub menu items when FAB is clicked on Home Fragment
 */
public class HomeSubMenuDialogFragment extends DialogFragment {
    /**
     * The caller uses this tag both to find an earlier instance and to show this one, so the two
     * uses must match.
     */
    public static final String TAG = HomeSubMenuDialogFragment.class.getSimpleName();

    private boolean isSubMenuPetLocked;
    private boolean isPetCreated;

    /**
     * The flags are plain fields, set here before the dialog is shown and read later in
     * onCreateView.
     */
    static HomeSubMenuDialogFragment newInstance(boolean isSubMenuPetLocked, boolean isPetCreated) {
        HomeSubMenuDialogFragment f = new HomeSubMenuDialogFragment();
        f.isSubMenuPetLocked = isSubMenuPetLocked;
        f.isPetCreated = isPetCreated;
        return f;
    }


    @Override
    public void onStart() {
        super.onStart();
        // position the dialog at the bottom centre
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The title feature is requested before any content is added to the window, as
        // Window.requestFeature requires; the transparent background lets the layout's own shape
        // show through.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View view = inflater.inflate(R.layout.fragment_home_submenu, container, false);

        LinearLayout subMenuPet = (LinearLayout) view.findViewById(R.id.submenu_pet);
        LinearLayout subMenuPhotoDiary = (LinearLayout) view.findViewById(R.id.submenu_photo_diary);
        LinearLayout subMenuReminder = (LinearLayout) view.findViewById(R.id.submenu_reminder);

        // Full alpha shows the cart icon completely opaque in place of the add-pet icon.
        if (isSubMenuPetLocked) {
            // If add a new pet is restricted, show shopping cart icon
            ImageView icon = (ImageView) view.findViewById(R.id.submenu_pet_icon);
            icon.setImageResource(R.drawable.ic_my_pets_shopping_cart_black_48dp);
            icon.setAlpha(1f);
        }

        subMenuPet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locked sends the user to MainActivity's upgrade flow, so the host must be
                // MainActivity; otherwise result 213 asks the target fragment to open its new-pet
                // dialog.
                if (isSubMenuPetLocked) {
                    // Invoke the premium version purchase flow
                    ((MainActivity)getActivity()).onUpgradeAppButtonClicked();
                } else {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), 213, null);
                }
                dismiss();
            }
        });

        ImageView iconPhotoDiary = (ImageView) view.findViewById(R.id.submenu_photo_diary_icon);
        TextView textPhotoDiary = (TextView) view.findViewById(R.id.submenu_photo_diary_title);
        ImageView iconReminder = (ImageView) view.findViewById(R.id.submenu_reminder_icon);
        TextView textReminder = (TextView) view.findViewById(R.id.submenu_reminder_title);

        // If no pet is created, change text colour to Hint text colour for Reminder and Photo Diary option.
        // Otherwise, change to normal Primary text colour.
        if (!isPetCreated) {
            // disable click on Reminder and Photo Diary  and grey out text
            TypedValue outValue = new TypedValue();
            // These two items get no click listener in this branch, so tapping them does nothing.
            // The alpha is read from a float dimension resource, with references resolved by
            // getValue and the number read by getFloat.
            getResources().getValue(R.dimen.light_disabled_or_hint_text_alpha, outValue, true);
            float alpha = outValue.getFloat();

            subMenuPhotoDiary.setClickable(false);
            iconPhotoDiary.setAlpha(alpha);
            textPhotoDiary.setAlpha(alpha);

            subMenuReminder.setClickable(false);
            iconReminder.setAlpha(alpha);
            textReminder.setAlpha(alpha);

        } else {
            // paint text in normal colour
            TypedValue primaryAlphaValue = new TypedValue();
            getResources().getValue(R.dimen.light_primary_text_alpha, primaryAlphaValue, true);
            float primaryAlpha = primaryAlphaValue.getFloat();

            TypedValue secondaryAlphaValue = new TypedValue();
            getResources().getValue(R.dimen.light_secondary_text_alpha, secondaryAlphaValue, true);
            float secondaryAlpha = secondaryAlphaValue.getFloat();

            subMenuPhotoDiary.setClickable(true);
            // Icons take the secondary text alpha and titles take the primary one.
            iconPhotoDiary.setAlpha(secondaryAlpha);
            textPhotoDiary.setAlpha(primaryAlpha);

            subMenuReminder.setClickable(true);
            iconReminder.setAlpha(secondaryAlpha);
            textReminder.setAlpha(primaryAlpha);

            subMenuPhotoDiary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 210 and 212 are the result codes the home fragment maps to the photo diary
                    // and reminder edit screens.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), 210, null);
                    dismiss();
                }
            });

            subMenuReminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), 212, null);
                    dismiss();
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The animation style is set once the dialog window exists, so SubMenuDialogAnimation
        // applies to that window.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.SubMenuDialogAnimation;
    }
}
