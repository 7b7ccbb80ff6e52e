/*
 * Supplies a primitive boolean on each call, taking no arguments.
 */
package io.quatafen.app.jdk8;

public interface BooleanSupplier {
	boolean get();
}
