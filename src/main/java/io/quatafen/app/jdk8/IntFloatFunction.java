/*
 * Maps an int argument to a primitive float result, without boxing.
 */
package io.quatafen.app.jdk8;

public interface IntFloatFunction {
	float apply(int a);
}
