/*
 * Converts Bukkit item stacks into MythicMobs' AbstractItemStack by calling
 * BukkitAdapter.adapt(ItemStack) through reflection. The method is looked up once, in the
 * constructor, using the class loader that loaded AbstractItemStack so that it resolves against
 * the installed MythicMobs. A missing class or method makes construction fail with
 * IllegalStateException.
 */
package org.bribenor.internal;

import io.lumine.mythic.api.adapters.AbstractItemStack;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.inventory.ItemStack;

public final class MythicItemAdapter {
    private static final String ADAPTER_CLASS_NAME = "io.lumine.mythic.bukkit.BukkitAdapter";

    private final Method adaptMethod;

    public MythicItemAdapter() {
        try {
            Class<?> adapterClass = Class.forName(
                    ADAPTER_CLASS_NAME,
                    true,
                    AbstractItemStack.class.getClassLoader()
            );
            this.adaptMethod = adapterClass.getMethod("adapt", ItemStack.class);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "The installed MythicMobs version does not provide a compatible Bukkit item adapter.",
                    exception
            );
        }
    }

    public AbstractItemStack toMythicItem(ItemStack item) {
        if (item == null) {
            throw new IllegalArgumentException("The Bukkit item cannot be null.");
        }

        try {
            // adapt is static, so it is invoked with a null receiver. The pattern check below also
            // rejects a null result.
            Object adapted = adaptMethod.invoke(null, item);
            if (!(adapted instanceof AbstractItemStack itemStack)) {
                throw new IllegalStateException(
                        "MythicMobs returned an incompatible item representation."
                );
            }
            return itemStack;
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(
                    "The MythicMobs Bukkit item adapter could not be accessed.",
                    exception
            );
        } catch (InvocationTargetException exception) {
            // The cause is unwrapped so that runtime exceptions and errors thrown inside adapt
            // reach the caller as they were; only checked causes get wrapped.
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(
                    "MythicMobs could not convert the VeraTotems item.",
                    cause
            );
        }
    }
}
