// Stand-in de l'API Paper (stubs/) : pas le vrai serveur.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Le config.yml du plugin ; les chemins sont pointés (« discord.token »). */
public class FileConfiguration {
    private final Object root;

    public FileConfiguration(File file) {
        Object loaded = null;
        if (file.exists()) {
            try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
                loaded = new Yaml().load(in);
            } catch (IOException e) {
                // Read errors throw here; Bukkit's loadConfiguration logs them and keeps an empty
                // configuration.
                throw new UncheckedIOException(e);
            }
        }
        root = loaded;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return node;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }
}
