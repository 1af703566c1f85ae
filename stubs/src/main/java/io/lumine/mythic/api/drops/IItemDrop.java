// Stand-in for MythicMobs' API (IItemDrop), used because the real one is not served here.
package io.lumine.mythic.api.drops;

import io.lumine.mythic.api.adapters.AbstractItemStack;

public interface IItemDrop {
    AbstractItemStack getDrop(DropMetadata metadata, double amount);
}
