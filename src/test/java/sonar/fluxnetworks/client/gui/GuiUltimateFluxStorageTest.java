/*
 * Drives the ultimate flux storage screen against a TestWorld. Each test places and fills a
 * storage through its big-number capability, opens the screen by using the block as a player, and
 * then runs server ticks and screen ticks in lockstep before reading back the drawn text. Every
 * render goes through draw, which gathers drawn strings and tooltip lines and fails if any of them
 * still holds an untranslated gui.fluxnetworks key. The row and hover helpers find a line by how
 * it starts. Screen.shiftDown is static, so it is reset after each test.
 */
package sonar.fluxnetworks.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.math.BigInteger;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import example.UltimateExample;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import sonar.fluxnetworks.TestWorld;
import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;

class GuiUltimateFluxStorageTest {

    /**
     * The storage block every test in this class opens; open finds the block to use through this
     * position.
     */
    private static final BlockPos STORAGE = new BlockPos(0, 64, 0);

    @AfterEach
    void releaseShift() {
        // shiftDown is static shared state, so a test that leaves it true would make the tests
        // after it see the exact-form tooltips.
        Screen.shiftDown = false;
    }

    private static IBigNumberEnergyStorage energy(TestWorld world, BlockPos pos) {
        // Reads the big-number energy capability from the up face. Tests use it to fill or drain
        // the storage directly, outside any network transfer.
        return world.level.getCapability(FluxCapabilities.BIG_NUMBER_BLOCK, pos, Direction.UP);
    }

    private static Screen open(TestWorld world) {
        // Clearing the current screen first means the screen read back below can only have been
        // opened by this interaction, not left over from an earlier call.
        Minecraft.getInstance().setScreen(null);
        BlockState state = world.level.getBlockState(STORAGE);
        // The screen is opened by using the block with no item, and it is read from the Minecraft
        // instance rather than from the interaction result.
        state.getBlock().useWithoutItem(state, world.level, STORAGE, new Player());
        return Minecraft.getInstance().screen;
    }

    // Runs server and screen ticks together; before server tick i (from 1) does beforeTick(i).
    private static void run(TestWorld world, Screen screen, int ticks, IntConsumer beforeTick) {
        for (int i = 1; i <= ticks; i++) {
            // The hook runs before the server tick, so energy it moves counts toward that tick's
            // flows, and the screen tick afterwards sees the result.
            beforeTick.accept(i);
            world.tick(1);
            screen.tick();
        }
    }

