// Stand-in for Bukkit's FileConfiguration.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FileConfiguration {
    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String path) {
        return Objects.toString(values.get(path), null);
    }

    public int getInt(String path) {
        return values.get(path) instanceof Number number ? number.intValue() : 0;
    }

    /**
     * A non-list value throws here, while Bukkit returns an empty list.
     */
    public List<String> getStringList(String path) {
        return ((List<?>) values.getOrDefault(path, List.of())).stream().map(String::valueOf).toList();
    }
}
