/*
 * Holds one value or none, with absence stored as a null value, so a present Optional never holds
 * null and get throws on an empty one.
 */
package de.mirorix.overlay;

/**
 * A value that may be missing.
 */
public final class Optional<T> {
    /**
     * All empty results share this one instance. The cast in empty works for any T because the
     * instance holds no value.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);
    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new java.util.NoSuchElementException("no value present");
        }
        return value;
    }
}
