/*
 * Keeps one on/off flag for the Draconic pylon integration as server-wide saved data, stored in
 * the overworld's data storage under the key "fluxnetworks_draconic_pylon". get returns the stored
 * instance, creating it through FACTORY or loading it with load. save writes the flag under the
 * same ENABLED key that load reads, so the two must stay in step.
 */
package sonar.fluxnetworks.common.data;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World data for Draconic Evolution pylon integration.
 */
public final class DraconicPylonSettings extends SavedData {

    private static final String ENABLED = "enabled";

    private static final Factory<DraconicPylonSettings> FACTORY =
            new Factory<>(DraconicPylonSettings::new, DraconicPylonSettings::load);

    private boolean enabled;

    private static DraconicPylonSettings load(CompoundTag tag, HolderLookup.Provider registries) {
        DraconicPylonSettings s = new DraconicPylonSettings();
        // A tag without the key reads as false, so a fresh or older save starts disabled.
        s.enabled = tag.getBoolean(ENABLED);
        return s;
    }

    public static DraconicPylonSettings get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(FACTORY, "fluxnetworks_draconic_pylon");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Only a real change marks the data dirty, so setting the same value again does not force
        // a save.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean(ENABLED, enabled);
        return tag;
    }

}
