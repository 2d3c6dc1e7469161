/*
 * Serves localized message text for three fixed locales loaded from YAML files in the plugin's
 * lang folder. A lookup resolves a player's client locale to a supported code and reads the text
 * from that language. It then falls back to the default language and then to the raw path, and
 * finally substitutes {key} placeholders from key/value argument pairs. The send helpers add '&'
 * colour translation and deliver the result, and reload rebuilds the loaded set from disk.
 */
package top.lorderio.cguild.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class LanguageManager {
    private final JavaPlugin plugin;
    /**
     * Maps a locale code to its parsed file; after loading it is never empty, because an empty
     * result is replaced by a blank en_US configuration.
     */
    private final Map<String, YamlConfiguration> languages;
    private String defaultLanguage = "en_US";

    // 支持的语言列表
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList(
        "zh_CN",  // 简体中文
        "en_US",  // 美式英语
        "ja_JP"   // 日语
    );

    public LanguageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.languages = new HashMap<>();
        loadLanguages();
    }

    /**
     * 加载所有语言文件
     */
    private void loadLanguages() {
        File langDir = new File(plugin.getDataFolder(), "lang");
        if (!langDir.exists()) {
            langDir.mkdirs();
        }

        // 加载所有支持的语言文件
        for (String lang : SUPPORTED_LANGUAGES) {
            String fileName = lang + ".yml";
            File langFile = new File(langDir, fileName);
            
            // 如果文件不存在，从 jar 中提取
            if (!langFile.exists()) {
                // Copies the bundled default from the jar only when no file exists on disk, so
                // edited files on the server survive restarts and reloads.
                plugin.saveResource("lang/" + fileName, false);
            }

            // 加载语言文件
            try {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(langFile);
                languages.put(lang, config);
                plugin.getLogger().info("加载语言文件: " + lang);
            } catch (Exception e) {
                plugin.getLogger().warning("无法加载语言文件: " + lang + " - " + e.getMessage());
            }
        }

        // 如果没有加载到任何语言文件，使用空的英文配置
        if (languages.isEmpty()) {
            plugin.getLogger().severe("没有可用的语言文件！");
            // Guarantees there is a configuration to read; with it every lookup simply resolves to
            // its own path.
            languages.put("en_US", new YamlConfiguration());
        }
    }

    /**
     * 获取玩家的语言代码
     * @param player 玩家
     * @return 语言代码（如 zh_CN, en_US）
     */
    public String getPlayerLanguage(Player player) {
        if (player == null) {
            return defaultLanguage;
        }

        try {
            // 获取玩家的语言设置
            String locale = player.spigot().getLocale();
            
            // 规范化语言代码（确保格式为 xx_XX）
            if (locale != null && !locale.isEmpty()) {
                // Turns a hyphenated tag into the underscore form used by the list, e.g. en-GB
                // becomes en_GB; letter case is left unchanged.
                locale = locale.replace("-", "_");
                
                // 检查是否支持该语言
                if (SUPPORTED_LANGUAGES.contains(locale)) {
                    return locale;
                }
                
                // 尝试匹配语言前缀（如 zh_TW 匹配 zh_CN）
                String langPrefix = locale.split("_")[0];
                for (String supported : SUPPORTED_LANGUAGES) {
                    if (supported.startsWith(langPrefix)) {
                        return supported;
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("获取玩家语言失败: " + e.getMessage() + "，使用默认语言");
        }

        // Reached for a null or empty locale, an unmatched language such as de_DE, or an exception
        // while reading the locale.
        return defaultLanguage;
    }

    /**
     * 获取消息（使用默认语言）
     * @param path 消息路径
     * @return 消息内容
     */
    public String getMessage(String path) {
        return getMessage(defaultLanguage, path);
    }

    /**
     * 获取指定语言的消息
     * @param language 语言代码
     * @param path 消息路径
     * @return 消息内容
     */
    public String getMessage(String language, String path) {
        YamlConfiguration lang = languages.get(language);
        if (lang == null) {
            // 如果指定语言不存在，使用默认语言
            lang = languages.get(defaultLanguage);
        }

        if (lang == null) {
            // With no configuration at all the path itself is returned, so callers get printable
            // text instead of null.
            return path; // 如果连默认语言都没有，返回路径
        }

        String message = lang.getString(path);
        if (message == null) {
            // 如果在指定语言中找不到，尝试从默认语言查找
            YamlConfiguration defaultLang = languages.get(defaultLanguage);
            if (defaultLang != null) {
                message = defaultLang.getString(path);
            }
            
            if (message == null) {
                return path; // 如果都找不到，返回路径
            }
        }

        return message;
    }

    /**
     * 获取消息并替换占位符（使用默认语言）
     * @param path 消息路径
     * @param args 占位符参数（键值对，如 "player", "Steve", "points", 100）
     * @return 消息内容
     */
    public String getMessage(String path, Object... args) {
        // Java binds a call whose second argument is a String, such as getMessage(path, "player",
        // name), to the more specific (language, path, args) overload, and a call with exactly two
        // Strings binds to getMessage(language, path). This overload is reached only when the
        // first placeholder key is not typed as String.
        String message = getMessage(path);
        return format(message, args);
    }

    /**
     * 获取指定语言的消息并替换占位符
     * @param language 语言代码
     * @param path 消息路径
     * @param args 占位符参数
     * @return 消息内容
     */
    public String getMessage(String language, String path, Object... args) {
        String message = getMessage(language, path);
        return format(message, args);
    }

    /**
     * 获取玩家语言的消息
     * @param player 玩家
     * @param path 消息路径
     * @return 消息内容
     */
    public String getPlayerMessage(Player player, String path) {
        String language = getPlayerLanguage(player);
        return getMessage(language, path);
    }

    /**
     * 获取玩家语言的消息并替换占位符
     * @param player 玩家
     * @param path 消息路径
     * @param args 占位符参数
     * @return 消息内容
     */
    public String getPlayerMessage(Player player, String path, Object... args) {
        String message = getPlayerMessage(player, path);
        return format(message, args);
    }

    /**
     * 格式化消息，替换占位符
     * @param message 消息内容
     * @param args 占位符参数（键值对）
     * @return 格式化后的消息
     */
    private String format(String message, Object... args) {
        if (message == null || args.length == 0) {
            return message;
        }

        String result = message;
        // Arguments are read as key/value pairs, so a trailing unpaired argument is ignored. Each
        // pair replaces every occurrence of {key}, and a null value becomes empty text. Example:
        // "{player} has {points}" with ("player", "Steve", "points", 100) becomes "Steve has 100".
        for (int i = 0; i < args.length - 1; i += 2) {
            String key = "{" + args[i] + "}";
            String value = args[i + 1] != null ? args[i + 1].toString() : "";
            result = result.replace(key, value);
        }

        return result;
    }

    /**
     * 发送消息给玩家（使用玩家的语言）
     * @param player 玩家
     * @param path 消息路径
     */
    public void sendMessage(Player player, String path) {
        if (player == null) {
            return;
        }

        String message = getPlayerMessage(player, path);
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }

    /**
     * 发送消息给玩家（使用玩家的语言）并替换占位符
     * @param player 玩家
     * @param path 消息路径
     * @param args 占位符参数
     */
    public void sendMessage(Player player, String path, Object... args) {
        if (player == null) {
            return;
        }

        String message = getPlayerMessage(player, path, args);
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }

    /**
     * 发送消息给命令发送者：玩家收到自己语言的消息，控制台收到默认语言的消息
     * @param sender 命令发送者
     * @param path 消息路径
     * @param args 占位符参数
     */
    public void sendMessage(CommandSender sender, String path, Object... args) {
        // Non-player senders such as the console pass null, which getPlayerLanguage turns into the
        // default language.
        Player player = sender instanceof Player ? (Player) sender : null;
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getPlayerMessage(player, path, args)));
    }

    /**
     * 重载语言文件
     */
    public void reload() {
        // Clearing first means a language whose file now fails to load is no longer served;
        // loadLanguages also re-extracts any files deleted from disk.
        languages.clear();
        loadLanguages();
        plugin.getLogger().info("语言文件已重载");
    }

    /**
     * 获取支持的语言列表
     * @return 语言代码列表
     */
    public List<String> getSupportedLanguages() {
        // Returns a copy, so callers can change the list without touching the constant.
        return new ArrayList<>(SUPPORTED_LANGUAGES);
    }

    /**
     * 获取默认语言
     * @return 默认语言代码
     */
    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * 设置默认语言
     * @param language 语言代码
     */
    public void setDefaultLanguage(String language) {
        // Unsupported codes are ignored without notice, so the default always stays one of the
        // three loadable locales.
        if (SUPPORTED_LANGUAGES.contains(language)) {
            this.defaultLanguage = language;
        }
    }
}
