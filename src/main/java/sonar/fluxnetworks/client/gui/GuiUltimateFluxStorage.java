/*
 * Client screen for the ultimate flux storage block, showing stored energy, its level and
 * exponent, network input and output, time until empty and exponent-slot usage. On each container
 * tick, updateDisplayCache rebuilds the formatted strings only when the block's ContainerState has
 * changed. Every 20 ticks the screen sends a network update request with code 24, then
 * updateNetworkIO formats the rates and updateTimeToEmpty reads the comparison and flags that
 * updateNetworkIO has just set. drawForegroundLayer only reads the cached strings, and the hovered
 * row picks a tooltip whose Shift variant shows the exact forms.
 */
package sonar.fluxnetworks.client.gui;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.client.gui.basic.GuiTabCore;
import sonar.fluxnetworks.common.connection.FluxMenu;
import sonar.fluxnetworks.common.connection.NetworkStatistics;
import sonar.fluxnetworks.common.device.TileUltimateFluxStorage;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;
import sonar.fluxnetworks.register.ClientMessages;

public class GuiUltimateFluxStorage extends GuiTabCore {

    /**
     * Latest network rates, refreshed every 20 ticks by updateNetworkIO; updateTimeToEmpty
     * subtracts input from output.
     */
    private BigNumber mNetworkInput = BigNumber.ZERO;
    private BigNumber mNetworkOutput = BigNumber.ZERO;
    /**
     * Sign of input.compareTo(output): negative means output exceeds input, which selects the
     * time-to-empty row and allows its calculation.
     */
    private int mInputOutputComparison;
    /**
     * Whether getExactEnergy yields a value for each rate; if either is false, the time is
     * reported as out of range without dividing.
     */
    private boolean mInputFitsLong = true;
    private boolean mOutputFitsLong = true;
    /**
     * Counts up to 20 and then resets, so requests and rate refreshes happen on every 20th
     * container tick.
     */
    private int mInputUpdateTimer;

    /**
     * Formatted strings filled by updateDisplayCache or updateNetworkIO, so drawing never formats
     * BigNumbers per frame; the initial values show until the first update.
     */
    private String mTimeToEmpty = "";
    private String mCachedStored = "0 FE";
    private String mCachedExponent = "0";
    private String mCachedLevel = "0";
    private String mCachedExactLevel = "0";
    private String mCachedExactValue = "0 FE";
    private String mCachedExactExponent = "0";
    private String mCachedLowestEquivalent = "0 FE";
    private String mCachedInput = "0 FE/t";
    private String mCachedOutput = "0 FE/t";
    private String mCachedExactInput = "0 FE/t";
    private String mCachedExactOutput = "0 FE/t";
    /**
     * Snapshot of the last formatted ContainerState; Long.MIN_VALUE and -1 make the first
     * comparison fail, so the first tick with a storage always formats, and a tower height of -1
     * keeps the first fill from triggering the level-up overlay.
     */
    private long mCachedSymbolVersion = Long.MIN_VALUE;
    private int mCachedStateMaxK = -1;
    private int mCachedM = -1;
    private int mCachedK = -1;
    private int mCachedMaxCounter = -1;
    private int mCachedTowerHeight = -1;
    private long mCachedDigitsFingerprint;
    private BigNumber.ExponentLayerUsage mCachedLayerUsage = new BigNumber.ExponentLayerUsage(0, 0, 0, 0, 0, 0);

    /**
     * Remaining ticks of the level-up overlay; mLastEnergyLevel is the tower height printed in it.
     */
    private int mLevelUpAnimationTicks;
    private int mLastEnergyLevel;

    /**
     * Sends a request as soon as the screen opens when the network is valid, instead of waiting
     * for the first 20-tick cycle.
     */
    public GuiUltimateFluxStorage(@Nonnull FluxMenu container, @Nonnull Player player) {
        super(container, player);
        if (getNetwork().isValid()) {
            ClientMessages.updateNetwork(getToken(), getNetwork(), (byte) 24);
        }
    }

