// Stand-in for the Bukkit API (not served by any registry here): an online player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    @Override
    String getName();

    Spigot spigot();

    /** Client settings of the player. */
    class Spigot {
        private final String locale;

        public Spigot(String locale) {
            this.locale = locale;
        }

        /** The client's language, such as "en_US". */
        public String getLocale() {
            return locale;
        }
    }
}
