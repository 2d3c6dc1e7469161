// Stand-in for the Bukkit API (not served by any registry here): fired when a player chats; a
// cancelled message is not sent to anyone.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChatEvent {
    private final Player player;
    private final String message;
    private boolean cancelled;

    public PlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
