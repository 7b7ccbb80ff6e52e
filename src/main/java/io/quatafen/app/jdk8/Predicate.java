/*
 * Tests one value of type T and returns true or false.
 */
package io.quatafen.app.jdk8;

public interface Predicate<T> {
	boolean test(T t);
}
