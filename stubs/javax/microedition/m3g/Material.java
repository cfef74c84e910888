// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public class Material extends Object3D
{
	public static final int AMBIENT = 1024;
	public static final int DIFFUSE = 2048;
	public static final int EMISSIVE = 4096;
	public static final int SPECULAR = 8192;

	public void setColor(int target, int argb)
	{
	}

	public void setShininess(float shininess)
	{
	}

	public void setVertexColorTrackingEnable(boolean enable)
	{
	}
}
