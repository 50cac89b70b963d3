package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings. The stand-in map draws no zoom buttons, so there is
 * nothing to turn on or off.
 */
public final class UiSettings
{
	UiSettings()
	{
	}

	public void setZoomControlsEnabled(boolean enabled)
	{
	}
}
