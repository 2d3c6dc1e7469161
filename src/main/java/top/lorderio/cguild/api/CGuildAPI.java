/*
 * Offers other plugins a query facade over the guild manager. Methods that take a player or guild
 * name return null, an empty string, an empty list or -1 when the player is null or has no guild,
 * and otherwise read from the cached guild objects. Player queries go from player to guild through
 * the membership cache, then from guild to group; name queries look guilds up case-insensitively.
 * Prefix methods combine a guild's selected prefix name with that prefix's configured display
 * text. GuildInfoDTO bundles one player's guild fields into a single snapshot for callers that
 * want several at once.
 */
package top.lorderio.cguild.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

import top.lorderio.cguild.CGuild;
import top.lorderio.cguild.CGuildPlugin;
import top.lorderio.cguild.Group;
import top.lorderio.cguild.GuildManager;

public class CGuildAPI {

    private final CGuildPlugin plugin;
    private final GuildManager manager;
    /**
     * Created lazily by getInstance, and nothing in this class resets it.
     */
    private static CGuildAPI instance;

    /**
     * Captures the plugin and its guild manager once, so getInstance must not be called before
     * both exist.
     */
    private CGuildAPI() {
        this.plugin = CGuildPlugin.getInstance();
        this.manager = plugin.getGuildManager();
    }

    public static CGuildAPI getInstance() {
        if (instance == null) {
            instance = new CGuildAPI();
        }
        return instance;
    }

    /**
     * 获取玩家的工会名称
     * @param player 目标玩家
     * @return 工会名称，未加入工会返回null
     */
    public String getGuildName(Player player) {
        if (player == null) return null;
        CGuild guild = manager.getPlayerGuild(player);
        return guild != null ? guild.getGuildName() : null;
    }

    /**
     * 获取玩家的工会显示名称（带颜色）
     * @param player 目标玩家
     * @return 工会显示名称，未加入工会返回null
     */
    public String getGuildDisplayName(Player player) {
        if (player == null) return null;
        CGuild guild = manager.getPlayerGuild(player);
        return guild != null ? guild.getFormattedName() : null;
    }

    /**
     * 获取玩家的工会对象
     * @param player 目标玩家
     * @return 工会对象，未加入返回null
     */
    public CGuild getGuild(Player player) {
        if (player == null) return null;
        return manager.getPlayerGuild(player);
    }

    /**
     * 获取指定工会
     * @param guildName 工会名称
     * @return 工会对象，不存在返回null
     */
    public CGuild getGuild(String guildName) {
        if (guildName == null) return null;
        return manager.getGuild(guildName);
    }

    /**
     * 检查玩家是否在工会中
     * @param player 目标玩家
     * @return 是否在工会中
     */
    public boolean isInGuild(Player player) {
        if (player == null) return false;
        return manager.isInGuild(player);
    }

    /**
     * 检查玩家是否是工会会长
     * @param player 目标玩家
     * @return 是否是会长
     */
    public boolean isGuildLeader(Player player) {
        if (player == null) return false;
        CGuild guild = manager.getPlayerGuild(player);
        return guild != null && guild.isLeader(player.getUniqueId());
    }