    @Override
    public EnumNavigationTab getNavigationTab() {
        return EnumNavigationTab.TAB_HOME;
    }

    @Override
    protected void drawForegroundLayer(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        super.drawForegroundLayer(guiGraphics, mouseX, mouseY, partialTicks);

        // Rows keep 16 px margins on each side and stack downward by adding to y; each row's text
        // is cut to width w.
        int x = leftPos + 16;
        int w = imageWidth - 32;
        int y = topPos + 8;
        // Each hovered row overwrites this, and only one tooltip is rendered, at the end.
        List<Component> tooltip = null;

        drawFittedString(guiGraphics, Component.translatable("gui.fluxnetworks.ultimate.title").getString(), x, y, 0x55FF88, w);
        y += 16;

        TileUltimateFluxStorage storage = getUltimateStorage();
        // Without an ultimate storage as provider, only the title and a zero stored line are
        // drawn.
        if (storage == null) {
            drawFittedString(guiGraphics, Component.translatable("gui.fluxnetworks.ultimate.stored").getString() + ": 0 FE", x, y, 0x55FF88, w);
            return;
        }

        guiGraphics.drawString(font, Component.translatable("gui.fluxnetworks.ultimate.stored"), x, y, 0xAEB8BF, false);
        y += 11;
        drawFittedString(guiGraphics, mCachedStored, x, y, 0xFFB84D, w);
        // The hover area starts at the label, 11 px above, and spans 22 px, covering both the
        // label and the value.
        if (isAreaHovered(mouseX, mouseY, x, y - 11, w, 22)) {
            tooltip = storedTooltip();
        }
        y += 14;
        // One-pixel divider drawn just above the state row.
        guiGraphics.fill(x, y - 2, x + w, y - 1, 0xFF34434A);
        String level = Component.translatable("gui.fluxnetworks.ultimate.state").getString() + ": " + mCachedLevel;
        drawFittedString(guiGraphics, level, x, y, 0x66E08A, w);
        if (isLineHovered(mouseX, mouseY, x, y, w)) {
            tooltip = levelTooltip(level);
        }

        String exponent = Component.translatable("gui.fluxnetworks.ultimate.exponent", mCachedExponent).getString();
        y += 13;
        drawFittedString(guiGraphics, exponent, x, y, 0xC6A6FF, w);
        if (isLineHovered(mouseX, mouseY, x, y, w)) {
            tooltip = exponentTooltip();
        }

        String input = Component.translatable("gui.fluxnetworks.ultimate.network_input").getString() + ": " + mCachedInput;
        y += 13;
        drawFittedString(guiGraphics, input, x, y, 0x55FF88, w);
        if (isLineHovered(mouseX, mouseY, x, y, w)) {
            tooltip = flowTooltip(true);
        }

        String output = Component.translatable("gui.fluxnetworks.ultimate.network_output").getString() + ": " + mCachedOutput;
        y += 13;
        drawFittedString(guiGraphics, output, x, y, 0xFF8A47, w);
        if (isLineHovered(mouseX, mouseY, x, y, w)) {
            tooltip = flowTooltip(false);
        }

        // Only output strictly greater than input counts as draining; equal rates show the
        // never-full text.
        boolean draining = mInputOutputComparison < 0;
        String time = draining
                ? Component.translatable("gui.fluxnetworks.ultimate.time_to_empty").getString() + ": " + mTimeToEmpty
                : Component.translatable("gui.fluxnetworks.ultimate.never_full").getString();
        y += 13;
        drawFittedString(guiGraphics, time, x, y, draining ? 0xFF8A47 : 0xFFB84D, w);
        if (isLineHovered(mouseX, mouseY, x, y, w)) {
            tooltip = List.of(
                    Component.translatable("gui.fluxnetworks.ultimate.time_help"),
                    Component.literal(time)
            );
        }

        // 393216 is 6 × 65536, the sum of the six per-layer caps that usageTooltip lists.
        int totalExponentSlots = 393216;
        int totalUsage = mCachedLayerUsage.total();
        String usage = Component.translatable("gui.fluxnetworks.ultimate.exponent_usage_compact", totalUsage, totalExponentSlots).getString();
        y += 13;
        drawFittedString(guiGraphics, usage, x, y, 0xFFD24A, w);
        if (isLineHovered(mouseX, mouseY, x, y, w)) {
            tooltip = usageTooltip(usage);
        }

        // Drawn after the rows, so the translucent black layer dims the whole screen under the
        // centred level-up text.
        if (mLevelUpAnimationTicks > 0) {
            guiGraphics.fill(0, 0, this.width, this.height, 0x99000000);
            String levelUp = Component.translatable("gui.fluxnetworks.ultimate.level_up", mLastEnergyLevel).getString();
            guiGraphics.drawCenteredString(font, levelUp, this.width / 2, this.height / 2, 0xFFD700);
        }

        // The tooltip is drawn last so that it sits above the overlay.
        if (tooltip != null) {
            guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        }
    }

