/*
 * Shows the vehicle's driving state and a start/stop notification ("alarm") state, each as text
 * plus an image. SetVehicleStatus maps the external vehicle and notification states onto the
 * nested Status enum, sets the alarm first and then the status. Status supplies each state's
 * description, alarm text and car image. CurrentStatus and IsAlarmOn are shared by the setters,
 * ToggleAlarm and the click handler. A click does not change the display itself; it only reports
 * the current pair to the registered OnAlarmChanged listener.
 */
package pl.renretra.mycar.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import pl.renretra.mycar.R;
import pl.renretra.mycar.objects.StartStopNotify;
import pl.renretra.mycar.objects.VehicleStatus;

public class CarStatus extends RelativeLayout {
	
	private Context mContext;
	private TextView StatusText;
	private TextView AlarmText;
	private ImageView CarImage;
	private ImageView radar;
	private TextView TimerText;
	private AnimationDrawable carAnimation;
	private OnAlarmChanged onAlarmChanged;
	
	/**
	 * Starts as Unknown and is replaced only by SetStatus; ToggleAlarm takes its alarm texts from
	 * it.
	 */
	private Status CurrentStatus;
	
	/**
	 * Written by SetAlarm and flipped by ToggleAlarm; ChangeAlarm reports it as it is before any
	 * change.
	 */
	private boolean IsAlarmOn = false;
	
	/**
	 * StatusId is the integer code matched by GetStatus; the other ints are string and drawable
	 * resource ids.
	 */
	public enum Status{
		Stop(0, R.string.text_parking, R.string.text_notify_on_start, R.drawable.car_stop),
		Run(1, R.string.text_driving, R.string.text_notify_on_stop, R.drawable.car_run_animation),
		Unknown(2, R.string.text_empty, R.string.text_empty, R.drawable.car_run_1);
		
		private int StatusId;
		private int StatusDesc;
		private int StatusAlarmText;
		/**
		 * The same text for every constant, shown while notification is off whatever the status.
		 */
		private int DefaultAlarmText = R.string.text_notify_default;
		private int ImageResourceId;
		
		private Status(int id, int desc, int alarm, int imageRes) {
			StatusId = id;
			StatusDesc = desc;
			StatusAlarmText = alarm;
			ImageResourceId = imageRes;
		}
		
		public int GetDesc() {
			return StatusDesc;
		}
		
		public int GetAlarmText() {
			return StatusAlarmText;
		}
		
		public boolean Compare(int val) {
			if(StatusId == val) return true;
			return false;
		}
		
		/**
		 * Linear search over the ids 0, 1 and 2; any other id, such as 7, falls back to Stop
		 * rather than Unknown.
		 */
		public static Status GetStatus(int id) {
			for(Status tmp : Status.values()) {
				if(tmp.Compare(id)) return tmp;
			}
			return Status.Stop;
		}
	}
	
