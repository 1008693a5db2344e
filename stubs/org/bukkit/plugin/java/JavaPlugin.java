// Stand-in for Bukkit's JavaPlugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    static Map<String, Object> description() {
        return new Yaml().load(JavaPlugin.class.getResourceAsStream("/plugin.yml"));
    }

    public Logger getLogger() {
        return Logger.getLogger(getClass().getName());
    }

    public File getDataFolder() {
        return new File("plugins", (String) description().get("name"));
    }

    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        getDataFolder().mkdirs();
        try {
            if (!file.exists())
                Files.copy(getClass().getResourceAsStream("/config.yml"), file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        // Rereads the file on each call and throws if it is missing, while Bukkit caches the
        // config and gives an empty one.
        try (FileInputStream in = new FileInputStream(new File(getDataFolder(), "config.yml"))) {
            return new FileConfiguration(new Yaml().load(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
