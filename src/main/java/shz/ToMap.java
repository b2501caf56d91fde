/*
 * Fluent HashMap builder. put returns the same instance for chaining, and build returns the
 * backing map itself, cast unchecked to the caller's key and value types.
 */
package shz;

import java.util.HashMap;
import java.util.Map;

/**
 * 链式构建map
 */
public final class ToMap {
    private final Map<Object, Object> map;

    private ToMap(int initialCapacity) {
        map = new HashMap<>(initialCapacity);
    }

    public static ToMap get(int initialCapacity) {
        return new ToMap(initialCapacity);
    }

    public ToMap put(Object key, Object value) {
        map.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> build() {
        // The map is not copied, so later puts on this builder show up in it. Wrong type arguments
        // fail only when an entry is read as that type.
        return (Map<K, V>) map;
    }
}
