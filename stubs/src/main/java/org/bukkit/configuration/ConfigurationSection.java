// Stand-in for the Bukkit API: YAML settings read through dotted paths, parsed by SnakeYAML.
package org.bukkit.configuration;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Unlike Bukkit, there are no defaults, so a path absent from config.yml gives the argument's
 * default rather than the jar's value. For a list or map, getString gives the default, where
 * Bukkit gives its text. Invalid YAML throws, where Bukkit logs it and loads nothing.
 */
public class ConfigurationSection {
    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    /** Reads a YAML file; a missing or empty file gives an empty section, invalid YAML an exception. */
    public static ConfigurationSection load(Path file) {
        if (!Files.exists(file)) {
            return new ConfigurationSection(Map.of());
        }
        Object root;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = new Yaml().load(reader);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        if (root != null && !(root instanceof Map)) {
            throw new IllegalArgumentException("Top level of " + file.getFileName() + " is not a map");
        }
        return new ConfigurationSection(root == null ? Map.of() : (Map<?, ?>) root);
    }

    private Object get(String path) {
        Object value = values;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }
            value = map.get(part);
        }
        return value;
    }

    private static boolean isScalar(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return isScalar(value) ? String.valueOf(value) : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    /** The scalar entries of the list at path; empty when there is no list there. */
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) {
                if (isScalar(entry)) {
                    strings.add(String.valueOf(entry));
                }
            }
        }
        return strings;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }
}
