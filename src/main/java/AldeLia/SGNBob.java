/*
 * Stores one sprite: its position, frame size and frame indices, shape, enabled flag and draw-last
 * flag. Create enables it at a position with a shape and clears draw-last; Tick has an empty body.
 */
package AldeLia;

public class SGNBob
{
  public int X;
  public int Y;
  public int FrameSizeX;
  public int FrameSizeY;
  public byte FrameX;
  public byte FrameY;
  public byte Shape;
  public boolean Enabled;
  public boolean DrawLast = false;

  public SGNBob()
  {
    X = 0;
    Y = 0;
    FrameX = 0;
    FrameY = 0;
    FrameSizeX = 0;
    FrameSizeY = 0;
    Shape = 0;
    Enabled = false;
    DrawLast = false;
  }

  public void Create(int x, int y, byte shape)
  {
    Enabled = true;
    this.X = x;
    this.Y = y;
    this.Shape = shape;
    DrawLast = false;
  }

  public void Tick()
  {
  }
}
