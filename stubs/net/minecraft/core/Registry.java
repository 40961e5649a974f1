/* Stand-in for the game's registry: entries by id in registration order. */
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> entries = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new java.util.IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * A duplicate id replaces the earlier entry here, while the game's registry throws on a
     * duplicate key.
     */
    public <V extends T> V register(String id, V value) {
        Identifier identifier = Identifier.parse(id);
        entries.put(identifier, new Holder.Reference<>(value));
        ids.put(value, identifier);
        return value;
    }

    public Set<Identifier> keySet() {
        return new LinkedHashSet<>(entries.keySet());
    }

    public boolean containsKey(Identifier id) {
        return entries.containsKey(id);
    }

    public Optional<T> getOptional(Identifier id) {
        return id == null ? Optional.empty() : Optional.ofNullable(entries.get(id)).map(Holder::value);
    }

    public T getValue(Identifier id) {
        return getOptional(id).orElse(null);
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(entries.get(id));
    }

    public Identifier getKey(T value) {
        return ids.get(value);
    }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> result = new LinkedHashSet<>();
        entries.forEach((id, holder) -> result.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.create(key, id), holder.value())));
        return result;
    }
}
