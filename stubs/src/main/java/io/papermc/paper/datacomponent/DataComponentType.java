// Stand-in for Paper's API (io.papermc.paper.datacomponent.DataComponentType), used because the real API is not served here.
package io.papermc.paper.datacomponent;

import org.bukkit.Keyed;

/** A kind of item data component, identified by its key. */
public interface DataComponentType extends Keyed {

    /** A component that carries a value of type T. */
    interface Valued<T> extends DataComponentType {
    }
}
