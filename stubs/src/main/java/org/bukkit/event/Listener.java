// Stand-in for the Bukkit API (not served by any registry here): a class with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
