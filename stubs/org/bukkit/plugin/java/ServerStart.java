// Stand-in for the Bukkit server's start: creates the plug-in that plugin.yml names, then loads and enables it.
package org.bukkit.plugin.java;

public class ServerStart {
    public static void main(String[] args) throws Exception {
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) JavaPlugin.description().get("main"))
                .getConstructor().newInstance();
        plugin.onLoad();
        plugin.onEnable();
    }
}
