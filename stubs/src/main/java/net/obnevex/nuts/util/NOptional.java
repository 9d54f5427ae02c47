// Stand-in for the outside library net.obnevex.nuts (not served by any registry): only the members
// this program calls.
package net.obnevex.nuts.util;

/**
 * A value that may be absent.
 */
public final class NOptional<T> {

    private final T value;

    private NOptional(T value) {
        this.value = value;
    }

    /** Empty when the value is null. */
    public static <T> NOptional<T> ofNullable(T value) {
        return new NOptional<>(value);
    }

    public T orNull() {
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }
}
