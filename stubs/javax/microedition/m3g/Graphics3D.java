// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
	public static final int ANTIALIAS = 2;
	public static final int DITHER = 4;
	public static final int TRUE_COLOR = 8;

	private static Graphics3D instance;
	// The host may paint from two threads at once, so each thread keeps its own bound target.
	private final ThreadLocal target = new ThreadLocal();
	private int lightCount;

	public static Graphics3D getInstance()
	{
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints)
	{
		this.target.set(target);
	}

	public void releaseTarget()
	{
		target.set(null);
	}

	/**
	 * Fills the bound target with the background colour, so the 2D overlays do not smear.
	 */
	public void clear(Background background)
	{
		// A null background throws here; M3G clears to transparent black instead.
		Graphics g = (Graphics) target.get();
		g.setColor(background.color & 0xFFFFFF);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	public void setCamera(Camera camera, Transform transform)
	{
	}

	public void setViewport(int x, int y, int width, int height)
	{
	}

	public void resetLights()
	{
		lightCount = 0;
	}

	public int addLight(Light light, Transform transform)
	{
		return lightCount++;
	}

	public void setLight(int index, Light light, Transform transform)
	{
	}

	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform)
	{
	}

	public void render(Node node, Transform transform)
	{
	}
}
