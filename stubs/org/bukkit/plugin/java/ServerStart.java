// Stand-in for the Bukkit server's start: loads and enables the main class of plugin.yml.
package org.bukkit.plugin.java;

public class ServerStart {
    public static void main(String[] args) throws Exception {
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) JavaPlugin.description().get("main"))
                .getConstructor().newInstance();
        plugin.onLoad();
        plugin.onEnable();
    }
}
