/*
 * Holds a custom permission name as a compile-time string constant, grouped under a nested
 * permission class.
 */
package io.quatafen;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "io.quatafen.permission.C2D_MESSAGE";
  }
}
