/*
 * Keeps every guild in memory, keyed by its lower-cased name, along with a map from player to
 * guild name that answers membership questions without scanning the guilds. Changes are mirrored
 * to the database through the plugin's database manager. loadConfig reads prefix and tag settings
 * at construction and again on reload, and loadAllGuilds fills both maps from storage; create,
 * accept and disband keep the two maps in step. Invites sit in a per-target map with a timestamp
 * expiry and a one-minute cleanup timer, and each player may hold one pending confirmation action
 * until it is fetched.
 */
package top.lorderio.cguild;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

import top.lorderio.cguild.utils.Validator;

// 工会管理器 - 负责工会的CRUD操作和缓存管理
public class GuildManager {

    private final CGuildPlugin plugin;
    /**
     * Keys are lower-cased guild names so lookups ignore case; values keep the name as created.
     */
    private final Map<String, CGuild> guilds = new ConcurrentHashMap<>();
    /**
     * Maps each member's UUID to the guild name as stored on the guild, not lower-cased; getGuild
     * lower-cases it again on lookup. It must change whenever a guild's member set changes, or
     * isInGuild will answer wrongly.
     */
    private final Map<UUID, String> playerGuildCache = new ConcurrentHashMap<>();
    /**
     * Linked map so prefix names come back in config order; loadConfig rebuilds it.
     */
    private Map<String, PrefixConfig> prefixConfigs = new LinkedHashMap<>();
    private List<String> availableTags = new ArrayList<>();

    // 待处理的邀请
    private final Map<UUID, GuildInvite> pendingInvites = new ConcurrentHashMap<>();
    /**
     * Added to the current time to set an invite's expiry stamp; the cleanup timer in sendInvite
     * covers the same minute as 1200 ticks.
     */
    private static final long INVITE_EXPIRE_TIME = 60000; // 60秒 = 1分钟

    /**
     * At most one action per player; a second addConfirm replaces the first.
     */
    private final Map<UUID, ConfirmAction> confirmCache = new HashMap<>();

    public GuildManager(CGuildPlugin plugin) {
        this.plugin = plugin;
        // Only config is read here; guilds stay empty until loadAllGuilds is called.
        loadConfig();
    }

    // 加载配置文件
    public void loadConfig() {
        // Reloading first means an edited config file on disk is read before tags and prefixes are
        // taken from it.
        plugin.reloadConfig();
        availableTags = plugin.getConfig().getStringList("tag");
        if (availableTags == null) availableTags = new ArrayList<>();

        // Cleared before refilling so that prefixes removed from the config disappear on reload.
        prefixConfigs.clear();
        if (plugin.getConfig().contains("prefix")) {
            for (String key : plugin.getConfig().getConfigurationSection("prefix").getKeys(false)) {
                // A missing permission becomes an empty string, which canSelectPrefix treats as
                // open to anyone; a missing display falls back to the key.
                String perm = plugin.getConfig().getString("prefix." + key + ".permission", "");
                String display = plugin.getConfig().getString("prefix." + key + ".display", key);
                prefixConfigs.put(key, new PrefixConfig(key, perm, display));
            }
        }
    }

