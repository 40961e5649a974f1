/*
 * Turns namespaced ids into display labels and normalizes search text. option title-cases the id
 * path, and mob and item use the registry's translated name when the id is registered, or option
 * otherwise. Ids outside the minecraft namespace get the namespace appended, and unparseable ids
 * come back unchanged.
 */
package net.evdetec.eggstudio;

import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class StudioLabels {
  private StudioLabels() {}

  static String option(String id) {
    var identifier = Identifier.tryParse(id);
    if (identifier == null) return id;
    // For example, "minecraft:polar_bear" becomes "Polar Bear"; empty parts from doubled
    // underscores are dropped.
    var name = Stream.of(identifier.getPath().split("_"))
        .filter(part -> !part.isEmpty())
        .map(part -> Character.toUpperCase(part.charAt(0)) + part.substring(1))
        .collect(Collectors.joining(" "));
    return label(identifier, name);
  }
  static String mob(String id) {
    var identifier = Identifier.tryParse(id);
    if (identifier == null) return id;
    return BuiltInRegistries.ENTITY_TYPE.getOptional(identifier)
        .map(type -> label(identifier, type.getDescription().getString()))
        .orElseGet(() -> option(id));
  }
  static String item(String id) {
    var identifier = Identifier.tryParse(id);
    if (identifier == null) return id;
    return BuiltInRegistries.ITEM.getOptional(identifier)
        .map(item -> label(identifier, Component.translatable(item.getDescriptionId()).getString()))
        .orElseGet(() -> option(id));
  }
  /**
   * Lowercases the text, turns underscores into spaces, collapses runs of whitespace and trims;
   * for example, "Iron_Golem  " becomes "iron golem".
   */
  static String search(String value) {
    return value.toLowerCase(Locale.ROOT).replace('_', ' ')
        .replaceAll("\\s+", " ").strip();
  }
  private static String label(Identifier identifier, String name) {
    return identifier.getNamespace().equals("minecraft") ? name : name + " · " + identifier.getNamespace();
  }
}
