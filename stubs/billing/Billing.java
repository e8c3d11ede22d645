/*
 * Stand-in for the phone's billing service, which is not rebuilt here. It answers every purchase
 * as unpaid.
 */
package billing;

public final class Billing {
    private static boolean paid;

    private Billing() {
    }

    /**
     * Asks the service to charge for an offer; true when it was paid.
     */
    public static boolean buy(int offer) {
        return paid;
    }
}
