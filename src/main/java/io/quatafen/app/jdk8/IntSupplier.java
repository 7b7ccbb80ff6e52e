/*
 * Supplies a primitive int on each call, without boxing it.
 */
package io.quatafen.app.jdk8;

public interface IntSupplier {
	int get();
}
