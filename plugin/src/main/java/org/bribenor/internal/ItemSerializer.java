/*
 * Converts item stacks to and from Base64 text so that a totem item can be stored as a config
 * string. Both directions force the stack amount to one, so stored data always describes a single
 * item. Failures surface as VeraTotemsException, and messages on the reading side name the totem
 * ID.
 */
package org.bribenor.internal;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

public final class ItemSerializer {
    public String serialize(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            throw new VeraTotemsException("The imported item cannot be empty.");
        }
        try {
            // The item is cloned before the amount is set to one, so the caller's stack keeps its
            // own amount.
            ItemStack copy = item.clone();
            copy.setAmount(1);
            byte[] raw = copy.serializeAsBytes();
            return Base64.getEncoder().encodeToString(raw);
        } catch (Exception exception) {
            throw new VeraTotemsException("The item could not be serialized for import.", exception);
        }
    }

    public ItemStack deserialize(String encoded, String totemId) {
        if (encoded == null || encoded.isBlank()) {
            throw new VeraTotemsException(
                    "Totem '%s' contains empty item.serialized-data.".formatted(totemId)
            );
        }
        try {
            // Trimming tolerates whitespace around the config value. The Base64 decoder throws
            // IllegalArgumentException for malformed text, which the handler below reports as
            // invalid data.
            byte[] raw = Base64.getDecoder().decode(encoded.trim());
            ItemStack item = ItemStack.deserializeBytes(raw);
            if (item.getType().isAir() || !item.getType().isItem()) {
                throw new VeraTotemsException(
                        "Totem '%s' contains an invalid serialized item.".formatted(totemId)
                );
            }
            item.setAmount(1);
            return item;
        } catch (VeraTotemsException exception) {
            throw exception;
        } catch (IllegalArgumentException exception) {
            throw new VeraTotemsException(
                    "Totem '%s' contains invalid item.serialized-data."
                            .formatted(totemId),
                    exception
            );
        } catch (Exception exception) {
            throw new VeraTotemsException(
                    "The serialized item for totem '%s' could not be restored."
                            .formatted(totemId),
                    exception
            );
        }
    }
}
