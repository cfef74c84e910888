// Stand-in for the ad SDK, which is not to be had here: with no ad server it serves no banners.
package com.smaato.soma;

import javax.microedition.lcdui.Display;

public class SomaLibrary
{
	private static SomaLibrary instance;

	public static SomaLibrary getInstance(long publisherId, long applicationId, long[] spaceIds, Display display, SomaActionCallback callback, boolean requestPermission)
	{
		if (instance == null) {
			instance = new SomaLibrary();
		}
		return instance;
	}

	public void setNumberOfCachedBanners(int count)
	{
	}

	public void setServerLiveMode(boolean liveMode)
	{
	}

	/**
	 * There is no ad server to ask, so there is never a banner.
	 */
	public BannerItem getBanner(long spaceId) throws SynchronizationException
	{
		return null;
	}

	public void handleBannerAction(BannerItem banner)
	{
	}

	public void exit()
	{
	}
}
