/*
 * Exercises the /cguild admin command through console lines: the permission gate, the paged list
 * of all guilds, disbanding, tag and prefix editing, reloading config and language files from
 * disk, and the help text. Each test starts with Alice leading Dragons with Bob in it, and Root as
 * an op.
 */
package top.lorderio.cguild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdminCommandTest extends ServerTest {

    /** Alice leads Dragons; Root is an op. */
    @BeforeEach
    void admin() {
        dragonsWithBob();
        run("join Root", "op Root");
    }

    @Test
    void onlyAdminsMayUseIt() {
        // Alice leads a guild but is not op, so she lacks cguild.admin.
        assertEquals("You don't have permission to do this", said("Alice", "Alice: /cguild list"));
    }

    @Test
    void listShowsEveryGuildByPage() {
        // Ten new guilds plus Dragons make eleven, which spills one guild onto a second page.
        for (int i = 1; i <= 10; i++) {
            run("join P" + i, "P" + i + ": /guild create G" + i, "P" + i + ": /guild confirm");
        }
        String first = said("Root", "Root: /cguild list");
        assertTrue(first.startsWith("========== All guilds (1/2) ==========") && first.endsWith("/cguild list 2 for the next page"), first);
        // Asking for page 9 of 2 still shows page 2, so a page past the end shows the last page.
        String second = said("Root", "Root: /cguild list 9");
        assertTrue(second.startsWith("========== All guilds (2/2) ==========") && second.contains("Total: 1"), second);
    }

    @Test
    void disbandOrDeleteRemovesAGuild() {
        // delete is accepted like disband, the guild name matches in lower case, and online
        // members such as Bob are told.
        List<String> done = run("Root: /cguild delete dragons");
        assertTrue(done.contains("[Bob] [Guild] The guild dragons has been disbanded."), done.toString());
        assertTrue(done.contains("[Root] Guild dragons disbanded."), done.toString());
        assertEquals("You are not in a guild.", said("Bob", "Bob: /guild info"));
        assertEquals("Guild not found: Dragons", said("Root", "Root: /cguild disband Dragons"));
    }

    @Test
    void tagsAreAddedListedAndRemoved() {
        assertEquals("Changes saved.", said("Root", "Root: /cguild tag Dragons add pvp"));
        // A second add of the same tag is refused rather than stored twice.
        assertEquals("'pvp' is taken already.", said("Root", "Root: /cguild tag Dragons add pvp"));
        assertEquals("Dragons 's tag(s)': pvp", said("Root", "Root: /cguild tag Dragons list x"));
        run("Root: /cguild tag Dragons remove pvp");
        assertEquals("Nothing to show.", said("Root", "Root: /cguild tag Dragons list x"));
        assertTrue(said("Root", "Root: /cguild tag Dragons remove pvp").startsWith("Not found"));
    }

    @Test
    void prefixesAreAddedSelectedListedAndRemoved() {
        assertEquals("Changes saved.", said("Root", "Root: /cguild prefix Dragons add vip"));
        // The guild stores the prefix key, while select replies with its configured display form.
        assertEquals(List.of("vip"), CGuildPlugin.getInstance().getGuildManager().getGuild("Dragons").getGuildPrefixes());
        assertEquals("Prefix selected: [VIP]", said("Root", "Root: /cguild prefix Dragons select vip"));
        assertEquals("Dragons 当前前缀: vip", said("Root", "Root: /cguild prefix Dragons list x"));
        run("Root: /cguild prefix Dragons remove vip");
        assertTrue(CGuildPlugin.getInstance().getGuildManager().getGuild("Dragons").getGuildPrefixes().isEmpty());
        // Only prefix keys defined in config.yml can be added.
        assertTrue(said("Root", "Root: /cguild prefix Dragons add nope").startsWith("Not found"));
    }

    @Test
    void reloadRereadsConfigAndLanguagesAndKeepsTheGuilds() throws Exception {
        File en = new File(dataFolder(), "lang/en_US.yml");
        Files.writeString(en.toPath(), Files.readString(en.toPath()).replace("Guild commands", "Our commands"));
        File config = new File(dataFolder(), "config.yml");
        // Renames the vip prefix key to gold in the file on disk, which only takes effect through
        // the reload below.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("  vip:", "  gold:"));
        // The rename happens before the reload so the test can show that guild changes survive it.
        run("Alice: /guild rename Drakes");
        String reload = said("Root", "Root: /cguild reload");
        assertTrue(reload.matches("(?s).*Reloaded: 1 guilds in \\d+ ms\\..*"), reload);
        assertTrue(said("Alice", "Alice: /guild help").startsWith("========== Our commands"));
        assertTrue(said("Alice", "Alice: /guild prefix").contains("gold"));
        assertTrue(said("Bob", "Bob: /guild info").contains("Display name: Drakes"));
    }

    @Test
    void helpListsTheAdminCommands() {
        String help = said("Root", "Root: /cguild");
        assertTrue(help.startsWith("========== Guild administration") && help.contains("/cguild reload"), help);
        assertEquals(help, said("Root", "Root: /cguild help"));
        assertEquals(help, said("console", "console: /cguild"));
        // No raw message key beginning with help. may leak into the output.
        assertFalse(help.contains("help."), help);
    }
}
