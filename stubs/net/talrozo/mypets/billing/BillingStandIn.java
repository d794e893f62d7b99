package net.talrozo.mypets.billing;

import android.app.Activity;

/**
 * Stand-in for the app store's in-app billing service, which cannot be had here. The premium item
 * is never owned and every purchase request ends unpaid. Only test code, in this package, may set
 * premiumOwned to act as a paid user.
 */
public class BillingStandIn {

    static boolean premiumOwned = false;

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(boolean isPaid);
    }

    public boolean isPremiumOwned() {
        return premiumOwned;
    }

    /**
     * Answers at once, as the store would once the user left its purchase screen.
     */
    public void launchPurchaseFlow(Activity activity, PurchaseFinishedListener listener) {
        listener.onPurchaseFinished(premiumOwned);
    }
}
