// Stand-in for the ad SDK, which is not to be had here: with no ad server it serves no banners.
package com.smaato.soma;

public class SynchronizationException extends Exception
{
	public static final int REASON_IO = 1;
	public static final int REASON_ACCESS_NOT_ALLOWED_BY_USER = 2;

	private int reason;

	public int getReason()
	{
		return reason;
	}
}
