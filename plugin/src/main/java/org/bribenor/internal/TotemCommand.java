/*
 * Handles the plugin's single command and its tab completion. The first argument is dispatched to
 * give, import, reload, list or info, and anything else shows help. Each subcommand checks its own
 * veratotems.command.<name> permission first, and every one except help then refuses while the
 * plugin reports it is not initialized. Output goes through sendFormatted: it looks up a template,
 * substitutes placeholders built by toMap, prepends the prefix template and parses the result as
 * MiniMessage. Values taken from files, item data or exceptions pass through escapeTags first, so
 * they show as text rather than tags. Totem data comes from the plugin's registry, and import and
 * reload rebuild that registry through the loader.
 */
package org.bribenor.internal;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.bribenor.license.LicenseState;
import org.bribenor.veraTotems;
import org.bribenor.models.LocalizedConfig;

public final class TotemCommand implements TabExecutor {
    /**
     * Upper bound for give's optional amount argument; it is also quoted in the invalid-amount
     * message.
     */
    private static final int MAX_GIVE_AMOUNT = 64;
    /**
     * Totems per list page; listPageNumbers uses the same value, so completion matches the real
     * page count.
     */
    private static final int PAGE_SIZE = 8;

    private final veraTotems plugin;
    private final MessageManager messages;
    private final MiniMessage miniMessage;
    private final TotemImporter importer;

    public TotemCommand(veraTotems instance) {
        plugin = instance;
        messages = instance.getMessages();
        miniMessage = MiniMessage.miniMessage();
        importer = new TotemImporter(instance);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        // No arguments shows help. The method returns true on every path, so the platform never
        // prints the usage line from plugin.yml.
        if (args.length == 0) {
            showHelp(sender, label);
            return true;
        }

        // Locale.ROOT keeps case folding independent of the server locale; "help" has no case of
        // its own and reaches help through default.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "give" -> giveTotem(sender, label, args);
            case "import" -> importTotem(sender, label, args);
            case "reload" -> reloadPlugin(sender);
            case "list" -> listTotems(sender, label, args);
            case "info" -> showInfo(sender, label, args);
            default -> showHelp(sender, label);
        }

