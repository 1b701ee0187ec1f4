package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

final public class BiMultiMap {
    final Map<Object, Set<Object>> forward;
    private final Map<Object, Set<Object>> backward;

    public BiMultiMap() {
        this.forward = new LinkedHashMap<>();
        this.backward = new LinkedHashMap<>();
    }

    public void put(Object key, Object value) {
        this.forward.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
        this.backward.computeIfAbsent(value, k -> new LinkedHashSet<>()).add(key);
    }

    public void removeKey(Handle key) {
        this.forward.getOrDefault(key, Collections.emptySet())
                .forEach(v -> this.backward.get(v).remove(key));
        this.forward.remove(key);
    }

    public Set<Object> valuesOf(Object k1) {
        return Collections.unmodifiableSet(this.forward.getOrDefault(k1, Collections.emptySet()));
    }

    public Set<Object> keysOf(Object k2) {
        return Collections.unmodifiableSet(this.backward.getOrDefault(k2, Collections.emptySet()));
    }

    public Collection<Object> keys() {
        return Collections.unmodifiableSet(this.forward.keySet());
    }

    public void forEachEntry(BiConsumer<Object, Object> consumer) {
        this.forward
                .forEach((e1, e2Set) -> e2Set.forEach(e2 -> consumer.accept(e1, e2)));
    }

    @Override
    public String toString() {
        return this.forward.toString();
    }
}
