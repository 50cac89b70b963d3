/*
 * Draws three rotating gauge pointers (speed, engine speed, voltage) with readouts, plus a
 * speed-limit sign. Each setter turns the change in value into an angle with a fixed
 * degrees-per-unit scale and starts a RotateAnimation from the pointer's current angle. The inner
 * animation classes update the shared current value and pointer angle on every frame and write the
 * readouts, so a new setter call mid-animation starts from the interpolated position. NeedUpdate
 * lets Reset force the next set of calls to redraw even when values have not changed;
 * UpdateAllParameters clears it after one full pass. A negative value blanks the readout while
 * leaving the pointer where it is.
 */
package pl.renretra.mycar.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;

import pl.renretra.mycar.R;

public class DashBoard extends RelativeLayout {
	public enum Limits {
		Limit20(20, R.drawable.limit20),
		Limit30(30, R.drawable.limit30),
		Limit40(40, R.drawable.limit40),
		Limit50(50, R.drawable.limit50),
		Limit60(60, R.drawable.limit60),
		Limit70(70, R.drawable.limit70),
		Limit80(80, R.drawable.limit80),
		Limit90(90, R.drawable.limit90),
		Limit100(100, R.drawable.limit100),
		Limit110(110, R.drawable.limit110),
		Limit120(120, R.drawable.limit120),
		Parking(0, R.drawable.parking),
		/**
		 * Its value is MAX_SPEED, so GetLimit(180) and any value with no matching constant both
		 * give NoLimit, which hides the sign.
		 */
		NoLimit((int)MAX_SPEED, 0);
		
		private int LimitValue;
		private int ImageResource;
		
		private Limits(int limit, int imageRes) {
			LimitValue = limit;
			ImageResource = imageRes;
		}
		
		public int GetLimitValue() {
			return LimitValue;
		}
		
		public int GetImageResource() {
			return ImageResource;
		}
		
		public boolean Compare(int val) {
			if(LimitValue == val) return true;
			return false;
		}
		
		/**
		 * Exact match only, e.g. 55 is not rounded to Limit50 but becomes NoLimit.
		 */
		public static Limits GetLimit(int limit) {
			for(Limits tmp : Limits.values()) {
				if(tmp.Compare(limit)) return tmp;
			}
			return Limits.NoLimit;
		}
	}
	
	private Context mContext;
	private View SpeedPointer;
	private View EngSpeedPointer;
	private View VoltagePointer;
	
	private ImageView LimitImage;
	
	private TextView SpeedText;
	private TextView SpeedExceedText;
	private TextView EngSpeedText;
	private TextView VoltageText;
	
	private static float MAX_SPEED = 180.0f;
	private static float MAX_ENGSPEED = 7000.0f;
	private static float MAX_VOLTAGE_LEVEL = 16.0f;
	
	/**
	 * Degrees per unit: 270/180 = 1.5 per km/h, 315/7000 = 0.045 per rpm, 180/16 = 11.25 per volt.
	 */
	private final float SPEED_INDICATOR_SCALE = 270.0f/MAX_SPEED;
	private final float ENGSPEED_INDICATOR_SCALE = 315.0f/MAX_ENGSPEED;
	private final float VOLTAGE_INDICATOR_SCALE = 180.0f/MAX_VOLTAGE_LEVEL;
	
	private Limits Limit;
	
	/**
	 * True at start and after Reset, so the first pass draws every gauge even if a value equals
	 * its initial 0.
	 */
	private boolean NeedUpdate = true;
	
	private int EngSpeedValue = 0;
	private float VoltageValue = 0;
	private int SpeedValue = 0;

	/**
	 * Angles in degrees that the pointers were last drawn at, kept in step with the value fields
	 * by the animation frames.
	 */
	private float CurrentSpeedIndicatorPosition = 0;
	private float CurrentEngSpeedIndicatorPosition = 0;
	private float CurrentVoltageIndicatorPosition = 0;
	
	public DashBoard(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public DashBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public DashBoard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.dashboard_layout, this);
		
