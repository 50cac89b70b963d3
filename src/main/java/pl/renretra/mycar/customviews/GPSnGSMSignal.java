/*
 * Shows GPS and GSM signal strength as two images whose background drawable level is set to the
 * reported value. Negative values are treated as 0, and at 0 the image blinks using a loaded
 * animation until a positive level arrives. Unchanged levels are ignored.
 */
package pl.renretra.mycar.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import pl.renretra.mycar.R;

public class GPSnGSMSignal extends RelativeLayout {
	ImageView GPSSignal;
	ImageView GSMSignal;
	/**
	 * -2 is not a valid level, so the first call with any value, including -1, is applied.
	 */
	int GPSSignalValue = -2;
	int GSMSignalValue = -2;
	public GPSnGSMSignal(Context context) {
		super(context);
		init();
	}

	public GPSnGSMSignal(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public GPSnGSMSignal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		inflate(getContext(), R.layout.gps_gsm_signal, this);
		GPSSignal = (ImageView)findViewById(R.id.gps_signal);
		GSMSignal = (ImageView)findViewById(R.id.gsm_signal);
	}
	
	public void SetGPSSignalLevel(int level) {
		if(GPSSignalValue!=level) {
			// Clamps through a recursive call, e.g. 0 followed by -1 recurses with 0, which equals
			// the stored value and does nothing.
			if(level<0) { SetGPSSignalLevel(0); return; }
			GPSSignalValue = level;
			if(GPSSignalValue==0) {
				GPSSignal.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.signal_blink));
			} else {
				GPSSignal.clearAnimation();
			}
			// The drawable's level is set directly to the signal value.
			GPSSignal.getBackground().setLevel(GPSSignalValue);
		}
	}
	
	public void SetGSMSignalLevel(int level) {
		if(GSMSignalValue!=level) {
			if(level<0) { SetGSMSignalLevel(0); return; }
			GSMSignalValue = level;
			if(GSMSignalValue==0) {
				GSMSignal.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.signal_blink));
			} else {
				GSMSignal.clearAnimation();
			}
			GSMSignal.getBackground().setLevel(GSMSignalValue);
		}
	}
}