    /**
     * Without Shift, shows the compact value plus a hint; with Shift, shows help text and the
     * exact and lowest-equivalent forms, wrapped because they can be very long. The level,
     * exponent and flow tooltips follow the same pattern.
     */
    private List<Component> storedTooltip() {
        List<Component> tooltip = new ArrayList<>();
        String compact = Component.translatable("gui.fluxnetworks.ultimate.stored").getString() + ": " + mCachedStored;
        if (!Screen.hasShiftDown()) {
            tooltip.add(Component.literal(compact));
            tooltip.add(Component.translatable("gui.fluxnetworks.ultimate.shift_details"));
            return tooltip;
        }
        tooltip.add(Component.translatable("gui.fluxnetworks.ultimate.compact_help"));
        addWrapped(tooltip, Component.translatable("gui.fluxnetworks.ultimate.exact_value").getString() + ": " + mCachedExactValue);
        addWrapped(tooltip, Component.translatable("gui.fluxnetworks.ultimate.lowest_equivalent").getString() + ": " + mCachedLowestEquivalent);
        return tooltip;
    }

    private List<Component> levelTooltip(String compactLevel) {
        List<Component> tooltip = new ArrayList<>();
        if (!Screen.hasShiftDown()) {
            tooltip.add(Component.literal(compactLevel));
            tooltip.add(Component.translatable("gui.fluxnetworks.ultimate.shift_details"));
            return tooltip;
        }
        tooltip.add(Component.translatable("gui.fluxnetworks.ultimate.state_help"));
        // The help line receives the unit calculation string from BigNumber as its argument.
        tooltip.add(Component.translatable("gui.fluxnetworks.ultimate.level_unit_help", BigNumber.getEnergyLevelUnitCalculationString()));
        addWrapped(tooltip, Component.translatable("gui.fluxnetworks.ultimate.state").getString() + ": " + mCachedExactLevel);
        return tooltip;
    }

    private List<Component> exponentTooltip() {
        List<Component> tooltip = new ArrayList<>();
        if (!Screen.hasShiftDown()) {
            tooltip.add(Component.literal(Component.translatable("gui.fluxnetworks.ultimate.exponent", mCachedExponent).getString()));
            tooltip.add(Component.translatable("gui.fluxnetworks.ultimate.shift_details"));
            return tooltip;
        }
        tooltip.add(Component.translatable("gui.fluxnetworks.ultimate.exponent_help"));
        addWrapped(tooltip, Component.translatable("gui.fluxnetworks.ultimate.exact_exponent").getString() + ": " + mCachedExactExponent);
        return tooltip;
    }

