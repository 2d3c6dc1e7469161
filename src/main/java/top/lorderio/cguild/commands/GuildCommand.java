/*
 * Handles the player-only /guild command. onCommand lowercases the first argument and hands off to
 * one handler per subcommand, and each handler checks membership, leadership or guild permissions
 * through GuildManager before it changes a CGuild and saves it with saveGuild. Create, disband,
 * transfer and group delete do not act at once: they store a callback with addConfirm, and that
 * callback runs only when the same player later sends confirm, which fetches it with getConfirm.
 * Invites also take two steps: invite records a pending invite through sendInvite, and accept or
 * deny settles it. Most replies are LanguageManager keys, and the chat toggle state lives in a map
 * held by the plugin.
 */
package top.lorderio.cguild.commands;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import top.lorderio.cguild.CGuild;
import top.lorderio.cguild.CGuildPlugin;
import top.lorderio.cguild.Group;
import top.lorderio.cguild.GuildManager;
import top.lorderio.cguild.utils.LanguageManager;
import top.lorderio.cguild.utils.Validator;

/**
 * 公会命令处理类
 */
public class GuildCommand implements CommandExecutor {
    
    private final CGuildPlugin plugin;
    private final GuildManager manager;
    private final LanguageManager lang;
    
    /**
     * The manager and language helpers are fetched once, here, so the plugin must already return
     * both when this executor is built; the handlers never look them up again.
     */
    public GuildCommand(CGuildPlugin plugin) {
        this.plugin = plugin;
        this.manager = plugin.getGuildManager();
        this.lang = plugin.getLanguageManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every handler below casts to Player and uses its UUID and permissions, so other senders
        // get a fixed reply. Returning true stops Bukkit from also printing the usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command");
            return true;
        }
        
        Player player = (Player) sender;
        
