/*
 * Shows the save and cancel buttons for a towing event and hands the event to the EventFragment
 * base class when either one is pressed. The event comes from the one-argument constructor and is
 * held in a static field shared by all instances.
 */
package pl.renretra.mycar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.renretra.mycar.events.EventTowing;

public class EventFragmentTowing extends EventFragment implements View.OnClickListener
{
	private static EventTowing Event;

	public EventFragmentTowing()
	{}

	public EventFragmentTowing(EventTowing towing)
	{
		Event = towing;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentLayout = inflater.inflate(R.layout.event_fragment_towing, container, false);

		SetContent(fragmentLayout);

		return fragmentLayout;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_save:
				super.BtnSaveClick(Event);
				break;
			case R.id.btn_cancel:
				super.BtnCancelClick(Event);
				break;

			default:
				break;
		}
	}

	private void SetContent(View fragmentLayout)
	{
		TextView btn_save = (TextView) fragmentLayout.findViewById(R.id.btn_save);
		TextView btn_cancel = (TextView) fragmentLayout.findViewById(R.id.btn_cancel);

		// An IdEvent of 0 relabels the buttons with the add and cancel texts; otherwise the
		// layout's own texts stay.
		if (Event.IdEvent == 0)
		{
			btn_save.setText(R.string.text_add);
			btn_cancel.setText(R.string.text_cancel);
		}

		btn_save.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}
}
