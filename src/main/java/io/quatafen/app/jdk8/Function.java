/*
 * Maps one value of type T to a result of type R.
 */
package io.quatafen.app.jdk8;

public interface Function<T, R> {
	R apply(T t);
}
