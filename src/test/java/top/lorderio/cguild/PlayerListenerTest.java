/*
 * Checks that a guild member's quit and join are announced to the online guild, that quitting ends
 * guild chat mode, and that a non-member's quit prints nothing.
 */
package top.lorderio.cguild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlayerListenerTest extends ServerTest {

    @Test
    void aMembersJoinAndQuitAreAnnouncedAndQuittingEndsChatMode() {
        dragonsWithBob();
        run("Bob: /guild chat");
        assertEquals(List.of("[Alice] Guild >> Member Bob left the server."), run("quit Bob"));
        List<String> joined = run("join Bob");
        assertTrue(joined.contains("[Alice] Guild >> Member Bob is now online."), joined.toString());
        assertTrue(joined.contains("[Bob] Guild >> You are now online."), joined.toString());
        // Bob's chat mode ended with his quit, so his chat after rejoining is public.
        assertTrue(run("Bob: hi all").contains("[Alice] <Bob> hi all"));
        run("join Carol");
        assertTrue(run("quit Carol").isEmpty());
    }
}
