/*
 * Holds a value that may be absent. of refuses null, empty returns one shared instance for every
 * type, and a value counts as present when it is non-null. As a result every empty Optional
 * behaves the same, whatever its type parameter.
 */
package io.quatafen.app.jdk8;

/**
 * A value that may be absent.
 */
public final class Optional<T> {
	private static final Optional<?> EMPTY = new Optional<>(null);

	private final T value;

	private Optional(T value) {
		this.value = value;
	}

	/**
	 * The value must not be null.
	 */
	public static <T> Optional<T> of(T value) {
		if (value == null) {
			throw new NullPointerException();
		}
		return new Optional<>(value);
	}

	@SuppressWarnings("unchecked")
	public static <T> Optional<T> empty() {
		// The single empty instance can serve every T, since it holds no value to be cast.
		return (Optional<T>) EMPTY;
	}

	public boolean isPresent() {
		return value != null;
	}

	/**
	 * Throws when empty.
	 */
	public T get() {
		if (value == null) {
			throw new java.util.NoSuchElementException("No value present");
		}
		return value;
	}

	public void ifPresent(Consumer<? super T> consumer) {
		if (value != null) {
			consumer.accept(value);
		}
	}
}
