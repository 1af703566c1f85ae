// Stand-in for a Paper server, used because the real one is not served here: it loads the jars in
// plugins/ as Paper does (plugin.yml's main class in a class loader of its own, softdepend order),
// enables them, then reads console lines on its main thread while ticking 20 times a second.
// Beside plug-in commands, the console has plain players and the few vanilla rules the plug-ins rest on.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;

import io.papermc.paper.datacomponent.DataComponentTypes;

public final class StandInServer implements Server {
    private static final String END_OF_INPUT = "\u0000end";

    private final Path folder;
    private final PrintStream out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(scheduler);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this::print);
    private final World world = new World("world", this::print);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private volatile boolean running = true;

    public StandInServer(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of("").toAbsolutePath(), System.out);
        server.start(false);
        server.runConsole(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Loads and enables the jars in plugins/, and with includeClassPath the plug-in whose plugin.yml is on the class path. */
    public void start(boolean includeClassPath) throws IOException {
        Bukkit.setServer(this);
        print("Starting " + getName() + " for Minecraft " + getMinecraftVersion());
        File pluginsFolder = folder.resolve("plugins").toFile();
        Files.createDirectories(pluginsFolder.toPath());

        List<JavaPlugin> loaded = new ArrayList<>();
        for (Candidate candidate : orderBySoftDepend(findCandidates(pluginsFolder.toPath(), includeClassPath))) {
            try {
                JavaPlugin plugin = Class.forName(candidate.description().getMain(), true, candidate.loader())
                        .asSubclass(JavaPlugin.class).getConstructor().newInstance();
                plugin.init(this, candidate.description(), pluginsFolder, candidate.loader(), this::print);
                pluginManager.addPlugin(plugin);
                loaded.add(plugin);
                print("Loading " + plugin.getName() + " v" + candidate.description().getVersion());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                print("Could not load " + candidate.description().getName() + ": " + exception);
            }
        }
        for (JavaPlugin plugin : loaded) {
            print("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            pluginManager.enablePlugin(plugin);
        }
        print("Done! Type a command, or stop.");
    }

    private record Candidate(PluginDescriptionFile description, ClassLoader loader) {
    }

    private List<Candidate> findCandidates(Path pluginsFolder, boolean includeClassPath) throws IOException {
        List<Candidate> candidates = new ArrayList<>();
        List<Path> jars;
        try (Stream<Path> stream = Files.list(pluginsFolder)) {
            jars = stream.filter(path -> path.toString().endsWith(".jar")).sorted().toList();
        }
        for (Path jar : jars) {
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader()) {
                @Override
                public URL getResource(String name) {
                    URL own = findResource(name);
                    return own != null ? own : super.getResource(name);
                }
            };
            URL descriptor = loader.getResource("plugin.yml");
            if (descriptor == null) {
                print("Skipping " + jar.getFileName() + ": it holds no plugin.yml");
                continue;
            }
            candidates.add(new Candidate(describe(descriptor), loader));
        }
        ClassLoader own = getClass().getClassLoader();
        for (String standIn : List.of(MythicMobsStandIn.DESCRIPTION, NexoStandIn.DESCRIPTION)) {
            PluginDescriptionFile description = new PluginDescriptionFile(new java.io.StringReader(standIn));
            if (Files.isDirectory(pluginsFolder.resolve(description.getName()))) {
                candidates.add(new Candidate(description, own));
            }
        }
        URL descriptor = own.getResource("plugin.yml");
        if (includeClassPath && descriptor != null) {
            candidates.add(new Candidate(describe(descriptor), own));
        }
        return candidates;
    }

    private static PluginDescriptionFile describe(URL descriptor) throws IOException {
        try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
            return new PluginDescriptionFile(reader);
        }
    }

    /** A plug-in comes after the plug-ins it soft-depends on, when they are there. */
    private static List<Candidate> orderBySoftDepend(List<Candidate> candidates) {
        List<Candidate> pending = new ArrayList<>(candidates);
        List<Candidate> ordered = new ArrayList<>();
        while (!pending.isEmpty()) {
            Candidate next = pending.stream()
                    .filter(candidate -> candidate.description().getSoftDepend().stream().noneMatch(name -> pending.stream()
                            .anyMatch(other -> other.description().getName().equalsIgnoreCase(name))))
                    .findFirst()
                    .orElse(pending.get(0));
            pending.remove(next);
            ordered.add(next);
        }
        return ordered;
    }

    /** Reads console lines until stop or the end of input, ticking 20 times a second on this thread. */
    public void runConsole(BufferedReader reader) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread readerThread = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The end of input stops the server as well.
            }
            lines.add(END_OF_INPUT);
        }, "console reader");
        readerThread.setDaemon(true);
        readerThread.start();

        long nextTick = System.nanoTime();
        while (running) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (END_OF_INPUT.equals(line)) {
                stop();
            } else if (line != null) {
                consoleLine(line);
            }
            if (System.nanoTime() >= nextTick) {
                tick();
                nextTick += TimeUnit.MILLISECONDS.toNanos(50);
            }
        }
    }

    public void tick() {
        scheduler.tick();
    }

    public void stop() {
        List<JavaPlugin> plugins = pluginManager.getPlugins();
        for (int index = plugins.size() - 1; index >= 0; index--) {
            pluginManager.disablePlugin(plugins.get(index));
        }
        running = false;
        print("Server stopped.");
    }

    public void consoleLine(String line) {
        if (line.isBlank()) {
            return;
        }
        if (line.trim().equalsIgnoreCase("stop")) {
            stop();
            return;
        }
        dispatchCommand(console, line.stripLeading());
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.stripLeading().split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = findCommand(label);
        if (command != null) {
            if (!command.execute(sender, label, args)) {
                sender.sendMessage(Component.text("Usage: /" + label + " ..."));
            }
            return true;
        }
        if (label.equals("say")) {
            Component message = Component.text("[" + (sender == console ? "Server" : sender.getName()) + "] " + String.join(" ", args));
            console.sendMessage(message);
            players.values().forEach(player -> player.sendMessage(message));
            return true;
        }
        if (sender == console) {
            try {
                if (hostCommand(label, args, commandLine)) {
                    return true;
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
                print("Error: " + (exception.getMessage() == null ? "missing arguments" : exception.getMessage()));
                return false;
            }
        }
        sender.sendMessage(Component.text("Unknown command: " + label));
        return false;
    }

    private PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            for (PluginCommand command : plugin.getCommands().values()) {
                if (command.getName().equalsIgnoreCase(label) || command.getAliases().stream().anyMatch(label::equalsIgnoreCase)) {
                    return command;
                }
            }
        }
        return null;
    }

    /** The console lines that drive players and vanilla rules; false when the label is not one of them. */
    private boolean hostCommand(String label, String[] args, String commandLine) {
        switch (label) {
            case "join" -> join(args[0]);
            case "quit" -> {
                Player player = player(args[0]);
                pluginManager.callEvent(new PlayerQuitEvent(player));
                player.setOnline(false);
                players.remove(player.getName().toLowerCase(Locale.ROOT));
                print(player.getName() + " left the game");
            }
            case "op" -> {
                player(args[0]).setOp(true);
                print("Made " + player(args[0]).getName() + " a server operator");
            }
            case "as" -> dispatchCommand(player(args[0]), String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
            case "give" -> give(player(args[0]), args);
            case "swap" -> {
                PlayerInventory inventory = player(args[0]).getInventory();
                ItemStack main = inventory.getItemInMainHand();
                inventory.setItemInMainHand(inventory.getItemInOffHand());
                inventory.setItemInOffHand(main);
                print("Swapped " + args[0] + "'s hands");
            }
            case "set" -> set(player(args[0]), args[1].toLowerCase(Locale.ROOT), args[2]);
            case "status" -> status(player(args[0]));
            case "damage" -> damage(player(args[0]), Double.parseDouble(args[1]));
            case "place" -> place(player(args[0]));
            case "tab" -> {
                String[] words = commandLine.substring(commandLine.indexOf(' ') + 1).split(" ", -1);
                PluginCommand command = findCommand(words[0]);
                List<String> completions = command == null ? List.of()
                        : command.tabComplete(console, words[0], Arrays.copyOfRange(words, 1, words.length));
                print("Completions: " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void join(String name) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException(name + " is already online");
        }
        Player player = new Player(name, new Location(world, 0.5D, 64.0D, 0.5D, 0.0F, 0.0F), this, this::grantedByDefault);
        players.put(name.toLowerCase(Locale.ROOT), player);
        print(name + " joined the game");
    }

    private boolean grantedByDefault(String permission) {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            String value = plugin.getDescription().getPermissionDefault(permission);
            if (value != null) {
                return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("not op");
            }
        }
        return false;
    }

    private Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    private void give(Player player, String[] args) {
        Material material = Material.matchMaterial(args[1]);
        if (material == null || !material.isItem()) {
            throw new IllegalArgumentException("Unknown item " + args[1]);
        }
        int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        for (ItemStack leftover : player.getInventory().addItem(new ItemStack(material, amount)).values()) {
            world.dropItemNaturally(player.getLocation(), leftover);
        }
        print("Gave " + amount + " " + material + " to " + player.getName());
    }

    private void set(Player player, String property, String value) {
        switch (property) {
            case "health" -> player.setHealth(Double.parseDouble(value));
            case "food" -> player.setFoodLevel(Integer.parseInt(value));
            case "fire" -> player.setFireTicks(Integer.parseInt(value));
            default -> throw new IllegalArgumentException("Unknown property " + property);
        }
        print("Set " + player.getName() + "'s " + property + " to " + value);
    }

    private void status(Player player) {
        print(player.getName() + ": health " + player.getHealth() + "/" + player.getMaxHealth() + ", food " + player.getFoodLevel()
                + ", fire " + player.getFireTicks() + (player.isDead() ? ", dead" : ""));
        List<String> effects = new ArrayList<>();
        for (PotionEffect effect : player.getActivePotionEffects()) {
            effects.add(effect.getType().getName() + " " + (effect.getAmplifier() + 1) + " (" + effect.getDuration() + " ticks)");
        }
        print("  effects: " + (effects.isEmpty() ? "none" : String.join(", ", effects)));
        PlayerInventory inventory = player.getInventory();
        print("  main hand: " + describe(inventory.getItemInMainHand()));
        print("  off hand: " + describe(inventory.getItemInOffHand()));
        for (int slot = 0; slot < PlayerInventory.SIZE; slot++) {
            if (!inventory.getItem(slot).getType().isAir()) {
                print("  slot " + slot + ": " + describe(inventory.getItem(slot)));
            }
        }
    }

    private static String describe(ItemStack item) {
        if (item.getType().isAir()) {
            return "empty";
        }
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            text.append(" \"").append(plain(item.getItemMeta().displayName())).append('"');
        }
        if (item.hasItemMeta() && item.getItemMeta().hasLore()) {
            text.append(" lore ").append(item.getItemMeta().lore().stream().map(StandInServer::plain).toList());
        }
        return text.toString();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Vanilla damage: lethal damage that nothing cancels looks for a totem in the main hand, then the off hand. */
    private void damage(Player player, double amount) {
        if (player.isDead()) {
            throw new IllegalArgumentException(player.getName() + " is dead");
        }
        EntityDamageEvent event = new EntityDamageEvent(player, amount);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print(player.getName() + " took no damage (cancelled)");
            return;
        }
        if (amount < player.getHealth()) {
            player.setHealth(player.getHealth() - amount);
            print(player.getName() + " took " + amount + " damage");
            return;
        }
        PlayerInventory inventory = player.getInventory();
        EquipmentSlot hand = protects(inventory.getItemInMainHand()) ? EquipmentSlot.HAND
                : protects(inventory.getItemInOffHand()) ? EquipmentSlot.OFF_HAND : null;
        EntityResurrectEvent resurrect = new EntityResurrectEvent(player, hand);
        pluginManager.callEvent(resurrect);
        if (resurrect.isCancelled()) {
            player.setHealth(0.0D);
            print(player.getName() + " died");
            return;
        }
        ItemStack totem = hand == EquipmentSlot.HAND ? inventory.getItemInMainHand() : inventory.getItemInOffHand();
        totem.setAmount(totem.getAmount() - 1);
        if (hand == EquipmentSlot.HAND) {
            inventory.setItemInMainHand(totem);
        } else {
            inventory.setItemInOffHand(totem);
        }
        player.setHealth(1.0D);
        new ArrayList<>(player.getActivePotionEffects()).forEach(effect -> player.removePotionEffect(effect.getType()));
        player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1), true);
        player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1), true);
        player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 0), true);
        print(player.getName() + " was saved by a totem in the " + hand);
    }

    private static boolean protects(ItemStack item) {
        return item.getType() == Material.TOTEM_OF_UNDYING || item.hasData(DataComponentTypes.DEATH_PROTECTION);
    }

    private void place(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!item.getType().isBlock() || !item.getType().isItem()) {
            throw new IllegalArgumentException(player.getName() + " holds no block to place");
        }
        BlockPlaceEvent event = new BlockPlaceEvent(player, item);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print(player.getName() + " could not place " + item.getType() + " (cancelled)");
            return;
        }
        item.setAmount(item.getAmount() - 1);
        player.getInventory().setItemInMainHand(item);
        print(player.getName() + " placed " + item.getType());
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
        }
    }

    @Override
    public String getName() {
        return "Paper stand-in";
    }

    @Override
    public String getMinecraftVersion() {
        return "1.21.4";
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }
}
