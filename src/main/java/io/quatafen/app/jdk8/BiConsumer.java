/*
 * Two-argument callback; PLACEHOLDER is a raw-typed instance that ignores both arguments.
 */
package io.quatafen.app.jdk8;

public interface BiConsumer<V1, V2> {
	BiConsumer PLACEHOLDER = new BiConsumer() {
		@Override
		public void accept(Object v, Object v2) {
		}
	};

	void accept(V1 v, V2 v2);
}
