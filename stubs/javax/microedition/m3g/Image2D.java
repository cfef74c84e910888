// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D
{
	public static final int RGB = 99;

	public Image2D(int format, Object image)
	{
	}
}
