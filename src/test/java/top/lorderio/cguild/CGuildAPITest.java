/*
 * Checks the read-only CGuildAPI that other plugins use, after building a guild with a colour, a
 * selected prefix, a tag and an officer group, and then checks the MessageUtil send and error
 * helpers.
 */
package top.lorderio.cguild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import top.lorderio.cguild.api.CGuildAPI;
import top.lorderio.cguild.utils.MessageUtil;

class CGuildAPITest extends ServerTest {

    @Test
    void otherPluginsReadGuildDataThroughTheApi() {
        dragonsWithBob();
        // Alice is opped so she may set the colour, select a prefix and add a tag; she then quits,
        // so the leader lookups below must work for an offline leader.
        run("join Carol", "op Alice", "Alice: /guild color red", "Alice: /guild prefix -s star", "Alice: /cguild tag Dragons add pvp",
                "Alice: /guild group create officer Officer blue 50", "Alice: /guild setgroup Bob officer", "quit Alice");
        CGuildAPI api = CGuildAPI.getInstance();
        Player bob = Bukkit.getPlayer("Bob");
        Player carol = Bukkit.getPlayer("Carol");

        assertEquals("Dragons", api.getGuildName(bob));
        // API results keep the § colour codes, unlike the test's run helper, which strips them.
        assertEquals("§cDragons", api.getGuildDisplayName(bob));
        assertEquals("star", api.getGuildPrefix(bob));
        assertEquals("§e[Star]", api.getGuildPrefixDisplay(bob));
        assertEquals("§e[Star] §cDragons", api.getFullGuildPrefix(bob));
        assertEquals("officer", api.getPlayerGroupName(bob));
        assertEquals("§9Officer", api.getPlayerGroupDisplay(bob));
        // The officer group was created without -i, so it lacks inguild.kick.
        assertFalse(api.hasGuildPermission(bob, "inguild.kick"));
        assertTrue(api.canSelectPrefix(bob, "star"));
        assertFalse(api.canSelectPrefix(bob, "vip"));
        assertEquals(2, api.getGuildMemberCount("dragons"));
        assertEquals(List.of("Bob"), api.getGroupMemberNames("Dragons", "officer"));
        assertEquals(2, api.getGuildMemberNames("Dragons").size());
        assertEquals("Alice", api.getGuildLeaderName("Dragons"));
        assertEquals(List.of("pvp"), api.getGuildTags("Dragons"));
        assertEquals(ChatColor.RED, api.getGuildColor("Dragons"));
        assertEquals(0, api.getGuildExp("Dragons"));
        assertEquals(List.of("Dragons"), api.getAllGuildNames());
        assertEquals(1, api.getTotalGuildCount());
        // A player outside any guild gets null, and an unknown guild name gives a member count of
        // -1.
        assertNull(api.getGuildName(carol));
        assertEquals(-1, api.getGuildMemberCount("Nobody"));

        CGuildAPI.GuildInfoDTO info = api.getGuildInfo(bob);
        assertEquals("officer", info.groupName);
        // The DTO's full prefix joins the prefix key, not its display form, with the coloured
        // display name.
        assertEquals("star §cDragons", info.getFullPrefix());
        assertEquals("Alice", info.getLeaderName());

        MessageUtil.send(carol, "%d guilds", api.getTotalGuildCount());
        MessageUtil.error(carol, "no");
        // server.printed keeps raw colour codes; its last two entries are Carol's: send adds the
        // plugin's coloured tag and formats %d, while error only colours the text red.
        List<String> printed = server.printed();
        assertEquals(List.of("[Carol] §6[§e工会§6] §r1 guilds", "[Carol] §cno"), printed.subList(printed.size() - 2, printed.size()));
    }
}
