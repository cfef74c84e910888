// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public class Camera extends Node
{
	public void setPerspective(float fovy, float aspectRatio, float near, float far)
	{
	}
}