        // A bare /guild shows the help list instead of failing.
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }
        
        // Only the subcommand is lowercased, so "Create" and "CREATE" both match. Later arguments
        // keep their case, which matters because group names are compared with equals and
        // containsKey.
        String subCmd = args[0].toLowerCase();
        
        // Every handler returns true, so Bukkit's usage message never appears. Unknown subcommands
        // land on the default branch and show help, as "help" does.
        switch (subCmd) {
            case "c":
            case "create":
                return handleCreate(player, args);
                
            case "confirm":
                return handleConfirm(player);
                
            case "accept":
                return handleAccept(player);
                
            case "deny":
                return handleDeny(player);
                
            case "d":
            case "disband":
                return handleDisband(player);
                
            case "transfer":
                return handleTransfer(player, args);
                
            case "invite":
                return handleInvite(player, args);
                
            case "kick":
                return handleKick(player, args);
                
            case "setgroup":
                return handleSetGroup(player, args);
                
            case "rename":
                return handleRename(player, args);
                
            case "color":
                return handleColor(player, args);
                
            case "info":
                return handleInfo(player);
                
            case "member":
            case "members":
                return handleMembers(player);
                
            case "list":
                return handleList(player, args);
                
            case "group":
                return handleGroup(player, args);
                
            case "prefix":
                return handlePrefix(player, args);
                
            case "chat":
                return handleChat(player, args);
                
            case "help":
            default:
                sendHelp(player);
                return true;
        }
    }
    
    /**
     * 发送公会命令帮助
     */
    private void sendHelp(Player player) {
        // Sends the help lines as language keys in a fixed order, one message per subcommand.
        lang.sendMessage(player, "help.title");
        lang.sendMessage(player, "help.create");
        lang.sendMessage(player, "help.confirm");
        lang.sendMessage(player, "help.disband");
        lang.sendMessage(player, "help.transfer");
        lang.sendMessage(player, "help.invite");
        lang.sendMessage(player, "help.kick");
        lang.sendMessage(player, "help.rename");
        lang.sendMessage(player, "help.color");
        lang.sendMessage(player, "help.group");
        lang.sendMessage(player, "help.setgroup");
        lang.sendMessage(player, "help.prefix");
        lang.sendMessage(player, "help.members");
        lang.sendMessage(player, "help.info");
        lang.sendMessage(player, "help.list");
        lang.sendMessage(player, "help.chat");
        lang.sendMessage(player, "help.help");
    }
    
    /**
     * 发送权限组帮助
     */
    private void sendGroupHelp(Player player) {
        lang.sendMessage(player, "help.group_title");
        lang.sendMessage(player, "help.group_set");
        lang.sendMessage(player, "help.group_create");
        lang.sendMessage(player, "help.group_delete");
        lang.sendMessage(player, "help.group_info");
        lang.sendMessage(player, "help.group_list");
        // These flag descriptions are literal strings, so they show in the same text whatever the
        // player's language.
        player.sendMessage("§7/guide group set §f<group name>§7 - set permission group properties");
        player.sendMessage("§7§f-n<New Name>§7 - Rename Group");
        player.sendMessage("§7§f-d<Display Name>§7 - Set Display Name");
        player.sendMessage("§7§f-c<Color>§7 - Set Display Color");
        player.sendMessage("§7§f-p<permissions><true | false>§7 - Set permissions");
        player.sendMessage("§7§f-w<weight>§7 - Set weight (cannot be>=weight of one's own group)");
    }
    
    // ==================== 公会操作 ====================
    
    /**
     * 处理 create 命令
     */
    private boolean handleCreate(Player player, String[] args) {
        // This node is a plain server permission, checked on the player, not a guild-group
        // permission.
        if (!player.hasPermission("cguild.create")) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        // A player can belong to one guild, so anyone already in one is refused before the name is
        // looked at.
        if (manager.isInGuild(player)) {
            lang.sendMessage(player, "common.error.already_in_guild");
            return true;
        }
        
        // A missing name is reported with the same key as an invalid one.
        if (args.length < 2) {
            lang.sendMessage(player, "common.error.invalid_name");
            return true;
        }
        
        String guildName = args[1];
        
        if (!Validator.isValidName(guildName)) {
            lang.sendMessage(player, "common.error.invalid_name");
            return true;
        }
        
        // The name must not already be used by a guild, as seen by getGuild at request time.
        if (manager.getGuild(guildName) != null) {
            lang.sendMessage(player, "common.error.name_taken", "name", guildName);
            return true;
        }
        
        // 设置确认回调
        // The guild is created only when the player runs confirm. The checks above run when the
        // request is made. The callback itself only calls createGuild.
        manager.addConfirm(player, () -> {
            // The result of createGuild decides both the message and the value handed back to
            // handleConfirm.
            if (manager.createGuild(player, guildName)) {
                lang.sendMessage(player, "success.guild_created", "guild", guildName);
                return true;
            }
            lang.sendMessage(player, "common.error.confirm_failed");
            return false;
        });
        
        lang.sendMessage(player, "common.error.confirm_required");
        return true;
    }
    
    /**
     * 处理 confirm 命令
     */
    private boolean handleConfirm(Player player) {
        // Checks that a callback is waiting before fetching it, so action is not null when execute
        // is called below.
        if (!manager.hasConfirm(player)) {
            lang.sendMessage(player, "common.error.no_confirm");
            return true;
        }
        
        GuildManager.ConfirmAction action = manager.getConfirm(player);
        // On success the callback has already sent its own message, so nothing more is said here.
        if (action.execute()) {
            return true;
        }
        
        // A false result from any stored callback ends in this generic failure message.
        lang.sendMessage(player, "common.error.confirm_failed");
        return true;
    }
    
    /**
     * 处理 disband 命令
     */
    private boolean handleDisband(Player player) {
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) {
            lang.sendMessage(player, "common.error.not_in_guild");
            return true;
        }
        
        // Only the leader may disband. Members with guild permissions are not accepted here.
        if (!guild.isLeader(player.getUniqueId())) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        // The name is read now, so the callback disbands this guild by name when the player
        // confirms.
        final String guildName = guild.getGuildName();
        
        // 设置确认回调
        manager.addConfirm(player, () -> {
            // The broadcast is sent only when disbandGuild reports success.
            if (manager.disbandGuild(guildName)) {
                // 广播解散消息
                String msg = lang.getPlayerMessage(player, "notify.guild_disbanded_broadcast", "guild", guildName);
                Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', msg));
                return true;
            }
            return false;
        });
        
        lang.sendMessage(player, "common.error.confirm_required");
        return true;
    }
    
    /**
     * 处理 transfer 命令
     */
    private boolean handleTransfer(Player player, String[] args) {
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) {
            lang.sendMessage(player, "common.error.not_in_guild");
            return true;
        }
        
        // Only the current leader can hand over the guild.
        if (!guild.isLeader(player.getUniqueId())) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        // An empty player name fills the placeholder when no target was given.
        if (args.length < 2) {
            lang.sendMessage(player, "common.error.player_not_found", "player", "");
            return true;
        }
        
        // Bukkit.getPlayer finds online players only, so the new leader must be online when the
        // request is made.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            lang.sendMessage(player, "common.error.player_not_found", "player", args[1]);
            return true;
        }
        
        // The new leader must already be a member of this guild.
        if (!guild.isMember(target.getUniqueId())) {
            lang.sendMessage(player, "common.error.target_not_in_guild");
            return true;
        }
        
        final String guildName = guild.getGuildName();
        // The UUID is kept apart from the Player so the callback sets leadership by UUID.
        final UUID targetUUID = target.getUniqueId();
        
        // 设置确认回调
        manager.addConfirm(player, () -> {
            // 转移前任会长权限
            guild.setLeaderUUID(targetUUID);
            // Setting the leader UUID first and then swapping groups leaves the old leader in the
            // default group and the new one in the leader group. Example: leader A and member B;
            // after confirm B is leader in LEADER_GROUP and A sits in DEFAULT_GROUP.
            guild.setPlayerGroup(player.getUniqueId(), CGuild.DEFAULT_GROUP);
            guild.setPlayerGroup(targetUUID, CGuild.LEADER_GROUP);
            // One save after all three changes stores leader and groups together.
            manager.saveGuild(guild);
            
            // 广播转交消息
            String msg = lang.getPlayerMessage(player, "notify.guild_transfer_broadcast", 
                "player", target.getName(), "guild", guildName);
            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', msg));
            return true;
        });
        
        lang.sendMessage(player, "common.error.confirm_required");
        return true;
    }
    
    /**
     * 处理 invite 命令
     */
    private boolean handleInvite(Player player, String[] args) {
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) {
            lang.sendMessage(player, "common.error.not_in_guild");
            return true;
        }
        
        // Access is granted either by the guild permission inguild.invite as judged by
        // hasGuildPerm, or by being the leader. The same pattern gates kick, setgroup, rename,
        // group, prefix selection and chat.
        if (!manager.hasGuildPerm(player, "inguild.invite") && !guild.isLeader(player.getUniqueId())) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        if (args.length < 2) {
            lang.sendMessage(player, "common.error.player_not_found", "player", "");
            return true;
        }
        
        // Invites go only to online players, found by the typed name.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            lang.sendMessage(player, "common.error.player_not_found", "player", args[1]);
            return true;
        }
        
        if (target.equals(player)) {
            lang.sendMessage(player, "common.error.cannot_self");
            return true;
        }
        
        // 检查目标玩家是否已在公会中
        if (manager.isInGuild(target)) {
            lang.sendMessage(player, "common.error.target_in_guild");
            return true;
        }
        
        if (guild.isMember(target.getUniqueId())) {
            lang.sendMessage(player, "common.error.target_in_guild");
            return true;
        }
        
        // 检查公会人数上限
        if (guild.getPlayerCount() >= manager.getMaxMembers()) {
            lang.sendMessage(player, "invite.guild_full");
            return true;
        }
        
        // 发送邀请
        if (manager.sendInvite(player, target, guild)) {
            lang.sendMessage(player, "invite.sent", "player", target.getName());
            lang.sendMessage(target, "invite.received", "player", player.getName(), "guild", guild.getGuildName());
            lang.sendMessage(target, "invite.hint");
            return true;
        }
        
        lang.sendMessage(player, "common.error.confirm_failed");
        return true;
    }
    
    /**
     * 处理 kick 命令
     */
    private boolean handleKick(Player player, String[] args) {
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) {
            lang.sendMessage(player, "common.error.not_in_guild");
            return true;
        }
        
        if (!manager.hasGuildPerm(player, "inguild.kick") && !guild.isLeader(player.getUniqueId())) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        if (args.length < 2) {
            lang.sendMessage(player, "common.error.player_not_found", "player", "");
            return true;
        }
        
        // Finds the target's UUID. An online player is matched first by name. Otherwise the
        // guild's stored members are scanned, comparing their last known names without case, so an
        // offline member such as "Steve" can be kicked with "steve".
        UUID targetUUID = null;
        String targetName = args[1];
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            for (UUID uuid : guild.getPlayers().keySet()) {
                // getOfflinePlayer(uuid).getName() can be null for a player the server has no name
                // for, and such members are skipped here.
                String name = Bukkit.getOfflinePlayer(uuid).getName();
                if (name != null && name.equalsIgnoreCase(targetName)) {
                    targetUUID = uuid;
                    break;
                }
            }
        } else {
            targetUUID = target.getUniqueId();
        }
        
        if (targetUUID == null) {
            lang.sendMessage(player, "common.error.player_not_found", "player", targetName);
            return true;
        }
        
        // A member cannot kick themselves.
        if (targetUUID.equals(player.getUniqueId())) {
            lang.sendMessage(player, "common.error.cannot_self");
            return true;
        }
        
        // The leader can never be kicked; leadership must first move with transfer.
        if (targetUUID.equals(guild.getLeaderUUID())) {
            lang.sendMessage(player, "common.error.cannot_kick_leader");
            return true;
        }
        
        // Only the leader, or a member whose group outweighs the target's, can kick.
        if (!manager.isGroupEditable(player, guild.getPlayerGroup(targetUUID))) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        // An online target's real name is used for the message; for an offline target the typed
        // name is shown.
        String kickedName = target != null ? target.getName() : targetName;
        
        // The save and the cache removal happen only if removePlayer reports that the member was
        // removed. The target's entry is dropped from the manager's player-to-guild cache so the
        // cached membership does not outlive the removal.
        if (guild.removePlayer(targetUUID)) {
            manager.saveGuild(guild);
            manager.getPlayerGuildCache().remove(targetUUID);
            lang.sendMessage(player, "success.player_kicked", "player", kickedName);
            
            // Only an online target can be told that they were kicked.
            if (target != null) {
                lang.sendMessage(target, "notify.kicked", "guild", guild.getGuildName());
            }
            return true;
        }
        
        lang.sendMessage(player, "common.error.confirm_failed");
        return true;
    }
    
    /**
     * 处理 setgroup 命令
     */
    private boolean handleSetGroup(Player player, String[] args) {
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) {
            lang.sendMessage(player, "common.error.not_in_guild");
            return true;
        }
        
        if (!manager.hasGuildPerm(player, "inguild.admin") && !guild.isLeader(player.getUniqueId())) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        // The command needs both a player and a group name, as setgroup <player> <group>.
        if (args.length < 3) {
            lang.sendMessage(player, "common.error.player_not_found", "player", "");
            return true;
        }
        
        // Targets are found the same way as in handleKick: online by name first, then offline
        // guild members by last known name without case.
        UUID targetUUID = null;
        String targetName = args[1];
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            for (UUID uuid : guild.getPlayers().keySet()) {
                String name = Bukkit.getOfflinePlayer(uuid).getName();
                if (name != null && name.equalsIgnoreCase(targetName)) {
                    targetUUID = uuid;
                    break;
                }
            }
        } else {
            targetUUID = target.getUniqueId();
        }
        
        if (targetUUID == null) {
            lang.sendMessage(player, "common.error.player_not_found", "player", targetName);
            return true;
        }
        
        // An online player found by name may belong to another guild or none, so membership is
        // checked again here.
        if (!guild.isMember(targetUUID)) {
            lang.sendMessage(player, "common.error.target_not_in_guild");
            return true;
        }
        
        String groupName = args[2];
        // A missing group is reported through the player_not_found key, with the group name in the
        // player slot.
        if (!guild.getGroups().containsKey(groupName)) {
            lang.sendMessage(player, "common.error.player_not_found", "player", groupName);
            return true;
        }
        
        // The leader group is tied to leadership: the leader can only stay in LEADER_GROUP, and
        // the next check keeps everyone else out of it. Leadership therefore changes only through
        // transfer.
        if (targetUUID.equals(guild.getLeaderUUID()) && !groupName.equals(CGuild.LEADER_GROUP)) {
            lang.sendMessage(player, "common.error.cannot_set_leader_group");
            return true;
        }
        
        if (!targetUUID.equals(guild.getLeaderUUID()) && groupName.equals(CGuild.LEADER_GROUP)) {
            lang.sendMessage(player, "common.error.cannot_set_leader_group");
            return true;
        }
        
        // The leader skips this check. Anyone else must pass canManageGroup for both the
        // destination group and the target's current group; a null current group skips the second
        // test.
        if (!guild.isLeader(player.getUniqueId())) {
            String currentGroup = guild.getPlayerGroup(targetUUID);
            if (!guild.canManageGroup(player.getUniqueId(), groupName)
                || (currentGroup != null && !guild.canManageGroup(player.getUniqueId(), currentGroup))) {
                lang.sendMessage(player, "common.error.no_permission");
                return true;
            }
        }
        
        // Save and notification happen only if setPlayerGroup accepts the change. The success
        // message repeats the name as typed.
        if (guild.setPlayerGroup(targetUUID, groupName)) {
            manager.saveGuild(guild);
            lang.sendMessage(player, "success.player_group_set", "player", targetName, "group", groupName);
            
            if (target != null) {
                lang.sendMessage(target, "notify.group_changed", "group", groupName);
            }
            return true;
        }
        
        lang.sendMessage(player, "common.error.confirm_failed");
        return true;
    }
    
    /**
     * 处理 rename 命令
     */
    private boolean handleRename(Player player, String[] args) {
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) {
            lang.sendMessage(player, "common.error.not_in_guild");
            return true;
        }
        
        // Renaming is open to the leader or to members holding inguild.rename.
        if (!manager.hasGuildPerm(player, "inguild.rename") && !guild.isLeader(player.getUniqueId())) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        if (args.length < 2) {
            lang.sendMessage(player, "common.error.invalid_name");
            return true;
        }
        
        String newName = args[1];
        if (!Validator.isValidName(newName)) {
            lang.sendMessage(player, "common.error.invalid_name");
            return true;
        }
        
        // A name already taken is refused unless it equals this guild's own name ignoring case, so
        // the leader can change only the letter case of the current name.
        if (manager.getGuild(newName) != null && !newName.equalsIgnoreCase(guild.getGuildName())) {
            lang.sendMessage(player, "common.error.name_taken", "name", newName);
            return true;
        }
        
        // Only the display name is set; the name that getGuild looks up and that info shows as the
        // name is not touched here.
        guild.setDisplayName(newName);
        manager.saveGuild(guild);
        lang.sendMessage(player, "success.guild_renamed", "name", newName);
        return true;
    }
    
    /**
     * 处理 color 命令
     */
    private boolean handleColor(Player player, String[] args) {
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) {
            lang.sendMessage(player, "common.error.not_in_guild");
            return true;
        }
        
        // Color changes are for the leader only; no guild permission grants them.
        if (!guild.isLeader(player.getUniqueId())) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        if (args.length < 2) {
            lang.sendMessage(player, "color_help");
            return true;
        }
        
        // The name is uppercased to match ChatColor constants and lowercased for the permission
        // node. Example: "Gold" becomes GOLD for valueOf and cguild.color.gold for the check.
        String colorName = args[1].toUpperCase();
        
        if (!player.hasPermission("cguild.color." + colorName.toLowerCase())) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        try {
            // valueOf throws IllegalArgumentException for a name that is not a ChatColor constant;
            // the catch below reports the argument as typed.
            ChatColor color = ChatColor.valueOf(colorName);
            guild.setColor(color);
            manager.saveGuild(guild);
            // color + "" turns the ChatColor into its formatting code string, so the placeholder
            // paints the following text in that color.
            lang.sendMessage(player, "success.guild_color_changed", "color", color + "", "name", colorName);
            return true;
        } catch (IllegalArgumentException e) {
            lang.sendMessage(player, "common.error.invalid_color", "color", args[1]);
            return true;
        }
    }
    
    /**
     * 处理 info 命令
     */
    private boolean handleInfo(Player player) {
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) {
            lang.sendMessage(player, "common.error.not_in_guild");
            return true;
        }
        
        // The leader's name is shown only while they are online; otherwise a fixed literal takes
        // its place.
        Player leader = Bukkit.getPlayer(guild.getLeaderUUID());
        
        // The formatted name fills both the title and the display line, while the name line shows
        // getGuildName.
        lang.sendMessage(player, "info.title", "title", guild.getFormattedName());
        lang.sendMessage(player, "info.guild.name", "name", guild.getGuildName());
        lang.sendMessage(player, "info.guild.display", "display", guild.getFormattedName());
        lang.sendMessage(player, "info.guild.leader", "leader", leader != null ? leader.getName() : "离线");
        lang.sendMessage(player, "info.guild.members", "count", guild.getPlayerCount());
        lang.sendMessage(player, "info.guild.exp", "exp", guild.getExp());
        // getCreateTime is read as epoch milliseconds and formatted in the server's default time
        // zone, for example "2021-03-05 14:07".
        lang.sendMessage(player, "info.guild.created", "time", 
            new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(guild.getCreateTime())));
        // An empty selected prefix is replaced by a fixed literal.
        lang.sendMessage(player, "info.guild.prefix", "prefix", 
            guild.getSelectedPrefix().isEmpty() ? "未选择" : guild.getSelectedPrefix());
        
        return true;
    }
    
    /**
     * 处理 members 命令
     */
    private boolean handleMembers(Player player) {
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) {
            lang.sendMessage(player, "common.error.not_in_guild");
            return true;
        }
        
        lang.sendMessage(player, "info.member_list.title");
        
        // 按权重排序的组
        List<String> sortedGroups = guild.getGroupNames().stream()
            .sorted((a, b) -> Integer.compare(guild.getGroupWeight(b), guild.getGroupWeight(a)))
            .collect(Collectors.toList());
        
        for (String groupName : sortedGroups) {
            Group group = guild.getGroup(groupName);
            List<UUID> members = guild.getPlayersByGroup(groupName);
            
            // Groups with no members are left out entirely, header included.
            if (members.isEmpty()) continue;
            
            player.sendMessage(" ");
            player.sendMessage(group.getFormattedName() + " §7(" + members.size() + "人):");
            
            for (UUID uuid : members) {
                String name = Bukkit.getOfflinePlayer(uuid).getName();
                // Members with no known name are shown with the localized unknown label.
                if (name == null) name = lang.getPlayerMessage(player, "info.member_list.unknown");
                
                // Online status is whether Bukkit.getPlayer finds the UUID at this moment.
                String online = Bukkit.getPlayer(uuid) != null
                    ? lang.getPlayerMessage(player, "info.member_list.online")
                    : lang.getPlayerMessage(player, "info.member_list.offline");
                
                player.sendMessage("  " + online + " §f" + name);
            }
        }
        return true;
    }
    
    /**
     * 处理 list 命令
     */
    private boolean handleList(Player player, String[] args) {
        // Page 1 is the default; any argument that does not parse as an integer stops with
        // invalid_page.
        int page = 1;
        if (args.length >= 2) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                lang.sendMessage(player, "common.error.invalid_page");
                return true;
            }
        }
        
        int pageSize = 10;
        int total = manager.getGuildCount();
        // Pages are rounded up, so 23 guilds at 10 per page give ceil(2.3) = 3 pages.
        int totalPages = (int) Math.ceil((double) total / pageSize);
        
        // Out-of-range pages are clamped. Page 0 becomes 1, and page 5 of 3 becomes 3. With no
        // guilds totalPages is 0, page stays 1 and the empty message follows.
        if (page < 1) page = 1;
        if (page > totalPages && total > 0) page = totalPages;
        
        List<CGuild> guilds = manager.getGuildsPage(page, pageSize);
        
        lang.sendMessage(player, "info.title", "title", lang.getPlayerMessage(player, "help.list"));
        lang.sendMessage(player, "info.page", "page", page, "total", totalPages);
        
        if (guilds.isEmpty()) {
            lang.sendMessage(player, "info.no_guilds");
            return true;
        }
        
        for (CGuild guild : guilds) {
            Player leader = Bukkit.getPlayer(guild.getLeaderUUID());
            String leaderName = leader != null ? leader.getName() : "Offline";
            // A selected prefix is put before the guild name with a space; an empty one adds
            // nothing.
            String prefix = guild.getSelectedPrefix().isEmpty() ? "" : guild.getSelectedPrefix() + " ";
            
            // This line is a literal English string and does not use the language file.
            player.sendMessage("§7" + prefix + guild.getFormattedName() + " §7- Leader: §f" 
                + leaderName + " §7- Total: §f" + guild.getPlayerCount());
        }
        
        // The next-page hint appears only when a later page exists.
        if (page < totalPages) {
            lang.sendMessage(player, "info.next_page", "page", page + 1);
        }
        
        return true;
    }
    
    // ==================== 权限组操作 ====================
    
    /**
     * 处理 group 命令
     */
    private boolean handleGroup(Player player, String[] args) {
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) {
            lang.sendMessage(player, "common.error.not_in_guild");
            return true;
        }
        
        // One gate covers every group subcommand, including info and list; set and delete add a
        // canManageGroup check of their own.
        if (!manager.hasGuildPerm(player, "inguild.group") && !guild.isLeader(player.getUniqueId())) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        // Without an action the group help is shown.
        if (args.length < 2) {
            sendGroupHelp(player);
            return true;
        }
        
        // The action is lowercased, and short aliases such as s, c, d and l map to the same
        // handlers.
        String subCmd = args[1].toLowerCase();
        
        switch (subCmd) {
            case "set":
            case "s":
                return handleGroupSet(player, guild, args);
                
            case "create":
            case "c":
                return handleGroupCreate(player, guild, args);
                
            case "delete":
            case "del":
            case "d":
                return handleGroupDelete(player, guild, args);
                
            case "info":
                return handleGroupInfo(player, guild, args);
                
            case "list":
            case "l":
                return handleGroupList(player, guild);
                
            default:
                sendGroupHelp(player);
                return true;
        }
    }
    
    /**
     * 处理 group set 命令
     */
    private boolean handleGroupSet(Player player, CGuild guild, String[] args) {
        // Expects group set <name> followed by flags, so args[2] is the group name and the flags
        // start at index 3.
        if (args.length < 3) {
            lang.sendMessage(player, "help.group_set");
            return true;
        }
        
        String groupName = args[2];
        if (!guild.getGroups().containsKey(groupName)) {
            lang.sendMessage(player, "common.error.player_not_found", "player", groupName);
            return true;
        }
        
        // The caller must be able to manage the group before any flag is applied.
        if (!guild.canManageGroup(player.getUniqueId(), groupName)) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        // getGroup is checked for null even after containsKey, so a missing object cannot reach
        // the flag loop.
        Group group = guild.getGroup(groupName);
        if (group == null) {
            lang.sendMessage(player, "common.error.player_not_found", "player", groupName);
            return true;
        }
        
        // 解析选项
        for (int i = 3; i < args.length; i++) {
            String opt = args[i];
            if (opt.equalsIgnoreCase("-n") && i + 1 < args.length) {
                i++;
                String newName = args[i];
                if (Validator.isValidName(newName)) {
                    // The new name may not belong to another group; reusing the current name is
                    // allowed.
                    if (guild.getGroups().containsKey(newName) && !newName.equals(groupName)) {
                        lang.sendMessage(player, "common.error.name_taken", "name", newName);
                        return true;
                    }
                    // The built-in leader and member groups keep their names, as they can't be deleted.
                    if (groupName.equals(CGuild.LEADER_GROUP) || groupName.equals(CGuild.DEFAULT_GROUP)) {
                        lang.sendMessage(player, "common.error.no_permission");
                        return true;
                    }
                    // Group names are fixed, so the group is copied under the new name and its
                    // members are moved over before the old one is removed.
                    if (!newName.equals(groupName)
                        && guild.createGroup(newName, group.getDisplayName(), group.getColor(), group.getWeight(), groupName)) {
                        for (UUID uuid : guild.getPlayersByGroup(groupName)) {
                            guild.setPlayerGroup(uuid, newName);
                        }
                        guild.getGroups().remove(groupName);
                        // groupName and group now point to the renamed group, so flags later in
                        // the same command change the new group, not the removed one.
                        groupName = newName;
                        group = guild.getGroup(newName);
                    }
                    lang.sendMessage(player, "success.group_updated");
                } else {
                    lang.sendMessage(player, "common.error.invalid_name");
                }
            } else if (opt.equalsIgnoreCase("-d") && i + 1 < args.length) {
                i++;
                group.setDisplayName(args[i]);
                lang.sendMessage(player, "success.group_updated");
            } else if (opt.equalsIgnoreCase("-c") && i + 1 < args.length) {
                try {
                    i++;
                    // The value is uppercased to match ChatColor constants; a bad name is reported
                    // and the loop goes on to the next flag.
                    ChatColor color = ChatColor.valueOf(args[i].toUpperCase());
                    group.setColor(color);
                    lang.sendMessage(player, "success.group_updated");
                } catch (IllegalArgumentException e) {
                    lang.sendMessage(player, "common.error.invalid_color", "color", args[i]);
                }
            } else if (opt.equalsIgnoreCase("-p") && i + 2 < args.length) {
                i++;
                String perm = args[i];
                i++;
                // Boolean.parseBoolean gives true only for "true" in any case; "yes" or "1" set
                // the permission to false.
                boolean value = Boolean.parseBoolean(args[i]);
                
                // inguild.admin may only be set on the leader group. Setting it on any other group
                // stops the command, and no later flags are applied.
                if (perm.equals("inguild.admin") && !group.getName().equals(CGuild.LEADER_GROUP)) {
                    lang.sendMessage(player, "common.error.no_permission");
                    return true;
                }
                
                group.setPerm(perm, value);
                lang.sendMessage(player, "success.group_updated");
            } else if (opt.equalsIgnoreCase("-w") && i + 1 < args.length) {
                try {
                    i++;
                    int weight = Integer.parseInt(args[i]);
                    // Weights must lie from 0 to 100 inclusive. Values outside that range stop the
                    // command, reported with the invalid_name key.
                    if (weight < 0 || weight > 100) {
                        lang.sendMessage(player, "common.error.invalid_name");
                        return true;
                    }
                    
                    String playerGroup = guild.getPlayerGroup(player.getUniqueId());
                    int playerWeight = guild.getGroupWeight(playerGroup);
                    // Non-leaders may only set a weight strictly below their own group's weight.
                    // Example: in a group of weight 50, 49 is accepted and 50 is refused. The
                    // leader may set any value in range.
                    if (weight < playerWeight || guild.isLeader(player.getUniqueId())) {
                        group.setWeight(weight);
                        lang.sendMessage(player, "success.group_updated");
                    } else {
                        lang.sendMessage(player, "common.error.no_permission");
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric weight is reported with the invalid_page key, and the loop
                    // carries on.
                    lang.sendMessage(player, "common.error.invalid_page");
                }
            }
        }
        
        // All flag changes are saved together once the loop has finished.
        manager.saveGuild(guild);
        return true;
    }
    
    /**
     * 处理 group create 命令
     */
    private boolean handleGroupCreate(Player player, CGuild guild, String[] args) {
        // Needs group create <name> <display> <color> <weight>, six arguments counting "group" and
        // "create"; -i <source> may follow.
        if (args.length < 6) {
            lang.sendMessage(player, "help.group_create");
            return true;
        }
        
        String groupName = args[2];
        // Duplicate names are caught before the name format is checked.
        if (guild.getGroups().containsKey(groupName)) {
            lang.sendMessage(player, "common.error.name_taken", "name", groupName);
            return true;
        }
        
        if (!Validator.isValidName(groupName)) {
            lang.sendMessage(player, "common.error.invalid_name");
            return true;
        }
        
        String displayName = args[3];
        String colorName = args[4];
        
        int weight;
        try {
            weight = Integer.parseInt(args[5]);
        } catch (NumberFormatException e) {
            lang.sendMessage(player, "common.error.invalid_page");
            return true;
        }
        
        String playerGroup = guild.getPlayerGroup(player.getUniqueId());
        int playerWeight = guild.getGroupWeight(playerGroup);
        // The weight rule matches the -w flag: non-leaders must pick a weight below their own
        // group's.
        if (weight >= playerWeight && !guild.isLeader(player.getUniqueId())) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        ChatColor color;
        try {
            // The color is uppercased for ChatColor.valueOf, and an unknown name ends the command.
            color = ChatColor.valueOf(colorName.toUpperCase());
        } catch (IllegalArgumentException e) {
            lang.sendMessage(player, "common.error.invalid_color", "color", colorName);
            return true;
        }
        
        String copyFrom = null;
        // Only the first -i flag counts, thanks to the break. Other arguments are ignored, and a
        // source group that does not exist ends the command.
        for (int i = 6; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-i") && i + 1 < args.length) {
                i++;
                copyFrom = args[i];
                if (!guild.getGroups().containsKey(copyFrom)) {
                    lang.sendMessage(player, "common.error.player_not_found", "player", copyFrom);
                    return true;
                }
                break;
            }
        }
        
        // copyFrom stays null when no -i was given, and createGroup's result decides between
        // success and the generic failure.
        if (guild.createGroup(groupName, displayName, color, weight, copyFrom)) {
            manager.saveGuild(guild);
            lang.sendMessage(player, "success.group_created", "group", groupName);
            player.sendMessage("§cWeight must be between 0 and 99, or this group has been created");
            return true;
        }
        
        lang.sendMessage(player, "common.error.confirm_failed");
        return true;
    }
    
    /**
     * 处理 group delete 命令
     */
    private boolean handleGroupDelete(Player player, CGuild guild, String[] args) {
        if (args.length < 3) {
            lang.sendMessage(player, "help.group_delete");
            return true;
        }
        
        final String groupName = args[2];
        if (!guild.getGroups().containsKey(groupName)) {
            lang.sendMessage(player, "common.error.player_not_found", "player", groupName);
            return true;
        }
        
        // The built-in leader and member groups cannot be deleted.
        if (groupName.equals(CGuild.LEADER_GROUP) || groupName.equals(CGuild.DEFAULT_GROUP)) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        // Permission is checked now; the deletion itself waits for confirm.
        if (!guild.canManageGroup(player.getUniqueId(), groupName)) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        manager.addConfirm(player, () -> {
            // The lambda holds this guild object and group name, so confirm deletes exactly what
            // was asked for. A false result from deleteGroup sends the failure message here.
            if (guild.deleteGroup(groupName)) {
                manager.saveGuild(guild);
                lang.sendMessage(player, "success.group_deleted", "group", groupName);
                return true;
            }
            lang.sendMessage(player, "common.error.confirm_failed");
            return false;
        });
        
        lang.sendMessage(player, "common.error.confirm_required");
        return true;
    }
    
    /**
     * 处理 group info 命令
     */
    private boolean handleGroupInfo(Player player, CGuild guild, String[] args) {
        if (args.length < 3) {
            lang.sendMessage(player, "help.group_info");
            return true;
        }
        
        String groupName = args[2];
        // No canManageGroup check applies, so anyone who passed the group gate in handleGroup can
        // view any group.
        Group group = guild.getGroup(groupName);
        if (group == null) {
            lang.sendMessage(player, "common.error.player_not_found", "player", groupName);
            return true;
        }
        
        lang.sendMessage(player, "info.group.title");
        lang.sendMessage(player, "info.group.name", "name", group.getName());
        lang.sendMessage(player, "info.group.display", "display", group.getFormattedName());
        lang.sendMessage(player, "info.group.weight", "weight", group.getWeight());
        // The member count is worked out live from getPlayersByGroup.
        lang.sendMessage(player, "info.group.members", "count", guild.getPlayersByGroup(groupName).size());
        
        player.sendMessage(lang.getPlayerMessage(player, "info.group.perms"));
        Map<String, Boolean> perms = group.getPerms();
        if (perms.isEmpty()) {
            lang.sendMessage(player, "info.group.no_perms");
        } else {
            for (Map.Entry<String, Boolean> entry : perms.entrySet()) {
                // Each permission is shown with a green tick when true or a red cross when false,
                // inside the localized perm_status line.
                String status = entry.getValue() ? "§a✔" : "§c✘";
                player.sendMessage(lang.getPlayerMessage(player, "info.group.perm_status", 
                    "status", status, "perm", entry.getKey()));
            }
        }
        return true;
    }
    
    /**
     * 处理 group list 命令
     */
    private boolean handleGroupList(Player player, CGuild guild) {
        lang.sendMessage(player, "info.title", "title", lang.getPlayerMessage(player, "help.group_list"));
        
        // Uses the same weight-descending order as the members list.
        List<String> sorted = guild.getGroupNames().stream()
            .sorted((a, b) -> Integer.compare(guild.getGroupWeight(b), guild.getGroupWeight(a)))
            .collect(Collectors.toList());
        
        for (String name : sorted) {
            Group group = guild.getGroup(name);
            int members = guild.getPlayersByGroup(name).size();
            // An arrow marks the group the caller belongs to.
            String current = name.equals(guild.getPlayerGroup(player.getUniqueId())) 
                ? " §7←" : "";
            
            // This line is a literal English string and does not use the language file.
            player.sendMessage(" §f" + name + " (Display as:" + group.getFormattedName() + 
                ") §7(Weight: " + group.getWeight() + ", member: " + members + ")" + current);
        }
        return true;
    }
    
    // ==================== 邀请系统 ====================
    
    /**
     * 处理 accept 命令
     */
    private boolean handleAccept(Player player) {
        // Players already in a guild cannot accept, even with an invite pending.
        if (manager.isInGuild(player)) {
            lang.sendMessage(player, "common.error.already_in_guild");
            return true;
        }
        
        if (!manager.hasPendingInvite(player)) {
            lang.sendMessage(player, "invite.no_pending");
            return true;
        }
        
        // The null check covers a gap between hasPendingInvite and getPendingInvite.
        GuildManager.GuildInvite invite = manager.getPendingInvite(player);
        if (invite == null) {
            lang.sendMessage(player, "invite.no_pending");
            return true;
        }
        
        // The guild is looked up by name at accept time. If it no longer exists, denyInvite clears
        // the invite so it cannot be accepted later.
        CGuild guild = manager.getGuild(invite.getGuildName());
        if (guild == null) {
            lang.sendMessage(player, "common.error.guild_not_found", "guild", invite.getGuildName());
            manager.denyInvite(player);
            return true;
        }
        
        // Capacity is checked again because the guild may have filled since the invite went out; a
        // full guild also clears the invite.
        if (guild.getPlayerCount() >= manager.getMaxMembers()) {
            lang.sendMessage(player, "invite.guild_full");
            manager.denyInvite(player);
            return true;
        }
        
        if (manager.acceptInvite(player)) {
            lang.sendMessage(player, "invite.accepted", "guild", guild.getGuildName());
            
            // The inviter is told only if online.
            Player inviter = Bukkit.getPlayer(invite.getInviterUUID());
            if (inviter != null && inviter.isOnline()) {
                lang.sendMessage(inviter, "invite.accepted_notify", "player", player.getName(), "guild", guild.getGuildName());
            }
            
            // Runs after acceptInvite, so the member list may already hold the joiner. The joiner
            // and the inviter are skipped so neither gets a second message.
            for (UUID uuid : guild.getPlayers().keySet()) {
                if (!uuid.equals(player.getUniqueId()) && !uuid.equals(invite.getInviterUUID())) {
                    Player member = Bukkit.getPlayer(uuid);
                    if (member != null && member.isOnline()) {
                        lang.sendMessage(member, "invite.member_joined", "player", player.getName(), "guild", guild.getGuildName());
                    }
                }
            }
            return true;
        }
        
        lang.sendMessage(player, "common.error.confirm_failed");
        return true;
    }
    
    /**
     * 处理 deny 命令
     */
    private boolean handleDeny(Player player) {
        if (!manager.hasPendingInvite(player)) {
            lang.sendMessage(player, "invite.no_pending");
            return true;
        }
        
        // The invite is read before denyInvite so its guild name and inviter are still at hand for
        // the messages.
        GuildManager.GuildInvite invite = manager.getPendingInvite(player);
        if (invite == null) {
            lang.sendMessage(player, "invite.no_pending");
            return true;
        }
        
        String guildName = invite.getGuildName();
        
        // Both messages are sent only if denyInvite reports success.
        if (manager.denyInvite(player)) {
            lang.sendMessage(player, "invite.denied", "guild", guildName);
            
            Player inviter = Bukkit.getPlayer(invite.getInviterUUID());
            if (inviter != null && inviter.isOnline()) {
                lang.sendMessage(inviter, "invite.denied_notify", "player", player.getName(), "guild", guildName);
            }
            return true;
        }
        
        lang.sendMessage(player, "common.error.confirm_failed");
        return true;
    }
    
    // ==================== 称号系统 ====================
    
    /**
     * 处理 prefix 命令
     */
    private boolean handlePrefix(Player player, String[] args) {
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) {
            lang.sendMessage(player, "common.error.not_in_guild");
            return true;
        }
        
        // "-s" as the first argument switches to selection; anything else shows the list.
        if (args.length >= 2 && args[1].equalsIgnoreCase("-s")) {
            return handlePrefixSelect(player, guild, args);
        }
        
        lang.sendMessage(player, "info.prefix_list.title");
        
        for (String prefixName : manager.getAvailablePrefixNames()) {
            GuildManager.PrefixConfig config = manager.getPrefixConfig(prefixName);
            
            // A prefix shows as usable only when its permission is empty or held and the player is
            // the leader, the same rule handlePrefixSelect applies.
            String canUse = (config.permission.isEmpty() || player.hasPermission(config.permission)) 
                && guild.isLeader(player.getUniqueId()) 
                ? lang.getPlayerMessage(player, "info.prefix_list.can_use")
                : lang.getPlayerMessage(player, "info.prefix_list.cannot_use");
            
            // The selected marker appears on the prefix whose name matches the guild's stored
            // choice.
            String selected = (guild.getSelectedPrefix() != null && guild.getSelectedPrefix().equals(prefixName))
                ? lang.getPlayerMessage(player, "info.prefix_list.selected")
                : "";
            
            // Each prefix's display text has its & codes turned into colors.
            player.sendMessage(" " + canUse + " §f" + prefixName + " §7- "
                + ChatColor.translateAlternateColorCodes('&', config.display) + selected);
        }
        
        lang.sendMessage(player, "info.prefix_list.select_hint");
        return true;
    }
    
    /**
     * 处理 prefix -s 命令
     */
    private boolean handlePrefixSelect(Player player, CGuild guild, String[] args) {
        if (args.length < 3) {
            lang.sendMessage(player, "info.prefix_list.select_hint");
            return true;
        }
        
        // Passing this gate is not enough, because the check further down also requires
        // leadership.
        if (!manager.hasGuildPerm(player, "inguild.prefix") && !guild.isLeader(player.getUniqueId())) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        String prefixName = args[2];
        // An unknown prefix name gives a null config and is reported with the player_not_found
        // key.
        GuildManager.PrefixConfig config = manager.getPrefixConfig(prefixName);
        
        if (config == null) {
            lang.sendMessage(player, "common.error.player_not_found", "player", prefixName);
            return true;
        }
        
        // Needs the prefix's permission when one is set, plus leadership. Example: a prefix with
        // an empty permission can be chosen by any leader.
        if ((!config.permission.isEmpty() && !player.hasPermission(config.permission)) 
            || !guild.isLeader(player.getUniqueId())) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        guild.setSelectedPrefix(prefixName);
        manager.saveGuild(guild);
        lang.sendMessage(player, "success.prefix_selected", "prefix", config.display);
        return true;
    }
    
    // ==================== 聊天系统 ====================
    
    /**
     * 处理 chat 命令
     */
    private boolean handleChat(Player player, String[] args) {
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) {
            lang.sendMessage(player, "common.error.not_in_guild");
            return true;
        }
        
        if (!manager.hasGuildPerm(player, "inguild.chat") && !guild.isLeader(player.getUniqueId())) {
            lang.sendMessage(player, "common.error.no_permission");
            return true;
        }
        
        // With no text the command toggles the player's entry in the plugin's chat-mode map. A
        // missing entry counts as false, so the first use turns it on, and the reply key follows
        // the new state.
        if (args.length < 2) {
            boolean inGuildChat = plugin.getGuildChatMode().getOrDefault(player.getUniqueId(), false);
            plugin.getGuildChatMode().put(player.getUniqueId(), !inGuildChat);
            lang.sendMessage(player, inGuildChat ? "chat.toggled_off" : "chat.toggled_on");
            return true;
        }
        
        // Joins every argument after "chat" with single spaces, so "/guild chat hi all" sends "hi
        // all".
        StringBuilder message = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            if (i > 1) message.append(" ");
            message.append(args[i]);
        }
        String fullMessage = message.toString();
        
        String playerGroupName = guild.getPlayerGroup(player.getUniqueId());
        Group playerGroup = guild.getGroup(playerGroupName);
        // If the group cannot be found, a fixed literal label is used.
        String groupDisplay = playerGroup != null ? playerGroup.getFormattedName() : "§7Member";
        
        String format = "§2Guild §7>> " + groupDisplay + " §f" + player.getName() + "§7: §f" + fullMessage;
        // The line goes to each online member, the sender included. & codes anywhere in it, the
        // typed text too, are turned into colors.
        for (UUID uuid : guild.getPlayers().keySet()) {
            Player member = Bukkit.getPlayer(uuid);
            if (member != null && member.isOnline()) {
                member.sendMessage(ChatColor.translateAlternateColorCodes('&', format));
            }
        }
        return true;
    }
}
