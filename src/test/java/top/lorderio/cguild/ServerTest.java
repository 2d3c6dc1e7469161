package top.lorderio.cguild;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubserver.StubServer;

/**
 * Starts the plugin from the test classpath in the stand-in server, on a temporary folder, and
 * drives it with the server's console lines.
 */
abstract class ServerTest {
    @TempDir
    File folder;
    StubServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StubServer(folder, getClass().getClassLoader(), null);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Stops the server and starts a new one on the same folder; players must join again. */
    void restart() throws Exception {
        server.stop();
        start();
    }

    File dataFolder() {
        return new File(folder, "CGuild");
    }

    /** Runs console lines and gives what they printed, colour codes removed; a plugin exception fails the test. */
    List<String> run(String... lines) {
        List<String> printed = new ArrayList<>();
        for (String line : lines) {
            for (String out : server.run(line)) {
                assertFalse(out.startsWith("[server] error"), out);
                printed.add(out.replaceAll("§.", ""));
            }
        }
        return printed;
    }

    /** What the player (or console) received while the lines ran, one message a line. */
    String said(String name, String... lines) {
        String start = "[" + name + "] ";
        return run(lines).stream().filter(line -> line.startsWith(start))
                .map(line -> line.substring(start.length())).collect(Collectors.joining("\n"));
    }

    /** Alice leads the guild Dragons, and Bob has joined it. */
    void dragonsWithBob() {
        run("join Alice", "join Bob", "Alice: /guild create Dragons", "Alice: /guild confirm",
                "Alice: /guild invite Bob", "Bob: /guild accept");
    }
}
