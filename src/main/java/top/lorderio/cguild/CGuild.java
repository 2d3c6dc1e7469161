package top.lorderio.cguild;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * 领地数据类，存储领地的完整信息
 *
 * 包含领地的基本信息（名称、创建时间、经验值等）、
 * 成员管理（领导、普通成员）、权重系统、自定义头衔
 */
public class CGuild {
    // 领地唯一标识名称（不可重复）
    private final String guildName;

    // 领地显示名称（可自定义）
    private String displayName;

    // 领地主题色（用于聊天和显示）
    private ChatColor color;

    // 领导者UUID
    private UUID leaderUUID;

    // 创建时间（毫秒时间戳）
    private long createTime;

    // 领地经验值
    private int exp;

    // 权重分组系统（存储所有自定义分组）
    private final Map<String, Group> groups = new LinkedHashMap<>();

    // 当前选中的头衔（显示在名称前）
    private String selectedPrefix;

    /**
     * 默认分组名（普通成员）
     * 查询非成员的分组时也返回此分组
     */
    public static final String DEFAULT_GROUP = "member";

    /**
     * 领导者分组名（最高权限）
     */
    public static final String LEADER_GROUP = "leader";

    /**
     * 构造函数，创建领地对象
     *
     * @param guildName 领地名称（唯一标识）
     * @param leaderUUID 领导者UUID
     */
    public CGuild(String guildName, UUID leaderUUID) {
        // The players map is declared further down, but field initializers run before this
        // constructor body, so the map already exists when the leader is added. The selected
        // prefix starts as an empty string rather than null because getFullPrefix calls isEmpty on
        // it.
        this.guildName = guildName;
        this.displayName = guildName;
        this.color = ChatColor.WHITE;
        this.leaderUUID = leaderUUID;
        this.createTime = System.currentTimeMillis();
        this.exp = 0;
        this.selectedPrefix = "";

        // 初始化默认分组（leader组和member组）
        initDefaultGroups();

        // 领导者自动获得leader分组
        players.put(leaderUUID, LEADER_GROUP);
    }

    /**
     * 初始化默认分组（leader组和member组）
     */
    private void initDefaultGroups() {
        // leader组：最高权限，拥有所有权限
        Group leaderGroup = new Group(LEADER_GROUP, "Leader", ChatColor.GOLD, 100);
        // setAllPerms writes only its seven fixed nodes as true. Any other node still reads false
        // through getPerm.
        leaderGroup.setAllPerms(true);
        groups.put(LEADER_GROUP, leaderGroup);

        // member组：默认权限，只能发言
        Group memberGroup = new Group(DEFAULT_GROUP, "Member", ChatColor.WHITE, 0);
        // The false entries are stored explicitly. This means they are saved to the database and
        // carried over when another group copies this one's permissions.
        memberGroup.setPerm("inguild.chat", true);  // 发言权限
        memberGroup.setPerm("inguild.invite", false); // 邀请权限
        memberGroup.setPerm("inguild.kick", false);   // 踢人权限
        memberGroup.setPerm("inguild.rename", false); // 重命名权限
        memberGroup.setPerm("inguild.group", false);// 权重管理
        memberGroup.setPerm("inguild.prefix", false);   // 头衔管理
        memberGroup.setPerm("inguild.admin", false); // 管理权限
        groups.put(DEFAULT_GROUP, memberGroup);
    }

    /**
     * 获取领地名称
     *
     * @return 领地唯一名称
     */
    public String getGuildName() {
        return guildName;
    }

    /**
     * 获取领地显示名称
     *
     * @return 显示名称（可自定义）
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * 设置领地显示名称
     *
     * @param displayName 新的显示名称
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 获取领地主题色
     *
     * @return 主题色
     */
    public ChatColor getColor() {
        return color;
    }

    /**
     * 设置领地主题色
     *
     * @param color 新主题色
     */
    public void setColor(ChatColor color) {
        this.color = color;
    }

    /**
     * 获取领导者UUID
     *
     * @return 领导者UUID
     */
    public UUID getLeaderUUID() {
        return leaderUUID;
    }

    /**
     * 设置领导者
     *
     * @param leaderUUID 新领导者UUID
     */
    public void setLeaderUUID(UUID leaderUUID) {
        this.leaderUUID = leaderUUID;
    }

    /**
     * 获取创建时间
     *
     * @return 创建时间（毫秒时间戳）
     */
    public long getCreateTime() {
        return createTime;
    }

    /**
     * 获取领地经验值
     *
     * @return 当前经验值
     */
    public int getExp() {
        return exp;
    }

    /**
     * 添加经验值
     *
     * @param amount 要添加的经验数量
     */
    public void addExp(int amount) {
        // There is no range check, so negative amounts lower the total. Exceeding the int range
        // wraps around to a negative value.
        this.exp += amount;
    }

    /**
     * 获取当前选中的头衔
     *
     * @return 当前选中的头衔
     */
    public String getSelectedPrefix() {
        return selectedPrefix;
    }

