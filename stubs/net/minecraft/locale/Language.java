// Stand-in for Minecraft's Language: the entries of every assets/<namespace>/lang/en_us.json in class-path directories.
package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class Language {

    private static Language instance;

    private final Map<String, String> entries = new HashMap<>();

    public static Language getInstance() {
        if (instance == null) {
            instance = new Language();
            instance.load();
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    private void load() {
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                // Only file-protocol roots are read, so assets packed in jars are skipped, and
                // only en_us is loaded; Minecraft instead loads the selected language through its
                // resource manager, from jars and resource packs alike.
                if (!root.getProtocol().equals("file")) {
                    continue;
                }
                File[] namespaces = new File(root.toURI()).listFiles(File::isDirectory);
                for (File namespace : namespaces) {
                    Path file = namespace.toPath().resolve("lang/en_us.json");
                    if (!Files.isRegularFile(file)) {
                        continue;
                    }
                    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            entries.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
