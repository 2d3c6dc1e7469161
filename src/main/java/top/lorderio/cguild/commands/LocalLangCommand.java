/*
 * Answers /locallang: with no argument any sender, console included, sees its message language and
 * the supported list; with an argument, holders of cguild.admin set the server's default language
 * once the value passes the supported-list check.
 */
package top.lorderio.cguild.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import top.lorderio.cguild.CGuildPlugin;
import top.lorderio.cguild.utils.LanguageManager;

/**
 * /locallang 命令：查看自己的消息语言和支持的语言，管理员可以设置默认语言
 */
public class LocalLangCommand implements CommandExecutor {

    /**
     * Read once in the constructor from the plugin instance, so the command must be built after
     * the plugin has its LanguageManager.
     */
    private final LanguageManager lang;

    public LocalLangCommand() {
        this.lang = CGuildPlugin.getInstance().getLanguageManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // 控制台没有客户端语言，getPlayerLanguage(null) 给出默认语言
        Player player = sender instanceof Player ? (Player) sender : null;
        String supported = String.join(", ", lang.getSupportedLanguages());

        if (args.length == 0) {
            lang.sendMessage(sender, "locallang.current", "language", lang.getPlayerLanguage(player));
            lang.sendMessage(sender, "locallang.supported", "languages", supported);
            return true;
        }

        if (!sender.hasPermission("cguild.admin")) {
            lang.sendMessage(sender, "common.error.no_permission");
            return true;
        }

        // An exact membership test on the supported list, so case must match; only args[0] is read
        // and extra arguments are ignored.
        if (!lang.getSupportedLanguages().contains(args[0])) {
            lang.sendMessage(sender, "locallang.unsupported", "language", args[0], "languages", supported);
            return true;
        }

        lang.setDefaultLanguage(args[0]);
        lang.sendMessage(sender, "locallang.set", "language", args[0]);
        return true;
    }
}
