// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Object3D
{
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
