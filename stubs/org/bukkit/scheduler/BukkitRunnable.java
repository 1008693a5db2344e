// Stand-in for Bukkit's BukkitRunnable.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    /**
     * Ignores plugin, while Bukkit cancels such tasks on disable.
     */
    public void runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) {
        Executors.newSingleThreadScheduledExecutor()
                .scheduleAtFixedRate(this, delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }
}
