package unnamed;

import javafx.scene.layout.Region;

/**
 * One row of a property table: a named value together with the type of the field it came from,
 * an optional display label, an optional editor control and a hook run after each change.
 */
public final class Pair<K, V> {

    /**
     * The field name, or "Index n" / "Key n" for an element of a collection.
     */
    public K name;

    /**
     * The raw value.
     */
    public V value;

    /**
     * The field's type; null on the root row.
     */
    public Class<?> type;

    /**
     * The text shown instead of the name, when set.
     */
    public String label;

    /**
     * The control shown in the value cell instead of the text, when set.
     */
    public Region editor;

    /**
     * Run after every change made through setValue.
     */
    public Runnable onCommit;

    public Pair(K name, V value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Assigns the value, logs the change and then runs the change hook, so the hook sees the new
     * value.
     */
    public void setValue(V value) {
        // Assigned before logging, so both the log and the hook see the new value.
        this.value = value;
        ApplicationLog.logPropertyUpdate(name, value);
        // Writing value directly skips both the log and the hook.
        if (onCommit != null)
            onCommit.run();
    }

}
