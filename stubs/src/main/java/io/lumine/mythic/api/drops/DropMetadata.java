// Stand-in for MythicMobs' API (DropMetadata), used because the real one is not served here.
package io.lumine.mythic.api.drops;

public final class DropMetadata {
}