    // 从数据库加载所有工会数据
    public void loadAllGuilds() {
        try {
            List<CGuild> loaded = plugin.getDatabaseManager().loadAllGuilds();
            for (CGuild guild : loaded) {
                // A guild already in memory under the same lower-cased name is overwritten, not
                // merged.
                guilds.put(guild.getGuildName().toLowerCase(), guild);
                // 缓存玩家所属工会
                for (UUID uuid : guild.getPlayers().keySet()) {
                    playerGuildCache.put(uuid, guild.getGuildName());
                }
            }
            plugin.getLogger().info("已加载 " + guilds.size() + " 个工会");
        } catch (SQLException e) {
            // If the database call throws, nothing from this load has been added, so both maps
            // stay as they were.
            plugin.getLogger().severe("加载工会数据失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // 保存所有工会数据到数据库
    public void saveAllGuilds() {
        try {
            // Errors are only logged; callers get no signal that the save failed.
            plugin.getDatabaseManager().saveAllGuilds(guilds.values());
        } catch (SQLException e) {
            plugin.getLogger().severe("保存工会数据失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // 保存单个工会到数据库
    public void saveGuild(CGuild guild) {
        try {
            plugin.getDatabaseManager().saveGuild(guild);
        } catch (SQLException e) {
            plugin.getLogger().severe("保存工会 " + guild.getGuildName() + " 失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order: permission, existing membership, name taken in any case, then name
     * format. The guild enters both maps before the save, and saveGuild only logs errors, so it
     * stays in memory even when the save fails.
     */
    public boolean createGuild(Player player, String guildName) {
        if (!player.hasPermission("cguild.create")) return false;
        if (isInGuild(player)) return false;
        if (guilds.containsKey(guildName.toLowerCase())) return false;
        if (!Validator.isValidName(guildName)) return false;

        CGuild guild = new CGuild(guildName, player.getUniqueId());
        guilds.put(guildName.toLowerCase(), guild);
        playerGuildCache.put(player.getUniqueId(), guildName);

        saveGuild(guild);
        return true;
    }

    public boolean disbandGuild(String guildName) {
        CGuild guild = getGuild(guildName);
        if (guild == null) return false;

        // 先删除数据库记录，失败时工会仍留在内存中
        try {
            plugin.getDatabaseManager().deleteGuild(guild.getGuildName());
        } catch (SQLException e) {
            plugin.getLogger().severe("删除工会失败: " + e.getMessage());
            return false;
        }

        // 清理玩家缓存
        for (UUID uuid : guild.getPlayers().keySet()) {
            playerGuildCache.remove(uuid);
        }

        guilds.remove(guildName.toLowerCase());
        return true;
    }

    /**
     * Replaces any earlier invite to the same target, even one from another guild. The member
     * limit is checked here and again on accept, since the guild may fill up in between.
     */
    public boolean sendInvite(Player from, Player target, CGuild guild) {
        if (isInGuild(target)) return false;
        if (guild.isMember(target.getUniqueId())) return false;
        if (guild.getPlayerCount() >= getMaxMembers()) return false;

        pendingInvites.remove(target.getUniqueId());
        GuildInvite invite = new GuildInvite(target.getUniqueId(), guild.getGuildName(),
                from.getUniqueId(), System.currentTimeMillis() + INVITE_EXPIRE_TIME);
        pendingInvites.put(target.getUniqueId(), invite);

        // 20 tick = 1秒，60秒 = 1200 tick
        new BukkitRunnable() {
            public void run() {
                GuildInvite current = pendingInvites.get(target.getUniqueId());
                // Clears the invite only if it is still this one, so a later invite, from this
                // guild or another, is not removed by this timer.
                if (current == invite) {
                    pendingInvites.remove(target.getUniqueId());
                    // The player is looked up again because the target may have left the server
                    // during the minute.
                    Player p = Bukkit.getPlayer(target.getUniqueId());
                    if (p != null && p.isOnline()) {
                        plugin.getLanguageManager().sendMessage(p, "invite.expired", "guild", guild.getGuildName());
                    }
                }
            }
        }.runTaskLater(plugin, 20L * 60L); // 60秒后执行
        return true;
    }

    public boolean acceptInvite(Player player) {
        // Removed before any check, so an expired or failed accept still uses up the invite.
        GuildInvite invite = pendingInvites.remove(player.getUniqueId());
        if (invite == null) return false;

        // Expiry is checked against the stored stamp rather than relying on the timer having
        // already removed the invite.
        if (System.currentTimeMillis() > invite.getExpireTime()) {
            return false;
        }

        CGuild guild = getGuild(invite.getGuildName());
        if (guild == null) return false;

        if (isInGuild(player)) return false;
        if (guild.getPlayerCount() >= getMaxMembers()) return false;

        // The membership cache is written only after the save succeeds, so a failed save leaves
        // the player out of both the guild and the cache.
        if (guild.addPlayer(player, CGuild.DEFAULT_GROUP)) {
            try {
                plugin.getDatabaseManager().saveGuild(guild);
                playerGuildCache.put(player.getUniqueId(), guild.getGuildName());
                return true;
            } catch (SQLException e) {
                e.printStackTrace(); // 打印完整异常栈
                // 保存失败时撤销加入，成员表与缓存保持一致
                guild.removePlayer(player.getUniqueId());
                return false;
            }
        }
        return false;
    }

    public boolean denyInvite(Player player) {
        GuildInvite invite = pendingInvites.remove(player.getUniqueId());
        return invite != null;
    }

    /**
     * Reading an expired invite also removes it, so later calls find none.
     */
    public boolean hasPendingInvite(Player player) {
        if (player == null) return false;
        GuildInvite invite = pendingInvites.get(player.getUniqueId());
        if (invite == null) return false;

        // 检查是否过期
        if (System.currentTimeMillis() > invite.getExpireTime()) {
            pendingInvites.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    /**
     * Prunes expired invites the same way hasPendingInvite does, but returns the invite instead of
     * a flag.
     */
    public GuildInvite getPendingInvite(Player player) {
        if (player == null) return null;
        GuildInvite invite = pendingInvites.get(player.getUniqueId());
        if (invite == null) return null;

        // 检查是否过期
        if (System.currentTimeMillis() > invite.getExpireTime()) {
            pendingInvites.remove(player.getUniqueId());
            return null;
        }
        return invite;
    }

    public int getMaxMembers() {
        // Read from config on every call, so a reload takes effect at once; defaults to 100.
        return plugin.getConfig().getInt("max_members", 100);
    }

    public CGuild getGuild(String guildName) {
        if (guildName == null) return null;
        return guilds.get(guildName.toLowerCase());
    }

    public CGuild getPlayerGuild(Player player) {
        return getPlayerGuild(player.getUniqueId());
    }

    /**
     * Two lookups: UUID to stored name, then name to guild. Returns null if the name no longer
     * matches a guild.
     */
    public CGuild getPlayerGuild(UUID uuid) {
        String guildName = playerGuildCache.get(uuid);
        if (guildName == null) return null;
        return getGuild(guildName);
    }

    public boolean isInGuild(Player player) {
        // Answers from the cache alone, without looking at the guild objects.
        return playerGuildCache.containsKey(player.getUniqueId());
    }

    public boolean isLeader(Player player) {
        CGuild guild = getPlayerGuild(player);
        return guild != null && guild.isLeader(player.getUniqueId());
    }

    public List<CGuild> getAllGuilds() {
        return new ArrayList<>(guilds.values());
    }

    /**
     * Pages are 1-based. With 25 guilds and pageSize 10, page 2 gives start 10 and end 20, page 3
     * gives 20 to 25, and page 4 has start 30 ≥ 25 and returns an empty list. Order follows the
     * map's iteration, not names, and the result is a view over a fresh copy.
     */
    public List<CGuild> getGuildsPage(int page, int pageSize) {
        List<CGuild> list = new ArrayList<>(guilds.values());
        int start = (page - 1) * pageSize;
        int end = Math.min(start + pageSize, list.size());
        if (start >= list.size()) return new ArrayList<>();
        return list.subList(start, end);
    }

    public int getGuildCount() {
        return guilds.size();
    }

    /**
     * 检查玩家是否拥有指定工会权限
     */
    public boolean hasGuildPerm(Player player, String perm) {
        CGuild guild = getPlayerGuild(player);
        if (guild == null) return false;
        // Leaders pass every permission before any group lookup.
        if (guild.isLeader(player.getUniqueId())) return true;

        String groupName = guild.getPlayerGroup(player.getUniqueId());
        Group group = guild.getGroup(groupName);
        // A member whose group name matches no group has no permissions.
        if (group == null) return false;

        return group.hasPerm(perm);
    }

    /**
     * 检查组是否可编辑（权重低于自己才可编辑）
     */
    public boolean isGroupEditable(Player player, String targetGroup) {
        CGuild guild = getPlayerGuild(player);
        if (guild == null) return false;
        if (guild.isLeader(player.getUniqueId())) return true;

        String playerGroup = guild.getPlayerGroup(player.getUniqueId());
        int playerWeight = guild.getGroupWeight(playerGroup);
        int targetWeight = guild.getGroupWeight(targetGroup);

        // Strictly greater, so a player can't edit their own group or one of equal weight; weights
        // 50 and 50 return false.
        return playerWeight > targetWeight; // 权重高的可以编辑低权重的
    }

    public void addConfirm(Player player, ConfirmAction action) {
        confirmCache.put(player.getUniqueId(), action);
    }

    public ConfirmAction getConfirm(Player player) {
        // Removes as it returns, so each stored action can be fetched only once.
        return confirmCache.remove(player.getUniqueId());
    }

    public boolean hasConfirm(Player player) {
        return confirmCache.containsKey(player.getUniqueId());
    }

    public List<String> getAvailablePrefixNames() {
        return new ArrayList<>(prefixConfigs.keySet());
    }

    public PrefixConfig getPrefixConfig(String name) {
        return prefixConfigs.get(name);
    }

    public List<String> getAvailableTags() {
        // Returns the list the manager holds; loadConfig replaces that list rather than editing
        // it.
        return availableTags;
    }

    /**
     * One prefix entry from config: its key, the permission needed to pick it (empty means none),
     * and display text that may carry & colour codes.
     */
    public static class PrefixConfig {
        public final String name;
        public final String permission;
        public final String display;

        public PrefixConfig(String name, String permission, String display) {
            this.name = name;
            this.permission = permission;
            this.display = display;
        }
    }

    /**
     * Immutable record of one invite; expireTime is a wall-clock stamp in milliseconds.
     */
    public static class GuildInvite {
        private final UUID targetUUID;
        private final String guildName;
        private final UUID inviterUUID;
        private final long expireTime;

        public GuildInvite(UUID targetUUID, String guildName, UUID inviterUUID, long expireTime) {
            this.targetUUID = targetUUID;
            this.guildName = guildName;
            this.inviterUUID = inviterUUID;
            this.expireTime = expireTime;
        }

        public UUID getTargetUUID() {
            return targetUUID;
        }

        public String getGuildName() {
            return guildName;
        }

        public UUID getInviterUUID() {
            return inviterUUID;
        }

        public long getExpireTime() {
            return expireTime;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() > expireTime;
        }
    }

    @FunctionalInterface
    public interface ConfirmAction {
        boolean execute();
    }

    /**
     * Returns the live map, so changes made through it affect membership checks directly.
     */
    public Map<UUID, String> getPlayerGuildCache() {
        return playerGuildCache;
    }
}
