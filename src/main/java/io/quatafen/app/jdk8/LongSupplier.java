/*
 * Supplies a primitive long on each call, without boxing it.
 */
package io.quatafen.app.jdk8;

public interface LongSupplier {
	long get();
}
