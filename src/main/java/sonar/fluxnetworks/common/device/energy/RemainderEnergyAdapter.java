package sonar.fluxnetworks.common.device.energy;

/**
 * Converts the remainder an insertion reports into the amount that was accepted.
 */
public final class RemainderEnergyAdapter {

    private RemainderEnergyAdapter() {}

    /**
     * For example, offering 1000 with a remainder of 300 accepts 700. A remainder at or above the
     * offer accepts nothing, and no remainder accepts the whole offer.
     */
    public static long accepted(long amount, long remainder) {
        if (remainder <= 0) {
            return amount;
        }
        return remainder >= amount ? 0 : amount - remainder;
    }
}
