/*
 * Supplies tab-completion candidates for the player guild command. onTabComplete picks a candidate
 * list by argument position: the first word comes from fixed subcommand names, and later words
 * come from online player names, the sender's guild group names, configured prefix names or fixed
 * option lists, depending on the subcommand. Each list passes through filter, which keeps entries
 * that start with the typed text, ignoring case. Returning null instead of a list lets Bukkit use
 * its default completion, which suggests online player names.
 */
package top.lorderio.cguild.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import top.lorderio.cguild.CGuild;
import top.lorderio.cguild.CGuildPlugin;
import top.lorderio.cguild.GuildManager;

/**
 * Tab completion for /guild. Only players get suggestions.
 */
public class GuildTabCompleter implements TabCompleter {

    private final CGuildPlugin plugin;
    private final GuildManager manager;

    /**
     * Suggestions appear in this list's order, after filtering.
     */
    private static final List<String> MAIN_COMMANDS = Arrays.asList(
            "create",
            "accept",
            "deny",
            "confirm",
            "disband",
            "transfer",
            "invite",
            "kick",
            "setgroup",
            "rename",
            "color",
            "info",
            "members",
            "list",
            "group",
            "prefix",
            "chat",
            "help"
            );
    private static final List<String> GROUP_SUB_COMMANDS = Arrays.asList("set", "create", "delete", "info", "list");
    /**
     * Offered again for every word after the group name in "group set", so flags can repeat.
     */
    private static final List<String> GROUP_SET_PARAMS = Arrays.asList("-d", "-c", "-p", "-w");
    private static final List<String> PREFIX_SUB_COMMANDS = Arrays.asList("-s");
    private static final List<String> CHAT_SUB_COMMANDS = Arrays.asList("on", "off");
    /**
     * Used both for the color subcommand and for the color position of "group create".
     */
    private static final List<String> COLORS = Arrays.asList(
            "white", "gold", "green", "blue", "red", "aqua",
            "light_purple", "dark_red", "dark_green", "dark_blue",
            "dark_purple", "dark_aqua"
    );

    public GuildTabCompleter(CGuildPlugin plugin) {
        this.plugin = plugin;
        this.manager = plugin.getGuildManager();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Console and other non-player senders get null, which means Bukkit's default completion.
        if (!(sender instanceof Player)) {
            return null;
        }

        Player player = (Player) sender;

        // 第一个参数：主命令
        if (args.length == 1) {
            // args includes the word still being typed, so a length of 1 means the first word.
            return filter(MAIN_COMMANDS, args[0]);
        }

        String subCmd = args[0].toLowerCase();

        switch (subCmd) {
            case "create":
                // Null here falls back to Bukkit's default player-name completion rather than
                // giving no suggestions.
                return null;

            case "transfer":
            case "invite":
            case "kick":
                if (args.length == 2) {
                    return filter(getOnlinePlayers(), args[1]);
                }
                break;

            case "setgroup":
                if (args.length == 2) {
                    return filter(getOnlinePlayers(), args[1]);
                } else if (args.length == 3) {
                    // The third word lists groups of the sender's own guild, not of the player
                    // named in the second word.
                    return filter(getPlayerGroups(player), args[2]);
                }
                break;

            case "rename":
                // 重命名：不提供补全
                return null;

            case "color":
                // 颜色：第二个参数补全颜色列表
                if (args.length == 2) {
                    return filter(COLORS, args[1]);
                }
                break;

            case "group":
                // 组管理命令补全
                return handleGroupTabComplete(player, args);

            case "prefix":
                // 前缀命令补全
                if (args.length == 2) {
                    return filter(PREFIX_SUB_COMMANDS, args[1]);
                } else if (args.length == 3 && args[1].equalsIgnoreCase("-s")) {
                    return filter(getAvailablePrefixes(player), args[2]);
                }
                break;

            case "list":
                return null;

            case "chat":
                if (args.length == 2) {
                    return filter(CHAT_SUB_COMMANDS, args[1]);
                }
                break;

            case "members":
            case "info":
            case "help":
            case "confirm":
            case "disband":
                return null;
        }

        return null;
    }

    /**
     * 处理组命令的补全
     */
    private List<String> handleGroupTabComplete(Player player, String[] args) {
        // Players without a guild get no group completion at all.
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) {
            return null;
        }

        // 第二个参数：子命令
        if (args.length == 2) {
            return filter(GROUP_SUB_COMMANDS, args[1]);
        }

        String groupSubCmd = args[1].toLowerCase();

        switch (groupSubCmd) {
            case "set":
            case "delete":
            case "info":
                // 第三个参数：组名
                if (args.length == 3) {
                    return filter(guild.getGroupNames(), args[2]);
                }
                // 第四个参数及以后：可选参数（-d, -c, -p, -w）
                else if (groupSubCmd.equals("set") && args.length >= 4) {
                    // The last word, the one being typed, is filtered against the flags wherever
                    // it falls.
                    return filter(GROUP_SET_PARAMS, args[args.length - 1]);
                }
                break;

            case "create":
                // /guild group create <组名> <显示名> <颜色> <权重> [-i]
                if (args.length == 3) {
                    // These single placeholder hints are returned unfiltered, so they show
                    // whatever the player has typed.
                    return Collections.singletonList("<组名>");
                } else if (args.length == 4) {
                    return Collections.singletonList("<显示名>");
                } else if (args.length == 5) {
                    return filter(COLORS, args[4]);
                } else if (args.length == 6) {
                    return Collections.singletonList("<权重>");
                } else if (args.length >= 7) {
                    // "-i" is offered from the seventh word onward.
                    return filter(Collections.singletonList("-i"), args[args.length - 1]);
                }
                break;

            case "list":
                break;
        }

        return null;
    }

    /**
     * 获取在线玩家列表
     */
    private List<String> getOnlinePlayers() {
        return Bukkit.getOnlinePlayers().stream()
                .map(OfflinePlayer::getName)
                .collect(Collectors.toList());
    }

    /**
     * 获取玩家的组列表
     */
    private List<String> getPlayerGroups(Player player) {
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) {
            return new ArrayList<>();
        }
        // Unlike null, the empty list for a guildless player yields no suggestions at all.
        return guild.getGroupNames();
    }

    /**
     * 获取玩家可用的前缀
     */
    private List<String> getAvailablePrefixes(Player player) {
        // 返回所有可用的前缀名称
        return manager.getAvailablePrefixNames();
    }

    /**
     * 过滤列表
     */
    private List<String> filter(List<String> list, String input) {
        // A null list stays null so the caller falls back to default completion. Otherwise "IN"
        // keeps "info" and "invite" from MAIN_COMMANDS.
        if (list == null) {
            return null;
        }

        String lowerInput = input.toLowerCase();
        return list.stream()
                .filter(s -> s.toLowerCase().startsWith(lowerInput))
                .collect(Collectors.toList());
    }
}
