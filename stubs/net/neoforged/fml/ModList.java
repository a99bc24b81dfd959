// Stand-in for NeoForge's ModList: the loaded mods, which the host adds by id and version.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {

    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new HashMap<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /**
     * NeoForge's ModList has no add method; its mods come from mod loading, while here the caller
     * adds each one.
     */
    public void add(String modId, String version) {
        ArtifactVersion artifactVersion = new DefaultArtifactVersion(version);
        mods.put(modId, new ModContainer(new IModInfo() {
            @Override
            public ArtifactVersion getVersion() {
                return artifactVersion;
            }
        }));
    }
}
