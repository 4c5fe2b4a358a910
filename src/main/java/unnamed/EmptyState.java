/*
 * Subclass of EntryBase that adds no fields or behaviour.
 */
package unnamed;

public final class EmptyState extends EntryBase {}
