// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public abstract class Object3D
{
	public int animate(int time)
	{
		return 0;
	}
}
