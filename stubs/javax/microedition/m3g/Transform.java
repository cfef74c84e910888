// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public class Transform
{
	public void set(Transform transform)
	{
	}

	public void postTranslate(float tx, float ty, float tz)
	{
	}

	public void postRotate(float angle, float ax, float ay, float az)
	{
	}
}
