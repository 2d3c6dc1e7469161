/*
 * Checks per-player message languages: /locallang reports and sets the default, each player's
 * client locale picks the language, and a key missing from one language file is taken from the
 * default language.
 */
package top.lorderio.cguild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LanguageTest extends ServerTest {

    @Test
    void locallangShowsTheLanguageAndAdminsSetTheDefault() {
        run("join Li zh_CN", "join Root", "op Root", "join Bob", "join Pierre fr_FR");
        assertEquals("你的语言：zh_CN\n支持的语言：zh_CN, en_US, ja_JP", said("Li", "Li: /locallang"));
        // The console has no client locale and gets the default, en_US.
        assertEquals("Your language: en_US\nSupported languages: zh_CN, en_US, ja_JP", said("console", "console: /locallang"));
        assertEquals("You don't have permission to do this.", said("Bob", "Bob: /locallang ja_JP"));
        assertEquals("Unsupported language: xx_XX. Supported: zh_CN, en_US, ja_JP", said("Root", "Root: /locallang xx_XX"));
        assertEquals("The default language is now ja_JP.", said("Root", "Root: /locallang ja_JP"));
        // After the default becomes ja_JP, Pierre's unsupported fr_FR falls back to Japanese,
        // while Bob keeps English.
        assertEquals("ギルドに入っていません。", said("Pierre", "Pierre: /guild info"));
        assertEquals("You are not in a guild.", said("Bob", "Bob: /guild info"));
    }

    @Test
    void eachPlayerGetsTheLanguageOfItsClientLocale() {
        run("join Li zh_CN", "join Ken ja_JP", "join Mei zh_TW", "join Al en_US", "join Pierre fr_FR");
        assertEquals("你不在任何工会中。", said("Li", "Li: /guild info"));
        assertEquals("ギルドに入っていません。", said("Ken", "Ken: /guild info"));
        // Mei's zh_TW client gets the Chinese messages.
        assertEquals("你不在任何工会中。", said("Mei", "Mei: /guild info"));
        assertEquals("You are not in a guild.", said("Al", "Al: /guild info"));
        // Pierre's fr_FR has no file of its own and gets English, the default here.
        assertEquals("You are not in a guild.", said("Pierre", "Pierre: /guild info"));
        run("op Ken", "op Li");
        assertTrue(said("Ken", "Ken: /cguild").startsWith("========== ギルド管理"));
        assertTrue(said("Li", "Li: /guild help").startsWith("========== 工会命令"));
    }

    @Test
    void aKeyMissingInOneLanguageComesFromTheDefault() throws Exception {
        File ja = new File(dataFolder(), "lang/ja_JP.yml");
        // Deletes the not_in_guild line from the Japanese file; the restart makes the plugin read
        // the edited file.
        Files.writeString(ja.toPath(), Files.readString(ja.toPath()).replaceAll("    not_in_guild: .*\n", ""));
        restart();
        run("join Ken ja_JP");
        assertEquals("You are not in a guild.", said("Ken", "Ken: /guild info"));
        // Other keys still come from the Japanese file.
        assertEquals("保留中の招待はありません。", said("Ken", "Ken: /guild accept"));
    }
}
