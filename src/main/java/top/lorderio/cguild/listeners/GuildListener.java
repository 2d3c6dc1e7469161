/*
 * Keeps guild chat routing in step with player sessions. On join it stores the player's guild name
 * in the manager's cache, and on quit it drops the player's chat-mode entry. On chat it takes over
 * messages from players who have guild chat switched on: each one is cancelled for public chat,
 * formatted in the sender's language and delivered only to the guild's online members.
 */
package top.lorderio.cguild.listeners;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import top.lorderio.cguild.CGuild;
import top.lorderio.cguild.CGuildPlugin;
import top.lorderio.cguild.GuildManager;
import top.lorderio.cguild.utils.LanguageManager;

public class GuildListener implements Listener {
    private final CGuildPlugin plugin;
    private final GuildManager manager;
    private final LanguageManager lang;

    /**
     * Manager and language helper are fetched once here, so the plugin must have created them
     * before this listener is constructed.
     */
    public GuildListener(CGuildPlugin plugin) {
        this.plugin = plugin;
        this.manager = plugin.getGuildManager();
        this.lang = plugin.getLanguageManager();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        CGuild guild = manager.getPlayerGuild(player);
        if (guild != null) {
            manager.getPlayerGuildCache().put(player.getUniqueId(), guild.getGuildName());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        plugin.getGuildChatMode().remove(player.getUniqueId());
    }

    @EventHandler
    public void onPlayerChat(PlayerChatEvent event) {
        Player player = event.getPlayer();
        
        // 检查是否在工会聊天模式
        Boolean isInGuildChat = plugin.getGuildChatMode().get(player.getUniqueId());
        // A missing map entry means guild chat is off; the null test comes first because unboxing
        // a null Boolean would throw.
        if (isInGuildChat == null || !isInGuildChat) {
            return;
        }
        
        CGuild guild = manager.getPlayerGuild(player);
        // A player whose flag is on but who has no guild keeps chatting publicly, since the event
        // is not cancelled.
        if (guild == null) {
            return;
        }
        
        // 取消原聊天消息发送
        event.setCancelled(true);
        
        // 格式化工会聊天消息
        String format = lang.getPlayerMessage(player, "chat.format",
            "prefix", guild.getColor() + "[" + guild.getDisplayName() + "]§r",
            "player", player.getName(),
            "message", event.getMessage());
        
        // 发送给所有在线成员
        for (UUID memberId : guild.getPlayers().keySet()) {
            // Bukkit.getPlayer returns null for offline members, so only connected members receive
            // the line; the sender is in the member map too and sees their own message.
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && member.isOnline()) {
                // Translation runs over the whole formatted line, so '&' codes in the player's
                // typed text are converted along with those in the format.
                member.sendMessage(ChatColor.translateAlternateColorCodes('&', format));
            }
        }
    }
}
