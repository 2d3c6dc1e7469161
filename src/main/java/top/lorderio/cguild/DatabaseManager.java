/*
 * Stores guilds in an embedded H2 database file in the plugin's data folder, across three tables
 * keyed by guild name: one row per guild, one per member and one per group. initDatabase must run
 * first, because every other method uses the single connection it opens, and closeConnection ends
 * that connection. loadAllGuilds rebuilds CGuild objects from the rows, replacing the groups and
 * members a new CGuild starts with. saveGuild writes one guild back and rewrites its member and
 * group rows. Tags, prefixes and permission maps are stored as comma-joined text and split again
 * on load.
 */
package top.lorderio.cguild;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;

/**
 * 数据库管理器，负责领地数据的持久化存储
 *
 * 使用 H2 嵌入式数据库存储数据，
 * 无需外部数据库服务器
 *
 * 数据库表结构：
 * - guilds: 领地基本信息（名称、经验值、创建时间等）
 * - guild_players: 领地成员信息
 * - guild_groups: 领地分组信息
 */
public class DatabaseManager {
    // 插件实例，用于访问数据文件夹
    private final CGuildPlugin plugin;

    // 数据库连接对象
    private Connection connection;

    /**
     * 构造函数，创建数据库管理器实例
     *
     * @param plugin 插件实例
     */
    public DatabaseManager(CGuildPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 初始化数据库，建立连接并创建表
     *
     * 步骤：
     * 1. 加载 H2 数据库驱动
     * 2. 建立数据库连接（自动创建数据库文件）
     * 3. 创建必要的数据表（如果不存在）
     */
    public void initDatabase() {
        // On failure the error is logged and thrown on, so enabling stops here instead of running
        // with no connection.
        try {
            // 加载 H2 数据库驱动
            Class.forName("org.h2.Driver");

            // 构建数据库路径：插件数据文件夹/guilds
            String url = "jdbc:h2:" + plugin.getDataFolder().getAbsolutePath() + "/guilds";
            // The URL points at "guilds" under the data folder's absolute path; H2 in embedded
            // mode creates the database file on the first connect if it is missing.
            connection = DriverManager.getConnection(url, "sa", "");

            // 创建数据表
            createTables();

            plugin.getLogger().info("H2 数据库连接成功");
        } catch (ClassNotFoundException | SQLException e) {
            plugin.getLogger().severe("数据库初始化失败: " + e.getMessage());
            e.printStackTrace();
            // The checked exceptions are rethrown as an unchecked IllegalStateException with the
            // original as its cause, so callers need no throws clause.
            throw new IllegalStateException("数据库初始化失败", e);
        }
    }

    /**
     * 创建数据表（如果不存在）
     *
     * 创建三张表：
     * 1. guilds - 领地基本信息
     * 2. guild_players - 领地成员关系
     * 3. guild_groups - 领地分组信息
     */
    private void createTables() throws SQLException {
        // 领地信息表
        String guildTable = "CREATE TABLE IF NOT EXISTS guilds (" +
                "guild_name VARCHAR(32) PRIMARY KEY," +
                "display_name VARCHAR(32)," +
                "color VARCHAR(16)," +
                "leader_uuid VARCHAR(36)," +
                "create_time BIGINT," +
                "exp INT DEFAULT 0," +
                "selected_prefix VARCHAR(32)," +
                "tags TEXT," +
                "prefixes TEXT" +
                ")";
        // IF NOT EXISTS turns each CREATE into a no-op on later starts, so existing rows survive;
        // each statement is closed by its own try-with-resources.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(guildTable);
        }

        // 领地成员表
        String playerTable = "CREATE TABLE IF NOT EXISTS guild_players (" +
                "player_uuid VARCHAR(36) PRIMARY KEY," +
                "guild_name VARCHAR(32)," +
                "group_name VARCHAR(32)" +
                ")";
        // player_uuid alone is the primary key, so a UUID can have only one row across all guilds.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(playerTable);
        }

