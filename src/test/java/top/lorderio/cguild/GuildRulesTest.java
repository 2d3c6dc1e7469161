/*
 * Checks the guild's permission rules: group weights limit which groups a member may edit, delete
 * or assign, the leader group belongs to the leader alone, weights stay within a range and below
 * the caller's own, kicks and invites have their refusals, and names are 1 to 32 letters, digits
 * or underscores.
 */
package top.lorderio.cguild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class GuildRulesTest extends ServerTest {

    private static final String NO_PERMISSION = "You don't have permission to do this.";

    /** Dragons: Alice leads, Bob is an officer (weight 50, the leader's permissions), Carol and Dave are members. */
    private void dragonsWithOfficer() {
        // After this Alice leads, Bob is in officer at weight 50 with the leader's permissions
        // copied by -i leader, and Carol and Dave are members.
        dragonsWithBob();
        run("join Carol", "join Dave", "Alice: /guild invite Carol", "Carol: /guild accept",
                "Alice: /guild invite Dave", "Dave: /guild accept",
                "Alice: /guild group create officer Officer blue 50 -i leader", "Alice: /guild setgroup Bob officer");
    }

    @Test
    void groupsAreManagedOnlyFromAHigherWeight() {
        dragonsWithOfficer();
        // Bob may not edit officer, his own group, since its weight equals his, but member sits
        // below him.
        assertEquals(NO_PERMISSION, said("Bob", "Bob: /guild group set officer -d Boss"));
        assertEquals("Changes saved.", said("Bob", "Bob: /guild group set member -d Rookie"));
        assertEquals(NO_PERMISSION, said("Bob", "Bob: /guild group delete officer"));
        assertEquals(NO_PERMISSION, said("Bob", "Bob: /guild group delete leader"));
        // Even the leader may not rename the member group's key with -n.
        assertEquals(NO_PERMISSION, said("Alice", "Alice: /guild group set member -n rookie"));
        run("Alice: /guild group create trial Trial gray 10");
        // trial at weight 10 is below Bob's, so he may delete it and is asked to confirm.
        assertEquals("Type /guild confirm to go ahead.", said("Bob", "Bob: /guild group delete trial"));
        assertEquals(NO_PERMISSION, said("Carol", "Carol: /guild group list"));
    }

    @Test
    void setgroupKeepsTheLeaderGroupToTheLeaderAndRespectsWeights() {
        dragonsWithOfficer();
        String leaderOnly = "Only the leader is in the leader group; use /guild transfer to change the leader.";
        // The leader can't leave the leader group and no one else can enter it.
        assertEquals(leaderOnly, said("Alice", "Alice: /guild setgroup Alice member"));
        assertEquals(leaderOnly, said("Alice", "Alice: /guild setgroup Carol leader"));
        // Bob can't assign a group of his own weight, 50.
        assertEquals(NO_PERMISSION, said("Bob", "Bob: /guild setgroup Carol officer"));
        run("Alice: /guild group create trial Trial gray 10");
        // trial at 10 is below Bob, so he may move Carol into it.
        assertEquals("Carol is now in the group trial.", said("Bob", "Bob: /guild setgroup Carol trial"));
        run("Alice: /guild setgroup Dave officer");
        // Dave now has Bob's weight, so Bob can't move him.
        assertEquals(NO_PERMISSION, said("Bob", "Bob: /guild setgroup Dave member"));
        assertEquals(NO_PERMISSION, said("Carol", "Carol: /guild setgroup Dave member"));
        assertEquals("That player is not in your guild.", said("Alice", "join Eve", "Alice: /guild setgroup Eve member"));
    }

    @Test
    void groupWeightsStayInRangeAndBelowTheCallersOwn() {
        dragonsWithOfficer();
        // Weight 101 fails generically at create, while set reports it as an invalid value.
        assertEquals("That didn't work.", said("Alice", "Alice: /guild group create giant Giant red 101"));
        assertTrue(said("Alice", "Alice: /guild group set officer -w 101").startsWith("Invalid name or value"));
        // The leader may raise officer to 60; it is put back to 50 before Bob's checks.
        assertEquals("Changes saved.", said("Alice", "Alice: /guild group set officer -w 60"));
        run("Alice: /guild group set officer -w 50");
        // A new group must weigh less than the caller's own group, so Bob can't create one at 50
        // but can at 49.
        assertEquals(NO_PERMISSION, said("Bob", "Bob: /guild group create peer Peer red 50"));
        assertEquals("Group aide created.\nWeight must be between 0 and 99, or this group has been created",
                said("Bob", "Bob: /guild group create aide Aide red 49"));
        // Bob likewise can't raise aide to his own weight, only keep it below.
        assertEquals(NO_PERMISSION, said("Bob", "Bob: /guild group set aide -w 50"));
        assertEquals("Changes saved.", said("Bob", "Bob: /guild group set aide -w 20"));
        assertEquals("That is not a valid number.", said("Alice", "Alice: /guild group create x X red high"));
        assertEquals("Unknown colour: pink", said("Alice", "Alice: /guild group create x X pink 5"));
        assertEquals("Not found: ghost", said("Alice", "Alice: /guild group create x X red 5 -i ghost"));
        // inguild.admin can't be granted to a group, even by the leader.
        assertEquals(NO_PERMISSION, said("Alice", "Alice: /guild group set member -p inguild.admin true"));
    }

    @Test
    void kickNeedsThePermissionAndSparesTheLeader() {
        dragonsWithOfficer();
        assertEquals(NO_PERMISSION, said("Carol", "Carol: /guild kick Dave"));
        // The leader can't be kicked, even by someone with kick rights.
        assertEquals("The guild leader can't be kicked.", said("Bob", "Bob: /guild kick Alice"));
        assertEquals("Not found: Zed", said("Alice", "Alice: /guild kick Zed"));
        // Bob has the leader's permissions copied, so he may kick Dave.
        assertEquals("Dave was kicked from the guild.", said("Bob", "Bob: /guild kick Dave"));
        run("Alice: /guild group set member -p inguild.kick true");
        // Members now have inguild.kick, yet Carol still can't kick Bob, whose officer group
        // outweighs hers.
        assertEquals(NO_PERMISSION, said("Carol", "Carol: /guild kick Bob"));
    }

    @Test
    void inviteRefusals() throws Exception {
        dragonsWithBob();
        run("join Carol", "join Eve", "Eve: /guild create Wolves", "Eve: /guild confirm");
        assertEquals("You can't do that to yourself.", said("Alice", "Alice: /guild invite Alice"));
        assertEquals("That player is in a guild already.", said("Alice", "Alice: /guild invite Eve"));
        assertEquals(NO_PERMISSION, said("Bob", "Bob: /guild invite Carol"));
        assertEquals("Not found: Zed", said("Alice", "Alice: /guild invite Zed"));
        // accept and deny both need a pending invite.
        assertEquals("You have no pending invite.", said("Carol", "Carol: /guild accept"));
        assertEquals("You have no pending invite.", said("Carol", "Carol: /guild deny"));
        assertEquals("You are already in a guild.", said("Bob", "Bob: /guild accept"));

        run("Alice: /guild invite Carol");
        File config = new File(dataFolder(), "config.yml");
        // Lowers the member cap to 2 on disk, and the reload makes it apply; Dragons already holds
        // Alice and Bob.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("max_members: 100", "max_members: 2"));
        run("op Alice", "Alice: /cguild reload");
        assertEquals("The guild is full.", said("Carol", "Carol: /guild accept"));
        // A full guild refuses the accept and also drops the invite.
        assertEquals("You have no pending invite.", said("Carol", "Carol: /guild accept"));
        assertEquals("The guild is full.", said("Alice", "Alice: /guild invite Carol"));
    }

    @Test
    void namesAreOneToThirtyTwoLettersDigitsOrUnderscores() {
        run("join Li zh_CN", "join Al");
        // Chinese characters count as letters, and Li's zh_CN client gets the Chinese reply.
        assertEquals("输入 /guild confirm 以确认。", said("Li", "Li: /guild create 龙之谷"));
        assertEquals("Type /guild confirm to go ahead.", said("Al", "Al: /guild create Dragons_2"));
        String invalid = "Invalid name or value: names are 1-32 letters, digits or underscores.";
        // 33 characters is one too many, while 32 is accepted.
        assertEquals(invalid, said("Al", "Al: /guild create " + "a".repeat(33)));
        assertEquals("Type /guild confirm to go ahead.", said("Al", "Al: /guild create " + "a".repeat(32)));
        // Colour-code characters and punctuation are all rejected.
        for (String bad : new String[] {"bad&name", "bad§name", "bad-name", "bad.name"}) {
            assertEquals(invalid, said("Al", "Al: /guild create " + bad), bad);
        }
        assertEquals(invalid, said("Al", "Al: /guild create"));
        run("Al: /guild create Dragons_2", "Al: /guild confirm");
        // rename and group create apply the same name rule.
        assertEquals(invalid, said("Al", "Al: /guild rename bad&name"));
        assertEquals(invalid, said("Al", "Al: /guild group create bad&name Bad red 5"));
        assertEquals("Group 卫兵 created.\nWeight must be between 0 and 99, or this group has been created",
                said("Al", "Al: /guild group create 卫兵 Guard red 5"));
    }
}
