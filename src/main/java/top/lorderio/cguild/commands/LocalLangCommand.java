package top.lorderio.cguild.commands;

import org.bukkit.ChatColor;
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
            reply(sender, "locallang.current", "language", lang.getPlayerLanguage(player));
            reply(sender, "locallang.supported", "languages", supported);
            return true;
        }

        if (!sender.hasPermission("cguild.admin")) {
            reply(sender, "common.error.no_permission");
            return true;
        }

        if (!lang.getSupportedLanguages().contains(args[0])) {
            reply(sender, "locallang.unsupported", "language", args[0], "languages", supported);
            return true;
        }

        lang.setDefaultLanguage(args[0]);
        reply(sender, "locallang.set", "language", args[0]);
        return true;
    }

    /**
     * 玩家收到自己语言的消息，控制台收到默认语言的消息
     */
    private void reply(CommandSender sender, String path, Object... args) {
        if (sender instanceof Player) {
            lang.sendMessage((Player) sender, path, args);
        } else {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', lang.getPlayerMessage(null, path, args)));
        }
    }
}
