/*
 * Drives each /guild player subcommand through console lines and checks what each player receives:
 * creating with a confirm step, disbanding and transferring, invites and their timeout, kicks,
 * groups, renaming and colours, info and member lists, paging, prefixes, guild chat, help and tab
 * completion. Messages are compared with colour codes stripped unless server.run is called
 * directly.
 */
package top.lorderio.cguild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class GuildCommandTest extends ServerTest {

    @Test
    void createAsksForAConfirmAndThenCreates() {
        run("join Alice");
        // create only stores a pending action; nothing exists until /guild confirm.
        assertEquals("Type /guild confirm to go ahead.", said("Alice", "Alice: /guild create Dragons"));
        assertEquals("Guild Dragons created!", said("Alice", "Alice: /guild confirm"));
        assertTrue(said("Alice", "Alice: /guild info").contains("Name: Dragons"));
    }

    @Test
    void createRefusals() {
        run("join Alice", "join Bob");
        // confirm with no pending action is refused.
        assertEquals("You have nothing to confirm.", said("Alice", "Alice: /guild confirm"));
        assertTrue(said("Alice", "Alice: /guild create bad&name").startsWith("Invalid name"));
        run("Alice: /guild create Dragons", "Alice: /guild confirm");
        assertEquals("You are already in a guild.", said("Alice", "Alice: /guild create Other"));
        // Names are unique regardless of case; the reply echoes the name as Bob typed it.
        assertEquals("'dragons' is taken already.", said("Bob", "Bob: /guild create dragons"));
    }

    @Test
    void disbandIsForTheLeaderAndIsBroadcast() {
        dragonsWithBob();
        // Only the leader may disband; Bob as a plain member is refused.
        assertEquals("You don't have permission to do this.", said("Bob", "Bob: /guild disband"));
        run("Alice: /guild disband");
        // Alice's confirm runs the disband, and said keeps Bob's line to show the broadcast
        // reaches members.
        assertEquals("[Guild] The guild Dragons has been disbanded.", said("Bob", "Alice: /guild confirm"));
        assertEquals("You are not in a guild.", said("Bob", "Bob: /guild info"));
    }

    @Test
    void transferHandsTheGuildToAMemberAndIsBroadcast() {
        dragonsWithBob();
        assertEquals("You don't have permission to do this.", said("Bob", "Bob: /guild transfer Alice"));
        run("Alice: /guild transfer Bob");
        assertEquals("[Guild] Bob now leads the guild Dragons.", said("Bob", "Alice: /guild confirm"));
        assertTrue(said("Alice", "Alice: /guild info").contains("Leader: Bob"));
        // After the transfer Alice is a plain member and loses the leader's rights.
        assertEquals("You don't have permission to do this.", said("Alice", "Alice: /guild disband"));
    }

    @Test
    void inviteIsAcceptedOrDeniedAndTheOthersAreTold() {
        run("join Alice", "join Bob", "join Carol", "join Dave", "Alice: /guild create Dragons", "Alice: /guild confirm",
                "Alice: /guild invite Bob");
        List<String> accepted = run("Bob: /guild accept");
        assertTrue(accepted.contains("[Bob] You joined the guild Dragons."));
        // Both sides of an accepted invite are told: the new member and the inviter.
        assertTrue(accepted.contains("[Alice] Bob accepted your invite to Dragons."));
        run("Alice: /guild setgroup Bob member", "Alice: /guild invite Carol");
        // Bob, an existing member, hears Carol's join, so joins are announced to the guild and not
        // just to the inviter.
        assertTrue(run("Carol: /guild accept").contains("[Bob] Carol joined Dragons."));
        run("Alice: /guild invite Dave");
        List<String> denied = run("Dave: /guild deny");
        assertTrue(denied.contains("[Dave] You turned down the invite to Dragons."));
        assertTrue(denied.contains("[Alice] Dave turned down your invite to Dragons."));
        assertEquals("You are not in a guild.", said("Dave", "Dave: /guild info"));
        // A failed save undoes the accept, so the guild does not count Dave.
        run("Alice: /guild invite Dave");
        // Closing the database connection makes the next save fail.
        CGuildPlugin.getInstance().getDatabaseManager().closeConnection();
        assertEquals("That didn't work.", said("Dave", "Dave: /guild accept"));
        // Alice, Bob and Carol make three, so Dave's accept was undone in memory as well.
        assertTrue(said("Alice", "Alice: /guild info").contains("Members: 3"));
    }

    @Test
    void anInviteExpiresAfterSixtySeconds() {
        run("join Alice", "join Bob", "Alice: /guild create Dragons", "Alice: /guild confirm", "Alice: /guild invite Bob");
        // At 20 ticks a second, 1199 ticks is one tick short of sixty seconds; info is used here
        // because accept would consume the invite.
        server.tick(20 * 60 - 1);
        assertTrue(said("Bob", "Bob: /guild info").contains("not in a guild"));
        server.tick(1);
        // The 1200th tick expires the invite.
        assertEquals("You have no pending invite.", said("Bob", "Bob: /guild accept"));
    }

    @Test
    void kickRemovesAnOnlineOrOfflineMember() {
        dragonsWithBob();
        run("join Carol", "Alice: /guild invite Carol", "Carol: /guild accept", "quit Bob");
        assertEquals("You can't do that to yourself.", said("Alice", "Alice: /guild kick Alice"));
        // Bob has quit, so an offline member can be kicked, matched by name regardless of case;
        // the reply echoes the typed name.
        assertEquals("bob was kicked from the guild.", said("Alice", "Alice: /guild kick bob"));
        List<String> kicked = run("Alice: /guild kick Carol");
        assertTrue(kicked.contains("[Carol] You were kicked from the guild Dragons."));
        // Only Alice is left after both kicks.
        assertTrue(said("Alice", "Alice: /guild info").contains("Members: 1"));
    }

    @Test
    void setgroupMovesAMemberIntoAGroup() {
        dragonsWithBob();
        run("Alice: /guild group create officer Officer blue 50");
        List<String> set = run("Alice: /guild setgroup Bob officer");
        assertTrue(set.contains("[Alice] Bob is now in the group officer."));
        assertTrue(set.contains("[Bob] Your guild group is now officer."));
        assertEquals("Not found: nobody", said("Alice", "Alice: /guild setgroup Bob nobody"));
    }

    @Test
    void renameChangesTheDisplayName() {
        dragonsWithBob();
        assertEquals("You don't have permission to do this.", said("Bob", "Bob: /guild rename Drakes"));
        assertEquals("The guild's display name is now Drakes.", said("Alice", "Alice: /guild rename Drakes"));
        String info = said("Alice", "Alice: /guild info");
        // rename changes only the display name; the guild's name Dragons stays.
        assertTrue(info.contains("Name: Dragons") && info.contains("Display name: Drakes"), info);
    }

    @Test
    void colorNeedsTheColourPermission() {
        run("join Alice", "Alice: /guild create Dragons", "Alice: /guild confirm");
        // The colour needs its own permission, which leading the guild does not give; op grants it
        // below.
        assertEquals("You don't have permission to do this.", said("Alice", "Alice: /guild color red"));
        run("op Alice");
        // server.run is called directly to keep the colour codes, showing RED rendered as §c.
        assertEquals("[Alice] §aThe guild's colour is now §cRED§a.", server.run("Alice: /guild color red").get(0));
        // The third line of info shows the display name in the guild colour.
        assertEquals("[Alice] §7Display name: §cDragons", server.run("Alice: /guild info").get(2));
        assertEquals("Unknown colour: pink", said("Alice", "Alice: /guild color pink"));
    }

    @Test
    void infoShowsTheGuild() {
        dragonsWithBob();
        String info = said("Bob", "Bob: /guild info");
        assertTrue(info.startsWith("========== Dragons =========="), info);
        assertTrue(info.contains("Leader: Alice") && info.contains("Members: 2") && info.contains("Experience: 0"), info);
    }

    @Test
    void membersAreGroupedByWeightWithTheirState() {
        dragonsWithBob();
        run("join Carol", "Alice: /guild invite Carol", "Carol: /guild accept", "quit Carol",
                "Alice: /guild group create officer Officer blue 50", "Alice: /guild setgroup Bob officer");
        // Sections run leader, officer at weight 50, then member, each with its count and each
        // player marked online or offline; Carol quit, so she shows offline.
        assertEquals("========== Members ==========\n \nLeader (1人):\n  [online] Alice\n \nOfficer (1人):\n"
                + "  [online] Bob\n \nMember (1人):\n  [offline] Carol", said("Alice", "Alice: /guild members"));
    }

    @Test
    void listShowsTheGuildsByPage() {
        // Eleven guilds at ten a page give two pages.
        for (int i = 1; i <= 11; i++) {
            run("join P" + i, "P" + i + ": /guild create G" + i, "P" + i + ": /guild confirm");
        }
        String first = said("P1", "P1: /guild list");
        assertTrue(first.contains("Page 1/2") && first.contains("Type /guild list 2 for the next page."), first);
        // Counting the "- Leader: " pieces counts the guilds shown on a page.
        assertEquals(10, first.split("- Leader: ").length - 1);
        String second = said("P1", "P1: /guild list 2");
        assertTrue(second.contains("Page 2/2") && second.contains("Leader: P"), second);
        assertEquals(1, second.split("- Leader: ").length - 1);
        // A page argument that is not a number is refused.
        assertEquals("That is not a valid number.", said("P1", "P1: /guild list x"));
    }

    @Test
    void groupSubcommandsSetCreateDeleteAndShowGroups() {
        dragonsWithBob();
        // -i leader starts officer with the leader group's permissions.
        run("Alice: /guild group create officer Officer blue 50 -i leader");
        assertEquals("Changes saved.\nChanges saved.\nChanges saved.\nChanges saved.",
                said("Alice", "Alice: /guild group set officer -d Guard -c red -p inguild.kick false -w 40"));
        String info = said("Alice", "Alice: /guild group info officer");
        assertTrue(info.contains("Display name: Guard") && info.contains("Weight: 40"), info);
        // The explicit false for inguild.kick overrides the copied value, while inguild.invite
        // keeps its copied true.
        assertTrue(info.contains("✘ inguild.kick") && info.contains("✔ inguild.invite"), info);
        String list = said("Alice", "Alice: /guild group list");
        // The group list orders groups by weight: leader, then officer at 50, then member.
        assertTrue(list.indexOf(" leader ") < list.indexOf(" officer ") && list.indexOf(" officer ") < list.indexOf(" member "), list);
        // Bob as a plain member may not see the group list.
        assertEquals("You don't have permission to do this.", said("Bob", "Bob: /guild group list"));
        run("Alice: /guild group delete officer");
        // Deleting a group waits for /guild confirm, like create and disband.
        assertEquals("Group officer deleted.", said("Alice", "Alice: /guild confirm"));
        assertFalse(said("Alice", "Alice: /guild group list").contains("officer"));
        run("Alice: /guild group create officer Officer blue 50", "Alice: /guild setgroup Bob officer");
        // -n renames the group key, and Bob's membership follows the group to its new name.
        assertEquals("Changes saved.", said("Alice", "Alice: /guild group set officer -n guard"));
        assertTrue(said("Alice", "Alice: /guild group info guard").contains("Members: 1"));
    }

    @Test
    void prefixListsMarksAndSelects() {
        dragonsWithBob();
        String list = said("Alice", "Alice: /guild prefix");
        // Alice's leader group may use star but not vip.
        assertTrue(list.contains("[can use] star - [Star]") && list.contains("[can't use] vip - [VIP]"), list);
        // Bob's member group may not use star.
        assertTrue(said("Bob", "Bob: /guild prefix").contains("[can't use] star"));
        assertEquals("You don't have permission to do this.", said("Alice", "Alice: /guild prefix -s vip"));
        assertEquals("Prefix selected: [Star]", said("Alice", "Alice: /guild prefix -s star"));
        assertTrue(said("Alice", "Alice: /guild prefix").contains("star - [Star] (selected)"));
    }

    @Test
    void chatModeSendsPlainChatToTheGuildOnly() {
        dragonsWithBob();
        run("join Carol");
        // /guild chat with no text toggles chat mode.
        assertEquals("Guild chat on: what you say goes to your guild only.", said("Alice", "Alice: /guild chat"));
        List<String> heard = run("Alice: hello guild");
        // Chat mode turns plain chat into a guild message tagged with the guild name and sends it
        // to members only.
        assertTrue(heard.contains("[Bob] Guild >> [Dragons] Alice: hello guild"), heard.toString());
        assertFalse(heard.stream().anyMatch(line -> line.startsWith("[Carol]")), heard.toString());
        // /guild chat with text sends one guild line without toggling, led by the sender's group
        // display name.
        assertTrue(run("Bob: /guild chat one line").contains("[Alice] Guild >> Member Bob: one line"));
        run("Alice: /guild chat");
        // The second toggle turns chat mode off, so plain chat reaches everyone again.
        assertTrue(run("Alice: hello all").contains("[Carol] <Alice> hello all"));
    }

    @Test
    void helpListsTheCommands() {
        run("join Alice", "Alice: /guild create Dragons", "Alice: /guild confirm");
        String help = said("Alice", "Alice: /guild help");
        // The help text is exactly seventeen lines, and /guild alone prints the same.
        assertEquals(17, help.split("\n").length);
        assertTrue(help.contains("/guild create <name> - create a guild"), help);
        assertEquals(help, said("Alice", "Alice: /guild"));
        String groupHelp = said("Alice", "Alice: /guild group");
        // /guild group alone prints the group help with the flag syntax.
        assertTrue(groupHelp.startsWith("========== Permission groups") && groupHelp.contains("-w<weight>"), groupHelp);
    }

    @Test
    void tabCompletesSubcommandsPlayersGroupsAndColours() {
        dragonsWithBob();
        // Subcommands starting with "in" come back in the plugin's own order.
        assertEquals(List.of("[tab] invite, info"), run("tab Alice /guild in"));
        assertEquals(List.of("[tab] Bob"), run("tab Alice /guild kick B"));
        // After a player name, setgroup completes group keys.
        assertEquals(List.of("[tab] leader, member"), run("tab Alice /guild setgroup Bob "));
        // Colour names complete in lower case from the typed start.
        assertEquals(List.of("[tab] dark_red, dark_green, dark_blue, dark_purple, dark_aqua"), run("tab Alice /guild color da"));
        // After group set and a group key, the set flags are offered.
        assertEquals(List.of("[tab] -d, -c, -p, -w"), run("tab Alice /guild group set member "));
    }
}
