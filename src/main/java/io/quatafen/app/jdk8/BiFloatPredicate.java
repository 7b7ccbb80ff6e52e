/*
 * Tests a pair of primitive float values and returns a boolean result.
 */
package io.quatafen.app.jdk8;

public interface BiFloatPredicate {
	boolean test(float v1, float v2);
}
