/*
 * Writes the plugin's console output: one-line labelled messages with a gradient prefix, and a
 * startup summary panel built with BoxBuilder. License state and totem counts are pushed in
 * through setters and kept in fields, and printStartupSummary reads them, so setLicense and
 * setTotemCounts must come before it. The summary is skipped entirely while no license has been
 * set. Enable failures go through the plugin's java.util.logging logger instead, so the
 * exception's stack trace is kept.
 */
package org.bribenor.internal;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bribenor.license.Edition;
import org.bribenor.license.LicenseState;
import org.bribenor.license.LicenseStatus;
import org.bribenor.veraTotems;

public final class ConsoleLogger {

    private static final TextColor colorInfo = TextColor.color(0xF9FAFB);
    private static final TextColor colorSuccess = TextColor.color(0x22C55E);
    private static final TextColor colorWarning = TextColor.color(0xF59E0B);
    private static final TextColor colorOffline = TextColor.color(0xF97316);
    private static final TextColor colorError = TextColor.color(0xEF4444);
    private static final TextColor colorMuted = TextColor.color(0x9CA3AF);
    private static final TextColor colorSystem = TextColor.color(0x8B5CF6);
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final veraTotems plugin;
    private LicenseState license;
    /**
     * Both counts stay zero until setTotemCounts is called, and they are printed as they are.
     */
    private int activeTotems;
    private int skippedTotems;

    public ConsoleLogger(veraTotems plugin) {
        this.plugin = plugin;
    }

    public void logStartup() {
        sendLine("SYSTEM", "Starting VeraTotems...", colorSystem);
    }

    public void setLicense(LicenseState license) {
        this.license = license;
    }

    public void setTotemCounts(int activeTotems, int skippedTotems) {
        this.activeTotems = activeTotems;
        this.skippedTotems = skippedTotems;
    }

    /**
     * startNanos must come from System.nanoTime, since the elapsed time is found by subtracting
     * it; a start 1,250,000,000 ns earlier prints "1250 ms".
     */
    public void printStartupSummary(long startNanos) {
        // With no license set, nothing is printed at all: no panel, no ready line and no
        // skipped-totems warning.
        if (license == null) {
            return;
        }

        long startupMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
        String version = getPluginVersion();
        String server = Bukkit.getName() + " " + Bukkit.getMinecraftVersion();
        String edition = license.getEdition().name();
        String licenseValue = licenseText(license);
        String totems = totemCountText(license);

        new BoxBuilder()
                .addTop()
                .addTitle()
                .addLine("Custom Totem Engine")
                .addDivider()
                .addRow("Version", version, colorInfo)
                .addRow("Server", server, colorInfo)
                .addRow("Edition", edition, editionColor(license))
                .addRow("License", licenseValue, licenseColor(license))
                .addRow("Totems", totems, colorInfo)
                .addRow("Startup", startupMs + " ms", colorSuccess)
                .addBottom()
                .print();

        Bukkit.getConsoleSender().sendMessage(miniMessage.deserialize(
                "<gradient:#60A5FA:#8B5CF6><bold>VeraTotems</bold></gradient> <gray>is ready.</gray>"
        ));

        // Exactly one skipped totem uses "totem"; any larger count uses "totems".
        if (skippedTotems > 0) {
            sendLine(
                    "TOTEMS",
                    "Skipped " + skippedTotems + (skippedTotems == 1
                            ? " totem because the Free limit was reached."
                            : " totems because the Free limit was reached."),
                    colorWarning
            );
        }
    }

    public void logValidating() {
        sendLine("LICENSE", "Validating authorization...", colorSystem);
    }

    public void logAuthorized() {
        sendLine("LICENSE", "Authorization verified successfully.", colorSuccess);
    }

    public void logOfflineAuthorization() {
        sendLine(
                "LICENSE",
                "API unavailable; using a signed offline authorization.",
                colorOffline
        );
    }

    public void logLicenseMessage(String message) {
        sendLine("LICENSE", message, colorError);
    }

    public void logDisabled() {
        sendLine("SYSTEM", "VeraTotems disabled.", colorMuted);
    }

    /**
     * This goes to the logger at SEVERE because a console component cannot carry the throwable and
     * its stack trace.
     */
    public void logEnableFailure(Throwable exception) {
        plugin.getLogger().log(Level.SEVERE, "VeraTotems could not be enabled.", exception);
    }

    public void logInfo(String message) {
        sendLine("INFO", message, colorInfo);
    }

    public void logWarning(String message) {
        sendLine("WARNING", message, colorWarning);
    }

    /**
     * Each line reads "[", the gradient prefix, "] ", the label padded to eight columns, two
     * spaces, then the coloured message. The prefix is deserialized again on every call.
     */
    private void sendLine(String label, String message, TextColor color) {
        Component prefix = miniMessage.deserialize(
                "<gradient:#60A5FA:#8B5CF6><bold>VeraTotems</bold></gradient>"
        );
        String paddedLabel = padLabel(label);
        TextComponent line = Component.text()
                .append(Component.text("[", colorMuted))
                .append(prefix)
                .append(Component.text("] ", colorMuted))
                .append(Component.text(paddedLabel, colorSystem))
                .append(Component.text("  "))
                .append(Component.text(message, color))
                .build();
        Bukkit.getConsoleSender().sendMessage(line);
    }

    /**
     * The unlimited check comes first; otherwise the text shows active against maximum, so 3
     * active with a maximum of 5 gives "3 / 5".
     */
    private String totemCountText(LicenseState license) {
        if (license.hasUnlimitedCustomTotems()) {
            return activeTotems + " / Unlimited";
        }
        return activeTotems + " / " + license.getMaximumCustomTotems();
    }

    /**
     * Offline is checked before status, so an offline license shows "VALID · OFFLINE" whatever its
     * status is. Any status without its own branch shows its enum name with underscores turned
     * into spaces.
     */
    private String licenseText(LicenseState license) {
        if (license.isOffline()) {
            return "VALID · OFFLINE";
        }
        if (license.getStatus() == LicenseStatus.VALID) {
            return "VALID";
        }
        if (license.getStatus() == LicenseStatus.NOT_CONFIGURED) {
            return "NOT CONFIGURED";
        }
        return license.getStatus().name().replace('_', ' ');
    }

    /**
     * Only the PRO edition is shown in green; every other edition is shown in amber.
     */
    private TextColor editionColor(LicenseState license) {
        return license.getEdition() == Edition.PRO
                ? colorSuccess
                : colorWarning;
    }

    /**
     * Uses the same branch order as licenseText so that the text and its colour always agree.
     */
    private TextColor licenseColor(LicenseState license) {
        if (license.isOffline()) {
            return colorOffline;
        }
        if (license.getStatus() == LicenseStatus.VALID) {
            return colorSuccess;
        }
        if (license.getStatus() == LicenseStatus.NOT_CONFIGURED) {
            return colorMuted;
        }
        return colorError;
    }

    /**
     * Every label passed in this class has at most seven characters, so each one is padded to the
     * eight-column width.
     */
    private String padLabel(String label) {
        int width = 8;
        if (label.length() >= width) {
            return label;
        }
        return label + " ".repeat(width - label.length());
    }

    private String getPluginVersion() {
        return plugin.getDescription().getVersion();
    }
}
