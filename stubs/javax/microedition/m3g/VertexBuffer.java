// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
	public void setPositions(VertexArray positions, float scale, float[] bias)
	{
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
	{
	}

	public void setNormals(VertexArray normals)
	{
	}

	public void setColors(VertexArray colors)
	{
	}
}
