package org.bribenor.internal;

import java.lang.reflect.Method;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Applies Paper's death-protection item component through reflection, so the plugin
 * still loads on servers that do not provide this API.
 *
 * <p>All lookups happen once in the constructor. If any class, field or method is
 * missing, every handle stays null and the support reports itself as unsupported.
 */
public final class DeathProtectionSupport {

    private static final String DATA_COMPONENT_TYPES_CLASS =
            "io.papermc.paper.datacomponent.DataComponentTypes";

    private static final String DEATH_PROTECTION_CLASS =
            "io.papermc.paper.datacomponent.item.DeathProtection";

    private final Object deathProtectionType;

    private final Object deathProtectionData;

    private final Method setDataMethod;

    private final Method hasDataMethod;

    public DeathProtectionSupport() {
        Object resolvedType = null;
        Object resolvedData = null;
        Method resolvedSetData = null;
        Method resolvedHasData = null;

        try {
            // Paper classes are looked up through the server's class loader, which owns ItemStack,
            // rather than the plugin's own loader.
            ClassLoader classLoader = ItemStack.class.getClassLoader();

            Class<?> dataComponentTypesClass = Class.forName(DATA_COMPONENT_TYPES_CLASS, true, classLoader);
            Class<?> deathProtectionClass = Class.forName(DEATH_PROTECTION_CLASS, true, classLoader);

            // DEATH_PROTECTION is a static field, so it is read with a null instance.
            resolvedType = dataComponentTypesClass.getField("DEATH_PROTECTION").get(null);

            // Death protection with an empty list of death effects.
            resolvedData = deathProtectionClass.getMethod("deathProtection", List.class).invoke(null, List.of());

            // Overloads are matched against the resolved runtime objects, so no declared parameter
            // types have to be named here.
            resolvedSetData = findCompatibleMethod(ItemStack.class, "setData", resolvedType, resolvedData);
            resolvedHasData = findCompatibleMethod(ItemStack.class, "hasData", resolvedType);
        } catch (ReflectiveOperationException | LinkageError exception) {
            resolvedType = null;
            resolvedData = null;
            resolvedSetData = null;
            resolvedHasData = null;
        }

        deathProtectionType = resolvedType;
        deathProtectionData = resolvedData;
        setDataMethod = resolvedSetData;
        hasDataMethod = resolvedHasData;
    }

    /**
     * Returns whether the current server runtime exposes the Paper death-protection API.
     *
     * @return true when protection-based fatal-damage handling can be used safely
     */
    public boolean isSupported() {
        return deathProtectionType != null
                && deathProtectionData != null
                && setDataMethod != null
                && hasDataMethod != null;
    }

    /**
     * Applies Paper's death-protection component when the active server supports it.
     *
     * @param item the itemstack that should resurrect the player
     * @return true when the itemstack now advertises vanilla death protection
     */
    public boolean applyProtection(ItemStack item) {
        if (item == null || item.getType().isAir() || !isSupported()) {
            return false;
        }

        try {
            setDataMethod.invoke(item, deathProtectionType, deathProtectionData);
            // Success is confirmed by reading the component back rather than trusting that setData
            // returned normally.
            return hasProtection(item);
        } catch (ReflectiveOperationException | LinkageError exception) {
            return false;
        }
    }

    /**
     * Checks whether the itemstack declares Paper's vanilla death-protection component.
     *
     * @param item the itemstack being inspected
     * @return true when fatal-damage protection should be allowed to trigger
     */
    public boolean hasProtection(ItemStack item) {
        if (item == null || item.getType().isAir() || !isSupported()) {
            return false;
        }

        try {
            Object result = hasDataMethod.invoke(item, deathProtectionType);
            // A null or non-Boolean result counts as unprotected.
            return result instanceof Boolean bool && bool;
        } catch (ReflectiveOperationException | LinkageError exception) {
            return false;
        }
    }

    /**
     * Finds a compatible reflective method by name and assignable arguments.
     *
     * @param type the bukkit class that owns the method
     * @param name the method name to resolve
     * @param arguments the runtime argument values
     * @return a matching reflective method
     * @throws NoSuchMethodException when no compatible overload exists
     */
    private Method findCompatibleMethod(Class<?> type, String name, Object... arguments)
            throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            // Only overloads with the same name and the same number of arguments are considered.
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) {
                continue;
            }

            Class<?>[] parameterTypes = method.getParameterTypes();
            boolean compatible = true;

            for (int i = 0; i < arguments.length; i++) {
                Object argument = arguments[i];
                // A null argument matches any parameter type. The first compatible method in
                // getMethods order wins, and that order is unspecified.
                if (argument != null && !parameterTypes[i].isInstance(argument)) {
                    compatible = false;
                    break;
                }
            }

            if (compatible) {
                return method;
            }
        }

        throw new NoSuchMethodException("No compatible method named '" + name + "' was found.");
    }
}
