// Stand-in for the ad SDK, which is not to be had here: with no ad server it serves no banners.
package com.smaato.soma;

public interface SomaActionCallback
{
}
