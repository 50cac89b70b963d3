package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Stand-in for Google Maps' SupportStreetViewPanoramaFragment (a support-v4 Fragment). Its view is
 * a RelativeLayout holding a plain grey panorama view with id 1, for the app's overlays. The
 * panorama exists once the view is made and has no imagery (see StreetViewPanorama).
 */
public class SupportStreetViewPanoramaFragment extends Fragment
{
	private StreetViewPanorama mPanorama;

	public SupportStreetViewPanoramaFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (mPanorama == null)
			mPanorama = new StreetViewPanorama();
		RelativeLayout layout = new RelativeLayout(inflater.getContext());
		View panoramaView = new View(inflater.getContext());
		panoramaView.setId(1);
		panoramaView.setBackgroundColor(0xff606060);
		layout.addView(panoramaView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return layout;
	}

	public StreetViewPanorama getStreetViewPanorama()
	{
		return mPanorama;
	}

	/** Hands the panorama to the callback on the main thread, after the current message. */
	public void getStreetViewPanoramaAsync(final OnStreetViewPanoramaReadyCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onStreetViewPanoramaReady(mPanorama);
			}
		});
	}
}
