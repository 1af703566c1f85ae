/*
 * MythicMobs drop that creates a VeraTotems item for one fixed totem ID each time MythicMobs asks
 * for a drop. It turns the requested amount into a stack size and the Bukkit item into MythicMobs'
 * item type. The adapter is built once per drop, so an incompatible MythicMobs fails when the drop
 * is constructed.
 */
package org.bribenor.internal;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.drops.DropMetadata;
import io.lumine.mythic.api.drops.IItemDrop;
import io.lumine.mythic.core.drops.Drop;

import org.bukkit.inventory.ItemStack;

public final class VeraTotemsDrop extends Drop implements IItemDrop {

    private final TotemItemFactory totemService;
    private final MythicItemAdapter itemAdapter;
    private final String totemId;

    public VeraTotemsDrop(
            String line,
            MythicLineConfig config,
            TotemItemFactory totemService,
            String totemId
    ) {
        // The superclass receives the line and config before the checks run, as Java requires of a
        // constructor's first statement.
        super(line, config);

        if (totemService == null) {
            throw new IllegalArgumentException("TotemItemService is required.");
        }
        if (totemId == null || totemId.isBlank()) {
            throw new IllegalArgumentException("The VeraTotems drop ID cannot be empty.");
        }

        this.totemService = totemService;
        this.itemAdapter = new MythicItemAdapter();
        this.totemId = totemId.trim();
    }

    @Override
    public AbstractItemStack getDrop(DropMetadata metadata, double amountRequested) {
        int amount = toAmount(amountRequested);
        ItemStack bukkitItem = totemService.createItemWithAmount(totemId, amount);
        return itemAdapter.toMythicItem(bukkitItem);
    }

    /**
     * Non-finite or non-positive amounts fall back to 1, and other values are rounded half up: 2.5
     * gives 3, while 0.3 rounds to 0 and is then raised to 1. Values above Integer.MAX_VALUE are
     * rejected instead of overflowing in the int cast.
     */
    private int toAmount(double value) {
        if (!Double.isFinite(value) || value <= 0) {
            return 1;
        }

        long rounded = Math.round(value);
        if (rounded > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("The VeraTotems drop amount is too large.");
        }
        return Math.max(1, (int)  rounded);
    }
}
