/*
 * Holds an X/Y pair; hasPos is true only when both are non-negative.
 */
package ixviLio.Util.DosaMix;

public class Pos
{
  public int X;
  public int Y;

  public Pos (int x, int y)
  {
    X = x;
    Y = y;
  }

  public boolean hasPos ()
  {
    return (X > -1 && Y > -1);
  }
}
