/*
 * Keeps a date range as two Calendars and shows it in two labels. The range is set either from a
 * radio period through SetPeriod or from a date dialog through ShowDateDialog. After either,
 * Update redraws the labels and the listener hears which kind of change it was, then
 * OnDateChanged. Choosing a day clears the radio check, and IsClearing stops that clear from being
 * taken as a new period.
 */
package pl.renretra.mycar.customviews;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.renretra.mycar.R;

/**
 * Date-range picker of the report and graph screens: a period (today, yesterday, last week, last
 * month) or a "from" and a "to" day chosen in a date dialog. The range runs from the start of the
 * first day to the end of the last one.
 */
public class MyCarDatePicker extends LinearLayout implements RadioGroup.OnCheckedChangeListener
{
	private OnDateChangeListener mListener;
	private RadioGroup Periods;
	private TextView LabelFrom;
	private TextView LabelTo;
	private Calendar RangeFrom = Calendar.getInstance();
	private Calendar RangeTo = Calendar.getInstance();
	/**
	 * True only around clearCheck in the date callback, so onCheckedChanged ignores the events
	 * that clearCheck fires.
	 */
	private boolean IsClearing = false;
	private SimpleDateFormat Formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

	public MyCarDatePicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.mycar_datepicker, this, true);
		Periods = (RadioGroup) findViewById(R.id.mycar_datepicker_periods);
		LabelFrom = (TextView) findViewById(R.id.mycar_datepicker_from);
		LabelTo = (TextView) findViewById(R.id.mycar_datepicker_to);

		// The range is set and checked before the listener is attached, so starting on today
		// notifies no one.
		SetPeriod(R.id.radio_btn_today);
		Periods.check(R.id.radio_btn_today);
		Periods.setOnCheckedChangeListener(this);
		LabelFrom.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ShowDateDialog(true);
			}
		});
		LabelTo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ShowDateDialog(false);
			}
		});
		Update();
	}

	public interface OnDateChangeListener
	{
		public void OnDateChanged();

		public void OnRangeChanged(boolean rangeFrom);

		public void OnPeriodChanged(int radioId);
	}

	public void setOnDateChangeListener(OnDateChangeListener listener)
	{
		mListener = listener;
	}

	public Date getRangeFrom()
	{
		return RangeFrom.getTime();
	}

	public Date getRangeTo()
	{
		return RangeTo.getTime();
	}

	/**
	 * Shows the current range in the "from" and "to" fields.
	 */
	public void Update()
	{
		LabelFrom.setText(Formatter.format(RangeFrom.getTime()));
		LabelTo.setText(Formatter.format(RangeTo.getTime()));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// clearCheck after a chosen day also lands here (with the unchecked id, then -1)
		if (IsClearing || checkedId == -1)
			return;
		SetPeriod(checkedId);
		Update();
		if (mListener != null)
		{
			mListener.OnPeriodChanged(checkedId);
			mListener.OnDateChanged();
		}
	}

	/**
	 * Any id other than yesterday, week or month, today included, gives today only. Week starts 6
	 * days back, so seven days with today. For month on 15 March, from goes to 15 February plus
	 * one day, giving 16 February to 15 March.
	 */
	private void SetPeriod(int radioId)
	{
		Calendar from = Calendar.getInstance();
		Calendar to = Calendar.getInstance();
		if (radioId == R.id.radio_btn_yesterday)
		{
			from.add(Calendar.DAY_OF_MONTH, -1);
			to.add(Calendar.DAY_OF_MONTH, -1);
		}
		else if (radioId == R.id.radio_btn_week)
			from.add(Calendar.DAY_OF_MONTH, -6);
		else if (radioId == R.id.radio_btn_month)
		{
			from.add(Calendar.MONTH, -1);
			from.add(Calendar.DAY_OF_MONTH, 1);
		}
		RangeFrom = StartOfDay(from);
		RangeTo = EndOfDay(to);
	}

	private void ShowDateDialog(final boolean rangeFrom)
	{
		Calendar shown = rangeFrom ? RangeFrom : RangeTo;
		// The dialog opens on the day of the bound being edited.
		new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener()
		{
			public void onDateSet(DatePicker view, int year, int month, int day)
			{
				Calendar chosen = Calendar.getInstance();
				// The month is zero-based in both the dialog and Calendar. The time of day stays
				// the current one until StartOfDay or EndOfDay sets it.
				chosen.set(year, month, day);
				if (rangeFrom)
				{
					RangeFrom = StartOfDay(chosen);
					// A "from" day after "to" moves "to" to the end of that same day, so the range
					// always covers at least one whole day.
					if (RangeTo.before(RangeFrom))
						RangeTo = EndOfDay(chosen);
				}
				else
				{
					RangeTo = EndOfDay(chosen);
					// Likewise, a "to" day before "from" moves "from" to the start of that day.
					if (RangeFrom.after(RangeTo))
						RangeFrom = StartOfDay(chosen);
				}
				IsClearing = true;
				Periods.clearCheck();
				IsClearing = false;
				Update();
				if (mListener != null)
				{
					mListener.OnRangeChanged(rangeFrom);
					mListener.OnDateChanged();
				}
			}
		}, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
	}

	private static Calendar StartOfDay(Calendar day)
	{
		// The clone leaves the caller's Calendar unchanged. This matters because the dialog
		// callback passes the same chosen Calendar to both StartOfDay and EndOfDay.
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static Calendar EndOfDay(Calendar day)
	{
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		// The range ends at 23:59:59.000, so times later in that last second fall outside it.
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
