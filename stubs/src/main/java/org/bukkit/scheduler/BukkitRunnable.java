// Stand-in for the Bukkit API (not served by any registry here): a task for the server's scheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

import stubserver.StubServer;

public abstract class BukkitRunnable implements Runnable {
    /** Runs the task on the server thread after the delay, in ticks of which there are 20 a second. */
    public void runTaskLater(JavaPlugin plugin, long delay) {
        StubServer.current().schedule(this, delay);
    }
}
