// Stand-in for the M3G (JSR-184) renderer, which is not to be had here: it draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
	private final Vector children = new Vector();

	void addChild(Node child)
	{
		children.addElement(child);
	}

	public int getChildCount()
	{
		return children.size();
	}

	public Node getChild(int index)
	{
		return (Node) children.elementAt(index);
	}

	public Object3D find(int userID)
	{
		// Never searches, unlike M3G, which searches by user ID.
		return null;
	}
}
