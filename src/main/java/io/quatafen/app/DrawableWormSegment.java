/*
 * Plain mutable holder for one segment's position, angle and visibility flag, with no behavior of
 * its own.
 */
package io.quatafen.app;

public class DrawableWormSegment {
  public float x;
  public float y;
  public float angle;
  public boolean visible;
}
