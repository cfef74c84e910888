// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
	public VertexArray(int numVertices, int numComponents, int componentSize)
	{
	}

	public void set(int firstVertex, int numVertices, byte[] values)
	{
	}

	public void set(int firstVertex, int numVertices, short[] values)
	{
	}
}
