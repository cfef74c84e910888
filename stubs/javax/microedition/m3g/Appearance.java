// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D
{
	private PolygonMode polygonMode;
	private Texture2D texture;

	public PolygonMode getPolygonMode()
	{
		return polygonMode;
	}

	public void setPolygonMode(PolygonMode polygonMode)
	{
		this.polygonMode = polygonMode;
	}

	public void setMaterial(Material material)
	{
	}

	public void setCompositingMode(CompositingMode compositingMode)
	{
	}

	/**
	 * All indices share one slot here, unlike M3G's per-unit textures.
	 */
	public Texture2D getTexture(int index)
	{
		return texture;
	}

	public void setTexture(int index, Texture2D texture)
	{
		this.texture = texture;
	}
}