        return true;
    }

    @NotNull
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        // While the first word is being typed, only subcommands the sender may run are offered.
        if (args.length == 1) {
            ArrayList<String> suggestions = new ArrayList<>();
            addIfPermitted(sender, suggestions, "help");
            addIfPermitted(sender, suggestions, "give");
            addIfPermitted(sender, suggestions, "import");
            addIfPermitted(sender, suggestions, "list");
            addIfPermitted(sender, suggestions, "info");
            addIfPermitted(sender, suggestions, "reload");
            return filterByPrefix(suggestions, args[0]);
        }

        // Completion of later words depends on the subcommand; import and reload fall through to
        // an empty list.
        if (args[0].equalsIgnoreCase("give")) {
            return completeGive(sender, args);
        }

        // Ids are suggested only for the second word, and only to senders holding the info
        // permission.
        if (args[0].equalsIgnoreCase("info") && hasPermission(sender, "info") && args.length == 2) {
            return filterByPrefix(listTotemIds(), args[1]);
        }

        if (args[0].equalsIgnoreCase("list") && hasPermission(sender, "list") && args.length == 2) {
            return filterByPrefix(listPageNumbers(), args[1]);
        }

        return List.of();
    }

    private void showHelp(CommandSender sender, String label) {
        if (!hasPermission(sender, "help")) {
            sendMessageKey(sender, "errors.no-permission");
            return;
        }

        sendMessageKey(sender, "commands.help.header");
        sendFormatted(sender, "commands.help.help", toMap("label", label));
        sendHelpEntry(sender, label, "give");
        sendHelpEntry(sender, label, "import");
        sendHelpEntry(sender, label, "list");
        sendHelpEntry(sender, label, "info");
        sendHelpEntry(sender, label, "reload");
    }

    private void listTotems(CommandSender sender, String label, String[] args) {
        if (!hasPermission(sender, "list")) {
            sendMessageKey(sender, "errors.no-permission");
            return;
        }
        // checkInitialized returns true once it has already sent the not-ready message, so true
        // means stop here.
        if (checkInitialized(sender)) {
            return;
        }
        if (args.length > 2) {
            sendFormatted(sender, "commands.list.usage", toMap("label", label));
            return;
        }

        // Sorting by id, ignoring case, gives the pages a fixed order regardless of the registry's
        // own order.
        List<LocalizedConfig> totems = plugin.getTotemRegistry().getAll().stream()
            .sorted((left, right) -> left.getId().compareToIgnoreCase(right.getId()))
            .toList();
        if (totems.isEmpty()) {
            sendMessageKey(sender, "errors.no-totems");
            return;
        }

        // Ceiling division: 17 totems with PAGE_SIZE 8 give (17 + 7) / 8 = 3 pages.
        int totalPages = Math.max(1, (totems.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Null means the argument was not a number or fell outside 1..totalPages.
        Integer requestedPage = parsePage(args, totalPages);
        if (requestedPage == null) {
            sendFormatted(sender, "errors.invalid-page", toMap("maximum", totalPages));
            return;
        }

        // Page 3 of 17 totems gives start 16 and end min(24, 17) = 17, so it shows one entry.
        int start = (requestedPage - 1) * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, totems.size());
        LicenseState state = plugin.getLicenseState();
        Integer customTotemLimit = state.getMaximumCustomTotems();
        // The numeric cap is shown only when the license state reports a limited edition with a
        // known limit; otherwise the localized "unlimited" text is shown.
        String limitText = !state.hasUnlimitedCustomTotems() && customTotemLimit != null
            ? String.valueOf(customTotemLimit)
            : messages.getMessage("common.unlimited");

        sendMessageKey(sender, "commands.list.header");
        sendFormatted(
            sender,
            "commands.list.summary",
            toMap(
                "edition", state.getEdition().name(),
                "loaded", totems.size(),
                "limit", limitText
            )
        );

        for (int index = start; index < end; index++) {
            LocalizedConfig totem = totems.get(index);
            sendFormatted(
                sender,
                "commands.list.entry",
                toMap("name", totem.getLabel(), "id", totem.getId(), "label", label)
            );
        }

        sendFormatted(sender, "commands.list.page", toMap("current", requestedPage, "total", totalPages));
        // Navigation help appears only when there is more than one page.
        if (totalPages > 1) {
            sendFormatted(sender, "commands.list.page-help", toMap("label", label));
        }
    }

    private void showInfo(CommandSender sender, String label, String[] args) {
        if (!hasPermission(sender, "info")) {
            sendMessageKey(sender, "errors.no-permission");
            return;
        }
        if (checkInitialized(sender)) {
            return;
        }
        if (args.length != 2) {
            sendFormatted(sender, "commands.info.usage", toMap("label", label));
            return;
        }

        LocalizedConfig totem = plugin.getTotemRegistry().find(args[1]).orElse(null);
        if (totem == null) {
            sendMessageKey(sender, "errors.totem-not-found");
            return;
        }

        ConfigurationSection configuration = totem.getConfig();
        // These are the fallbacks when the totem file omits a key: the vanilla totem material, a
        // consumed item and no cooldown. A negative cooldown is clamped to 0.
        String material = configuration.getString("item.material", "TOTEM_OF_UNDYING");
        boolean consume = configuration.getBoolean("activation.consume", true);
        int cooldownSeconds = Math.max(0, configuration.getInt("activation.cooldown", 0));

        sendMessageKey(sender, "commands.info.header");
        sendFormatted(sender, "commands.info.name", toMap("name", totem.getLabel()));
        sendFormatted(sender, "commands.info.id", toMap("id", totem.getId()));
        // Material is raw file text, so it is escaped before it enters the MiniMessage template.
        sendFormatted(sender, "commands.info.material", toMap("material", escapeTags(material)));
        sendFormatted(sender, "commands.info.consumed", toMap("value", yesNo(consume)));
        // Exactly 1 picks the singular template; 0 and anything larger use the plural one.
        sendFormatted(
            sender,
            cooldownSeconds == 1 ? "commands.info.cooldown-single" : "commands.info.cooldown-plural",
            toMap("amount", cooldownSeconds)
        );
        sendHealthInfo(sender, configuration);
        sendFoodInfo(sender, configuration);
        sendFormatted(
            sender,
            "commands.info.extinguish",
            toMap("value", yesNo(configuration.getBoolean("activation.extinguish", false)))
        );
        sendEffectsInfo(sender, configuration);
        sendFormatted(
            sender,
            "commands.info.source",
            toMap("source", escapeTags(relativePath(totem.getFile())))
        );
    }

    private void sendHealthInfo(CommandSender sender, ConfigurationSection configuration) {
        // Health is reported only when enabled; the amount goes through formatDouble, so 4.0 shows
        // as 4.
        if (!configuration.getBoolean("activation.health.enabled", false)) {
            sendMessageKey(sender, "commands.info.health-disabled");
            return;
        }

        sendFormatted(
            sender,
            "commands.info.health",
            toMap("amount", formatDouble(configuration.getDouble("activation.health.amount", 0)))
        );
    }

    private void sendFoodInfo(CommandSender sender, ConfigurationSection configuration) {
        if (!configuration.getBoolean("activation.food.enabled", false)) {
            sendMessageKey(sender, "commands.info.food-disabled");
            return;
        }

        sendFormatted(
            sender,
            "commands.info.food",
            toMap("amount", configuration.getInt("activation.food.amount", 0))
        );
    }

    private void sendEffectsInfo(CommandSender sender, ConfigurationSection configuration) {
        // Each direct child of activation.effects is one effect entry, read from the totem's full
        // configuration by path.
        ConfigurationSection effects = configuration.getConfigurationSection("activation.effects");
        if (effects == null || effects.getKeys(false).isEmpty()) {
            sendMessageKey(sender, "commands.info.effects-none");
            return;
        }

        List<String> descriptions = new ArrayList<>();
        for (String key : effects.getKeys(false)) {
            String path = "activation.effects." + key;
            String effectName = configuration.getString(path + ".type");
            // A missing or blank type falls back to the entry's key, so an entry keyed speed with
            // no type is listed as speed.
            if (effectName == null || effectName.isBlank()) {
                effectName = key;
            }
            int seconds = Math.max(0, configuration.getInt(path + ".duration", 0));
            int level = Math.max(0, configuration.getInt(path + ".amplifier", 0));
            // The amplifier is zero-based, so type SPEED with amplifier 1 and duration 10 prints
            // "SPEED II (10s)". Negative values are clamped to 0 first.
            descriptions.add(escapeTags(effectName) + " " + toRoman(level + 1) + " (" + seconds + "s)");
        }

        // The separator closes white, inserts a dark gray comma and reopens white, so every effect
        // after the first stays white inside a template that opens white around the placeholder.
        sendFormatted(
            sender,
            "commands.info.effects",
            toMap("effects", String.join("</white><dark_gray>, </dark_gray><white>", descriptions))
        );
    }

    private void importTotem(CommandSender sender, String label, String[] args) {
        if (!hasPermission(sender, "import")) {
            sendMessageKey(sender, "errors.no-permission");
            return;
        }
        if (checkInitialized(sender)) {
            return;
        }
        // Import reads the sender's main-hand item, so only players can use it.
        if (!(sender instanceof Player player)) {
            sendMessageKey(sender, "errors.player-only");
            return;
        }
        if (args.length != 2) {
            sendFormatted(sender, "commands.import.usage", toMap("label", label));
            return;
        }

        org.bukkit.inventory.ItemStack mainHand = player.getInventory().getItemInMainHand();
        TotemImporter.ImportedTotem importedTotem;

        // The plugin's own exception is only reported to the sender; any other exception is also
        // logged with its stack trace.
        try {
            importedTotem = importer.importTotem(args[1], mainHand);
        } catch (VeraTotemsException ex) {
            sendFormatted(sender, "errors.import-failed", toMap("error", escapeTags(describeError(ex))));
            return;
        } catch (Exception ex) {
            sendFormatted(sender, "errors.import-failed", toMap("error", escapeTags(describeError(ex))));
            plugin.getLogger().log(Level.SEVERE, "An exception occurred while importing a custom totem.", ex);
            return;
        }

        try {
            // The registry is reloaded so that the new totem can be found. A failure here is
            // reported with the imported id and path, not as an import failure.
            plugin.getRegistryLoader().loadTotems();
        } catch (Exception ex) {
            sendFormatted(
                sender,
                "commands.import.reload-failed",
                toMap("id", importedTotem.getId(), "path", escapeTags(relativePath(importedTotem.getPath())))
            );
            plugin.getLogger().log(
                Level.SEVERE,
                "Totem '" + importedTotem.getId() + "' was imported, but the registry could not be reloaded.",
                ex
            );
            return;
        }

        // Reloading can succeed without the new id being registered; that case gets the same
        // reload-failed message.
        if (plugin.getTotemRegistry().find(importedTotem.getId()).isEmpty()) {
            sendFormatted(
                sender,
                "commands.import.reload-failed",
                toMap("id", importedTotem.getId(), "path", escapeTags(relativePath(importedTotem.getPath())))
            );
            return;
        }

        sendFormatted(
            sender,
            "commands.import.success",
            toMap("id", importedTotem.getId(), "path", escapeTags(relativePath(importedTotem.getPath())))
        );
        // The importer's message list is joined with commas and escaped as a single placeholder
        // value.
        sendFormatted(
            sender,
            "commands.import.properties",
            toMap("properties", escapeTags(String.join(", ", importedTotem.getMessages())))
        );
        plugin.getPluginLogger().logInfo("Totem '" + importedTotem.getId() + "' was imported by " + player.getName() + ".");
    }

    private void reloadPlugin(CommandSender sender) {
        if (!hasPermission(sender, "reload")) {
            sendMessageKey(sender, "errors.no-permission");
            return;
        }
        if (checkInitialized(sender)) {
            return;
        }

        // Timing starts before the messages reload, so the reported time covers both messages and
        // totems.
        long startNanos = System.nanoTime();
        sendMessageKey(sender, "commands.reload.starting");

        try {
            // Messages reload first; if that throws, the totem loader does not run and the generic
            // reload-failed message is sent.
            messages.reload();
            int loadedCount = plugin.getRegistryLoader().loadTotems();
            int skippedCount = plugin.getRegistryLoader().getSkippedCount();
            long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);

            sendFormatted(sender, "commands.reload.success", toMap("time", elapsedMillis));
            sendFormatted(sender, "commands.reload.summary", toMap("loaded", loadedCount, "skipped", skippedCount));
            plugin.getPluginLogger().logInfo("VeraTotems was reloaded by " + sender.getName() + ".");
            // Replaces the logger's stored counts with the result of this load.
            plugin.getPluginLogger().setTotemCounts(loadedCount, skippedCount);
        } catch (Exception ex) {
            sendMessageKey(sender, "errors.reload-failed");
            plugin.getPluginLogger().logWarning("VeraTotems could not be reloaded: " + describeError(ex));
            plugin.getLogger().log(Level.SEVERE, "An exception occurred while reloading VeraTotems.", ex);
        }
    }

    private void giveTotem(CommandSender sender, String label, String[] args) {
        if (!hasPermission(sender, "give")) {
            sendMessageKey(sender, "errors.no-permission");
            return;
        }
        if (checkInitialized(sender)) {
            return;
        }
        // The accepted form is give <player> <totem> [amount], which is 3 or 4 words.
        if (args.length < 3 || args.length > 4) {
            sendFormatted(sender, "commands.give.usage", toMap("label", label));
            return;
        }

        // Needs an exact online player name; partial names and offline players are rejected.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sendMessageKey(sender, "errors.player-not-online");
            return;
        }

        LocalizedConfig totem = plugin.getTotemRegistry().find(args[2]).orElse(null);
        if (totem == null) {
            sendMessageKey(sender, "errors.totem-not-found");
            return;
        }

        // The amount is checked after the player and totem lookups, so those errors take
        // precedence.
        Integer amount = parseAmount(args);
        if (amount == null) {
            sendFormatted(sender, "errors.invalid-amount", toMap("maximum", MAX_GIVE_AMOUNT));
            return;
        }

        try {
            int droppedAmount = giveItems(target, totem, amount);
            sendFormatted(sender, "commands.give.success", toMap("amount", amount, "totem", totem.getId(), "player", target.getName()));
            // The target gets its own notice unless it is the sender, compared by name ignoring
            // case.
            if (!sender.getName().equalsIgnoreCase(target.getName())) {
                sendFormatted(target, "commands.give.received", toMap("amount", amount, "totem", totem.getId()));
            }
            if (droppedAmount > 0) {
                sendFormatted(
                    sender,
                    droppedAmount == 1 ? "commands.give.inventory-full-single" : "commands.give.inventory-full-plural",
                    toMap("amount", droppedAmount)
                );
            }
        } catch (VeraTotemsException ex) {
            // Items are built one at a time, so a failure part-way leaves the earlier items
            // already given; the error is shown escaped and logged as a warning.
            sendFormatted(sender, "errors.item-creation", toMap("error", escapeTags(describeError(ex))));
            plugin.getPluginLogger().logWarning(describeError(ex));
        }
    }

    /**
     * Builds and adds one item per unit, so amount 5 calls buildItem five times. Whatever addItem
     * cannot fit is dropped at the player's location and counted. The method returns the number of
     * items dropped, not the number given.
     */
    private int giveItems(Player target, LocalizedConfig totem, int amount) {
        int droppedAmount = 0;
        for (int index = 0; index < amount; index++) {
            org.bukkit.inventory.ItemStack item = plugin.getItemFactory().buildItem(totem);
            for (org.bukkit.inventory.ItemStack leftover : target.getInventory().addItem(item).values()) {
                target.getWorld().dropItemNaturally(target.getLocation(), leftover);
                droppedAmount += leftover.getAmount();
            }
        }
        return droppedAmount;
    }

    private List<String> completeGive(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "give")) {
            return List.of();
        }

        // Online player names for the target word, sorted ignoring case.
        if (args.length == 2) {
            return filterByPrefix(
                Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .toList(),
                args[1]
            );
        }

        if (args.length == 3) {
            return filterByPrefix(listTotemIds(), args[2]);
        }

        if (args.length == 4) {
            // Fixed sample amounts, all within 1..MAX_GIVE_AMOUNT.
            return filterByPrefix(List.of("1", "5", "10", "32", "64"), args[3]);
        }

        return List.of();
    }

    private Integer parseAmount(String[] args) {
        // An omitted amount defaults to 1; null means a non-number or a value outside 1..64, such
        // as "0" or "65".
        if (args.length < 4) {
            return 1;
        }

        try {
            int amount = Integer.parseInt(args[3]);
            return amount >= 1 && amount <= MAX_GIVE_AMOUNT ? amount : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private Integer parsePage(String[] args, int totalPages) {
        // No page argument means page 1; "0", "x" or a number above totalPages gives null.
        if (args.length < 2) {
            return 1;
        }

        try {
            int page = Integer.parseInt(args[1]);
            return page >= 1 && page <= totalPages ? page : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private List<String> listTotemIds() {
        return plugin.getTotemRegistry().getAll().stream()
            .map(LocalizedConfig::getId)
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .toList();
    }

    private List<String> listPageNumbers() {
        // Same ceiling division as listTotems, floored at one page, so "1" is offered even when
        // the registry is empty.
        int pageCount = Math.max(1, (plugin.getTotemRegistry().getAll().size() + PAGE_SIZE - 1) / PAGE_SIZE);
        List<String> pages = new ArrayList<>();
        for (int page = 1; page <= pageCount; page++) {
            pages.add(String.valueOf(page));
        }
        return pages;
    }

    private String relativePath(Path path) {
        try {
            // Shows the path relative to the data folder with forward slashes, such as
            // totems/example/totem.yml. If relativize throws, for example when the paths have
            // different roots, the full path is shown instead.
            Path root = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
            return root.relativize(path.toAbsolutePath().normalize()).toString().replace('\\', '/');
        } catch (Exception ignored) {
            return path.toString().replace('\\', '/');
        }
    }

    private String formatDouble(double value) {
        // Whole values print without decimals, so 4.0 becomes 4; others use two decimals with a US
        // dot, so 2.5 becomes 2.50.
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.US, "%.2f", value);
    }

    private String toRoman(int level) {
        // Only 1..10 get numerals; any other value prints as plain digits. sendEffectsInfo passes
        // a clamped amplifier plus one.
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            case 10 -> "X";
            default -> String.valueOf(level);
        };
    }

    private String yesNo(boolean value) {
        return messages.getMessage(value ? "common.yes" : "common.no");
    }

    private boolean checkInitialized(CommandSender sender) {
        // Inverted sense: false means ready and the caller continues; true means the not-ready
        // message has been sent.
        if (plugin.isInitialized()) {
            return false;
        }
        sendMessageKey(sender, "errors.initializing");
        return true;
    }

    private boolean hasPermission(CommandSender sender, String node) {
        // Every command permission shares the veratotems.command. prefix, for example
        // veratotems.command.give.
        return sender.hasPermission("veratotems.command." + node);
    }

    private void addIfPermitted(CommandSender sender, List<String> suggestions, String node) {
        if (hasPermission(sender, node)) {
            suggestions.add(node);
        }
    }

    private void sendHelpEntry(CommandSender sender, String label, String node) {
        // Help lists only the subcommands the sender may use.
        if (!hasPermission(sender, node)) {
            return;
        }
        sendFormatted(sender, "commands.help." + node, toMap("label", label));
    }

    private void sendMessageKey(CommandSender sender, String key) {
        sendFormatted(sender, key, Map.of());
    }

    private void sendFormatted(CommandSender sender, String key, Map<String, String> values) {
        String prefix = messages.getMessage("prefix");
        String body = messages.format(key, values);
        // Prefix and body are joined before parsing, so a tag left open in the prefix carries into
        // the body.
        sender.sendMessage(miniMessage.deserialize(prefix + body));
    }

    /**
     * Takes alternating keys and values, each turned into text with String.valueOf, so
     * toMap("amount", 5) yields {amount=5}. Arguments must come in pairs, because an odd count
     * fails on the last key. Insertion order is kept, and format replaces placeholders in that
     * order.
     */
    private Map<String, String> toMap(Object... values) {
        Map<String, String> result = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) {
            result.put(String.valueOf(values[index]), String.valueOf(values[index + 1]));
        }
        return result;
    }

    private List<String> filterByPrefix(List<String> source, String input) {
        // Case-insensitive prefix match that keeps the source order and the original casing; empty
        // input keeps every candidate.
        String normalizedInput = input.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String candidate : source) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(normalizedInput)) {
                result.add(candidate);
            }
        }
        return result;
    }

    private String escapeTags(String value) {
        // Null renders as the localized "unknown" text, which is returned without escaping.
        if (value == null) {
            return messages.getMessage("common.unknown");
        }
        return value.replace("\\", "\\\\").replace("<", "\\<").replace(">", "\\>");
    }

    private String describeError(Exception ex) {
        // An exception without a message shows its simple class name, such as
        // NullPointerException.
        if (ex.getMessage() == null) {
            return ex.getClass().getSimpleName();
        }
        return ex.getMessage();
    }
}
