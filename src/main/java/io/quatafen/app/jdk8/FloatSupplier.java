/*
 * Supplies a primitive float on each call, without boxing it.
 */
package io.quatafen.app.jdk8;

public interface FloatSupplier {
	float get();
}
