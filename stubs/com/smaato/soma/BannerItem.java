// Stand-in for the ad SDK, which is not to be had here: with no ad server it serves no banners.
package com.smaato.soma;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface BannerItem
{
	Command getCommand();

	void paint(int x, int y, int width, int height, Graphics g);
}