	public CarStatus(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CarStatus(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public CarStatus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	public void setOnAlarmChanged(OnAlarmChanged onAlarmChanged) {
		this.onAlarmChanged = onAlarmChanged;
	}

	private void init() {
		// Set before inflating, so a first SetStatus(Unknown) changes nothing and the layout's own
		// text and image stay.
		CurrentStatus = Status.Unknown;
		inflate(getContext(), R.layout.carstatus_layout2, this);
		
		// In the layout editor the child views are not looked up and no click handler is set, so
		// the setters rely on this block having run.
		if (!isInEditMode()) {
			TextView labeltext = (TextView) findViewById(R.id.carstatus_label_state);
			labeltext.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MyriadPro-Bold.otf"));
			AlarmText = (TextView) findViewById(R.id.carstatus_alarm_text);
			AlarmText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MyriadPro-Bold.otf"));
			StatusText = (TextView) findViewById(R.id.carstatus_status_text);
			StatusText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MyriadPro-Bold.otf"));
			TimerText = (TextView) findViewById(R.id.carstatus_timer);
			TimerText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MyriadPro-Bold.otf"));
			CarImage = (ImageView) findViewById(R.id.carstatus_status_image);
			radar = (ImageView) findViewById(R.id.carstatus_radar);
			
			// A tap only hands IsAlarmOn and CurrentStatus to the listener; the shown alarm
			// changes only through ToggleAlarm or SetVehicleStatus.
			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ChangeAlarm();
				}
			});
		}
	}
	
	/**
	 * Unmatched vehicle states stay Unknown. The alarm is given the new carStatus, so its text
	 * fits the incoming state even though CurrentStatus is updated afterwards.
	 */
	public void SetVehicleStatus(VehicleStatus.VehicleState vehicleState, StartStopNotify.StartStopNotifyState alarm) {
		Status carStatus = Status.Unknown;
		switch (vehicleState)
		{
		case Stopped:
			carStatus = Status.Stop;
			break;
		case Move:
			carStatus = Status.Run;
			break;
		case NoActive:
			carStatus = Status.Unknown;
			break;
		default:
			break;
		}
		
		// NotifySTART and NotifySTOP both just switch notification on; which text appears comes
		// from the status, e.g. Stop shows text_notify_on_start. Other values leave the alarm as
		// it was.
		switch (alarm)
		{
		case Disabled:
			SetAlarm(false, carStatus);
			break;
		case NotifySTART:
			SetAlarm(true, carStatus);
			break;
		case NotifySTOP:
			SetAlarm(true, carStatus);
			break;
		default:
			break;
		}
		
		SetStatus(carStatus);
	}
	
	public void SetStatus(Status carStatus) {
		// Redraws only on a real change, so a running car animation is not restarted by repeated
		// Run updates.
		if(CurrentStatus!=carStatus) {
			StatusText.setText(carStatus.GetDesc());
			CarImage.setImageResource(carStatus.ImageResourceId);
			if(carStatus==Status.Run) {
				// Only Run's image is an animation; its drawable must be started after
				// setImageResource to play.
				carAnimation = (AnimationDrawable)CarImage.getDrawable(); 
				carAnimation.start();
			}
			CurrentStatus = carStatus;
		}
	}
	
	public void SetTimer(int time) {
		TimerText.setText(TimerFormatter(time));
	}
	
	/**
	 * Splits seconds into h:m:s, e.g. 3725 gives 1, 125/60 = 2 and 5, printed "01:02:05"; for -65
	 * the hours are 0 and the absolute values give "00:01:05".
	 */
	private String TimerFormatter(int time) {
		int hours = time/3600;
		int minutes = (time % 3600) / 60;
	    int seconds = time % 3600 % 60;
	    return String.format(Locale.getDefault(),
	            "%1$02d:%2$02d:%3$02d", hours, Math.abs(minutes), Math.abs(seconds));
	}
	
	public void ChangeAlarm() {
		// Without a listener a click does nothing.
		if(onAlarmChanged!=null) onAlarmChanged.AlarmChanged(IsAlarmOn, CurrentStatus);
	}
	
	public void ToggleAlarm() {
		// Flips from the current state: when on, it restores the default text and static radar
		// image; when off, it shows the status-specific text and starts the radar animation.
		if(IsAlarmOn) {
			AlarmText.setText(CurrentStatus.DefaultAlarmText);
			radar.setImageResource(R.drawable.radar_1);
		} else {
			AlarmText.setText(CurrentStatus.StatusAlarmText);
			radar.setImageResource(R.drawable.radar_animation);
			AnimationDrawable radarAnim = (AnimationDrawable)radar.getDrawable(); 
			radarAnim.start();
		}
		IsAlarmOn=!IsAlarmOn;
	}
	
	private void SetAlarm(boolean on, Status status) {
		if(on) {
			AlarmText.setText(status.StatusAlarmText);
			radar.setImageResource(R.drawable.radar_animation);
			AnimationDrawable radarAnim = (AnimationDrawable)radar.getDrawable(); 
			radarAnim.start();
		} else {
			AlarmText.setText(status.DefaultAlarmText);
			radar.setImageResource(R.drawable.radar_1);
		}
		// Sets the flag directly instead of flipping it, so repeated SetVehicleStatus calls with
		// the same notification state keep it steady.
		IsAlarmOn=on;
	}
	
	public interface OnAlarmChanged {
		 void AlarmChanged(boolean IsAlarmOn, Status currentStatus);
	}
}
