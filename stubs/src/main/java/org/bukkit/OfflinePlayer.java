// Stand-in for the Bukkit API (not served by any registry here): a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** The last name the server saw for this player, or null if it never saw one. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
