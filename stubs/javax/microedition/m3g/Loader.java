// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader
{
	/**
	 * A missing resource throws IOException; any other answers one World holding one Mesh and one
	 * SkinnedMesh, both without appearances.
	 */
	public static Object3D[] load(String name) throws IOException
	{
		if (Loader.class.getResource(name) == null) {
			throw new IOException("Resource not found: " + name);
		}
		World world = new World();
		world.addChild(new Mesh());
		world.addChild(new SkinnedMesh());
		return new Object3D[] { world };
	}
}
