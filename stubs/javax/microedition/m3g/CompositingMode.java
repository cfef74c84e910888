// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
	public static final int REPLACE = 68;

	public void setBlending(int mode)
	{
	}
}