    /**
     * 获取玩家的工会前缀名称
     * @param player 目标玩家
     * @return 前缀名称，未加入工会返回空字符串
     */
    public String getGuildPrefix(Player player) {
        if (player == null) return "";
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) return "";
        return guild.getSelectedPrefix();
    }

    /**
     * 获取完整前缀显示（前缀 + 工会名称）
     * @param player 目标玩家
     * @return 完整前缀，无前缀只返回工会名称
     */
    public String getFullGuildPrefix(Player player) {
        if (player == null) return "";
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) return "";

        // Uses the configured display text of the selected prefix, not its key. For example,
        // display "&6VIP" is colour-translated, then followed by a space and the formatted guild
        // name; with no prefix, only the formatted name is returned.
        String prefixDisplay = getGuildPrefixDisplay(player);
        if (prefixDisplay.isEmpty()) {
            return guild.getFormattedName();
        }
        return prefixDisplay + " " + guild.getFormattedName();
    }

    /**
     * 获取所有可用前缀列表
     * @return 前缀名称列表
     */
    public List<String> getAvailablePrefixes() {
        return manager.getAvailablePrefixNames();
    }

    /**
     * 检查玩家是否可以选择指定前缀
     * @param player 目标玩家
     * @param prefixName 前缀名称
     * @return 是否可以选择
     */
    public boolean canSelectPrefix(Player player, String prefixName) {
        if (player == null || prefixName == null) return false;

        // Unknown prefix names fail before the leader check, so even leaders can only choose
        // configured prefixes.
        GuildManager.PrefixConfig config = manager.getPrefixConfig(prefixName);
        if (config == null) return false;

        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) return false;

        // 会长可以选择所有前缀
        if (guild.isLeader(player.getUniqueId())) {
            return true;
        }

        // 检查权限
        return config.permission.isEmpty() || player.hasPermission(config.permission);
    }

    /**
     * 获取玩家在工会中的组名称
     * @param player 目标玩家
     * @return 组名，未加入工会返回null
     */
    public String getPlayerGroupName(Player player) {
        if (player == null) return null;
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) return null;
        return guild.getPlayerGroup(player.getUniqueId());
    }

    /**
     * 获取玩家在工会中的组对象
     * @param player 目标玩家
     * @return 组对象，未加入工会返回null
     */
    public Group getPlayerGroup(Player player) {
        if (player == null) return null;
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) return null;
        String groupName = guild.getPlayerGroup(player.getUniqueId());
        // May be null when no group matches; getPlayerGroupDisplay guards for that.
        return guild.getGroup(groupName);
    }

    /**
     * 获取玩家在工会中的组显示名称（带颜色）
     * @param player 目标玩家
     * @return 组显示名称，未加入工会返回null
     */
    public String getPlayerGroupDisplay(Player player) {
        if (player == null) return null;
        Group group = getPlayerGroup(player);
        return group != null ? group.getFormattedName() : null;
    }

    /**
     * 检查玩家在工会中是否拥有指定权限
     * @param player 目标玩家
     * @param perm 权限节点
     * @return 是否拥有该权限
     */
    public boolean hasGuildPermission(Player player, String perm) {
        if (player == null || perm == null) return false;
        return manager.hasGuildPerm(player, perm);
    }

    /**
     * 获取工会成员数量
     * @param guildName 工会名称
     * @return 成员数量，工会不存在返回-1
     */
    public int getGuildMemberCount(String guildName) {
        // There is no null check here; GuildManager.getGuild returns null for a null name, which
        // yields -1.
        CGuild guild = manager.getGuild(guildName);
        return guild != null ? guild.getPlayerCount() : -1;
    }

    /**
     * 获取工会会长名称
     * @param guildName 工会名称
     * @return 会长名称，工会不存在返回null
     */
    public String getGuildLeaderName(String guildName) {
        CGuild guild = manager.getGuild(guildName);
        if (guild == null) return null;

        // An online player gives their current name; otherwise the offline record is used, and its
        // name can be null if the server has never seen the player.
        Player leader = Bukkit.getPlayer(guild.getLeaderUUID());
        return leader != null ? leader.getName() : Bukkit.getOfflinePlayer(guild.getLeaderUUID()).getName();
    }

    /**
     * 获取工会标签列表
     * @param guildName 工会名称
     * @return 标签列表的副本，工会不存在返回空列表
     */
    public List<String> getGuildTags(String guildName) {
        CGuild guild = manager.getGuild(guildName);
        if (guild == null) return new ArrayList<>();
        // Copied so callers can't change the guild's tags through the result.
        return new ArrayList<>(guild.getTags());
    }

    /**
     * 获取工会颜色
     * @param guildName 工会名称
     * @return 颜色代码，工会不存在返回null
     */
    public ChatColor getGuildColor(String guildName) {
        CGuild guild = manager.getGuild(guildName);
        return guild != null ? guild.getColor() : null;
    }

    /**
     * 获取工会经验值
     * @param guildName 工会名称
     * @return 经验值，工会不存在返回-1
     */
    public int getGuildExp(String guildName) {
        CGuild guild = manager.getGuild(guildName);
        return guild != null ? guild.getExp() : -1;
    }

    /**
     * 获取所有工会名称列表
     * @return 工会名称列表
     */
    public List<String> getAllGuildNames() {
        // Names come in the guild map's iteration order, not sorted.
        return manager.getAllGuilds().stream()
                .map(CGuild::getGuildName)
                .collect(Collectors.toList());
    }

    /**
     * 获取所有工会数量
     * @return 工会总数
     */
    public int getTotalGuildCount() {
        return manager.getGuildCount();
    }

    /**
     * 获取工会成员列表
     * @param guildName 工会名称
     * @return 成员名称列表
     */
    public List<String> getGuildMemberNames(String guildName) {
        CGuild guild = manager.getGuild(guildName);
        if (guild == null) return new ArrayList<>();

        List<String> names = new ArrayList<>();
        for (UUID uuid : guild.getPlayers().keySet()) {
            // Names the server doesn't know are skipped, so the list can be shorter than the
            // member count.
            String name = Bukkit.getOfflinePlayer(uuid).getName();
            if (name != null) names.add(name);
        }
        return names;
    }

    /**
     * 获取指定组的成员列表
     * @param guildName 工会名称
     * @param groupName 组名
     * @return 成员名称列表
     */
    public List<String> getGroupMemberNames(String guildName, String groupName) {
        CGuild guild = manager.getGuild(guildName);
        if (guild == null) return new ArrayList<>();

        // The guild decides which members belong to the named group.
        List<UUID> members = guild.getPlayersByGroup(groupName);
        List<String> names = new ArrayList<>();
        for (UUID uuid : members) {
            String name = Bukkit.getOfflinePlayer(uuid).getName();
            if (name != null) names.add(name);
        }
        return names;
    }

    /**
     * 获取工会前缀显示（如特殊前缀）
     * @param player 目标玩家
     * @return 前缀显示文本
     */
    public String getGuildPrefixDisplay(Player player) {
        if (player == null) return "";
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) return "";

        String selected = guild.getSelectedPrefix();
        // A null or empty selection means no prefix.
        if (selected == null || selected.isEmpty()) return "";

        GuildManager.PrefixConfig config = manager.getPrefixConfig(selected);
        if (config == null) return "";

        // & codes in the configured display are turned into colour codes here.
        return ChatColor.translateAlternateColorCodes('&', config.display);
    }

    /**
     * 获取工会信息（DTO形式）
     * @param player 目标玩家
     * @return 工会信息对象，未加入工会返回null
     */
    public GuildInfoDTO getGuildInfo(Player player) {
        if (player == null) return null;
        CGuild guild = manager.getPlayerGuild(player);
        if (guild == null) return null;

        // When the group is missing, the DTO falls back to the default group name and the display
        // "成员".
        Group group = guild.getGroup(guild.getPlayerGroup(player.getUniqueId()));

        return new GuildInfoDTO(
                guild.getGuildName(),
                guild.getDisplayName(),
                guild.getColor(),
                guild.getSelectedPrefix(),
                guild.getPlayerCount(),
                guild.getExp(),
                guild.getLeaderUUID(),
                guild.getCreateTime(),
                group != null ? group.getName() : CGuild.DEFAULT_GROUP,
                group != null ? group.getDisplayName() : "成员",
                new ArrayList<>(guild.getTags())
        );
    }

    /**
     * 工会信息数据传输对象
     */
    public static class GuildInfoDTO {
        /**
         * Values are taken when getGuildInfo runs; later guild changes don't show here, and tags
         * are a separate copy.
         */
        public final String guildName;
        public final String displayName;
        public final ChatColor color;
        public final String selectedPrefix;
        public final int memberCount;
        public final int exp;
        public final UUID leaderUUID;
        public final long createTime;
        public final String groupName;
        public final String groupDisplayName;
        public final List<String> tags;

        public GuildInfoDTO(String guildName, String displayName, ChatColor color, String selectedPrefix,
                            int memberCount, int exp, UUID leaderUUID, long createTime,
                            String groupName, String groupDisplayName, List<String> tags) {
            this.guildName = guildName;
            this.displayName = displayName;
            this.color = color;
            this.selectedPrefix = selectedPrefix;
            this.memberCount = memberCount;
            this.exp = exp;
            this.leaderUUID = leaderUUID;
            this.createTime = createTime;
            this.groupName = groupName;
            this.groupDisplayName = groupDisplayName;
            this.tags = tags;
        }

        public String getFullDisplayName() {
            // Joins the ChatColor's code string to the plain display name.
            return color + displayName;
        }

        public String getFullPrefix() {
            // Uses the prefix name itself, not its configured display, followed by a space; with
            // no prefix, the two characters "&r" are put in front as written.
            String prefix = (selectedPrefix != null && !selectedPrefix.isEmpty()) ? selectedPrefix + " " : "&r";
            return prefix + getFullDisplayName();
        }

        public String getLeaderName() {
            // Same online-then-offline lookup as getGuildLeaderName, done at call time rather than
            // when the DTO was built.
            Player leader = Bukkit.getPlayer(leaderUUID);
            return leader != null ? leader.getName() : Bukkit.getOfflinePlayer(leaderUUID).getName();
        }

        @Override
        public String toString() {
            // Shows only the name and member count.
            return "GuildInfoDTO{guildName='" + guildName + '\'' + ", memberCount=" + memberCount + '}';
        }
    }

}
