/**
 * Stand-in for the operator's billing service (pay-per-item by SMS on the phone). It is not
 * reachable here, so every charge answers unpaid and nothing gets unlocked.
 */
public class Billing {
    /** Charges the item (0 revive, 1-5 level packs); true only if the payment went through. */
    public boolean charge(int item) {
        return false;
    }
}