		if (!isInEditMode()) {
			SpeedPointer = findViewById(R.id.dashboard_speed_indicator_pointer);
			EngSpeedPointer = findViewById(R.id.dashboard_engspeed_indicator_pointer);
			VoltagePointer = findViewById(R.id.dashboard_fuel_indicator_pointer);
			
			SpeedText = (TextView) findViewById(R.id.dashboard_label_speed);
			SpeedExceedText = (TextView) findViewById(R.id.dashboard_label_exceed);
			EngSpeedText = (TextView) findViewById(R.id.dashboard_label_engspeed);
			VoltageText = (TextView) findViewById(R.id.dashboard_label_voltage);
			
			LimitImage = (ImageView) findViewById(R.id.dashboard_limit_image);
		}
	}
	
	public void SetSpeed(int speed) {
		// Skips only when the value is unchanged and no forced redraw is pending.
		if(SpeedValue==speed && !NeedUpdate) {
			NeedUpdate=false;
			return;
		}
		
		// Keeps the negative value as a marker that the readout is blank; the pointer keeps its
		// last angle.
		if(speed<0) {
			SpeedText.setText(R.string.text_empty);
			SpeedExceedText.setText("");
			SpeedValue = speed;
			return;
		}
		
		// After a negative value the pointer still shows the last valid one, so it starts from there.
		if(SpeedValue<0) SpeedValue = Math.round(CurrentSpeedIndicatorPosition / SPEED_INDICATOR_SCALE);
		// E.g. from 40 km/h at 60 degrees to 100 km/h: diff 60, 60 * 1.5 = 90, target 150 degrees.
		int SpeedDiff = speed - SpeedValue;
		float toDegrees = SpeedDiff * SPEED_INDICATOR_SCALE; 
		toDegrees += CurrentSpeedIndicatorPosition;
		RotateAnimation pointerAnimation = new SpeedIndicatorAnimation(SpeedValue, SpeedDiff, CurrentSpeedIndicatorPosition, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		pointerAnimation.setDuration(2000);
		
		// Keeps the pointer at the end angle once the animation finishes instead of snapping back
		// to zero.
		pointerAnimation.setFillAfter(true); 
		SpeedPointer.startAnimation(pointerAnimation);
	}
	
	public void SetEngSpeed(int engSpeed) {
		if(EngSpeedValue==engSpeed && !NeedUpdate) {
			NeedUpdate=false;
			return;
		}
		
		if(engSpeed<0) {
			EngSpeedText.setText(R.string.text_empty);
			EngSpeedValue = engSpeed;
			return;
		}
		
		// Same recovery as for speed: a pointer at 90 degrees gives 90 / 0.045 = 2000 rpm as the
		// start value.
		if(EngSpeedValue<0) EngSpeedValue = Math.round(CurrentEngSpeedIndicatorPosition / ENGSPEED_INDICATOR_SCALE);
		int EngSpeedDiff = engSpeed - EngSpeedValue;
		float toDegrees = EngSpeedDiff * ENGSPEED_INDICATOR_SCALE; 
		toDegrees += CurrentEngSpeedIndicatorPosition;
		RotateAnimation pointerAnimation = new EngSpeedIndicatorAnimation(EngSpeedValue,  EngSpeedDiff, CurrentEngSpeedIndicatorPosition, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		pointerAnimation.setDuration(2000);
		
		pointerAnimation.setFillAfter(true); 
		EngSpeedPointer.startAnimation(pointerAnimation);
	}
	
	public void SetVoltageLevel(float voltageLevel) {
		if(VoltageValue==voltageLevel && !NeedUpdate) {
			NeedUpdate=false;
			return;
		}
		
		if(voltageLevel<0) {
			VoltageText.setText(R.string.text_empty);
			VoltageValue = voltageLevel;
			return;
		}
		
		// Not rounded here, since voltage is a float and the animation interpolates it
		// continuously.
		if(VoltageValue<0) VoltageValue = CurrentVoltageIndicatorPosition / VOLTAGE_INDICATOR_SCALE;
		float VoltageLevelDiff = voltageLevel - VoltageValue;
		float toDegrees = VoltageLevelDiff * VOLTAGE_INDICATOR_SCALE; 
		toDegrees += CurrentVoltageIndicatorPosition;
		// The pivot sits near the bottom of the voltage pointer (0.94 of its height), unlike the
		// centred pivots of the other two; this animation also runs in half the time.
		RotateAnimation pointerAnimation = new VoltagelIndicatorAnimation(VoltageValue,  VoltageLevelDiff, CurrentVoltageIndicatorPosition, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.94f);
		pointerAnimation.setDuration(1000);
		
		pointerAnimation.setFillAfter(true); 
		VoltagePointer.startAnimation(pointerAnimation);
		
	}
	
	
	public void SetLimit(int limit) {
		Limits templimit = Limits.GetLimit(limit);
		// Compares the mapped constant, so switching between two unmatched values such as 55 and
		// 65 still counts as unchanged.
		if(Limit==templimit && !NeedUpdate) {
			NeedUpdate=false;
			return;
		}
		Limit = templimit;
		// Parking (0) shows its own sign; only NoLimit hides the image.
		if(Limit!=Limits.NoLimit) {
			LimitImage.setVisibility(View.VISIBLE);
			LimitImage.setImageResource(Limit.GetImageResource());
		} else {
			LimitImage.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Clearing NeedUpdate after all four setters lets each of them see a pending forced redraw in
	 * this same pass.
	 */
	public void UpdateAllParameters(int speed, int limit, int engspeed, float voltageLevel) {
		SetLimit(limit);
		SetSpeed(speed);
		SetEngSpeed(engspeed);
		SetVoltageLevel(voltageLevel);
		NeedUpdate=false;
	}
	
	/**
	 * Going through Float.toString lets BigDecimal round the short decimal form, e.g. 12.3456f to
	 * 12.35, instead of the float's full binary expansion.
	 */
	public static float round(float d, int decimalPlace) {
		return new BigDecimal(Float.toString(d)).setScale(decimalPlace,BigDecimal.ROUND_HALF_UP).floatValue();
	}
	
	/**
	 * Makes the next calls redraw even when the values have not changed, until UpdateAllParameters
	 * clears it again.
	 */
	public void Reset() {
		NeedUpdate = true;
	}
	
	/**
	 * Rotates the pointer through RotateAnimation and also moves the outer class's value, angle
	 * and readouts in step with each frame.
	 */
	private class SpeedIndicatorAnimation extends RotateAnimation {

		private int FromSpeed;
		private int SpeedDiff;
		
		public SpeedIndicatorAnimation(int fromSpeed, int speedDiff, float fromDegrees, float toDegrees, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
			super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
			FromSpeed = fromSpeed;
			SpeedDiff = speedDiff;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Once finished, the frame must not advance the shared value and angle any further.
			if(hasEnded()) return;
			// Angle is built by adding the step since the last frame to
			// CurrentSpeedIndicatorPosition, so rounding each frame to whole km/h never drifts
			// from the pointer.
			int spd = Math.round(FromSpeed + SpeedDiff * interpolatedTime);
			int speedDiff = spd - SpeedValue;
			float toDegrees = speedDiff * SPEED_INDICATOR_SCALE; 
			toDegrees += CurrentSpeedIndicatorPosition;
			CurrentSpeedIndicatorPosition = toDegrees;
			SpeedValue = spd;
			
			SpeedText.setText(new StringBuilder().append(String.valueOf(spd)).append(mContext.getString(R.string.text_kilometers_per_hour)).append(",").toString());
			// Before any SetLimit there is nothing to compare against, so the exceed text is left
			// untouched.
			if(Limit==null) return;
			// E.g. 65 km/h under Limit50 shows 15 in red; at or below the limit it shows 0 in
			// green. Under Parking any positive speed counts as exceeding.
			int exceed = spd - Limit.GetLimitValue();
			if(exceed>0) {
				SpeedExceedText.setTextColor(getResources().getColor(R.color.red));
				SpeedExceedText.setText(new StringBuilder().append(exceed).append(mContext.getString(R.string.text_kilometers_per_hour)).toString());
			} else {
				SpeedExceedText.setTextColor(getResources().getColor(R.color.green));
				SpeedExceedText.setText("0"+mContext.getString(R.string.text_kilometers_per_hour));
			}
		}
	}
	
	private class EngSpeedIndicatorAnimation extends RotateAnimation {

		private int FromEngSpeed;
		private int EngSpeedDiff;
		
		public EngSpeedIndicatorAnimation(int fromEngSpeed, int engSpeedDiff, float fromDegrees, float toDegrees, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
			super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
			FromEngSpeed = fromEngSpeed;
			EngSpeedDiff = engSpeedDiff;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			if(hasEnded()) return;
			// Same step-wise angle tracking as for speed, in whole rpm.
			int engspeed = Math.round(FromEngSpeed + EngSpeedDiff * interpolatedTime);
			int speedDiff = engspeed - EngSpeedValue;
			float toDegrees = speedDiff * ENGSPEED_INDICATOR_SCALE; 
			toDegrees += CurrentEngSpeedIndicatorPosition;
			CurrentEngSpeedIndicatorPosition = toDegrees;
			EngSpeedValue = engspeed;
			EngSpeedText.setText(new StringBuilder().append(String.valueOf(engspeed)).append(mContext.getString(R.string.text_rotate_per_sec)).toString());
		}
	}
	
	private class VoltagelIndicatorAnimation extends RotateAnimation {

		private float FromVoltageLevel;
		private float VoltageLevelDiff;
		public VoltagelIndicatorAnimation(float fromVoltageLevel, float voltageLevelDiff, float fromDegrees, float toDegrees, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
			super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
			FromVoltageLevel = fromVoltageLevel;
			VoltageLevelDiff = voltageLevelDiff;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			if(hasEnded()) return;
			// Interpolated without rounding; only the readout is rounded, to two decimals.
			float voltageLevel = FromVoltageLevel + (VoltageLevelDiff * interpolatedTime);
			float voltageLevelDiff = voltageLevel - VoltageValue;
			float toDegrees = voltageLevelDiff * VOLTAGE_INDICATOR_SCALE; 
			toDegrees += CurrentVoltageIndicatorPosition;
			CurrentVoltageIndicatorPosition = toDegrees;
			VoltageValue = voltageLevel;
			VoltageText.setText(new StringBuilder().append(String.valueOf(round(voltageLevel, 2))).append(" V").toString());
			
		}
	}
	
}