    /**
     * 设置当前选中的头衔
     *
     * @param selectedPrefix 要设置的头衔
     */
    public void setSelectedPrefix(String selectedPrefix) {
        this.selectedPrefix = selectedPrefix;
    }

    /**
     * 获取所有分组
     *
     * @return 分组名到Group对象的映射
     */
    public Map<String, Group> getGroups() {
        // This is the live map. loadAllGuilds clears and refills it directly, and its insertion
        // order is leader, member, then groups in the order they were created.
        return groups;
    }

    // 玩家UUID到分组名的映射
    private final Map<UUID, String> players = new HashMap<>();

    /**
     * 获取玩家UUID到分组名的映射
     *
     * @return 玩家UUID -> 分组名
     */
    public Map<UUID, String> getPlayers() {
        // This is the live map, which loadAllGuilds and saveGuild read and write directly. Changes
        // here bypass the checks in addPlayer and setPlayerGroup.
        return players;
    }

    /**
     * 添加玩家到领地
     *
     * @param player 要添加的玩家
     * @param groupName 分配的分组名
     * @return 是否添加成功
     */
    public boolean addPlayer(Player player, String groupName) {
        // Only this guild's members are checked. Membership in any other guild is not examined
        // here.
        if (players.containsKey(player.getUniqueId())) {
            return false;
        }
        if (!groups.containsKey(groupName)) {
            return false;
        }
        players.put(player.getUniqueId(), groupName);
        return true;
    }

    /**
     * 从领地移除玩家
     *
     * @param playerUUID 要移除的玩家UUID
     * @return 是否移除成功（领导者无法被移除）
     */
    public boolean removePlayer(UUID playerUUID) {
        // The leader can never be removed this way. A null argument throws a NullPointerException
        // from equals.
        if (playerUUID.equals(leaderUUID)) {
            return false;
        }
        return players.remove(playerUUID) != null;
    }

    /**
     * 设置玩家分组
     *
     * @param playerUUID 玩家UUID
     * @param groupName 新的分组名
     * @return 是否设置成功
     */
    public boolean setPlayerGroup(UUID playerUUID, String groupName) {
        // The checks run in this order: the player must be a member, the group must exist, and the
        // leader may only be given the leader group.
        if (!players.containsKey(playerUUID)) {
            return false;
        }
        if (!groups.containsKey(groupName)) {
            return false;
        }
        // 领导者不能被降级
        if (playerUUID.equals(leaderUUID) && !groupName.equals(LEADER_GROUP)) {
            return false;
        }
        players.put(playerUUID, groupName);
        return true;
    }

    /**
     * 获取玩家分组
     *
     * @param playerUUID 玩家UUID
     * @return 玩家的分组名
     */
    public String getPlayerGroup(UUID playerUUID) {
        // Non-members also get "member", so this cannot tell members apart from outsiders. Use
        // isMember for that.
        return players.getOrDefault(playerUUID, DEFAULT_GROUP);
    }

