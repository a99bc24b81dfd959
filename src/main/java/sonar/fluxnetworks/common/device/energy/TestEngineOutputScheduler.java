package sonar.fluxnetworks.common.device.energy;

/**
 * Output scheduling of the test engine; only its target type is used outside it.
 */
public final class TestEngineOutputScheduler {

    private TestEngineOutputScheduler() {}

    /**
     * A block that engine output can be pushed into. Returns the amount accepted, never more than
     * offered.
     */
    @FunctionalInterface
    public interface Target {

        long send(long amount, boolean simulate);
    }
}
