// Stand-in for the Bukkit API (not served by any registry here): the static server access that
// CGuild calls, answered by the stand-in console server in stubserver.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

import stubserver.StubServer;

public final class Bukkit {
    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return StubServer.current().getPluginManager();
    }

    /** An online player, or null. */
    public static Player getPlayer(UUID id) {
        return StubServer.current().getOnlinePlayer(id);
    }

    /** The online player of that name, ignoring case, or null. */
    public static Player getPlayer(String name) {
        return StubServer.current().getOnlinePlayer(name);
    }

    /** Never null; a player the server has never seen has no name. */
    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return StubServer.current().getOfflinePlayer(id);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return StubServer.current().getOnlinePlayers();
    }

    /** Sends the message to every online player and the console; returns how many players got it. */
    public static int broadcastMessage(String message) {
        return StubServer.current().broadcast(message);
    }
}
