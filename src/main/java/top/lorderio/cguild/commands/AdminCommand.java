/*
 * Handles administrator subcommands for guilds. After a permission check, onCommand sends the
 * first argument, ignoring case, to handlers that page through every guild, disband one by name,
 * edit a guild's tag list or prefix list, or reload configuration and data. Each editing handler
 * looks the guild up through the GuildManager taken from the plugin at construction, changes the
 * CGuild in place and then calls saveGuild. Feedback mostly goes through LanguageManager message
 * keys, with some lines built directly with section-sign color codes. Every path returns true, so
 * Bukkit never prints the command's usage text.
 */
package top.lorderio.cguild.commands;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import top.lorderio.cguild.CGuild;
import top.lorderio.cguild.CGuildPlugin;
import top.lorderio.cguild.GuildManager;
import top.lorderio.cguild.utils.LanguageManager;

public class AdminCommand implements CommandExecutor {

    private final CGuildPlugin plugin;
    private final GuildManager manager;
    private final LanguageManager lang;

    public AdminCommand(CGuildPlugin plugin) {
        this.plugin = plugin;
        // The manager and language manager are fetched once here, so this executor keeps whatever
        // instances the plugin returns at construction time.
        this.manager = plugin.getGuildManager();
        this.lang = plugin.getLanguageManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // 权限检查
        if (!sender.hasPermission("cguild.admin")) {
            // The permission check runs before any argument is read, so senders without
            // cguild.admin do not even get the help text.
            sender.sendMessage("§cYou don't have permission to do this");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing makes "LIST" and "list" equivalent, "delete" is an alias for "disband", and
        // any unknown word falls back to the help listing.
        switch (args[0].toLowerCase()) {
            case "list":
                return handleList(sender, args);

            case "disband":
            case "delete":
                return handleDisband(sender, args);

            case "tag":
                return handleTag(sender, args);

            case "prefix":
                return handlePrefix(sender, args);

            case "reload":
                return handleReload(sender);

            default:
                sendHelp(sender);
                return true;
        }
    }

    private void sendHelp(CommandSender sender) {
        lang.sendMessage(sender, "help.admin_title");
        lang.sendMessage(sender, "help.admin_list");
        lang.sendMessage(sender, "help.admin_delete");
        lang.sendMessage(sender, "help.admin_tag");
        lang.sendMessage(sender, "help.admin_prefix");
        lang.sendMessage(sender, "help.admin_reload");
    }

    private boolean handleList(CommandSender sender, String[] args) {
        int page = 1;
        if (args.length >= 2) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                lang.sendMessage(sender, "common.error.invalid_page");
                return true;
            }
        }

        final int pageSize = 10;
        List<CGuild> allGuilds = manager.getAllGuilds();
        int total = allGuilds.size();
        // For example, 25 guilds gives ceil(2.5) = 3 pages, and 0 guilds gives 0 pages.
        int totalPages = (int) Math.ceil((double) total / pageSize);

        // Out-of-range pages are clamped rather than rejected: 0 or a negative number becomes 1,
        // and 9 with 3 pages becomes 3. With no guilds the page stays 1, start and end are both 0,
        // and the header reads "1/0" before the no-guilds message.
        if (page < 1) page = 1;
        if (page > totalPages && total > 0) page = totalPages;

        int start = (page - 1) * pageSize;
        int end = Math.min(start + pageSize, total);
        // For page 3 of 25 guilds, start is 20 and end is min(30, 25) = 25, so the last page holds
        // 5 guilds.
        List<CGuild> pageList = allGuilds.subList(start, end);

        sender.sendMessage("§6========== §eAll guilds §6(" + page + "/" + totalPages + ") ==========");

        if (pageList.isEmpty()) {
            lang.sendMessage(sender, "info.no_guilds");
            return true;
        }

