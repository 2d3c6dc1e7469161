package top.lorderio.cguild;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;

/**
 * 分组类，代表领地中的一个权重分组
 * 每个分组有名称、显示名称、颜色、权重和权限映射
 */
public class Group {
    // 分组唯一标识名称（如 leader、member）
    private final String name;

    // 显示名称（可自定义）
    private String displayName;

    // 颜色（用于聊天显示）
    private ChatColor color;

    // 权重（数值越高权限越大，普通成员为0）
    private int weight;

    // 权限映射：权限节点 -> 是否拥有
    private final Map<String, Boolean> perms = new HashMap<>();

    /**
     * 构造函数
     *
     * @param name 分组内部名称
     * @param displayName 分组显示名称
     * @param color 分组颜色
     * @param weight 分组权重
     */
    public Group(String name, String displayName, ChatColor color, int weight) {
        // The weight is not range-checked here. createGroup enforces 0 to 100, but weights loaded
        // from the database are taken as stored.
        this.name = name;
        this.displayName = displayName;
        this.color = color;
        this.weight = weight;
    }

    /**
     * 获取分组内部名称
     *
     * @return 分组名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取分组显示名称
     *
     * @return 显示名称
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * 设置分组显示名称
     *
     * @param displayName 新显示名称
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 获取分组颜色
     *
     * @return 颜色
     */
    public ChatColor getColor() {
        return color;
    }

    /**
     * 设置分组颜色
     *
     * @param color 新颜色
     */
    public void setColor(ChatColor color) {
        this.color = color;
    }

    /**
     * 获取分组权重
     *
     * @return 权重值
     */
    public int getWeight() {
        return weight;
    }

    /**
     * 设置分组权重
     *
     * @param weight 新权重
     */
    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * 获取指定权限的状态
     *
     * @param perm 权限节点
     * @return 是否拥有该权限
     */
    public boolean getPerm(String perm) {
        // A node with no entry reads false. hasPerm gives the same result.
        return perms.getOrDefault(perm, false);
    }

    /**
     * 设置权限状态
     *
     * @param perm 权限节点
     * @param value 是否拥有
     */
    public void setPerm(String perm, boolean value) {
        perms.put(perm, value);
    }

    /**
     * 检查是否拥有指定权限
     *
     * @param perm 权限节点
     * @return 是否拥有
     */
    public boolean hasPerm(String perm) {
        return perms.getOrDefault(perm, false);
    }

    /**
     * 获取所有权限映射
     *
     * @return 权限映射表
     */
    public Map<String, Boolean> getPerms() {
        // This is the live map; saveGuild iterates it directly to serialize the permissions.
        return perms;
    }

    /**
     * 设置所有权限（用于leader组初始化）
     *
     * @param value 权限状态
     */
    public void setAllPerms(boolean value) {
        // Only these seven nodes are set. Any other entries in perms are left untouched.
        String[] permsList = {"inguild.chat", "inguild.invite", "inguild.kick", "inguild.rename", "inguild.group", "inguild.prefix", "inguild.admin"};
        for (String p : permsList) {
            perms.put(p, value);
        }
    }

    /**
     * 从另一个分组复制权限
     *
     * @param source 源分组
     */
    public void copyPermsFrom(Group source) {
        // The map is cleared first, so nodes missing from the source do not survive. Afterwards
        // the two maps are independent and share no entries.
        perms.clear();
        perms.putAll(source.getPerms());
    }

    /**
     * 获取格式化的分组名称
     *
     * @return 带颜色的分组名称
     */
    public String getFormattedName() {
        return color + displayName;
    }

    @Override
    public String toString() {
        return "Group{" +
                "name='" + name + '\'' +
                ", weight=" + weight +
                ", perms=" + perms.size() +
                '}';
    }
}
