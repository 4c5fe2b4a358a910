/*
 * A mutable map over a hash trie of HamtNode objects. Each edit replaces root with the node
 * returned by the trie operation, and passes this map in so the operation can record a previous
 * value in oldValue and change size through updateSize. Lookups, puts and removals hash a null key
 * as 0 and start at depth 0. currentSnapshot packages the current root and size as a
 * CompositionContext, which putAll uses to merge whole trees. The key, value and entry views are
 * HashMapEntryView or HashValuesView wrappers over this map, selected by a kind number.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public final class PersistentHashMap extends AbstractMap implements Map, HashMapContract {
  /**
   * Scratch slot for the value replaced or removed by the latest put or removeInternal; both clear
   * it first, so a call that stores nothing here returns null.
   */
  public Object oldValue;

  public int modCount;
  public NodeArray nodes = new NodeArray(9);
  public HamtNode root;
  public int size;
  public CompositionContext snapshot;

  public PersistentHashMap(CompositionContext snapshot) {
    super();
    this.root = snapshot.root;
    this.size = snapshot.size;
    this.snapshot = snapshot;
  }

  /**
   * Reuses the stored snapshot while root is still the object it captured. Once root has changed,
   * it builds a new one from the current root and size and starts a fresh NodeArray, then keeps
   * the result for the next call.
   */
  public final CompositionContext currentSnapshot() {
    HamtNode currentRoot = this.root;
    CompositionContext previous = this.snapshot;
    CompositionContext result = previous;
    if (currentRoot != previous.root) {
      this.nodes = new NodeArray(9);
      result = new CompositionContext(this.root, this.size);
    }

    this.snapshot = result;
    return result;
  }

  public final boolean containsKeyInternal(Object key) {
    int hash;
    if (key != null) {
      hash = key.hashCode();
    } else {
      hash = 0;
    }

    return this.root.containsKey(hash, 0, key);
  }

  public final Object getInternal(Object key) {
    int hash;
    if (key != null) {
      hash = key.hashCode();
    } else {
      hash = 0;
    }

    return this.root.get(hash, 0, key);
  }

  public final void clear() {
    this.root = HamtNode.EMPTY;
    this.updateSize(0);
  }

  public final boolean containsKey(Object key) {
    boolean result;
    if (key instanceof HashKey) {
      result = this.containsKeyInternal((HashKey)key);
    } else {
      result = false;
    }

    return result;
  }

  public final boolean containsValue(Object value) {
    boolean result;
    if (value instanceof Resolver) {
      result = super.containsValue((Resolver)value);
    } else {
      result = false;
    }

    return result;
  }

  public final Object removeInternal(Object key) {
    this.oldValue = null;
    int hash;
    if (key != null) {
      hash = key.hashCode();
    } else {
      hash = 0;
    }

    // The trie returns null when it ends up empty, so that case becomes HamtNode.EMPTY below.
    HamtNode removed = this.root.remove(hash, key, 0, this);
    HamtNode newRoot = removed;
    if (removed == null) {
      newRoot = HamtNode.EMPTY;
    }

    this.root = newRoot;
    return this.oldValue;
  }

  /**
   * Every size change goes through here so modCount advances with it.
   */
  public final void updateSize(int newSize) {
    this.size = newSize;
    ++this.modCount;
  }

  public final Set entrySet() {
    return new HashMapEntryView(0, this);
  }

  public final Object get(Object key) {
    Object result;
    if (key instanceof HashKey) {
      result = this.getInternal((HashKey)key);
    } else {
      result = null;
    }

    return result;
  }

  public final Object getOrDefault(Object key, Object defaultValue) {
    if (key instanceof HashKey) {
      defaultValue = super.getOrDefault((HashKey)key, (Resolver)defaultValue);
    }

    return defaultValue;
  }

  public final Set keySet() {
    return new HashMapEntryView(1, this);
  }

  public final Object put(Object key, Object value) {
    this.oldValue = null;
    int hash;
    if (key != null) {
      hash = key.hashCode();
    } else {
      hash = 0;
    }

    this.root = this.root.put(hash, key, value, 0, this);
    return this.oldValue;
  }

  public final void putAll(Map map) {
    SnapshotMapBase candidate;
    if (map instanceof SnapshotMapBase) {
      candidate = (SnapshotMapBase)map;
    } else {
      candidate = null;
    }

    SnapshotMapBase other = candidate;
    if (candidate == null) {
      PersistentHashMap builder;
      if (map instanceof PersistentHashMap) {
        builder = (PersistentHashMap)map;
      } else {
        builder = null;
      }

      if (builder != null) {
        other = builder.currentSnapshot();
      } else {
        other = null;
      }
    }

    // Merge node trees directly when the other map exposes its structure.
    if (other != null) {
      DeltaCounter counter = new DeltaCounter();
      counter.count = 0;
      int oldSize = this.size;
      // counter.count is subtracted from the summed sizes, so it holds the entries of other that
      // added no new key; for example 5 existing, 3 incoming and a count of 1 gives 7.
      this.root = this.root.putAll(other.root, 0, counter, this);
      int newSize = oldSize + other.size - counter.count;
      if (oldSize != newSize) {
        this.updateSize(newSize);
      }
    } else {
      // Maps without an exposed trie are copied entry by entry through AbstractMap.
      super.putAll(map);
    }
  }

  public final boolean remove(Object key, Object value) {
    int oldSize = this.size;
    int hash;
    if (key != null) {
      hash = key.hashCode();
    } else {
      hash = 0;
    }

    // Success is judged by size alone: true only when removeEntry's work changed size through this
    // map.
    HamtNode removed = this.root.removeEntry(hash, key, value, 0, this);
    HamtNode newRoot = removed;
    if (removed == null) {
      newRoot = HamtNode.EMPTY;
    }

    this.root = newRoot;
    return oldSize != this.size;
  }

  public final int size() {
    return this.size;
  }

  public final Collection values() {
    return new HashValuesView(1, this);
  }

  public final Object remove(Object key) {
    Object result;
    if (key instanceof HashKey) {
      result = this.removeInternal((HashKey)key);
    } else {
      result = null;
    }

    return result;
  }
}
