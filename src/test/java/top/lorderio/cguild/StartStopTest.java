/*
 * Checks that enabling the plugin sets up its files, its H2 tables and its commands, and that
 * guild changes made through commands are still there after restart. Each test sends console-style
 * lines through run and reads the replies through said.
 */
package top.lorderio.cguild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartStopTest extends ServerTest {

    @Test
    void enableWritesTheDefaultsOpensTheDatabaseAndRegistersCommands() throws Exception {
        // The default config and the three language files must exist as plain files, and the path
        // is the failure message.
        for (String file : new String[] {"config.yml", "lang/zh_CN.yml", "lang/en_US.yml", "lang/ja_JP.yml"}) {
            assertTrue(new File(dataFolder(), file).isFile(), file);
        }
        // Opens the plugin's H2 database directly. H2 stores unquoted table names in upper case,
        // so the query names them that way.
        try (Connection db = DriverManager.getConnection("jdbc:h2:" + dataFolder().getAbsolutePath() + "/guilds", "sa", "");
             ResultSet tables = db.createStatement().executeQuery(
                     "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN ('GUILDS', 'GUILD_PLAYERS', 'GUILD_GROUPS')")) {
            tables.next();
            assertEquals(3, tables.getInt(1));
        }
        run("join Alice");
        assertTrue(said("Alice", "Alice: /guild help").startsWith("========== Guild commands"));
        // Alice joined without a locale, so the stub server gave her en_US.
        assertTrue(said("Alice", "Alice: /locallang").contains("Your language: en_US"));
    }

    @Test
    void disableSavesEveryGuildAndANewStartLoadsItBack() throws Exception {
        dragonsWithBob();
        run("op Alice", "Alice: /guild group create officer Officer blue 50", "Alice: /guild setgroup Bob officer",
                "Alice: /cguild tag Dragons add pvp", "Alice: /cguild prefix Dragons add vip", "Alice: /guild prefix -s star");
        // Experience changes in memory only; disabling must save it.
        CGuildPlugin.getInstance().getGuildManager().getGuild("Dragons").addExp(7);

        // The group, Bob's place in it, the tag, both prefixes and the in-memory experience must
        // all come back from storage.
        restart();
        run("join Alice", "join Bob");
        String info = said("Alice", "Alice: /guild info");
        assertTrue(info.contains("Members: 2") && info.contains("Experience: 7") && info.contains("Prefix: star"), info);
        assertTrue(said("Bob", "Bob: /guild info").contains("Leader: Alice"));
        assertTrue(said("Alice", "Alice: /guild members").contains("Officer (1人):\n  [online] Bob"));
        // The stub server keeps op status only in memory, so Alice is made op again before she
        // uses /cguild.
        run("op Alice");
        assertTrue(said("Alice", "Alice: /cguild tag Dragons list x").contains("pvp"));
        assertEquals(List.of("vip"), CGuildPlugin.getInstance().getGuildManager().getGuild("Dragons").getGuildPrefixes());
    }

    @Test
    void aKickedMemberStaysOutAfterARestart() throws Exception {
        dragonsWithBob();
        run("Alice: /guild kick Bob");
        restart();
        run("join Alice", "join Bob");
        // The kick must have been saved, not only applied in memory.
        assertEquals("You are not in a guild.", said("Bob", "Bob: /guild info"));
        // Alice can invite Bob again only because he is no longer a member.
        assertTrue(said("Alice", "Alice: /guild invite Bob").contains("Invite sent to Bob."));
    }

    @Test
    void aDeletedGroupStaysDeletedAfterARestart() throws Exception {
        dragonsWithBob();
        run("Alice: /guild group create officer Officer blue 50", "Alice: /guild setgroup Bob officer",
                "Alice: /guild group delete officer", "Alice: /guild confirm");
        restart();
        run("join Alice", "join Bob");
        // The deleted group must not load again, and Bob must be listed under Member.
        assertEquals("Not found: officer", said("Alice", "Alice: /guild group info officer"));
        assertTrue(said("Alice", "Alice: /guild members").contains("Member (1人):\n  [online] Bob"));
    }

    @Test
    void aGuildDisbandedByAdminUnderAnotherCaseIsGoneAfterARestart() throws Exception {
        // Foo is disbanded as foo, so the disband must match the name regardless of case and also
        // remove it from storage.
        run("join Alice", "op Alice", "Alice: /guild create Foo", "Alice: /guild confirm", "Alice: /cguild disband foo");
        restart();
        run("join Alice", "op Alice");
        String list = said("Alice", "Alice: /cguild list");
        assertFalse(list.contains("Foo"), list);
        assertTrue(list.contains("There are no guilds yet."), list);
    }
}
