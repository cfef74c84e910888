// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
	public TriangleStripArray(int[] indices, int[] stripLengths)
	{
	}
}
