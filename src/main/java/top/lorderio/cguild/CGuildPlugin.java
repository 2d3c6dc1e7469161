package top.lorderio.cguild;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import top.lorderio.cguild.commands.AdminCommand;
import top.lorderio.cguild.commands.GuildCommand;
import top.lorderio.cguild.commands.GuildTabCompleter;
import top.lorderio.cguild.commands.LocalLangCommand;
import top.lorderio.cguild.listeners.GuildListener;
import top.lorderio.cguild.listeners.PlayerChangeListener;
import top.lorderio.cguild.utils.LanguageManager;

/**
 * CGuild 插件主类
 *
 * 继承 Bukkit 的 JavaPlugin，实现领地系统的生命周期管理
 * 包括数据库初始化、领地数据加载、管理器注册、命令注册等
 */
public class CGuildPlugin extends JavaPlugin {

    // 插件单例实例，提供静态访问
    private static CGuildPlugin instance;

    // 领地管理器，负责所有领地的生命周期管理
    private GuildManager guildManager;

    // 数据库管理器，负责领地数据的持久化存储
    private DatabaseManager databaseManager;

    // 语言管理器，负责多语言支持
    private LanguageManager languageManager;

    // 领地聊天模式开关（key: UUID, value: 是否开启领地聊天）
    private final Map<UUID, Boolean> guildChatMode = new HashMap<>();

    /**
     * 插件启用时调用
     *
     * 按顺序执行以下初始化操作：
     * 1. 保存默认配置文件
     * 2. 初始化语言管理器
     * 3. 初始化数据库连接并创建表
     * 4. 创建领地管理器实例
     * 5. 注册命令执行器和补全器
     * 6. 注册事件监听器
     * 7. 加载所有已保存的领地数据
     */
    @Override
    public void onEnable() {
        // The instance is set first so that getInstance works for everything constructed below.
        instance = this;

        // 保存默认配置文件（如果不存在则创建）
        saveDefaultConfig();

        // 初始化语言管理器
        languageManager = new LanguageManager(this);

        // 初始化数据库连接并创建必要的表结构
        databaseManager = new DatabaseManager(this);
        // initDatabase throws if no connection was made, so enabling stops here. The database is
        // set up before GuildManager, and guilds are loaded last, after commands and listeners
        // are registered.
        databaseManager.initDatabase();

        // 创建领地管理器，负责所有领地的核心逻辑
        guildManager = new GuildManager(this);

        // 注册 /guild 主命令执行器
        getCommand("guild").setExecutor(new GuildCommand(this));

        // 注册 /cguild 管理员命令执行器
        getCommand("cguild").setExecutor(new AdminCommand(this));

        // 注册 Tab 补全器
        getCommand("guild").setTabCompleter(new GuildTabCompleter(this));

        // 注册语言相关命令
        getCommand("locallang").setExecutor(new LocalLangCommand());

        // 注册玩家变化监听器
        Bukkit.getPluginManager().registerEvents(new PlayerChangeListener(this), this);

        // 注册领地事件监听器
        Bukkit.getPluginManager().registerEvents(new GuildListener(this), this);

        // 从数据库加载所有已保存的领地数据到内存
        guildManager.loadAllGuilds();

        getLogger().info("§aCGuild 插件已启用！");
        getLogger().info("§7支持语言: " + String.join(", ", languageManager.getSupportedLanguages()));
    }

    /**
     * 插件禁用时调用
     *
     * 执行必要的清理和保存操作：
     * 1. 保存所有领地数据到数据库
     * 2. 关闭数据库连接
     */
    @Override
    public void onDisable() {
        // 保存所有领地数据到数据库，确保数据不丢失
        if (guildManager != null) {
            // Saving must happen before closing the connection, or the save would have no
            // connection to use. The null checks cover an onEnable that stopped before these
            // fields were set.
            guildManager.saveAllGuilds();
        }

        // 关闭数据库连接，释放资源
        if (databaseManager != null) {
            databaseManager.closeConnection();
        }

        getLogger().info("§cCGuild 插件已禁用");
    }

    /**
     * 获取插件单例实例
     * 提供静态访问入口，方便其他类获取插件实例
     *
     * @return 插件实例
     */
    public static CGuildPlugin getInstance() {
        return instance;
    }

    /**
     * 获取领地管理器
     * 用于执行领地相关的所有操作
     *
     * @return 领地管理器实例
     */
    public GuildManager getGuildManager() {
        return guildManager;
    }

    /**
     * 获取数据库管理器
     * 用于执行数据库操作（保存、加载领地数据）
     *
     * @return 数据库管理器实例
     */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    /**
     * 获取语言管理器
     * 用于获取本地化消息
     *
     * @return 语言管理器实例
     */
    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * 获取领地聊天模式映射
     * 用于管理哪些玩家开启了领地聊天模式
     *
     * @return UUID到领地聊天模式的映射
     */
    public Map<UUID, Boolean> getGuildChatMode() {
        // This is a plain, unsynchronized HashMap shared by reference. It should only be accessed
        // from the server thread.
        return guildChatMode;
    }
}
