// Stand-in for a Bukkit server: loads one plug-in, then plays the players, worlds, events and ticks
// that console lines describe (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final Map<Runnable, Long> tasks = new LinkedHashMap<>();
    private long tick;
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { out.println("[console] " + message); }

        public String getName() { return "CONSOLE"; }
    };

    /** Loads and enables the plug-in whose plugin.yml the loader holds. */
    public StandInServer(ClassLoader loader, File pluginsFolder, PrintStream out) throws Exception {
        this.out = out;
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, String.valueOf(description.get("name"))), ((Map<String, ?>) description.get("commands")).keySet());
        plugin.onEnable();
    }

    /** Starts the plug-in jar named by the first argument and reads console lines until input ends. */
    public static void main(String[] args) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader());
        StandInServer server = new StandInServer(loader, new File("plugins"), new PrintStream(System.out, true, "UTF-8"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.run(line);
        }
    }

    /** Does what one console line says. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join":
                    StandInPlayer joined = new StandInPlayer(words[1], location(worlds.computeIfAbsent(words[2], name -> new World() { }), words, 3));
                    for (String word : Arrays.copyOfRange(words, 6, words.length)) {
                        if (word.equals("op")) {
                            joined.op = true;
                        } else if (word.equals("creative")) {
                            joined.gameMode = GameMode.CREATIVE;
                        } else {
                            joined.permissions.add(word);
                        }
                    }
                    players.put(words[1], joined);
                    call(new PlayerJoinEvent(joined));
                    break;
                case "hit":
                    result(new EntityDamageByEntityEvent(player(words[1]), player(words[2])));
                    break;
                case "shoot":
                    result(new EntityDamageByEntityEvent(arrow(player(words[1])), player(words[2])));
                    break;
                case "kill":
                    StandInPlayer victim = player(words[1]);
                    victim.killer = words.length > 2 ? player(words[2]) : null;
                    call(new PlayerDeathEvent(victim));
                    break;
                case "place":
                    StandInPlayer placer = player(words[1]);
                    Material placed = Material.valueOf(words[2]);
                    placer.hand = new ItemStack(words.length > 6 ? Material.valueOf(words[6]) : placed);
                    result(new BlockPlaceEvent(block(location(placer.getWorld(), words, 3), placed), placer));
                    break;
                case "bucket":
                    StandInPlayer emptier = player(words[1]);
                    result(new PlayerBucketEmptyEvent(emptier, block(location(emptier.getWorld(), words, 2), Material.STONE)));
                    break;
                case "tick":
                    for (long i = Long.parseLong(words[1]); i > 0; i--) {
                        tick++;
                        for (Runnable task : new ArrayList<>(tasks.keySet())) {
                            if (tasks.get(task) <= tick) {
                                tasks.remove(task);
                                try {
                                    task.run();
                                } catch (RuntimeException e) {
                                    out.println("[server] task failed: " + e);
                                }
                            }
                        }
                    }
                    break;
                default:
                    if (words.length < 2 || !words[1].startsWith("/")) {
                        throw new IllegalArgumentException("not a console line");
                    }
                    CommandSender sender = words[0].equals("console") ? console : player(words[0]);
                    PluginCommand command = plugin.getCommand(words[1].substring(1));
                    if (command == null) {
                        throw new IllegalArgumentException("unknown command " + words[1]);
                    }
                    command.getExecutor().onCommand(sender, command, words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
            }
        } catch (Exception e) {
            out.println("[server] cannot do \"" + line + "\": " + (e instanceof InvocationTargetException ? e.getCause() : e));
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("unknown player " + name);
        }
        return player;
    }

    private static Location location(World world, String[] words, int from) {
        return new Location(world, Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }

    private static Block block(Location location, Material type) {
        return new Block() {
            public Location getLocation() { return location; }

            public Material getType() { return type; }
        };
    }

    private static Projectile arrow(Player shooter) {
        UUID id = UUID.randomUUID();
        return new Projectile() {
            public ProjectileSource getShooter() { return shooter; }

            public Location getLocation() { return shooter.getLocation(); }

            public World getWorld() { return shooter.getWorld(); }

            public EntityType getType() { return EntityType.ARROW; }

            public UUID getUniqueId() { return id; }
        };
    }

    private void result(Event event) throws Exception {
        out.println(call(event) ? "cancelled" : "allowed");
    }

    /** Hands the event to its handlers in priority order; true when it ends cancelled. */
    private boolean call(Event event) throws Exception {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                // A handler's exception leaves this loop, so later handlers never see the event
                // and run reports the line as not done; Bukkit logs such an exception and keeps
                // calling the rest.
                handler.getValue().invoke(handler.getKey(), event);
            }
        }
        return event.isCancelled();
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public handlers, inherited ones included; Bukkit also registers
        // non-public handlers that the listener class declares.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(new SimpleEntry<>(listener, method));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.getValue().getAnnotation(EventHandler.class).priority()));
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        // Keyed by the task, so scheduling the same Runnable again moves its one pending run,
        // where Bukkit would schedule a second run; the returned task cannot cancel anything.
        tasks.put(task, tick + delay);
        return new BukkitTask() { };
    }

    public Collection<StandInPlayer> getOnlinePlayers() { return players.values(); }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        // Names match case-sensitively here; Bukkit finds an online player by name ignoring case.
        // An unknown name gives an offline player with no location.
        return players.containsKey(name) ? players.get(name) : new StandInPlayer(name, null);
    }

    public PluginManager getPluginManager() { return this; }

    public BukkitScheduler getScheduler() { return this; }

    public World getWorld(String name) { return worlds.get(name); }

    public int broadcastMessage(String message) {
        // Prints once and counts every online player; Bukkit sends the message to each recipient
        // holding the broadcast permission, console included, and returns how many received it.
        out.println("[broadcast] " + message);
        return players.size();
    }

    /** A player on this server; online while the server holds it under its name, which fixes its UUID. */
    class StandInPlayer implements Player {
        private final String name;
        private final UUID id;
        private final Location location;
        private final Set<String> permissions = new HashSet<>();
        private boolean op;
        private GameMode gameMode = GameMode.SURVIVAL;
        private ItemStack hand = new ItemStack(Material.AIR);
        private Player killer;

        StandInPlayer(String name, Location location) {
            this.name = name;
            this.id = UUID.nameUUIDFromBytes(name.getBytes());
            this.location = location;
        }

        public void sendMessage(String message) { out.println("[" + name + "] " + message); }

        public void playSound(Location location, Sound sound, float volume, float pitch) { out.println("[" + name + "] sound " + sound); }

        public String getName() { return name; }

        public UUID getUniqueId() { return id; }

        public boolean isOnline() { return players.get(name) == this; }

        public Player getPlayer() { return isOnline() ? this : null; }

        public Location getLocation() { return location; }

        public World getWorld() { return location.getWorld(); }

        public EntityType getType() { return EntityType.PLAYER; }

        /**
         * An op passes every check here; in Bukkit an op is still denied a node whose default is
         * false or that is set false for the player.
         */
        public boolean hasPermission(String node) { return op || permissions.contains(node); }

        public boolean isOp() { return op; }

        public GameMode getGameMode() { return gameMode; }

        public ItemStack getItemInHand() { return hand; }

        public Player getKiller() { return killer; }
    }
}
