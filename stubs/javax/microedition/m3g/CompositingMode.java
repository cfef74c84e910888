// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
	public void setBlending(int mode)
	{
	}
}
