package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnStreetViewPanoramaReadyCallback: told when the panorama is ready.
 */
public interface OnStreetViewPanoramaReadyCallback
{
	void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