        // 领地分组表
        String groupTable = "CREATE TABLE IF NOT EXISTS guild_groups (" +
                "guild_name VARCHAR(32)," +
                "group_name VARCHAR(32)," +
                "display_name VARCHAR(32)," +
                "color VARCHAR(16)," +
                "weight INT," +
                "perms TEXT," +
                "PRIMARY KEY (guild_name, group_name)" +
                ")";
        // The key pairs guild and group name, so the same group name, such as "member", can exist
        // once in every guild.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(groupTable);
        }
    }

    /**
     * 关闭数据库连接
     * 在插件禁用时调用
     */
    public void closeConnection() {
        try {
            // A null connection means initDatabase never assigned one; the isClosed check makes a
            // second call do nothing.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从数据库加载所有领地数据
     *
     * 加载内容包括：
     * - 领地基本信息
     * - 所有分组及其权限
     * - 所有成员及其分组
     *
     * @return 加载的领地列表
     * @throws SQLException 数据库异常
     */
    public List<CGuild> loadAllGuilds() throws SQLException {
        List<CGuild> result = new ArrayList<>();

        String guildSql = "SELECT * FROM guilds";
        String playerSql = "SELECT player_uuid, group_name FROM guild_players WHERE guild_name = ?";
        String groupSql = "SELECT * FROM guild_groups WHERE guild_name = ?";

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(guildSql)) {

            // For each guild row the groups are read first, then a CGuild is built, then its
            // members, tags and prefixes are filled in.
            while (rs.next()) {
                String guildName = rs.getString("guild_name");
                String displayName = rs.getString("display_name");
                String colorStr = rs.getString("color");
                // UUID.fromString throws IllegalArgumentException on malformed text, which ends
                // the whole load and not just this row.
                UUID leaderUUID = UUID.fromString(rs.getString("leader_uuid"));
                long createTime = rs.getLong("create_time");
                int exp = rs.getInt("exp");
                String selectedPrefix = rs.getString("selected_prefix");

                // 加载分组
                Map<String, Group> groups = new LinkedHashMap<>();
                try (PreparedStatement ps = connection.prepareStatement(groupSql)) {
                    ps.setString(1, guildName);
                    ResultSet grs = ps.executeQuery();
                    while (grs.next()) {
                        String gName = grs.getString("group_name");
                        String gDisplay = grs.getString("display_name");
                        String gColor = grs.getString("color");
                        int weight = grs.getInt("weight");
                        String permsText = grs.getString("perms");

                        // ChatColor.valueOf expects the enum name that saveGuild wrote with
                        // name(), for example "GOLD"; any other text throws
                        // IllegalArgumentException.
                        Group group = new Group(gName, gDisplay, ChatColor.valueOf(gColor), weight);
                        // 解析权限
                        if (permsText != null && !permsText.isEmpty()) {
                            // Text such as "inguild.chat:true,inguild.kick:false" is split on
                            // commas into pairs and each pair on the colon; a pair without exactly
                            // two parts is skipped, and parseBoolean makes anything other than
                            // "true" (ignoring case) false.
                            for (String pair : permsText.split(",")) {
                                String[] parts = pair.split(":");
                                if (parts.length == 2) {
                                    group.setPerm(parts[0], Boolean.parseBoolean(parts[1]));
                                }
                            }
                        }
                        groups.put(gName, group);
                    }
                }

                // The constructor installs the default leader and member groups and the leader's
                // membership and stamps the current time. The following lines overwrite the time,
                // then clear and refill groups and players, so the stored rows replace those
                // defaults. A guild with no group rows ends up with no groups at all.
                CGuild guild = new CGuild(guildName, leaderUUID);
                guild.setDisplayName(displayName);
                guild.setColor(ChatColor.valueOf(colorStr));
                guild.setCreateTime(createTime);
                guild.setExp(exp);
                guild.setSelectedPrefix(selectedPrefix);
                guild.getGroups().clear();
                guild.getGroups().putAll(groups);
                guild.getPlayers().clear(); // 清空，后面重新加载

                // 加载成员
                try (PreparedStatement ps = connection.prepareStatement(playerSql)) {
                    ps.setString(1, guildName);
                    ResultSet prs = ps.executeQuery();
                    while (prs.next()) {
                        UUID uuid = UUID.fromString(prs.getString("player_uuid"));
                        String groupName = prs.getString("group_name");
                        // Group names go in as stored, with no check against the loaded groups, so
                        // getGroupWeight returns -1 for a name that is absent.
                        guild.getPlayers().put(uuid, groupName);
                    }
                }

                // 加载标签
                String tagsStr = rs.getString("tags");
                // A null or empty column leaves the guild's own empty list. Otherwise "pvp,trade"
                // becomes a two-entry list, wrapped in an ArrayList because Arrays.asList alone is
                // fixed-size.
                if (tagsStr != null && !tagsStr.isEmpty()) {
                    guild.setTags(new ArrayList<>(Arrays.asList(tagsStr.split(","))));
                }

                // 加载头衔
                String prefixesStr = rs.getString("prefixes");
                if (prefixesStr != null && !prefixesStr.isEmpty()) {
                    guild.setGuildPrefixes(new ArrayList<>(Arrays.asList(prefixesStr.split(","))));
                }

                result.add(guild);
            }
        }

        return result;
    }

    /**
     * 保存单个领地到数据库
     *
     * @param guild 要保存的领地
     * @throws SQLException 数据库异常
     */
    public void saveGuild(CGuild guild) throws SQLException {
        // Without a KEY clause, H2's MERGE matches on the primary key guild_name, so it updates an
        // existing guild row or inserts a new one.
        String guildSql = "MERGE INTO guilds (guild_name, display_name, color, leader_uuid, create_time, exp, selected_prefix, tags, prefixes) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(guildSql)) {
            ps.setString(1, guild.getGuildName());
            ps.setString(2, guild.getDisplayName());
            ps.setString(3, guild.getColor().name());
            ps.setString(4, guild.getLeaderUUID().toString());
            ps.setLong(5, guild.getCreateTime());
            ps.setInt(6, guild.getExp());
            ps.setString(7, guild.getSelectedPrefix());
            // 保存标签和头衔（分隔存储）
            String tagsStr = String.join(",", guild.getTags());
            // An empty list joins to "", which loadAllGuilds treats the same as null.
            String prefixesStr = String.join(",", guild.getGuildPrefixes());
            ps.setString(8, tagsStr);
            ps.setString(9, prefixesStr);
            ps.executeUpdate();
        }

        // Members and groups no longer in the maps lose their rows first, since MERGE only inserts
        // or updates rows.
        for (String table : new String[] {"guild_players", "guild_groups"}) {
            // The table name is concatenated only from the fixed two-entry array, while the guild
            // name is bound as a parameter.
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM " + table + " WHERE guild_name = ?")) {
                ps.setString(1, guild.getGuildName());
                ps.executeUpdate();
            }
        }

        // 保存成员
        String playerSql = "MERGE INTO guild_players (player_uuid, guild_name, group_name) VALUES (?, ?, ?)";
        // After the delete, each member is merged on player_uuid, which also replaces a row that
        // the same UUID holds under another guild.
        for (Map.Entry<UUID, String> entry : guild.getPlayers().entrySet()) {
            try (PreparedStatement ps = connection.prepareStatement(playerSql)) {
                ps.setString(1, entry.getKey().toString());
                ps.setString(2, guild.getGuildName());
                ps.setString(3, entry.getValue());
                ps.executeUpdate();
            }
        }

        // 保存分组
        String groupSql = "MERGE INTO guild_groups (guild_name, group_name, display_name, color, weight, perms) VALUES (?, ?, ?, ?, ?, ?)";
        for (Group group : guild.getGroups().values()) {
            try (PreparedStatement ps = connection.prepareStatement(groupSql)) {
                ps.setString(1, guild.getGuildName());
                ps.setString(2, group.getName());
                ps.setString(3, group.getDisplayName());
                ps.setString(4, group.getColor().name());
                ps.setInt(5, group.getWeight());
                // 序列化权限 "perm1:true,perm2:false,..."
                StringBuilder sb = new StringBuilder();
                // {inguild.chat=true, inguild.kick=false} becomes
                // "inguild.chat:true,inguild.kick:false", in HashMap iteration order, which the
                // parser accepts in any order; an empty map gives "", which load skips.
                for (Map.Entry<String, Boolean> perm : group.getPerms().entrySet()) {
                    if (sb.length() > 0) sb.append(",");
                    sb.append(perm.getKey()).append(":").append(perm.getValue());
                }
                ps.setString(6, sb.toString());
                ps.executeUpdate();
            }
        }
    }

    /**
     * 立即保存多个领地到数据库
     *
     * @param guilds 要保存的领地集合
     * @throws SQLException 数据库异常
     */
    public void saveAllGuilds(Collection<CGuild> guilds) throws SQLException {
        // Guilds are saved one after another; an SQLException from one ends the loop, so later
        // guilds are not attempted in this call.
        for (CGuild guild : guilds) {
            saveGuild(guild);
        }
    }

    /**
     * 删除领地及相关数据
     *
     * @param guildName 领地名称
     * @throws SQLException 数据库异常
     */
    public void deleteGuild(String guildName) throws SQLException {
        // All three deletes match on the guild name and run as separate statements; an exception
        // in one skips the ones after it.
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM guilds WHERE guild_name = ?")) {
            ps.setString(1, guildName);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM guild_players WHERE guild_name = ?")) {
            ps.setString(1, guildName);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM guild_groups WHERE guild_name = ?")) {
            ps.setString(1, guildName);
            ps.executeUpdate();
        }
    }
}