    /**
     * 获取指定分组的所有成员
     *
     * @param groupName 分组名
     * @return 玩家UUID列表
     */
    public List<UUID> getPlayersByGroup(String groupName) {
        // This is a linear scan over all members. The order of the result follows HashMap
        // iteration and is unspecified.
        return players.entrySet().stream()
                .filter(e -> e.getValue().equals(groupName))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * 获取领地成员数量
     *
     * @return 成员数量
     */
    public int getPlayerCount() {
        return players.size();
    }

    /**
     * 检查玩家是否是领地成员
     *
     * @param playerUUID 玩家UUID
     * @return 是否是成员
     */
    public boolean isMember(UUID playerUUID) {
        return players.containsKey(playerUUID);
    }

    /**
     * 检查玩家是否是领导者
     *
     * @param playerUUID 玩家UUID
     * @return 是否是领导者
     */
    public boolean isLeader(UUID playerUUID) {
        return leaderUUID.equals(playerUUID);
    }

    /**
     * 创建新分组
     *
     * @param name 分组内部名称
     * @param displayName 分组显示名称
     * @param color 分组颜色
     * @param weight 权重（0-100）
     * @param copyFrom 复制权限的源分组（null表示不复制）
     * @return 是否创建成功
     */
    public boolean createGroup(String name, String displayName, ChatColor color, int weight, String copyFrom) {
        // A duplicate name is rejected before the weight is checked. The range is 0 to 100
        // inclusive, so a new group can equal the leader group's weight of 100 but never exceed
        // it.
        if (groups.containsKey(name)) {
            return false;
        }
        if (weight < 0 || weight > 100) {
            return false;
        }

        Group newGroup = new Group(name, displayName, color, weight);
        // 如果指定了复制源，复制权限
        if (copyFrom != null && groups.containsKey(copyFrom)) {
            Group source = groups.get(copyFrom);
            newGroup.copyPermsFrom(source);
        }

        groups.put(name, newGroup);
        return true;
    }

    /**
     * 删除分组
     *
     * @param name 分组名称
     * @return 是否删除成功
     */
    public boolean deleteGroup(String name) {
        // leader和member分组不能删除
        if (LEADER_GROUP.equals(name) || DEFAULT_GROUP.equals(name)) {
            // The two built-in groups can never be deleted. Other classes depend on both of them
            // existing.
            return false;
        }
        if (!groups.containsKey(name)) {
            return false;
        }

        // 将该分组成员移到member
        List<UUID> movedPlayers = getPlayersByGroup(name);
        // getPlayersByGroup returns a separate list, so updating players inside this loop does not
        // disturb the iteration. Members are moved before the group is removed, so no member is
        // left pointing at a deleted group.
        for (UUID uuid : movedPlayers) {
            // 跳过领导者
            if (!uuid.equals(leaderUUID)) {
                players.put(uuid, DEFAULT_GROUP);
            }
        }

        groups.remove(name);
        return true;
    }

    /**
     * 获取指定分组
     *
     * @param name 分组名称
     * @return 分组对象，不存在则返回null
     */
    public Group getGroup(String name) {
        return groups.get(name);
    }

    /**
     * 获取分组权重
     *
     * @param name 分组名称
     * @return 权重（如果分组不存在返回-1）
     */
    public int getGroupWeight(String name) {
        Group g = groups.get(name);
        // -1 for an unknown group sits below every valid weight (0 to 100), which keeps
        // comparisons in canManageGroup well defined.
        return g != null ? g.getWeight() : -1;
    }

    /**
     * 获取所有分组名称
     *
     * @return 分组名称列表
     */
    public List<String> getGroupNames() {
        // This returns a copy of the names, so changing it does not affect the groups map. The
        // list keeps the map's insertion order.
        return new ArrayList<>(groups.keySet());
    }

    /**
     * 检查玩家是否有权限管理目标分组
     *
     * @param playerUUID 玩家UUID
     * @param targetGroup 目标分组
     * @return 是否有权限
     */
    public boolean canManageGroup(UUID playerUUID, String targetGroup) {
        // Non-members are refused first; otherwise getPlayerGroup would give them the member
        // group's weight of 0. The comparison is strict, so equal weights cannot manage each
        // other. For example, 50 against 50 gives false. An unknown target weighs -1, so any
        // member whose group exists passes (0 > -1).
        if (!isMember(playerUUID)) {
            return false;
        }
        String playerGroup = getPlayerGroup(playerUUID);
        int playerWeight = getGroupWeight(playerGroup);
        int targetWeight = getGroupWeight(targetGroup);

        return playerWeight > targetWeight;
    }

    /**
     * 获取格式化后的领地名称
     *
     * @return 带颜色的显示名称
     */
    public String getFormattedName() {
        // ChatColor's string form is its colour code, so it is placed directly before the name.
        return color + displayName;
    }

    /**
     * 获取格式化后的完整领地名（头衔 + 颜色 + 显示名称）
     *
     * @return 完整的领地显示名称
     */
    public String getFullPrefix() {
        // A space is always inserted between the prefix and the name, so an empty prefix gives a
        // result that begins with a space. selectedPrefix must be non-null here.
        String prefix = selectedPrefix.isEmpty() ? "" : selectedPrefix;
        return prefix + " " + getFormattedName();
    }

    /**
     * 设置创建时间
     *
     * @param createTime 创建时间（毫秒时间戳）
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * 设置经验值
     *
     * @param exp 经验值
     */
    public void setExp(int exp) {
        this.exp = exp;
    }

    /**
     * 所有标签列表
     */
    private List<String> tags = new ArrayList<>();

    /**
     * 领地拥有的头衔列表
     */
    private List<String> guildPrefixes = new ArrayList<>();

    /**
     * 获取所有标签
     * @return 标签列表
     */
    public List<String> getTags() {
        // This returns the live list. Edits made to it are written out on the next save.
        return tags;
    }

    /**
     * 设置标签
     * @param tags 标签列表
     */
    public void setTags(List<String> tags) {
        // Null is replaced with a new empty list. Any non-null list is stored by reference, not
        // copied.
        this.tags = tags != null ? tags : new ArrayList<>();
    }

    /**
     * 获取领地拥有的所有头衔
     * @return 头衔列表
     */
    public List<String> getGuildPrefixes() {
        return guildPrefixes;
    }

    /**
     * 设置领地头衔列表
     * @param guildPrefixes 头衔列表
     */
    public void setGuildPrefixes(List<String> guildPrefixes) {
        // Null is replaced with a new empty list. Any non-null list is stored by reference, not
        // copied.
        this.guildPrefixes = guildPrefixes != null ? guildPrefixes : new ArrayList<>();
    }

    /**
     * 返回领地信息字符串
     *
     * @return 格式化的领地信息
     */
    @Override
    public String toString() {
        return "CGuild{" +
                "guildName='" + guildName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", members=" + players.size() +
                '}';
    }
}