        // The creation time is read as epoch milliseconds and formatted in the JVM's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        for (CGuild guild : pageList) {
            // Bukkit.getPlayer by UUID finds only online players, so an offline leader is shown as
            // "Offline" rather than by name.
            Player leader = Bukkit.getPlayer(guild.getLeaderUUID());
            String leaderName = leader != null ? leader.getName() : "Offline";
            // A null tag list prints "None", while an empty list prints nothing after the label.
            String tags = guild.getTags() != null ? String.join(", ", guild.getTags()) : "None";

            sender.sendMessage(
                    "§7" + guild.getFormattedName() +
                            " §7- Leader: §f" + leaderName +
                            " §7- Total: §f" + guild.getPlayerCount() +
                            " §7- Created in: §f" + sdf.format(new Date(guild.getCreateTime())) +
                            " §7- Tags: §f" + tags
            );
        }

        // The next-page hint appears only when a later page exists.
        if (page < totalPages) {
            sender.sendMessage("§7Input §6/cguild list " + (page + 1) + " §7for the next page");
        }

        return true;
    }

    private boolean handleDisband(CommandSender sender, String[] args) {
        if (args.length < 2) {
            // A missing guild name is reported as guild-not-found with an empty placeholder.
            lang.sendMessage(sender, "common.error.guild_not_found", "guild", "");
            return true;
        }

        String guildName = args[1];
        // The existence check comes first, so an unknown name gets guild-not-found instead of the
        // generic failure below.
        CGuild guild = manager.getGuild(guildName);

        if (guild == null) {
            lang.sendMessage(sender, "common.error.guild_not_found", "guild", guildName);
            return true;
        }

        // Only a true result from disbandGuild triggers the server-wide broadcast; a false result
        // sends confirm_failed to the sender alone.
        if (manager.disbandGuild(guildName)) {
            // The broadcast text is requested without a player, then its '&' color codes are
            // translated before broadcasting.
            String msg = lang.getPlayerMessage(null, "notify.guild_disbanded_broadcast", "guild", guildName);
            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', msg));
            lang.sendMessage(sender, "success.guild_disbanded", "guild", guildName);
        } else {
            lang.sendMessage(sender, "common.error.confirm_failed");
        }

        return true;
    }

    private boolean handleTag(CommandSender sender, String[] args) {
        // Four arguments are required for every action, so even "tag <guild> list" needs a fourth
        // token, which the list branch ignores.
        if (args.length < 4) {
            lang.sendMessage(sender, "help.admin_tag");
            return true;
        }

        String guildName = args[1];
        CGuild guild = manager.getGuild(guildName);

        if (guild == null) {
            lang.sendMessage(sender, "common.error.guild_not_found", "guild", guildName);
            return true;
        }

        String action = args[2].toLowerCase();
        String tag = args[3];

        switch (action) {
            case "add":
                // Adding a tag the guild already has is refused, so the list holds no duplicates
                // added through this command.
                if (guild.getTags().contains(tag)) {
                    lang.sendMessage(sender, "common.error.name_taken", "name", tag);
                    return true;
                }
                guild.getTags().add(tag);
                manager.saveGuild(guild);
                lang.sendMessage(sender, "success.group_updated");
                break;

            case "remove":
                if (!guild.getTags().contains(tag)) {
                    // An existing message key is reused here, with fixed text in the placeholder.
                    lang.sendMessage(sender, "common.error.player_not_found", "player", "标签不存在");
                    return true;
                }
                guild.getTags().remove(tag);
                manager.saveGuild(guild);
                lang.sendMessage(sender, "success.group_updated");
                break;

            case "list":
                List<String> tags = guild.getTags();
                // An empty tag list reuses the no-members message key.
                if (tags.isEmpty()) {
                    lang.sendMessage(sender, "info.no_members");
                } else {
                    sender.sendMessage("§6" + guildName + " §7's tag(s)': §f" + String.join(", ", tags));
                }
                break;

            default:
                lang.sendMessage(sender, "common.error.player_not_found", "player", "Invalid operation: " + action);
                return true;
        }

        return true;
    }

    private boolean handlePrefix(CommandSender sender, String[] args) {
        // As with tags, four arguments are required for every action, including list.
        if (args.length < 4) {
            lang.sendMessage(sender, "help.admin_prefix");
            return true;
        }

        String guildName = args[1];
        CGuild guild = manager.getGuild(guildName);

        if (guild == null) {
            lang.sendMessage(sender, "common.error.guild_not_found", "guild", guildName);
            return true;
        }

        String action = args[2].toLowerCase();
        String prefixName = args[3];

        switch (action) {
            case "add":
                // Only names known to the manager's prefix configs can be added; adding a name
                // already in the list saves nothing but still reports success.
                GuildManager.PrefixConfig addConfig = manager.getPrefixConfig(prefixName);
                if (addConfig == null) {
                    lang.sendMessage(sender, "common.error.player_not_found", "player", "前缀不存在");
                    return true;
                }
                if (!guild.getGuildPrefixes().contains(prefixName)) {
                    guild.getGuildPrefixes().add(prefixName);
                    manager.saveGuild(guild);
                }
                lang.sendMessage(sender, "success.group_updated");
                break;

            case "remove":
                // Removing a name the guild does not have changes nothing and skips the save, yet
                // the same success message is sent.
                if (guild.getGuildPrefixes().remove(prefixName)) {
                    manager.saveGuild(guild);
                }
                lang.sendMessage(sender, "success.group_updated");
                break;

            case "select":
                // Selection is checked only against the global prefix configs, not against this
                // guild's own prefix list.
                GuildManager.PrefixConfig selectConfig = manager.getPrefixConfig(prefixName);
                if (selectConfig == null) {
                    lang.sendMessage(sender, "common.error.player_not_found", "player", "前缀不存在");
                    return true;
                }
                guild.setSelectedPrefix(prefixName);
                manager.saveGuild(guild);
                // The success message shows the config's display value rather than the prefix name
                // that was typed.
                lang.sendMessage(sender, "success.prefix_selected", "prefix", selectConfig.display);
                break;

            case "list":
                // The list action shows only the selected prefix, with fixed text when it is
                // empty.
                sender.sendMessage("§6" + guildName + " §7当前前缀: §f" +
                        (guild.getSelectedPrefix().isEmpty() ? "无" : guild.getSelectedPrefix()));
                break;

            default:
                lang.sendMessage(sender, "common.error.player_not_found", "player", "未知操作: " + action);
                return true;
        }

        return true;
    }

    /**
     * Configuration is reloaded first, then in-memory guilds are written out before loadAllGuilds
     * reads the data back.
     */
    private boolean handleReload(CommandSender sender) {
        try {
            long startTime = System.currentTimeMillis();

            // 重新加载配置文件
            plugin.reloadConfig();
            manager.loadConfig();
            lang.reload();

            // 保存所有内存数据到文件
            manager.saveAllGuilds();

            // 重新加载所有工会数据
            manager.loadAllGuilds();

            // The elapsed time covers every step above, and the guild count is read after the data
            // reload.
            long elapsed = System.currentTimeMillis() - startTime;

            sender.sendMessage("§a═══════════════════════════════");
            lang.sendMessage(sender, "success.reload_success",
                    "count", manager.getGuildCount(),
                    "time", elapsed);
            sender.sendMessage("§a═══════════════════════════════");

            plugin.getLogger().info("CGuild 已由 " + sender.getName() + " 重载，共 " + manager.getGuildCount() + " 个工会");

            return true;
        } catch (Exception e) {
            sender.sendMessage("§c═══════════════════════════════");
            sender.sendMessage("§c✗ 重载失败！请检查控制台错误信息");
            sender.sendMessage("§c错误: " + e.getMessage());
            sender.sendMessage("§c═══════════════════════════════");
            plugin.getLogger().severe("CGuild 重载失败: " + e.getMessage());
            e.printStackTrace();
            return true;
        }
    }
}
