// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Object3D
{
	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_LINEAR = 209;
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_MODULATE = 227;
	public static final int WRAP_REPEAT = 241;

	public Texture2D(Image2D image)
	{
	}

	public void setScale(float sx, float sy, float sz)
	{
	}

	public void setBlending(int func)
	{
	}

	public void setWrapping(int wrapS, int wrapT)
	{
	}

	public void setFiltering(int levelFilter, int imageFilter)
	{
	}
}
