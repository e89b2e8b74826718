// Stand-in server (stubs/): a small Bukkit server in one process, driven by console lines.
package standin;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.logging.*;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.event.*;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server: loads plugins, runs console lines on its main thread, and prints each thing a
 * player is shown as "[Name] kind: text" (colour codes stripped). Tests drive it in-process.
 */
public final class StandInServer implements Server, PluginManager {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private final File root;
    private final PrintStream out = System.out;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, StandInPlayer> known = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Perm> permissions = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicInteger ports = new AtomicInteger(50000);
    private final Logger logger = newLogger(null);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final ConsoleCommandSender console = new Console();
    private volatile boolean stopped;

    /** A permission from plugin.yml: its default (true, false, op, notop) and its children. */
    private record Perm(String def, Map<String, Boolean> children) {
    }

    private StandInServer(File root) {
        this.root = root;
    }

    /** Makes a server rooted at the folder, sets it as Bukkit's server and starts its main thread. */
    public static StandInServer start(File root) {
        StandInServer server = new StandInServer(root.getAbsoluteFile().toPath().normalize().toFile());
        Bukkit.setServer(server);
        server.scheduler.start();
        server.logger.info("Stand-in server started in " + server.root);
        return server;
    }

    /**
     * Loads each jar in plugins/ by its plugin.yml, with its own class loader, and calls onLoad, each
     * after the plugins its depend names (else in jar-name order); one whose dependency is missing or
     * circular is not loaded. The loaders are all made first, so each plugin sees the classes of the
     * others whatever their order.
     */
    public void loadPlugins() {
        File[] jars = new File(root, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        Arrays.sort(jars == null ? new File[0] : jars);
        List<PluginClassLoader> found = new ArrayList<>();
        for (File jar : jars == null ? new File[0] : jars) {
            try (JarFile jf = new JarFile(jar)) {
                if (jf.getEntry("plugin.yml") == null) {
                    throw new IOException("no plugin.yml inside");
                }
                PluginDescriptionFile desc = new PluginDescriptionFile(
                    new InputStreamReader(jf.getInputStream(jf.getEntry("plugin.yml")), StandardCharsets.UTF_8));
                found.add(new PluginClassLoader(jar, desc, loaders));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Could not load plugins/" + jar.getName(), e);
            }
        }
        loaders.addAll(found);
        for (Optional<PluginClassLoader> next = ready(found); next.isPresent(); next = ready(found)) {
            PluginClassLoader cl = next.get();
            found.remove(cl);
            try {
                load(cl.description, cl);
            } catch (Exception | LinkageError e) {
                loaders.remove(cl);
                logger.log(Level.SEVERE, "Could not load plugins/" + cl.jar.getName(), e);
            }
        }
        for (PluginClassLoader cl : found) {
            loaders.remove(cl);
            logger.severe("Could not load plugins/" + cl.jar.getName() + ": unknown dependency in "
                + cl.description.getDepend());
        }
    }

    /** The first waiting plugin whose dependencies are all loaded. */
    private Optional<PluginClassLoader> ready(List<PluginClassLoader> waiting) {
        return waiting.stream()
            .filter(cl -> cl.description.getDepend().stream().allMatch(d -> getPlugin(d) != null)).findFirst();
    }

    /** Loads the plugin whose plugin.yml is on the current class path, and calls onLoad. */
    public Plugin loadPluginFromClasspath() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        cl = cl != null ? cl : getClass().getClassLoader();
        URL url = cl.getResource("plugin.yml");
        if (url == null) {
            throw new IllegalStateException("No plugin.yml on the class path");
        }
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return load(new PluginDescriptionFile(r), cl);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plugin from the class path: " + e, e);
        }
    }

    private JavaPlugin load(PluginDescriptionFile desc, ClassLoader cl) throws ReflectiveOperationException {
        if (getPlugin(desc.getName()) != null) {
            throw new IllegalStateException("A plugin named " + desc.getName() + " is already loaded");
        }
        JavaPlugin plugin = Class.forName(desc.getMain(), true, cl).asSubclass(JavaPlugin.class)
            .getDeclaredConstructor().newInstance();
        plugin.init(this, desc, new File(root, "plugins" + File.separator + desc.getName()), newLogger(desc.getName()));
        String prefix = desc.getName().toLowerCase(Locale.ROOT) + ":";
        desc.getCommands().forEach((name, m) -> {
            List<String> labels = new ArrayList<>(List.of(name));
            if (m.get("aliases") instanceof List<?> l) {
                l.forEach(a -> labels.add(a.toString()));
            } else if (m.get("aliases") != null) {
                labels.add(m.get("aliases").toString());
            }
            PluginCommand cmd = new PluginCommand(name, text(m.get("usage")), plugin);
            cmd.setPermission(text(m.get("permission")));
            cmd.setPermissionMessage(text(m.get("permission-message")));
            labels.forEach(label -> {
                commands.putIfAbsent(label.toLowerCase(Locale.ROOT), cmd);
                commands.put(prefix + label.toLowerCase(Locale.ROOT), cmd);
            });
        });
        desc.getPermissions().forEach((node, m) -> {
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (m.get("children") instanceof Map<?, ?> cm) {
                cm.forEach((k, v) -> children.put(lower(k), !(v instanceof Boolean b) || b));
            } else if (m.get("children") instanceof List<?> list) {
                list.forEach(k -> children.put(lower(k), true));
            }
            String def = lower(m.get("default") == null ? "op" : m.get("default")).replaceAll("[\\s_-]", "");
            def = def.matches("true|false") ? def : def.matches("notop|!op|notoperator") ? "notop" : "op";
            permissions.put(lower(node), new Perm(def, children));
        });
        plugins.add(plugin);
        callSync(() -> {
            plugin.getLogger().info("Loading " + desc.getFullName());
            try {
                plugin.onLoad();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Error while loading " + desc.getFullName(), e);
            }
            return null;
        });
        return plugin;
    }

    private static String text(Object o) {
        return o == null ? null : o.toString();
    }

    private static String lower(Object o) {
        return o.toString().toLowerCase(Locale.ROOT);
    }

    /** Calls onEnable, on the main thread, for each loaded plugin not yet enabled. */
    public void enablePlugins() {
        callSync(() -> {
            for (JavaPlugin p : plugins) {
                if (!p.isEnabled()) {
                    p.getLogger().info("Enabling " + p.getDescription().getFullName());
                    try {
                        p.setEnabled(true);
                    } catch (Throwable e) {
                        p.getLogger().log(Level.SEVERE, "Error while enabling " + p.getDescription().getFullName(), e);
                        disablePlugin(p);
                    }
                }
            }
            return null;
        });
    }

    /**
     * A sender's value for the node: registered permissions whose default applies (true; op for
     * operators; notop for others) are set, then their children (which win over defaults) are;
     * a node left unset is true for operators only.
     */
    boolean hasPermission(boolean op, String node) {
        Map<String, Boolean> effective = new HashMap<>();
        List<String> applying = new ArrayList<>();
        synchronized (permissions) {
            permissions.forEach((n, p) -> {
                if (p.def.equals("true") || p.def.equals(op ? "op" : "notop")) {
                    applying.add(n);
                    effective.put(n, true);
                }
            });
        }
        applying.forEach(n -> permissions.get(n).children.forEach((c, flag) -> grant(c, flag, effective, 1)));
        // For a registered node whose default is false or notop, an operator gets true in this
        // stub, because such a node is left out of effective and falls back to op; Bukkit gives
        // false from the node's default in both cases.
        return effective.getOrDefault(lower(node), op);
    }

    private void grant(String node, boolean value, Map<String, Boolean> effective, int depth) {
        effective.put(node, value);
        Perm p = permissions.get(node);
        if (p != null && depth < 32) {
            p.children.forEach((child, flag) -> grant(child, value == flag, effective, depth + 1));
        }
    }

    boolean isOp(String name) {
        return ops.contains(lower(name));
    }

    void setOp(String name, boolean op) {
        if (op) {
            ops.add(lower(name));
        } else {
            ops.remove(lower(name));
        }
    }

    /** A logger printing "[HH:mm:ss LEVEL] [tag] message" lines. */
    private Logger newLogger(String tag) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String head = "[" + LocalTime.ofInstant(r.getInstant(), ZoneId.systemDefault()).format(TIME) + " "
                    + r.getLevel().getName() + "] " + (tag == null ? "" : "[" + tag + "] ");
                Arrays.stream(new SimpleFormatter().formatMessage(r).split("\n")).forEach(s -> print(head + s));
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    Arrays.stream(sw.toString().split("\\R")).forEach(StandInServer.this::print);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }

    /** Prints a line (colour codes stripped) and keeps it for {@link #output()}. */
    void print(String line) {
        String plain = ChatColor.stripColor(line);
        output.add(plain);
        out.println(plain);
    }

    /** Records and prints a line the player is shown. */
    void deliver(String player, String line) {
        String plain = ChatColor.stripColor(line);
        received.computeIfAbsent(lower(player), k -> Collections.synchronizedList(new ArrayList<>())).add(plain);
        print("[" + player + "] " + plain);
    }

    void taskFailed(StandInScheduler.Task task, Throwable e) {
        (task.getOwner() != null ? task.getOwner().getLogger() : logger).log(Level.WARNING, "Exception in " + task, e);
    }

    /** The display name (or material) and the material of an item. */
    static String describe(ItemStack item) {
        String name = item.getItemMeta().hasDisplayName() ? item.getItemMeta().getDisplayName() : item.getType().name();
        return name + " (" + item.getType() + ")";
    }

    /** Runs the console line on the main thread, then waits until the work it started is done. */
    public void run(String consoleLine) {
        runOnMain(consoleLine);
        awaitIdle();
    }

    /** Runs the console line on the main thread ("stop" stops the server); tasks it started go on. */
    public void runOnMain(String consoleLine) {
        if (consoleLine.strip().equalsIgnoreCase("stop")) {
            stop();
            return;
        }
        callSync(() -> {
            handle(consoleLine.strip());
            return null;
        });
    }

    /** Waits (at most 30 s, then throws) until no one-shot task or main-thread job is left. */
    public void awaitIdle() {
        if (isPrimaryThread()) {
            throw new IllegalStateException("awaitIdle cannot run on the main thread");
        }
        scheduler.awaitIdle(30_000);
    }

    /** Runs the callable on the main thread and returns its result. */
    public <T> T callSync(Callable<T> callable) {
        return scheduler.callSync(callable);
    }

    /** The lines the player has been shown, without the "[Name] " prefix. */
    public List<String> received(String playerName) {
        List<String> list = received.getOrDefault(lower(playerName), List.of());
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** Forgets every player's received lines. */
    public void clearReceived() {
        received.values().forEach(List::clear);
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** The latest player object with this name (online or not), or null. */
    public StandInPlayer player(String name) {
        return known.get(lower(name));
    }

    /** Disables every plugin (onDisable), cancels all tasks, stops the threads, clears Bukkit's server. */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        logger.info("Stopping the server");
        try {
            callSync(() -> {
                List<JavaPlugin> list = new ArrayList<>(plugins);
                Collections.reverse(list);
                list.forEach(this::disablePlugin);
                return null;
            });
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Error while disabling plugins", e);
        }
        scheduler.shutdown();
        getOnlinePlayers().forEach(StandInPlayer::goOffline);
        online.clear();
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
        logger.info("Server stopped");
    }

    private void handle(String line) {
        String[] w = line.split("\\s+", 3);
        String word = w[0].toLowerCase(Locale.ROOT);
        boolean typed = w.length > 1 && w[1].startsWith("/");
        if (line.isEmpty()) {
            return;
        } else if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
        } else if (word.equals("join") && w.length > 1) {
            join(w[1], w.length > 2 ? w[2] : null);
        } else if (word.equals("op") && w.length > 1) {
            setOp(w[1], true);
            console.sendMessage("Made " + w[1] + " a server operator");
        } else if (!typed && !(word.matches("quit|move") && w.length > 1)
            && !(word.matches("chat|click") && w.length > 2)) {
            logger.info("Console lines: join <name> [uuid] | quit <name> | <name> /<command ...> | /<command ...>"
                + " | chat <name> <text> | move <name> | click <name> <slot> | op <name> | stop");
        } else if (getPlayer(typed ? w[0] : w[1]) == null) {
            logger.warning("No player named " + (typed ? w[0] : w[1]) + " is online");
        } else if (typed) {
            playerCommand(getPlayer(w[0]), line.substring(w[0].length()).strip());
        } else {
            StandInPlayer p = getPlayer(w[1]);
            switch (word) {
                case "quit" -> quit(p);
                case "move" -> move(p);
                case "chat" -> chat(p, w[2]);
                default -> click(p, w[2]);
            }
        }
    }

    private void join(String name, String uuidText) {
        UUID id = uuidText == null ? UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))
            : uuidText.matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}") ? UUID.fromString(uuidText) : null;
        if (id == null || !name.matches("\\w{1,16}") || getPlayer(name) != null || getPlayer(id) != null) {
            logger.warning("Cannot join " + name + ": bad name or UUID, or already online");
            return;
        }
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", ports.incrementAndGet());
        StandInPlayer p = new StandInPlayer(this, name, id, address);
        known.put(lower(name), p);
        online.put(lower(name), p);
        logger.info(name + "[" + p.getAddress() + "] logged in with UUID " + id);
        PlayerJoinEvent event = new PlayerJoinEvent(p, ChatColor.YELLOW + name + " joined the game");
        callEvent(event);
        broadcast(event.getJoinMessage());
    }

    private void quit(StandInPlayer p) {
        PlayerQuitEvent event = new PlayerQuitEvent(p, ChatColor.YELLOW + p.getName() + " left the game");
        callEvent(event);
        p.goOffline();
        online.remove(lower(p.getName()));
        broadcast(event.getQuitMessage());
    }

    private void broadcast(String message) {
        if (message != null && !message.isEmpty()) {
            logger.info(message);
            getOnlinePlayers().forEach(o -> o.sendMessage(message));
        }
    }

    /** Fires the chat event on a pool thread; unless cancelled, everyone online gets the line. */
    private void chat(StandInPlayer p, String text) {
        scheduler.add(null, () -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text);
            callEvent(event);
            if (!event.isCancelled()) {
                broadcast("<" + p.getName() + "> " + event.getMessage());
            }
        }, false, 0, -1);
    }

    /** Tries to move the player one block along x. */
    private void move(StandInPlayer p) {
        Location from = p.getLocation();
        PlayerMoveEvent event = new PlayerMoveEvent(p, from.clone(), from.clone().add(1, 0, 0));
        callEvent(event);
        boolean refused = event.isCancelled() || event.getTo() == null;
        if (!refused) {
            p.setLocation(event.getTo());
        }
        Location at = p.getLocation();
        p.show(String.format(Locale.ROOT, "%s: %.1f, %.1f, %.1f", refused ? "move refused" : "moved",
            at.getX(), at.getY(), at.getZ()));
    }

    /** Clicks a slot of the open window; unless cancelled, the item is taken out. */
    private void click(StandInPlayer p, String slotText) {
        Inventory top = p.getOpenInventory().getTopInventory();
        int slot = slotText.matches("\\d{1,2}") ? Integer.parseInt(slotText) : -1;
        if (!p.hasWindowOpen() || slot >= top.getSize() || slot < 0) {
            logger.warning(p.hasWindowOpen() ? "No slot " + slotText + " in the open inventory"
                : p.getName() + " has no inventory open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(p.getOpenInventory(), slot);
        callEvent(event);
        ItemStack item = top.getItem(slot);
        if (event.isCancelled()) {
            p.show("click refused: slot " + slot);
        } else if (item == null) {
            p.show("click: slot " + slot + " is empty");
        } else {
            // The stack is simply removed from the slot and put nowhere. A plain click on a real
            // Bukkit server picks the stack up onto the cursor.
            top.setItem(slot, null);
            p.show("took: " + describe(item) + " from slot " + slot);
        }
    }

    private void playerCommand(StandInPlayer p, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, message);
        callEvent(event);
        if (!event.isCancelled()) {
            dispatch(p, event.getMessage().replaceFirst("^/", ""));
        }
    }

    /** Runs "label args..." for the sender; an unknown label gets the unknown-command notice. */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand cmd = parts.length == 0 ? null : commands.get(lower(parts[0]));
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error while " + sender.getName() + " ran /" + commandLine, e);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while running this command.");
        }
    }

    @Override
    public List<StandInPlayer> getOnlinePlayers() {
        synchronized (online) {
            // A snapshot that does not follow later joins and quits. Bukkit returns a live
            // read-only view.
            return List.copyOf(online.values());
        }
    }

    @Override
    public StandInPlayer getPlayer(String name) {
        // Matches the whole name only, ignoring case. Bukkit's getPlayer(String) falls back to the
        // closest online name that starts with the given text, so a partial name that works there
        // gives null here.
        return name == null ? null : online.get(lower(name));
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public StandInPlayer getPlayerExact(String name) { return getPlayer(name); }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a multiple of 9 from 9 to 54, not " + size);
        }
        return new Inv(owner, size, title == null ? "Chest" : title);
    }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(lower(name)); }

    @Override
    public boolean isPrimaryThread() { return scheduler.isPrimaryThread(); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws its own IllegalPluginAccessException here, not IllegalStateException, so
        // code catching that type will not see this stub's exception.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " registered a listener while disabled");
        }
        Set<Method> methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null && !m.isBridge() && m.getParameterCount() == 1
                && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                Class<?> type = m.getParameterTypes()[0];
                m.setAccessible(true);
                handlerList(type).register(new HandlerList.Handler(plugin, h.priority(), h.ignoreCancelled(), e -> {
                    if (type.isInstance(e)) {
                        m.invoke(listener, e);
                    }
                }));
            }
        }
    }

    /** The HandlerList from the static getHandlerList() of the event class or a superclass. */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // try the superclass
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalArgumentException("Bad getHandlerList() in " + c.getName(), e);
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no static getHandlerList()");
    }

    /** Calls the handlers in priority order; a handler's exception is logged and the rest still run. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() == isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + (event.isAsynchronous()
                ? " is async and may not be fired on the main thread" : " may only be fired on the main thread"));
        }
        for (HandlerList.Handler h : event.getHandlers().getHandlers()) {
            if (h.plugin().isEnabled() && !(h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled())) {
                try {
                    h.body().call(event);
                } catch (Throwable e) {
                    h.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getEventName() + " to "
                        + h.plugin().getName(), e instanceof InvocationTargetException ? e.getCause() : e);
                }
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp && jp.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try {
                jp.setEnabled(false);
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), e);
            }
            scheduler.cancelTasks(plugin);
            HandlerList.unregisterAll(plugin);
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    /** The console: every permission; what it is sent prints as "[console] text". */
    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            if (message != null) {
                Arrays.stream(message.split("\n")).forEach(s -> print("[console] " + s));
            }
        }

        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public boolean isOp() { return true; }
    }

    /** A chest-like inventory with a title. */
    static final class Inv implements Inventory {
        final String title;
        private final InventoryHolder holder;
        private final ItemStack[] items;

        Inv(InventoryHolder holder, int size, String title) {
            this.holder = holder;
            this.items = new ItemStack[size];
            this.title = title;
        }

        @Override
        public int getSize() { return items.length; }

        @Override
        public synchronized ItemStack getItem(int index) { return items[index]; }

        @Override
        public synchronized void setItem(int index, ItemStack item) { items[index] = item; }

        @Override
        public synchronized ItemStack[] getContents() { return items.clone(); }

        @Override
        public synchronized void clear() { Arrays.fill(items, null); }

        @Override
        public InventoryHolder getHolder() { return holder; }
    }
}
