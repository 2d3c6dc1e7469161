/*
 * Static helpers that send chat lines to a player. Plain and String.format messages carry a fixed
 * guild prefix, while error, success and info only prepend a red, green or yellow colour code.
 */
package top.lorderio.cguild.utils;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class MessageUtil {
    private static final String PREFIX = "§6[§e工会§6] §r";
    
    public static void send(Player player, String message) {
        player.sendMessage(PREFIX + message);
    }

    public static void send(Player player, String message, Object... args) {
        // Applies String.format, so '%' in the text acts as a format specifier; a call with only a
        // message binds to the overload above and is sent unchanged.
        player.sendMessage(PREFIX + String.format(message, args));
    }

    public static void sendList(Player player, String title, List<String> lines, int page, int totalPages) {
        // Prints only the header and the given lines; the caller must cut out the page's lines and
        // supply the page numbers.
        player.sendMessage(ChatColor.GOLD + "=== " + title + " (第 " + page + "/" + totalPages + " 页) ===");
        for (String line : lines) {
            player.sendMessage(ChatColor.GRAY + "• " + line);
        }
    }

    public static void error(Player player, String message) {
        player.sendMessage("§c" + message);
    }

    public static void success(Player player, String message) {
        player.sendMessage("§a" + message);
    }

    public static void info(Player player, String message) {
        player.sendMessage("§e" + message);
    }
}