    private List<Component> flowTooltip(boolean input) {
        List<Component> tooltip = new ArrayList<>();
        String label = Component.translatable(input ? "gui.fluxnetworks.ultimate.network_input" : "gui.fluxnetworks.ultimate.network_output").getString();
        if (!Screen.hasShiftDown()) {
            tooltip.add(Component.literal(label + ": " + (input ? mCachedInput : mCachedOutput)));
            tooltip.add(Component.translatable("gui.fluxnetworks.ultimate.shift_details"));
            return tooltip;
        }
        tooltip.add(Component.translatable(input ? "gui.fluxnetworks.ultimate.network_input_help" : "gui.fluxnetworks.ultimate.network_output_help"));
        // The exact rate strings already end in "/t" from appendPerTick, so no label is added
        // here.
        addWrapped(tooltip, input ? mCachedExactInput : mCachedExactOutput);
        return tooltip;
    }

    /**
     * Has no Shift variant; it lists the used count of each of the six layers against its 65536
     * cap.
     */
    private List<Component> usageTooltip(String plainUsage) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.translatable("gui.fluxnetworks.ultimate.exponent_usage_help"));
        tooltip.add(Component.literal(plainUsage));
        tooltip.add(Component.literal("M: " + mCachedLayerUsage.m() + " / 65536"));
        tooltip.add(Component.literal("K: " + mCachedLayerUsage.k() + " / 65536"));
        tooltip.add(Component.literal("digits: " + mCachedLayerUsage.digits() + " / 65536"));
        tooltip.add(Component.literal("maxCounter: " + mCachedLayerUsage.maxCounter() + " / 65536"));
        tooltip.add(Component.literal("max+1: " + mCachedLayerUsage.maxPlus1() + " / 65536"));
        tooltip.add(Component.literal("max+2: " + mCachedLayerUsage.maxPlus2() + " / 65536"));
        return tooltip;
    }

    /**
     * Splits text into lines that each fit min(280, screen width − 24) pixels. If not even one
     * character fits, for example on a very narrow screen where maxWidth is zero or less, one
     * character is taken anyway so the loop always advances and ends. Empty text adds no lines.
     */
    private void addWrapped(List<Component> tooltip, String text) {
        int maxWidth = Math.min(280, this.width - 24);
        String remaining = text;
        while (!remaining.isEmpty()) {
            String line = font.plainSubstrByWidth(remaining, maxWidth);
            if (line.isEmpty()) {
                line = remaining.substring(0, 1);
            }
            tooltip.add(Component.literal(line));
            remaining = remaining.substring(line.length());
        }
    }

    /**
     * Text wider than width keeps the longest prefix that fits width minus the ellipsis and then
     * appends "..."; Math.max keeps a width narrower than the ellipsis from going negative, which
     * leaves just "...".
     */
    private void drawFittedString(GuiGraphics guiGraphics, String text, int x, int y, int color, int width) {
        if (font.width(text) <= width) {
            guiGraphics.drawString(font, text, x, y, color, false);
            return;
        }
        String ellipsis = "...";
        String shortened = font.plainSubstrByWidth(text, Math.max(0, width - font.width(ellipsis)));
        guiGraphics.drawString(font, shortened + ellipsis, x, y, color, false);
    }

    /**
     * Text rows are treated as 10 px tall for hovering.
     */
    private static boolean isLineHovered(int mouseX, int mouseY, int x, int y, int width) {
        return isAreaHovered(mouseX, mouseY, x, y, width, 10);
    }

    /**
     * Ranges are half-open: x and y are inclusive, while x + width and y + height are exclusive.
     */
    private static boolean isAreaHovered(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private TileUltimateFluxStorage getUltimateStorage() {
        // Null when the menu's provider is some other device; each caller checks for this.
        return this.menu.mProvider instanceof TileUltimateFluxStorage storage ? storage : null;
    }

    @Override
    protected void containerTick() {
        // Refreshes the cache every tick, which costs only a field comparison when the state is
        // unchanged, then counts down the overlay.
        super.containerTick();
        updateDisplayCache();

        if (mLevelUpAnimationTicks > 0) {
            mLevelUpAnimationTicks--;
        }

        mInputUpdateTimer++;
        if (mInputUpdateTimer >= 20) {
            mInputUpdateTimer = 0;
            if (getNetwork().isValid()) {
                ClientMessages.updateNetwork(getToken(), getNetwork(), (byte) 24);
            }

            // updateTimeToEmpty must run after updateNetworkIO because it reads
            // mInputOutputComparison, the fits-long flags and both rates set there.
            updateNetworkIO();
            updateTimeToEmpty();
        }
    }

    private void updateDisplayCache() {
        TileUltimateFluxStorage storage = getUltimateStorage();
        if (storage == null) {
            return;
        }

        ContainerState state = storage.getContainerState();
        // Reformats only when any of the seven tracked state fields differs from the snapshot;
        // otherwise the cached strings stay as they are.
        if (state.version() == mCachedSymbolVersion
                && state.stateMaxK() == mCachedStateMaxK
                && state.M() == mCachedM
                && state.K() == mCachedK
                && state.maxCounter() == mCachedMaxCounter
                && state.towerHeight() == mCachedTowerHeight
                && state.digitsFingerprint() == mCachedDigitsFingerprint) {
            return;
        }

        BigNumber energy = storage.getContainer();
        // A level that rises while the screen is open, not the first fill, shows the overlay for two seconds.
        if (mCachedTowerHeight >= 0 && state.towerHeight() > mCachedTowerHeight) {
            mLevelUpAnimationTicks = 40;
        }
        // Updated on every change, so the overlay shows the newest height even if it rose again
        // during the animation.
        mLastEnergyLevel = state.towerHeight();
        mCachedStored = BigNumberDisplayFormatter.compactEnergy(energy);
        mCachedExponent = BigNumberDisplayFormatter.compactExponent(energy);
        mCachedLevel = BigNumberDisplayFormatter.compactEnergyLevel(energy);
        mCachedExactLevel = energy.getEnergyLevelString();
        mCachedExactValue = energy.toCalculationString();
        mCachedExactExponent = energy.toExponentCalculationString();
        mCachedLowestEquivalent = energy.toLowestLevelEquivalentString();
        mCachedLayerUsage = energy.getExponentLayerUsage();
        // The snapshot is stored after formatting, so the next tick compares against the state
        // that was just displayed.
        mCachedSymbolVersion = state.version();
        mCachedStateMaxK = state.stateMaxK();
        mCachedM = state.M();
        mCachedK = state.K();
        mCachedMaxCounter = state.maxCounter();
        mCachedTowerHeight = state.towerHeight();
        mCachedDigitsFingerprint = state.digitsFingerprint();
    }

    private void updateNetworkIO() {
        // With an invalid network, every rate field falls back to zero, and updateTimeToEmpty then
        // clears the time because the comparison is 0.
        if (getNetwork().isValid()) {
            NetworkStatistics statistics = getNetwork().getStatistics();
            mNetworkInput = statistics.energyInputContainer;
            mNetworkOutput = statistics.energyOutputContainer;
            mInputOutputComparison = mNetworkInput.compareTo(mNetworkOutput);
            // Recorded so updateTimeToEmpty can stop early when a rate has no exact integer form.
            mInputFitsLong = mNetworkInput.getExactEnergy().isPresent();
            mOutputFitsLong = mNetworkOutput.getExactEnergy().isPresent();
            mCachedExactInput = appendPerTick(mNetworkInput.toCalculationString());
            mCachedExactOutput = appendPerTick(mNetworkOutput.toCalculationString());
            mCachedInput = appendPerTick(BigNumberDisplayFormatter.compactEnergy(mNetworkInput));
            mCachedOutput = appendPerTick(BigNumberDisplayFormatter.compactEnergy(mNetworkOutput));
        } else {
            mNetworkInput = BigNumber.ZERO;
            mNetworkOutput = BigNumber.ZERO;
            mInputOutputComparison = 0;
            mInputFitsLong = true;
            mOutputFitsLong = true;
            mCachedInput = "0 FE/t";
            mCachedOutput = "0 FE/t";
            mCachedExactInput = "0 FE/t";
            mCachedExactOutput = "0 FE/t";
        }
    }

    /**
     * Normalises a rate string: "5 FE" becomes "5 FE/t", "7" becomes "7 FE/t", and null or empty
     * becomes "0 FE/t".
     */
    private static String appendPerTick(String value) {
        if (value == null || value.isEmpty()) {
            return "0 FE/t";
        }
        return value.endsWith(" FE") ? value + "/t" : value + " FE/t";
    }

    /**
     * Produces an empty string when not draining, an out-of-range message when any value lacks an
     * exact form, "0 seconds" for an empty store, and otherwise the formatted duration.
     */
    private void updateTimeToEmpty() {
        if (mInputOutputComparison >= 0) {
            mTimeToEmpty = "";
            return;
        }

        if (!mInputFitsLong || !mOutputFitsLong) {
            mTimeToEmpty = Component.translatable("gui.fluxnetworks.ultimate.time_out_of_range").getString();
            return;
        }

        TileUltimateFluxStorage storage = getUltimateStorage();
        if (storage == null) {
            mTimeToEmpty = "";
            return;
        }

        Optional<BigInteger> storedEnergy = storage.getContainer().getExactEnergy();
        // Works on a copy, so the cached output object is not the receiver of the subtraction.
        BigNumber net = mNetworkOutput.deepCopy().subtract(mNetworkInput);
        Optional<BigInteger> netEnergy = net.getExactEnergy();
        if (storedEnergy.isEmpty() || netEnergy.isEmpty()) {
            mTimeToEmpty = Component.translatable("gui.fluxnetworks.ultimate.time_out_of_range").getString();
            return;
        }
        if (storedEnergy.get().signum() <= 0) {
            mTimeToEmpty = "0 " + Component.translatable("gui.fluxnetworks.ultimate.seconds").getString();
            return;
        }

        // Guards the division below against a zero or negative net drain.
        if (netEnergy.get().signum() <= 0) {
            mTimeToEmpty = "";
            return;
        }

        // Stored divided by net drain per tick gives ticks, and dividing by 20 gives seconds; both
        // divisions truncate. Example: 2,000,000 FE stored with a net drain of 1,000 FE/t gives
        // 2,000 ticks, which is 100 seconds.
        BigInteger seconds = storedEnergy.get().divide(netEnergy.get()).divide(BigInteger.valueOf(20L));
        mTimeToEmpty = formatTime(seconds);
    }

    /**
     * Breaks seconds into years of 365 days, months of 30 days, days, hours and minutes. Leading
     * zero units are skipped, but once one unit is printed every smaller unit is printed even when
     * zero, and seconds always appear. Example: 3725 skips years, months and days, then gives 1
     * hour, 2 minutes and 5 seconds, with each number placed directly before its translated unit
     * name. Input 45 gives only the seconds part.
     */
    private String formatTime(BigInteger seconds) {
        BigInteger[] units = new BigInteger[]{
                BigInteger.valueOf(365L * 24 * 60 * 60),
                BigInteger.valueOf(30L * 24 * 60 * 60),
                BigInteger.valueOf(24L * 60 * 60),
                BigInteger.valueOf(60L * 60),
                BigInteger.valueOf(60L)
        };
        String[] names = new String[]{"years", "months", "days", "hours", "minutes"};

        StringBuilder builder = new StringBuilder();
        BigInteger remaining = seconds;
        boolean started = false;

        for (int i = 0; i < units.length; i++) {
            BigInteger[] division = remaining.divideAndRemainder(units[i]);
            BigInteger value = division[0];
            remaining = division[1];

            if (started || value.signum() > 0) {
                if (!builder.isEmpty()) {
                    builder.append(' ');
                }
                builder.append(value)
                        .append(Component.translatable("gui.fluxnetworks.ultimate." + names[i]).getString());
                started = true;
            }
        }

        // A space is added only when a larger unit came first.
        if (!builder.isEmpty()) {
            builder.append(' ');
        }
        builder.append(remaining)
                .append(Component.translatable("gui.fluxnetworks.ultimate.seconds").getString());

        return builder.toString();
    }
}
