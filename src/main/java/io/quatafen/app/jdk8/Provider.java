/*
 * Delivers a value by passing it to a completion Consumer instead of returning it.
 */
package io.quatafen.app.jdk8;

public interface Provider<T> {
	void get(Consumer<T> completion);
}
