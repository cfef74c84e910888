// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D
{
	int color;

	public void setColor(int argb)
	{
		color = argb;
	}
}
