// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public class Light extends Node
{
	public static final int OMNI = 130;

	public void setMode(int mode)
	{
	}

	public void setIntensity(float intensity)
	{
	}

	public void setAttenuation(float constant, float linear, float quadratic)
	{
	}

	public void setColor(int rgb)
	{
	}
}
