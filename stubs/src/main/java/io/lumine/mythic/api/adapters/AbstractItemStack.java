// Stand-in for MythicMobs' API (AbstractItemStack), used because the real one is not served here.
package io.lumine.mythic.api.adapters;

public interface AbstractItemStack {
}
