/*
 * One-argument callback; PLACEHOLDER is a raw-typed instance that ignores its argument.
 */
package io.quatafen.app.jdk8;

public interface Consumer<V> {
	Consumer PLACEHOLDER = new Consumer() {
		@Override
		public void accept(Object v) {
		}
	};

	void accept(V v);
}
