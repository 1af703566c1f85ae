/*
 * Builds a bordered, two-column console panel as a list of Adventure components and sends it to
 * the server console. Callers chain the add methods in the order the rows should appear, then call
 * print. Nothing enforces that order. Each add method measures plain text and pads it with spaces
 * so that the right border lines up, which assumes one console column per character.
 */
package org.bribenor.internal;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;

public final class BoxBuilder {

    /**
     * These widths are tied together: the divider and row layouts take labelWidth + valueWidth + 5
     * columns between the corners (16 + 26 + 5 = 47), so every line is 49 columns wide, and
     * changing one width alone misaligns the right border.
     */
    private static final int boxWidth = 47;
    private static final int labelWidth = 16;
    private static final int valueWidth = 26;

    private static final TextColor borderColor = TextColor.color(0x6C42A7);
    private static final TextColor labelColor = TextColor.color(0x9CA3AF);
    private static final TextColor valueColor = TextColor.color(0x6B7280);

    private static final MiniMessage miniMessage = MiniMessage.miniMessage();

    private final List<Component> lines = new ArrayList<>();

    public BoxBuilder addTop() {
        lines.add(Component.text("┌" + "─".repeat(boxWidth) + "┐", borderColor));
        return this;
    }

    public BoxBuilder addTitle() {
        Component title = miniMessage.deserialize(
                "<gradient:#60A5FA:#8B5CF6><bold>VERATOTEMS</bold></gradient>"
        );
        // Only the ten visible letters of the title are counted, because the gradient and bold
        // tags add no width; 2 more columns cover the spaces after the left border, leaving 47 − 2
        // − 10 = 35 padding spaces.
        int remaining = boxWidth - 2 - "VERATOTEMS".length();
        TextComponent line = Component.text("│  ", borderColor)
                .append(title)
                .append(Component.text(" ".repeat(remaining)))
                .append(Component.text("│", borderColor));
        lines.add(line);
        return this;
    }

    public BoxBuilder addLine(String text) {
        // Truncating to boxWidth − 2 keeps remaining at zero or above, so repeat is never given a
        // negative count.
        String safeText = truncate(text, boxWidth - 2);
        int remaining = boxWidth - 2 - safeText.length();
        TextComponent line = Component.text("│  ", borderColor)
                .append(Component.text(safeText, valueColor))
                .append(Component.text(" ".repeat(remaining)))
                .append(Component.text("│", borderColor));
        lines.add(line);
        return this;
    }

    public BoxBuilder addDivider() {
        lines.add(Component.text(
                "├" + "─".repeat(labelWidth + 2) + "┼" + "─".repeat(valueWidth + 2) + "┤",
                borderColor
        ));
        return this;
    }

    /**
     * The valueColor parameter shadows the static field, so rows use the caller's color while
     * addLine keeps the static gray.
     */
    public BoxBuilder addRow(String label, String value, TextColor valueColor) {
        String safeLabel = truncate(label, labelWidth);
        String safeValue = truncate(value, valueWidth);
        TextComponent line = Component.text("│ ", borderColor)
                .append(Component.text(pad(safeLabel, labelWidth), labelColor))
                .append(Component.text(" │ ", borderColor))
                .append(Component.text(pad(safeValue, valueWidth), valueColor))
                .append(Component.text(" │", borderColor));
        lines.add(line);
        return this;
    }

    public BoxBuilder addBottom() {
        lines.add(Component.text(
                "└" + "─".repeat(labelWidth + 2) + "┴" + "─".repeat(valueWidth + 2) + "┘",
                borderColor
        ));
        return this;
    }

    public void print() {
        // A blank line goes out first to separate the panel from earlier console output.
        Bukkit.getConsoleSender().sendMessage(Component.empty());
        for (Component line : lines) {
            Bukkit.getConsoleSender().sendMessage(line);
        }
    }

    /**
     * Null becomes empty text. Longer text is cut to maxLength − 1 characters plus an ellipsis, so
     * the result is exactly maxLength long; for example, a 20-character label at width 16 becomes
     * 15 characters and "…". At widths of 1 or less there is no room for the ellipsis, so the text
     * is simply cut.
     */
    private String truncate(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        if (text.length() <= maxLength) {
            return text;
        }
        if (maxLength <= 1) {
            return text.substring(0, maxLength);
        }
        return text.substring(0, maxLength - 1) + "…";
    }

    /**
     * Pads with spaces on the right. Text that already meets the width is returned unchanged;
     * after truncate, that only happens when the text is exactly the width.
     */
    private String pad(String text, int width) {
        if (text.length() >= width) {
            return text;
        }
        return text + " ".repeat(width - text.length());
    }
}
