/*
 * Value supplier, plus UntilNotNull, which keeps calling a wrapped supplier while it returns null
 * and caches the first non-null result.
 */
package io.quatafen.app.jdk8;

public interface Supplier<T> {
	T get();

	class UntilNotNull<T> implements Supplier<T> {
		private Supplier<T> inner;

		public UntilNotNull(Supplier<T> supplier) {
			inner = new Supplier<T>() {
				@Override
				public T get() {
					T instance = supplier.get();

					if (instance == null) {
						return null;
					}

					// Swapping inner means later calls return the cached instance without calling
					// the wrapped supplier again.
					inner = new Supplier<T>() {
						@Override
						public T get() {
							return instance;
						}
					};

					return inner.get();
				}
			};
		}

		@Override
		public T get() {
			return inner.get();
		}
	}
}
