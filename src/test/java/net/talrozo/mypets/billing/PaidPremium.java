package net.talrozo.mypets.billing;

/**
 * Test-only switch that makes the billing stand-in answer as for a paid premium purchase.
 */
public final class PaidPremium {

    private PaidPremium() {
    }

    public static void set(boolean paid) {
        BillingStandIn.premiumOwned = paid;
    }
}
