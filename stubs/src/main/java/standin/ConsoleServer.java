// Stand-in for the Paper server: a console server that loads the plugin jar, runs its scheduled
// tasks at 20 ticks a second and acts for players on console lines. No network, no game.
package standin;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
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

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server, BukkitScheduler, PluginManager {

    private final File root;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** Every player who ever joined, by UUID: what they hold and where they stand outlive a quit. */
    private final Map<UUID, StandinPlayer> players = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private int nextTaskId = 1;
    private long currentTick;
    private JavaPlugin plugin;

    public ConsoleServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        worlds.put("world", new StandinWorld("world"));
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        ConsoleServer server = new ConsoleServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            System.out.println("No plugin jar in plugins/");
            return;
        }
        server.enable(new URLClassLoader(new URL[] {jars[0].toURI().toURL()}, ConsoleServer.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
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
        while (true) {
            long next = System.currentTimeMillis() + 50;
            server.tick();
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!server.command(line)) {
                    System.exit(0);
                }
            }
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    /** Reads plugin.yml through the loader (name, main, commands, permissions) and enables the plugin. */
    @SuppressWarnings("unchecked")
    public JavaPlugin enable(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, Map<String, Object>> commandEntries =
                (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        commandEntries.forEach((command, entry) ->
                commands.put(command, new PluginCommand(command, entry == null ? null : (String) entry.get("usage"))));
        Map<String, Map<String, Object>> permissionEntries =
                (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissionEntries.forEach((permission, entry) ->
                permissionDefaults.put(permission, String.valueOf(entry.get("default"))));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(root, "plugins/" + name), commands);
        plugin.onEnable();
        out.println("Enabled " + name);
        return plugin;
    }

    /** Runs the tasks that are due. The console calls it 20 times a second, tests when they like. */
    public void tick() {
        synchronized (this) {
            currentTick++;
        }
        for (Task task = nextDueTask(); task != null; task = nextDueTask()) {
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
        }
    }

    private synchronized Task nextDueTask() {
        for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
            Task task = it.next();
            if (task.due <= currentTick) {
                it.remove();
                return task;
            }
        }
        return null;
    }

    /** Acts on one console line; false after stop. */
    public boolean command(String line) {
        String[] words = line.trim().split(" ", 3);
        StandinPlayer player = words.length > 1 ? (StandinPlayer) getPlayerExact(words[1]) : null;
        if (player == null && words.length > 1 && !words[0].equals("join")) {
            out.println(words[1] + " is not online");
            return true;
        }
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
                case "chat" -> chat(player, words[2]);
                case "quit" -> quit(player);
                case "damage" -> call(new EntityDamageEvent(player));
                case "drop" -> {
                    if (!call(new PlayerDropItemEvent(player)).isCancelled()) {
                        player.inventory.setItemInMainHand(null);
                    }
                }
                case "tp" -> player.teleport(worlds.get(words[2]).getSpawnLocation());
                case "give" -> player.inventory.add(new ItemStack(Material.valueOf(words[2].toUpperCase())));
                case "op" -> player.op = true;
                case "info" -> out.println(player.info());
                case "map" -> out.println("Wrote " + drawMap(player));
                case "stop" -> {
                    plugin.onDisable();
                    out.println("Disabled " + plugin.getClass().getSimpleName());
                    return false;
                }
                default -> out.println("Verbs: join NAME [IP], chat NAME TEXT, quit NAME, damage NAME, drop NAME,"
                        + " tp NAME WORLD, give NAME MATERIAL, op NAME, info NAME, map NAME, stop");
            }
        } catch (Exception e) {
            out.println("Cannot do '" + line + "': " + (words.length < 2 ? "a name is missing" : e));
        }
        return true;
    }

    private void join(String name, String ip) throws Exception {
        // Every player gets port 25565; on Paper getAddress gives the client's own remote port.
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
        AsyncPlayerPreLoginEvent login = call(new AsyncPlayerPreLoginEvent(name));
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            out.println(name + " refused: " + plain(login.kickMessage()));
            return;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandinPlayer player = players.computeIfAbsent(id, key -> new StandinPlayer(key, name));
        player.address = address;
        player.online = true;
        player.hidden.clear();
        player.messages.clear();
        out.println(name + " joined from " + ip);
        call(new PlayerJoinEvent(player));
    }

    private void chat(StandinPlayer player, String text) {
        if (text.startsWith("/")) {
            if (call(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) {
                return;
            }
            String[] words = text.substring(1).split(" ");
            // Only names declared in plugin.yml match, without aliases or the plugin:name form
            // that Paper also accepts.
            PluginCommand command = commands.get(words[0].toLowerCase());
            if (command == null) {
                player.sendMessage(Component.text("Unknown command."));
            } else {
                command.execute(player, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        } else if (!call(new AsyncPlayerChatEvent(player, text)).isCancelled()) {
            getOnlinePlayers().forEach(p -> p.sendMessage(Component.text("<" + player.name + "> " + text)));
        }
    }

    private void quit(StandinPlayer player) {
        call(new PlayerQuitEvent(player));
        player.online = false;
        out.println(player.name + " left");
    }

    /** Draws the held map through its renderers onto a 128x128 canvas and writes NAME-map.png. */
    private File drawMap(StandinPlayer player) throws Exception {
        MapView view = ((MapMeta) player.inventory.getItemInMainHand().getItemMeta()).getMapView();
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        MapCanvas canvas = (x, y, drawn) -> {
            Graphics2D graphics = image.createGraphics();
            graphics.drawImage(drawn, x, y, null);
            graphics.dispose();
        };
        for (MapRenderer renderer : view.getRenderers()) {
            renderer.render(view, canvas, player);
        }
        File file = new File(root, player.name + "-map.png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Calls the handlers from LOWEST to MONITOR, and says whether a cancellable event was cancelled. */
    private <T extends Event> T call(T event) {
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (InvocationTargetException e) {
                    e.getCause().printStackTrace(out);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        if (event instanceof Cancellable cancellable) {
            out.println(event.getClass().getSimpleName() + (cancellable.isCancelled() ? " cancelled" : " not cancelled"));
        }
        return event;
    }

    private static String plain(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component).replaceAll("\u00a7.", "");
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) {
                handlers.add(new Handler(annotation, listener, method));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation.priority()));
    }

    @Override
    public synchronized BukkitTask runTask(Plugin owner, Runnable task) {
        return runTaskLater(owner, task, 1);
    }

    @Override
    public synchronized BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        Task scheduled = new Task(nextTaskId++, currentTick + Math.max(1, delay), task);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        tasks.removeIf(task -> task.id == taskId);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<StandinPlayer> getOnlinePlayers() {
        // A snapshot list; Paper returns a live read-only view of the online players.
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        StandinPlayer player = players.get(id);
        return player != null && player.online ? player : null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(player -> player.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public World createWorld(WorldCreator creator) {
        // Ignores the creator's generator, which Paper uses to build the world; a known name
        // returns that world, as on Paper.
        return worlds.computeIfAbsent(creator.name(), name -> {
            out.println("Created world " + name);
            return new StandinWorld(name);
        });
    }

    @Override
    public MapView createMap(World world) {
        // The view starts with no renderer and ignores the world, whereas a new map on Paper
        // already holds its default renderer.
        List<MapRenderer> renderers = new ArrayList<>();
        return new MapView() {
            @Override
            public List<MapRenderer> getRenderers() {
                return new ArrayList<>(renderers);
            }

            @Override
            public void addRenderer(MapRenderer renderer) {
                renderers.add(renderer);
            }

            @Override
            public boolean removeRenderer(MapRenderer renderer) {
                return renderers.remove(renderer);
            }
        };
    }

    private record Handler(EventHandler annotation, Listener listener, Method method) {
    }

    private static final class Task implements BukkitTask {
        private final int id;
        private final long due;
        private final Runnable runnable;

        private Task(int id, long due, Runnable runnable) {
            this.id = id;
            this.due = due;
            this.runnable = runnable;
        }

        @Override
        public int getTaskId() {
            return id;
        }
    }

    private record StandinWorld(String name) implements World {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public Environment getEnvironment() {
            return Environment.NORMAL;
        }

        @Override
        public Location getSpawnLocation() {
            // Every world spawns at 0.5 64 0.5 here; on Paper each world has its own spawn.
            return new Location(this, 0.5, 64, 0.5);
        }
    }

    /** A player as the console acts for it; tests read its public fields. Messages are this connection's. */
    public final class StandinPlayer implements Player {
        public final UUID id;
        public final String name;
        public final List<String> messages = new ArrayList<>();
        public final Set<UUID> hidden = new HashSet<>();
        public final Inventory inventory = new Inventory();
        public Location location = worlds.get("world").getSpawnLocation();
        public InetSocketAddress address;
        public boolean online;
        public boolean op;
        public boolean allowFlight;
        public boolean flying;
        public float walkSpeed = 0.2f;
        public float flySpeed = 0.1f;
        public String kickReason;
        private Vector velocity = new Vector();

        private StandinPlayer(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        public String info() {
            List<String> sees = getOnlinePlayers().stream().filter(p -> canSee(p)).map(p -> p.name).toList();
            return name + ": " + location + ", walk " + walkSpeed + ", fly " + flySpeed + ", flying " + flying
                    + ", inventory " + inventory.items + ", sees " + sees;
        }

        public boolean canSee(StandinPlayer other) {
            return other != this && !hidden.contains(other.id);
        }

        @Override
        public void sendMessage(Component message) {
            messages.add(plain(message));
            out.println(name + " <- " + plain(message));
        }

        @Override
        public void kick(Component message) {
            if (online) {
                kickReason = plain(message);
                out.println(name + " kicked: " + kickReason);
                quit(this);
            }
        }

        @Override
        public boolean teleport(Location target) {
            // Always returns true and fires no PlayerTeleportEvent, whereas on Paper a cancelled
            // teleport event makes it false; only a change of world fires PlayerChangedWorldEvent.
            World from = location.getWorld();
            location = target;
            out.println(name + " teleported to " + target);
            if (from != target.getWorld()) {
                call(new PlayerChangedWorldEvent(this, from));
            }
            return true;
        }

        /** Permissions that plugin.yml does not list are for operators, as on the real server. */
        @Override
        public boolean hasPermission(String permission) {
            String given = permissionDefaults.getOrDefault(permission, "op");
            return given.equals("true") || given.equals("op") && op || given.equals("not op") && !op;
        }

        @Override
        public void hidePlayer(Plugin owner, Player player) {
            // The plugin argument is ignored, so one showPlayer undoes any hide; Paper keeps a
            // player hidden until every plugin that hid it shows it again.
            hidden.add(player.getUniqueId());
        }

        @Override
        public void showPlayer(Plugin owner, Player player) {
            hidden.remove(player.getUniqueId());
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public World getWorld() {
            return location.getWorld();
        }

        @Override
        public PlayerInventory getInventory() {
            return inventory;
        }

        @Override
        public void setWalkSpeed(float value) {
            walkSpeed = value;
        }

        @Override
        public void setFlySpeed(float value) {
            flySpeed = value;
        }

        @Override
        public void setAllowFlight(boolean flight) {
            allowFlight = flight;
        }

        @Override
        public void setFlying(boolean value) {
            flying = value;
        }

        @Override
        public Vector getVelocity() {
            // Hands out the stored vector itself, so changing it changes this player; Paper
            // returns a copy.
            return velocity;
        }

        @Override
        public void setVelocity(Vector velocity) {
            this.velocity = velocity;
        }
    }

    /** A player's items, the one in the main hand first. */
    public static final class Inventory implements PlayerInventory {
        public final List<ItemStack> items = new ArrayList<>();

        void add(ItemStack item) {
            items.add(item);
        }

        @Override
        public ItemStack[] getContents() {
            // Only the items held, without empty slots; Paper's array has one entry per slot, null
            // where empty.
            return items.toArray(new ItemStack[0]);
        }

        @Override
        public void setContents(ItemStack[] contents) {
            items.clear();
            Arrays.stream(contents).filter(item -> item != null).forEach(items::add);
        }

        @Override
        public void clear() {
            items.clear();
        }

        @Override
        public void remove(Material material) {
            items.removeIf(item -> item.getType() == material);
        }

        @Override
        public ItemStack getItemInMainHand() {
            return items.isEmpty() ? null : items.get(0);
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            // Taking the held item out shifts the next one into the hand, where Paper would leave
            // the slot empty.
            if (!items.isEmpty()) {
                items.remove(0);
            }
            if (item != null) {
                items.add(0, item);
            }
        }
    }
}