    private static GuiGraphics draw(Screen screen, int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, mouseX, mouseY, 0);
        // Strings and tooltip lines are both checked, so a missing translation fails any test that
        // renders, not only a test that asserts on that text.
        Stream.concat(graphics.strings.stream().map(GuiGraphics.DrawnString::text),
                        graphics.tooltips.stream().flatMap(tooltip -> tooltip.lines().stream()))
                .forEach(text -> assertFalse(text.contains("gui.fluxnetworks"), text));
        return graphics;
    }

    private static String row(Screen screen, String start) {
        // Renders with the mouse at 0,0. orElseThrow throws NoSuchElementException when no drawn
        // string starts with start, which fails the test.
        return draw(screen, 0, 0).strings.stream().map(GuiGraphics.DrawnString::text)
                .filter(text -> text.startsWith(start)).findFirst().orElseThrow();
    }

    // The tooltip shown while the mouse is on the row starting with the given text.
    private static List<String> hover(Screen screen, String start) {
        GuiGraphics.DrawnString row = draw(screen, 0, 0).strings.stream()
                .filter(text -> text.text().startsWith(start)).findFirst().orElseThrow();
        // A second render puts the mouse one pixel inside the row's drawn origin so the hover
        // lands on that row. Exactly one tooltip must result.
        List<GuiGraphics.Tooltip> tooltips = draw(screen, row.x() + 1, row.y() + 1).tooltips;
        assertEquals(1, tooltips.size());
        return tooltips.get(0).lines();
    }

    @Test
    void interactingOpensScreenShowingStorageAndDrain() {
        TestWorld world = new TestWorld();
        world.storage(STORAGE);
        energy(world, STORAGE).receiveEnergy(BigNumber.valueOf(1_000_000), false);
        BlockPos point = new BlockPos(4, 64, 0);
        world.point(point);
        world.receiver(point.relative(Direction.EAST)).energy = new UltimateExample.Sink(100);

        // assertInstanceOf returns the screen already cast, and the test fails if the interaction
        // opened any other kind of screen.
        Screen screen = assertInstanceOf(GuiUltimateFluxStorage.class, open(world));
        // 40 FE in and 100 FE out each tick: after 20 ticks 998,800 FE drain at 60 FE/t, which is
        // 16,646 ticks, 832 seconds.
        run(world, screen, 21, i -> energy(world, STORAGE).receiveEnergy(BigNumber.valueOf(40), false));

        // Rows appear in draw order. 1,000,000 + 20 × 40 − 20 × 100 = 998,800 FE, and 998,800 / 60
        // FE/t ≈ 16,646 ticks ≈ 832 s, which is shown as 13m 52s. The 21st tick lets the screen
        // read the sync made at tick 20.
        assertEquals(List.of("Ultimate Flux Storage", "Stored", "9.988E5 FE", "Level: 0", "Exponent: 5",
                "Input: 4E1 FE/t", "Output: 1E2 FE/t", "Empty in: 13m 52s", "Exponent slots: 1 / 393216"),
                draw(screen, 0, 0).strings.stream().map(GuiGraphics.DrawnString::text).toList());

        // 10^(2^24772608) is energy level 1: the rise while the screen is open shows the overlay.
        CompoundTag limbs = new CompoundTag();
        // The tag is built by hand: the number 1, with an exponent compound holding a single limb
        // of 1 under layer6. BigNumber.fromTag then reads it back as one value.
        limbs.putLong("0", 1);
        CompoundTag exponent = new CompoundTag();
        exponent.put("layer6", limbs);
        CompoundTag levelled = BigNumber.valueOf(1).toTag();
        levelled.put("exponent", exponent);
        energy(world, STORAGE).receiveEnergy(BigNumber.fromTag(levelled), false);
        // The next sync is one second after the last one; the screen reads it one tick later.
        run(world, screen, 20, i -> { });
        // row throws when no line starts with Level up!, so this fails if the overlay is missing,
        // as well as if its text differs.
        assertEquals("Level up! Level 1", row(screen, "Level up!"));
    }

    @Test
    void shiftTurnsTooltipsToExactForms() {
        TestWorld world = new TestWorld();
        world.storage(STORAGE);
        // 10^50 + 1 is stored so that the compact form, 1E50, and the exact form differ in the
        // last digit, which the shift tooltip must show.
        energy(world, STORAGE).receiveEnergy(BigNumber.valueOf(BigInteger.TEN.pow(50).add(BigInteger.ONE)), false);
        BlockPos other = new BlockPos(8, 64, 0);
        world.storage(other);
        Screen screen = open(world);
        // Energy put into a second storage each tick shows up as this screen's input, 12345 FE/t.
        run(world, screen, 20, i -> energy(world, other).receiveEnergy(BigNumber.valueOf(12345), false));

        // The label line above the value also shows the stored tooltip.
        assertEquals(List.of("Stored: 1E50 FE", "Hold Shift for details"), hover(screen, "Stored"));
        assertEquals(List.of("Input: 1.2345E4 FE/t", "Hold Shift for details"), hover(screen, "Input"));

        // From here on, the tooltips switch from the hint line to an explanation line followed by
        // exact values.
        Screen.shiftDown = true;
        // Exact forms wrap at 280 pixels, 46 characters.
        assertEquals(List.of("The screen shows a compact form",
                "Exact value: 1" + "0".repeat(32), "0".repeat(17) + "1 FE",
                "Lowest level equivalent: 1" + "0".repeat(20), "0".repeat(29) + "1 FE"), hover(screen, "Stored"));
        // With shift held, Level explains one level and repeats the current level. Exponent gives
        // the exact power of ten, 50 for 10^50 + 1.
        assertEquals(List.of("Each level is one exponent overflow", "One level = 10^(2^24772608) FE", "Level: 0"),
                hover(screen, "Level"));
        assertEquals(List.of("Power of ten of the stored energy", "Exact exponent: 50"), hover(screen, "Exponent"));
        // The exact input form is the plain integer per tick instead of the scientific form shown
        // without shift.
        assertEquals(List.of("Energy into the network last tick", "12345 FE/t"), hover(screen, "Input"));
    }

    @Test
    void timeRowFollowsTheFlowsReadEachSecond() {
        TestWorld world = new TestWorld();
        world.storage(STORAGE);
        IBigNumberEnergyStorage storage = energy(world, STORAGE);
        // 734,472,101 FE, so that the single later extraction of 1 FE leaves the 734,472,100 that
        // the time row below is computed from.
        storage.receiveEnergy(BigNumber.valueOf(734_472_101L), false);
        Screen screen = open(world);

        // Input equal to output does not drain.
        run(world, screen, 20, i -> {
            // 7 FE in and 7 FE out within the same tick make that tick's input equal its output.
            if (i == 20) {
                storage.receiveEnergy(BigNumber.valueOf(7), false);
                storage.extractEnergy(BigNumber.valueOf(7), false);
            }
        });
        assertEquals("Never empties: input covers output", row(screen, "Never"));

        // 734,472,100 FE at 1 FE/t: 36,723,605 s = 1 year (365 d), 2 months (30 d), 1 hour, 5 s.
        run(world, screen, 20, i -> {
            if (i == 20) {
                storage.extractEnergy(BigNumber.valueOf(1), false);
            }
        });
        // Zero units between the largest and the smallest shown unit are still printed, here 0d
        // and 0m.
        assertEquals("Empty in: 1y 2mo 0d 1h 0m 5s", row(screen, "Empty in"));

        // All of a symbolic store leaves in one tick: the store is then an exact 0, the output has
        // no exact value.
        BigNumber symbolic = BigNumber.scientific("2", 70000);
        // 2E70000 is received at tick 1 and all of it is extracted at tick 20, so the flows read
        // after that tick show it as output.
        run(world, screen, 20, i -> {
            if (i == 1) {
                storage.receiveEnergy(symbolic, false);
            } else if (i == 20) {
                storage.extractEnergy(symbolic, false);
            }
        });
        assertEquals("Output: 2E70000 FE/t", row(screen, "Output"));
        // With an output that has no exact value, the time row prints Out of range instead of a
        // duration.
        assertEquals("Empty in: Out of range", row(screen, "Empty in"));
    }
}
