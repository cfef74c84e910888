// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node
{
	public Appearance getAppearance(int index)
	{
		return null;
	}

	public int getSubmeshCount()
	{
		// Real M3G meshes have at least one submesh.
		return 0;
	}

	public VertexBuffer getVertexBuffer()
	{
		return null;
	}

	public IndexBuffer getIndexBuffer(int index)
	{
		return null;
	}
}
