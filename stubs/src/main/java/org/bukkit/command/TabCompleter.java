// Stand-in for the Bukkit API (not served by any registry here): completes a plugin's command.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** The completions of the last argument, or null for the names of online players. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
