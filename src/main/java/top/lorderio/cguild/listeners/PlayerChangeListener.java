/*
 * Announces guild members' arrivals and departures to the rest of their guild. On join it
 * refreshes the manager's player-to-guild-name cache and builds a line from the player's group
 * title and name. It sends that line to every other online member and then greets the player. On
 * quit it sends a leaving line the same way and then clears the player's guild chat flag, which
 * happens for every quitting player, with or without a guild.
 */
package top.lorderio.cguild.listeners;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import top.lorderio.cguild.CGuild;
import top.lorderio.cguild.CGuildPlugin;
import top.lorderio.cguild.Group;
import top.lorderio.cguild.GuildManager;
import top.lorderio.cguild.utils.LanguageManager;

public class PlayerChangeListener implements Listener {
    private final CGuildPlugin plugin;
    private final GuildManager manager;
    private final LanguageManager lang;

    public PlayerChangeListener(CGuildPlugin plugin) {
        this.plugin = plugin;
        this.manager = plugin.getGuildManager();
        this.lang = plugin.getLanguageManager();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        CGuild guild = manager.getPlayerGuild(player);
        if (guild != null) {
            // 更新缓存
            manager.getPlayerGuildCache().put(player.getUniqueId(), guild.getGuildName());
            
            // 获取玩家职位名称
            String groupName = guild.getPlayerGroup(player.getUniqueId());
            Group group = guild.getGroup(groupName);
            // If the player's group name has no matching Group, the announcement uses a plain grey
            // "Member" title instead of failing.
            String formattedGroupName = group != null ? group.getFormattedName() : "§7Member";
            
            // 发送上线公告
            String message = "§6Guild §7>> " + formattedGroupName + " §f" + player.getName() + " §ais now online.";
            for (UUID memberId : guild.getPlayers().keySet()) {
                Player member = Bukkit.getPlayer(memberId);
                // The equals check leaves the joining player out of the broadcast; they get the
                // separate welcome line below instead.
                if (member != null && member.isOnline() && !member.equals(player)) {
                    // The fixed text already uses § codes, so the '&' translation only changes '&'
                    // sequences that come from the group title or player name.
                    member.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
                }
            }
            
            // 发送欢迎消息
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "§6Guild §7>> §aYou are now online."));
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        CGuild guild = manager.getPlayerGuild(player);
        if (guild != null) {
            // 获取玩家职位名称
            String groupName = guild.getPlayerGroup(player.getUniqueId());
            Group group = guild.getGroup(groupName);
            String formattedGroupName = group != null ? group.getFormattedName() : "§7Member";
            
            // 发送下线公告
            String message = "§6Guild §7>> " + formattedGroupName + " §f" + player.getName() + " §cleft the server.";
            for (UUID memberId : guild.getPlayers().keySet()) {
                Player member = Bukkit.getPlayer(memberId);
                // Excludes the leaving player so the departure line reaches only the guild members
                // who remain.
                if (member != null && member.isOnline() && !member.equals(player)) {
                    member.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
                }
            }
        }
        // 清理玩家聊天模式
        plugin.getGuildChatMode().remove(player.getUniqueId());
    }
}
