package org.bribenor.internal;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Particle;

/**
 * Resolves configurable particle names against the Bukkit particle registry.
 */
public final class ParticleResolver {

  /**
   * Both spellings map to the same pair, so either name resolves whichever constant the running
   * server's Particle enum defines. The entry listed first is tried first.
   */
  private static final Map<String, List<String>> PARTICLE_ALIASES = Map.of(
      "TOTEM_OF_UNDYING", List.of("TOTEM_OF_UNDYING", "TOTEM"),
      "TOTEM", List.of("TOTEM", "TOTEM_OF_UNDYING"));

  private ParticleResolver() {
  }

  /**
   * Finds one particle type by its configured name.
   *
   * @param rawParticle the particle name or namespaced key
   * @return the matching particle type
   */
  public static Optional<Particle> findParticle(String rawParticle) {
    if (rawParticle == null || rawParticle.isBlank()) {
      return Optional.empty();
    }

    String normalized = normalizeParticleName(rawParticle);

    // Names without an alias are tried once, exactly as normalized.
    for (String candidate : PARTICLE_ALIASES.getOrDefault(normalized, List.of(normalized))) {
      try {
        return Optional.of(Particle.valueOf(candidate));
      } catch (IllegalArgumentException ignored) {
        // Try the next known alias.
      }
    }

    return Optional.empty();
  }

  private static String normalizeParticleName(String rawParticle) {
    String normalized = rawParticle.trim().toUpperCase(Locale.ROOT);
    // Only text after the first colon is kept. For example, "minecraft:totem-of-undying" becomes
    // "TOTEM_OF_UNDYING".
    int namespaceSeparator = normalized.indexOf(':');

    if (namespaceSeparator >= 0) {
      normalized = normalized.substring(namespaceSeparator + 1);
    }

    return normalized.replace('.', '_').replace('-', '_').replace('/', '_');
  }
}
