/*
 * Loads items from the Nexo plugin by ID through reflection: NexoItems.itemFromId(String) returns
 * a builder, whose build() yields the stack. Availability is settled once, at construction, from
 * whether Nexo is enabled and whether the method resolved. A failed lookup records its class name
 * and message in loadError instead of throwing, so the problem appears only when an item is
 * requested. loadItem reports each of its own checks as a VeraTotemsException that names the item
 * ID.
 */
package org.bribenor.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class NexoItemProvider {
    private static final String NEXO_PLUGIN_NAME = "Nexo";
    private static final String NEXO_ITEMS_CLASS = "com.nexomc.nexo.api.NexoItems";

    private final boolean available;
    private final Method itemFromIdMethod;
    private final String loadError;

    public NexoItemProvider() {
        Plugin nexo = Bukkit.getPluginManager().getPlugin(NEXO_PLUGIN_NAME);
        this.available = nexo != null && nexo.isEnabled();

        // When Nexo is missing, both fields are null; loadItem reports "not installed" before it
        // ever looks at the method.
        if (!available) {
            itemFromIdMethod = null;
            loadError = null;
            return;
        }

        Method method = null;
        String error = null;
        try {
            Class<?> itemsClass = Class.forName(
                    NEXO_ITEMS_CLASS,
                    true,
                    nexo.getClass().getClassLoader()
            );
            method = itemsClass.getMethod("itemFromId", String.class);
        } catch (ReflectiveOperationException exception) {
            error = exception.getClass().getSimpleName() + ": " + exception.getMessage();
        }

        this.itemFromIdMethod = method;
        this.loadError = error;
    }

    /**
     * True only if Nexo was enabled at construction and itemFromId resolved; this state is never
     * refreshed afterwards.
     */
    public boolean isAvailable() {
        return available && itemFromIdMethod != null;
    }

    public ItemStack loadItem(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            throw new VeraTotemsException("The Nexo item ID cannot be empty.");
        }

        String normalizedId = itemId.trim();

        if (!available) {
            throw new VeraTotemsException(
                    "Nexo item '%s' cannot be loaded because Nexo is not installed."
                            .formatted(normalizedId)
            );
        }

        if (itemFromIdMethod == null) {
            throw new VeraTotemsException(
                    "Nexo item '%s' cannot be loaded because the installed Nexo API is incompatible: %s"
                            .formatted(normalizedId, loadError)
            );
        }

        try {
            Object itemBuilder = itemFromIdMethod.invoke(null, normalizedId);
            if (itemBuilder == null) {
                throw new VeraTotemsException(
                        "Nexo item '%s' does not exist.".formatted(normalizedId)
                );
            }

            // build is looked up on the runtime class of each returned builder, on every call.
            Method buildMethod = itemBuilder.getClass().getMethod("build");
            Object stack = buildMethod.invoke(itemBuilder);
            if (!(stack instanceof ItemStack builtItem)) {
                throw new VeraTotemsException(
                        "Nexo item '%s' did not produce a valid ItemStack."
                                .formatted(normalizedId)
                );
            }
            // A clone of the built stack is returned.
            return builtItem.clone();
        } catch (VeraTotemsException exception) {
            throw exception;
        } catch (InvocationTargetException exception) {
            // The exception thrown inside Nexo is preferred as the cause; the wrapper itself is
            // used only when it carries no cause.
            Throwable cause = exception.getCause();
            throw new VeraTotemsException(
                    "Nexo could not build item '%s'.".formatted(normalizedId),
                    cause == null ? exception : cause
            );
        } catch (ReflectiveOperationException exception) {
            throw new VeraTotemsException(
                    "Nexo item '%s' could not be created.".formatted(normalizedId),
                    exception
            );
        }
    }
}
