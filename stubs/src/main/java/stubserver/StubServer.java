// Stand-in for a Bukkit-API Minecraft server, which can't be had here: a console server that
// loads one plugin and lets players join, run commands and chat, typed as lines on standard input.
// There is no world, network or client; every message a player or the console receives is
// printed as "[<name>] <text>".
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StubServer {
    private static StubServer current;

    private final PrintStream out;
    private final List<String> printed = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** Permissions that plugin.yml gives every player with "default: true". */
    private final Set<String> defaultPermissions = new HashSet<>();
    /** Every player who has ever joined, online or not. */
    private final Map<UUID, StubPlayer> players = new LinkedHashMap<>();
    /** The names of the players who have joined, one a line, kept across restarts. */
    private final File userCache;
    private final Map<Runnable, Long> tasks = new LinkedHashMap<>();
    private final CommandSender console = new Sender("console");
    private final JavaPlugin plugin;
    private long tick;

    /**
     * Reads plugin.yml through the loader and creates the plugin's main class; the plugin's data
     * folder is pluginsFolder/&lt;name&gt;. Messages are printed to out, when it is not null.
     */
    public StubServer(File pluginsFolder, ClassLoader loader, PrintStream out) throws Exception {
        this.out = out;
        userCache = new File(pluginsFolder, "usercache.txt");
        if (userCache.isFile()) {
            for (String name : Files.readAllLines(userCache.toPath(), StandardCharsets.UTF_8)) {
                if (!name.isBlank()) {
                    players.computeIfAbsent(idOf(name), id -> new StubPlayer(name, id));
                }
            }
        }
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The plugin has no plugin.yml");
            }
            description = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = (String) description.get("name");
        for (Object command : section(description, "commands").keySet()) {
            commands.put(command.toString().toLowerCase(), new PluginCommand(command.toString()));
        }
        for (Map.Entry<?, ?> permission : section(description, "permissions").entrySet()) {
            if (permission.getValue() instanceof Map
                    && Boolean.TRUE.equals(((Map<?, ?>) permission.getValue()).get("default"))) {
                defaultPermissions.add(permission.getKey().toString());
            }
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name));
    }

    private static Map<?, ?> section(Map<String, Object> description, String key) {
        Object value = description.get(key);
        return value instanceof Map ? (Map<?, ?>) value : Map.of();
    }

    /** The running server, which the Bukkit API answers from. */
    public static StubServer current() {
        return current;
    }

    public void start() {
        current = this;
        print("[server] enabling " + plugin.getClass().getName());
        guard("enabling the plugin", plugin::onEnable);
    }

    public void stop() {
        guard("disabling the plugin", plugin::onDisable);
        print("[server] stopped");
    }

    /** Handles one console line and gives back what it printed. */
    public List<String> run(String line) {
        int from = printed.size();
        String[] words = line.trim().split(" +", 3);
        String first = words[0];
        if (first.equals("join") && words.length >= 2) {
            join(words[1], words.length == 3 ? words[2] : "en_US");
        } else if (first.equals("quit") && words.length == 2) {
            StubPlayer player = online(words[1]);
            if (player != null) {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                player.online = false;
            }
        } else if (first.equals("op") && words.length == 2) {
            StubPlayer player = online(words[1]);
            if (player != null) {
                player.op = true;
            }
        } else if (first.equals("tab") && words.length == 3) {
            CommandSender sender = sender(words[1]);
            String commandLine = line.stripLeading().split(" +", 3)[2];
            if (sender != null) {
                print("[tab] " + String.join(", ", complete(sender, commandLine.replaceFirst("^/", ""))));
            }
        } else if (first.equals("wait") && words.length == 2) {
            long ticks = Math.round(Double.parseDouble(words[1]) * 20);
            for (long i = 0; i < ticks; i++) {
                sleep(50);
                tick(1);
            }
        } else if (first.endsWith(":")) {
            String name = first.substring(0, first.length() - 1);
            String said = line.trim().substring(first.length()).trim();
            CommandSender sender = sender(name);
            if (sender != null && said.startsWith("/")) {
                dispatch(sender, said.substring(1));
            } else if (sender instanceof Player) {
                chat((Player) sender, said);
            }
        } else if (!first.isEmpty()) {
            print("[server] unknown line: " + line);
        }
        return new ArrayList<>(printed.subList(from, printed.size()));
    }

    private static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void join(String name, String locale) {
        UUID id = idOf(name);
        StubPlayer player = players.get(id);
        if (player == null) {
            player = new StubPlayer(name, id);
            players.put(id, player);
            try {
                userCache.getParentFile().mkdirs();
                Files.writeString(userCache.toPath(), name + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                report("saving the user cache", e);
            }
        }
        if (player.online) {
            print("[server] " + name + " is online already");
            return;
        }
        player.locale = locale;
        player.online = true;
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** The console, or the online player of that name. */
    private CommandSender sender(String name) {
        return name.equals("console") ? console : online(name);
    }

    private StubPlayer online(String name) {
        StubPlayer player = getOnlinePlayer(name);
        if (player == null) {
            print("[server] " + name + " is not online");
        }
        return player;
    }

    private void chat(Player player, String message) {
        PlayerChatEvent event = new PlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            for (StubPlayer receiver : getOnlinePlayers()) {
                receiver.sendMessage("<" + player.getName() + "> " + message);
            }
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        guard("running /" + commandLine, () -> command.getExecutor()
                .onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
    }

    /** Completions of the last word; an empty last word follows a trailing space. */
    private List<String> complete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        List<String> result = null;
        if (command != null && command.getTabCompleter() != null && args.length > 0) {
            try {
                result = command.getTabCompleter().onTabComplete(sender, command, parts[0], args);
            } catch (RuntimeException e) {
                report("completing /" + commandLine, e);
                return List.of();
            }
        }
        if (result == null) {
            String last = args.length > 0 ? args[args.length - 1].toLowerCase() : "";
            result = getOnlinePlayers().stream().map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(last)).collect(Collectors.toList());
        }
        return result;
    }

    /** Runs the given number of ticks at once, with the tasks that fall due in them. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick++;
            List<Runnable> due = new ArrayList<>();
            for (Iterator<Map.Entry<Runnable, Long>> it = tasks.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Runnable, Long> task = it.next();
                if (task.getValue() <= tick) {
                    due.add(task.getKey());
                    it.remove();
                }
            }
            due.forEach(task -> guard("running a scheduled task", task));
        }
    }

    public void schedule(Runnable task, long delay) {
        // Tasks are keyed by the Runnable, so scheduling the same one again only moves its due
        // tick. In Bukkit, calling runTaskLater a second time on a BukkitRunnable that is already
        // scheduled throws IllegalStateException.
        tasks.put(task, tick + Math.max(1, delay));
    }

    private void guard(String what, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | Error e) {
            report(what, e);
        }
    }

    /** Logs an exception that a plugin threw, as a server does, and goes on. */
    public void report(String what, Throwable error) {
        print("[server] error " + what + ": " + error);
        error.printStackTrace();
    }

    /** Everything printed since this server was created. */
    public List<String> printed() {
        return Collections.unmodifiableList(printed);
    }

    public void print(String line) {
        printed.add(line);
        if (out != null) {
            out.println(line);
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public StubPlayer getOnlinePlayer(UUID id) {
        StubPlayer player = players.get(id);
        return player != null && player.online ? player : null;
    }

    public StubPlayer getOnlinePlayer(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.getOrDefault(id, new StubPlayer(null, id));
    }

    public List<StubPlayer> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).collect(Collectors.toList());
    }

    public int broadcast(String message) {
        List<StubPlayer> online = getOnlinePlayers();
        online.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The console or a player: receives messages by printing them. */
    private class Sender implements CommandSender {
        private final String name;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            print("[" + name + "] " + message);
        }

        /** The console holds every permission. */
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /** A player; the same object stands for the same UUID until the server stops. */
    public class StubPlayer extends Sender implements Player {
        private final UUID id;
        private String locale = "en_US";
        private boolean online;
        /**
         * The op flag is never written to the user cache, so every player is non-op again when a
         * new StubServer starts. A Bukkit server keeps its ops across restarts.
         */
        private boolean op;

        StubPlayer(String name, UUID id) {
            super(name);
            this.id = id;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        /** An op holds every permission, anyone else those that plugin.yml gives by default. */
        @Override
        public boolean hasPermission(String permission) {
            // An op gets every permission here, even one whose plugin.yml default is false, and a
            // non-op gets only those with default true. Bukkit withholds a false-default
            // permission from ops too, and gives notop-default permissions to non-ops.
            return op || defaultPermissions.contains(permission);
        }

        @Override
        public Spigot spigot() {
            return new Spigot(locale);
        }
    }

    /**
     * Starts the server with the plugin jar given, in the working directory, and reads console
     * lines until "stop" or the end of the input. Commands, chat and tasks run on this thread.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar bukkit-stub.jar <plugin.jar>");
            System.exit(2);
        }
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
                StubServer.class.getClassLoader());
        StubServer server = new StubServer(new File("plugins"), loader, System.out);
        server.start();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.currentTimeMillis() + 50;
        while (true) {
            long now = System.currentTimeMillis();
            if (now >= nextTick) {
                server.tick(1);
                nextTick = now + 50;
                continue;
            }
            String line = lines.poll(nextTick - now, TimeUnit.MILLISECONDS);
            if (line == null) {
                continue;
            }
            if (line.trim().equals("stop")) {
                break;
            }
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }
}
