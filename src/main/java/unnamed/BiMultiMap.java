/*
 * Keeps a many-to-many relation as two insertion-ordered maps, from each key to its values and
 * from each value to its keys. Every mutator updates both sides so valuesOf and keysOf mirror each
 * other, and a lookup of an absent key or value returns an empty read-only set rather than null.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

final public class BiMultiMap<K, V> {
    final Map<K, Set<V>> forward;
    private final Map<V, Set<K>> backward;

    public BiMultiMap() {
        this.forward = new LinkedHashMap<>();
        this.backward = new LinkedHashMap<>();
    }

    public void put(K key, V value) {
        this.forward.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
        this.backward.computeIfAbsent(value, k -> new LinkedHashSet<>()).add(key);
    }

    public void remove(K key, V value) {
        this.forward.getOrDefault(key, Collections.emptySet()).remove(value);
        this.backward.getOrDefault(value, Collections.emptySet()).remove(key);
    }

    /**
     * Removes the key from each of its values' reverse sets before deleting its forward entry;
     * backward.get cannot be null here because put always fills both maps together.
     */
    public void removeKey(K key) {
        this.forward.getOrDefault(key, Collections.emptySet())
                .forEach(v -> this.backward.get(v).remove(key));
        this.forward.remove(key);
    }

    public Set<V> valuesOf(K key) {
        return Collections.unmodifiableSet(this.forward.getOrDefault(key, Collections.emptySet()));
    }

    public Set<K> keysOf(V value) {
        return Collections.unmodifiableSet(this.backward.getOrDefault(value, Collections.emptySet()));
    }

    public Collection<K> keys() {
        return Collections.unmodifiableSet(this.forward.keySet());
    }

    public void forEachEntry(BiConsumer<K, V> consumer) {
        this.forward
                .forEach((e1, e2Set) -> e2Set.forEach(e2 -> consumer.accept(e1, e2)));
    }

    @Override
    public String toString() {
        return this.forward.toString();
    }
}
