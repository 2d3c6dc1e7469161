// Stand-in for the Bukkit API (not served by any registry here): a YAML file read with
// snakeyaml, whose values are found by dotted paths such as "prefix.vip.display".
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration {
    private final Map<?, ?> root;

    /** An empty configuration. */
    public YamlConfiguration() {
        this(new LinkedHashMap<>());
    }

    private YamlConfiguration(Map<?, ?> root) {
        this.root = root;
    }

    /** Reads the file as UTF-8; a missing or broken file is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object data = new Yaml().load(reader);
            return data instanceof Map ? new YamlConfiguration((Map<?, ?>) data) : new YamlConfiguration();
        } catch (IOException | YAMLException e) {
            Logger.getLogger("YamlConfiguration").severe("Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /** The value at the path as text, or null when it is missing or a section. */
    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    /** The list at the path as text, or an empty list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item != null) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    /** The section at the path, or null when there is none. */
    public YamlConfiguration getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new YamlConfiguration((Map<?, ?>) value) : null;
    }

    /** The section's own keys in file order; nested keys are left out, whatever deep says. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Object key : root.keySet()) {
            keys.add(String.valueOf(key));
        }
        return keys;
    }
}
