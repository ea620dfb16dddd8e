// Stand-in for the server (stubs/): loads one plug-in as a server does and runs console lines against it, printing what players and the console see.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * One server with the world "world", its players and one plug-in. Tests start it in process:
 * {@code StandInServer s = StandInServer.start(dir, getClass().getClassLoader());}, then
 * {@code s.run("join Alex", "Alex: /kits")} returns the lines printed since the last call.
 */
public final class StandInServer {
    private static StandInServer current;

    private final File workDir;
    private final PrintStream echo;
    private final List<String> printed = new ArrayList<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World("world");
    private final Location spawn = new Location(world, 0.5, 64, 0.5);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Player> online = new ArrayList<>();
    /** Lower-case names of the players who have joined, kept in workDir/played-before.txt across starts. */
    private final Set<String> playedBefore = new HashSet<>();
    private final Map<Player, Set<String>> permissions = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            tell("console", message);
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };
    private String pluginName;
    private JavaPlugin plugin;
    private boolean enabled;

    /** A server on workDir (plug-ins keep their data under workDir/plugins); echo, if not null, also gets every printed line. */
    public StandInServer(File workDir, PrintStream echo) {
        this.workDir = workDir;
        this.echo = echo;
        try {
            if (playedBeforeFile().exists()) playedBefore.addAll(Files.readAllLines(playedBeforeFile().toPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[log] " + r.getLevel() + ": " + new SimpleFormatter().formatMessage(r) + (r.getThrown() == null ? "" : ": " + r.getThrown()));
                if (r.getThrown() != null) r.getThrown().printStackTrace();
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        current = this;
    }

    /** A quiet server on workDir with the plug-in whose plugin.yml the loader finds, enabled. */
    public static StandInServer start(File workDir, ClassLoader loader) {
        StandInServer server = new StandInServer(workDir, null);
        server.load(loader);
        return server;
    }

    /** The server the Bukkit API stand-in talks to: the last one created. */
    public static StandInServer current() {
        return current;
    }

    /** Reads plugin.yml (name, main, version, command usages), creates the main class and enables it. */
    public void load(ClassLoader loader) {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml on the class path");
            yml = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        pluginName = String.valueOf(yml.get("name"));
        // Only each command's usage is read here; a command's aliases in plugin.yml are not
        // registered, whereas a Bukkit server also registers them as labels for the same command.
        if (yml.get("commands") instanceof Map<?, ?> m) m.forEach((name, c) -> commands.put(String.valueOf(name).toLowerCase(Locale.ROOT),
                new PluginCommand(c instanceof Map<?, ?> cm && cm.get("usage") != null ? String.valueOf(cm.get("usage")) : null)));
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the main class of " + pluginName, e);
        }
        logger.info("Enabling " + pluginName + " v" + yml.get("version"));
        try {
            plugin.onEnable();
            enabled = true;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + pluginName, t);
            disable();
        }
    }

    /** Disables the plug-in (onDisable), as the console's stop does. */
    public void stop() {
        if (enabled) disable();
    }

    private void disable() {
        enabled = false;
        logger.info("Disabling " + pluginName);
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + pluginName, t);
        }
    }

    /** Runs console lines one by one and returns every line printed since the last call (run or output). */
    public List<String> run(String... lines) {
        for (String line : lines) runLine(line);
        return output();
    }

    /** The lines printed since the last call, cleared. */
    public List<String> output() {
        List<String> out = new ArrayList<>(printed);
        printed.clear();
        return out;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** A player that has joined (online or not) or was named by op or perm, or null. */
    public Player player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public World world() {
        return world;
    }

    public PluginManager pluginManager() {
        return pluginManager;
    }

    public BukkitScheduler scheduler() {
        return scheduler;
    }

    public ConsoleCommandSender console() {
        return console;
    }

    public Logger logger() {
        return logger;
    }

    public String pluginName() {
        return pluginName;
    }

    public File workDir() {
        return workDir;
    }

    public PluginCommand command(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public List<Player> onlinePlayers() {
        return List.copyOf(online);
    }

    public boolean isOnline(Player p) {
        return online.contains(p);
    }

    public boolean hasPlayedBefore(Player p) {
        return playedBefore.contains(p.getName().toLowerCase(Locale.ROOT));
    }

    /** A node given to the player, else op: the default of every node in plugin.yml. */
    public boolean hasPermission(Player p, String node) {
        // Every node counts as an op-only node here, whatever default plugin.yml declares for it;
        // on a Bukkit server a node declared with default true is held by every player, and one
        // with default false is not held by ops.
        return permissions.getOrDefault(p, Set.of()).contains(node) || p.isOp();
    }

    /** Runs a command line (without the slash) as the sender; an unknown command is answered as on a server. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = command(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin " + pluginName, t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Prints a message to a player or the console: one "[who] text" line per line, § codes removed. */
    public void tell(String who, String message) {
        for (String line : message.split("\n", -1)) print("[" + who + "] " + strip(line));
    }

    public void print(String line) {
        printed.add(line);
        if (echo != null) echo.println(line);
    }

    private static String strip(String s) {
        return s.replaceAll("§.?", "");
    }

    public static String format(Location at) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", at.getX(), at.getY(), at.getZ());
    }

    /** MATERIAL xAMOUNT, then the name in quotes and the lore lines, plain. */
    public static String describe(ItemStack item) {
        StringBuilder s = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        String name = meta == null || !meta.hasDisplayName() ? "" : strip(meta.getDisplayName());
        List<String> lore = meta == null ? null : meta.getLore();
        if (!name.isBlank()) s.append(" \"").append(name).append('"');
        if (lore != null && !lore.isEmpty()) s.append(" lore: ").append(String.join(" | ", lore.stream().map(StandInServer::strip).toList()));
        return s.toString();
    }

    // ---- console lines ----

    /** One console line: a player action (see the README) or else a console command. */
    public void runLine(String line) {
        line = line.strip();
        String[] w = line.split(" +");
        if (w[0].isEmpty()) return;
        try {
            if (w[0].endsWith(":")) {
                Player p = online(w[0].substring(0, w[0].length() - 1));
                String rest = line.substring(line.indexOf(':') + 1).strip();
                if (p != null && rest.startsWith("/")) dispatch(p, rest.substring(1));
                else if (p != null) print("[server] a player line is NAME: /command args");
                return;
            }
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(w[1]);
                case "quit" -> quit(w[1]);
                case "op" -> known(w[1]).setOp(true);
                case "perm" -> permissions.computeIfAbsent(known(w[1]), k -> new HashSet<>()).add(w[2]);
                case "chat" -> {
                    String[] text = line.split(" +", 3);
                    chat(w[1], text.length < 3 ? "" : text[2]);
                }
                case "give" -> give(w[1], Material.valueOf(w[2].toUpperCase(Locale.ROOT)), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                case "hold" -> withPlayer(w[1], p -> p.getInventory().setHeldItemSlot(Integer.parseInt(w[2])));
                case "click" -> click(w[1], Integer.parseInt(w[2]), w.length > 3 ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
                case "close" -> withPlayer(w[1], Player::closeInventory);
                case "place" -> place(w[1], block(w, 2));
                case "rightclick" -> interact(w[1], w.length > 2 ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR, w.length > 2 ? block(w, 2) : null);
                case "leftclick" -> interact(w[1], Action.LEFT_CLICK_BLOCK, block(w, 2));
                case "break" -> breakBlock(w[1], block(w, 2));
                case "tick" -> {
                    for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) scheduler.tick();
                }
                case "view" -> withPlayer(w[1], this::view);
                case "inv" -> withPlayer(w[1], this::inv);
                case "entities" -> entities();
                default -> dispatch(console, line.startsWith("/") ? line.substring(1) : line);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            print("[server] cannot run '" + line + "': " + e.getMessage());
        }
    }

    private Player known(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> {
            Player p = new Player(name);
            p.teleport(spawn);
            return p;
        });
    }

    private Player online(String name) {
        Player p = player(name);
        if (p != null && online.contains(p)) return p;
        print("[server] " + name + " is not online");
        return null;
    }

    private void withPlayer(String name, Consumer<Player> action) {
        Player p = online(name);
        if (p != null) action.accept(p);
    }

    private Block block(String[] w, int from) {
        return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** Joins at the spawn (a rejoin keeps the player's place and items); hasPlayedBefore turns true after the first join and stays so across starts on the same workDir. */
    private void join(String name) {
        Player p = known(name);
        if (online.contains(p)) {
            print("[server] " + name + " is already online");
            return;
        }
        online.add(p);
        // No join message goes to the players afterwards, unlike a server, which broadcasts the
        // event's join message.
        pluginManager.callEvent(new PlayerJoinEvent(p));
        String key = p.getName().toLowerCase(Locale.ROOT);
        if (playedBefore.add(key)) {
            try {
                workDir.mkdirs();
                Files.writeString(playedBeforeFile().toPath(), key + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private File playedBeforeFile() {
        return new File(workDir, "played-before.txt");
    }

    private void quit(String name) {
        withPlayer(name, p -> {
            p.closeInventory();
            // No quit message goes to the players, unlike a server, which broadcasts the event's
            // quit message.
            pluginManager.callEvent(new PlayerQuitEvent(p));
            online.remove(p);
        });
    }

    /** AsyncPlayerChatEvent, then PlayerChatEvent with its cancel state; uncancelled chat goes to every player and the console. */
    private void chat(String name, String text) {
        withPlayer(name, p -> {
            AsyncPlayerChatEvent async = new AsyncPlayerChatEvent(p, text);
            // The event runs on the thread running the console line, so its listeners finish
            // before the next line; a server fires it off the main thread.
            pluginManager.callEvent(async);
            PlayerChatEvent sync = new PlayerChatEvent(p, text);
            sync.setCancelled(async.isCancelled());
            pluginManager.callEvent(sync);
            if (sync.isCancelled()) return;
            // The text and the receivers are fixed before the events, so a listener's change to
            // the message, format or recipients has no effect here; a server sends the event's own
            // format and message to the event's recipient set.
            for (Player to : onlinePlayers()) to.sendMessage("<" + p.getName() + "> " + text);
            console.sendMessage("<" + p.getName() + "> " + text);
        });
    }

    private void give(String name, Material type, int amount) {
        withPlayer(name, p -> p.getInventory().addItem(new ItemStack(type, amount)).values()
                .forEach(rest -> world.dropItemNaturally(p.getLocation(), rest)));
    }

    /**
     * Fires InventoryClickEvent for a raw slot of the open view; a click left uncancelled moves items
     * as a server does: left picks up, puts down, merges or swaps; right picks up half or puts one;
     * shift moves the stack to the other inventory; drop throws one item, control_drop the stack.
     */
    private void click(String name, int raw, ClickType type) {
        Player p = online(name);
        if (p == null) return;
        InventoryView view = p.getOpenInventory();
        Inventory inv = view == null ? null : view.getInventory(raw);
        if (inv == null) {
            print("[server] " + name + " has no slot " + raw + " open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, p, raw, type);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        int slot = view.convertSlot(raw);
        ItemStack item = inv.getItem(slot);
        ItemStack cursor = p.getItemOnCursor();
        switch (type) {
            case LEFT, RIGHT -> {
                boolean right = type == ClickType.RIGHT;
                if (cursor == null) {
                    if (item == null) return;
                    int take = right ? (item.getAmount() + 1) / 2 : item.getAmount();
                    p.setItemOnCursor(split(item, take));
                    inv.setItem(slot, item);
                } else if (item == null) {
                    inv.setItem(slot, split(cursor, right ? 1 : cursor.getAmount()));
                    p.setItemOnCursor(cursor);
                } else if (item.isSimilar(cursor)) {
                    int move = Math.min(right ? 1 : cursor.getAmount(), item.getMaxStackSize() - item.getAmount());
                    if (move <= 0) return;
                    item.setAmount(item.getAmount() + move);
                    cursor.setAmount(cursor.getAmount() - move);
                    p.setItemOnCursor(cursor);
                } else {
                    inv.setItem(slot, cursor);
                    p.setItemOnCursor(item);
                }
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                if (item == null) return;
                Inventory other = inv == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                inv.setItem(slot, other.addItem(item).get(0));
            }
            case DROP, CONTROL_DROP -> {
                if (item == null) return;
                world.dropItemNaturally(p.getLocation(), split(item, type == ClickType.DROP ? 1 : item.getAmount()));
                inv.setItem(slot, item);
            }
            // Other click types, such as a number key, a middle click or a double click, still
            // fire the event but move no items here, whereas a server carries them out.
            default -> {
            }
        }
    }

    /** Takes amount off the stack (which may end at 0) and returns it as a new stack. */
    private static ItemStack split(ItemStack stack, int amount) {
        ItemStack part = stack.clone();
        part.setAmount(amount);
        stack.setAmount(stack.getAmount() - amount);
        return part;
    }

    private PlayerInteractEvent interact(String name, Action action, Block block) {
        Player p = online(name);
        if (p == null) return null;
        ItemStack hand = p.getInventory().getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(p, action, hand.getType().isAir() ? null : hand, block, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        return event;
    }

    /** Right-clicks the block below, then, unless cancelled, sets the held block there and fires BlockPlaceEvent. */
    private void place(String name, Block target) {
        Location below = target.getLocation().subtract(0, 1, 0);
        PlayerInteractEvent click = interact(name, Action.RIGHT_CLICK_BLOCK, below.getBlock());
        if (click == null || click.isCancelled()) return;
        Player p = click.getPlayer();
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType().isAir() || !hand.getType().isBlock()) {
            print("[server] " + name + " holds no block");
            return;
        }
        Material before = target.getType();
        target.setType(hand.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(target, hand, p);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            target.setType(before);
            return;
        }
        hand.setAmount(hand.getAmount() - 1);
        p.getInventory().setItemInMainHand(hand);
    }

    private void breakBlock(String name, Block block) {
        if (block.getType().isAir()) {
            print("[server] there is no block to break");
            return;
        }
        withPlayer(name, p -> {
            BlockBreakEvent event = new BlockBreakEvent(block, p);
            pluginManager.callEvent(event);
            // The block only turns to air: nothing drops, unlike a server, where a block broken in
            // survival drops its items.
            if (!event.isCancelled()) block.setType(Material.AIR);
        });
    }

    private void view(Player p) {
        String at = "[view " + p.getName() + "] ";
        InventoryView view = p.getOpenInventory();
        if (view == null) {
            print(at + "no open inventory");
            return;
        }
        Inventory top = view.getTopInventory();
        print(at + "\"" + strip(view.getTitle()) + "\" " + top.getSize() + " slots");
        for (int i = 0; i < top.getSize(); i++) {
            if (top.getItem(i) != null) print(at + i + " " + describe(top.getItem(i)));
        }
        print(at + "cursor " + (p.getItemOnCursor() == null ? "empty" : describe(p.getItemOnCursor())));
    }

    private void inv(Player p) {
        String at = "[inv " + p.getName() + "] ";
        PlayerInventory inv = p.getInventory();
        print(at + "held slot " + inv.getHeldItemSlot());
        String[] names = {"boots", "leggings", "chestplate", "helmet", "offhand"};
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) print(at + (i < 36 ? String.valueOf(i) : names[i - 36]) + " " + describe(inv.getItem(i)));
        }
    }

    private void entities() {
        List<Entity> all = world.getEntities();
        if (all.isEmpty()) print("[entities] none");
        for (Entity e : all) {
            String what = e instanceof ItemDisplay d && d.getItemStack() != null ? " " + describe(d.getItemStack())
                    : e instanceof BlockDisplay d && d.getBlock() != null ? " " + d.getBlock().getMaterial()
                    : e.getCustomName() != null ? " \"" + strip(e.getCustomName()) + "\"" : "";
            print("[entities] " + e.getClass().getSimpleName() + " " + format(e.getLocation()) + what);
        }
    }
}
