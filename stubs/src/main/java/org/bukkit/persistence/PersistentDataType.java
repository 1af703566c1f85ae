// Stand-in for Paper's API (org.bukkit.persistence.PersistentDataType), used because the real API is not served here.
package org.bukkit.persistence;

/** Describes how a value is stored (primitive type) and how callers see it (complex type). */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = simple(String.class, String.class, "STRING");
    PersistentDataType<Integer, Integer> INTEGER = simple(Integer.class, Integer.class, "INTEGER");

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    private static <P, C> PersistentDataType<P, C> simple(Class<P> primitive, Class<C> complex, String name) {
        return new PersistentDataType<>() {
            @Override
            public Class<P> getPrimitiveType() {
                return primitive;
            }

            @Override
            public Class<C> getComplexType() {
                return complex;
            }

            @Override
            public String toString() {
                return "PersistentDataType." + name;
            }
        };
    }
}
