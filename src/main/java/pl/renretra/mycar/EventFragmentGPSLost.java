/*
 * Shows a lost-GPS event with no editable fields. SetContent labels the save and cancel buttons
 * for a new event and routes them to onClick, which hands the static event to the EventFragment
 * base save or cancel without any check.
 */
package pl.renretra.mycar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.renretra.mycar.events.EventGPSLost;

public class EventFragmentGPSLost extends EventFragment implements OnClickListener 
{

	/**
	 * Static, shared by every instance; the empty constructor keeps whatever was last set.
	 */
	private static EventGPSLost Event;
	
	public EventFragmentGPSLost() {}
	public EventFragmentGPSLost(EventGPSLost GpsLost)
	{
		Event = GpsLost;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View eventFragmentLayout = inflater.inflate(R.layout.event_fragment_gpslost, container, false);
		SetContent(eventFragmentLayout);
		return eventFragmentLayout;
	}

	@Override
	public void onClick(View view) 
	{
		switch (view.getId())
		{
		case R.id.btn_cancel:
			super.BtnCancelClick(Event);
			break;
		case R.id.btn_save:
			super.BtnSaveClick(Event);
			break;

		}
		
	}	
	
	private void SetContent(View eventFragmentLayout)
	{
		TextView btn_save = (TextView) eventFragmentLayout.findViewById(R.id.btn_save);
		TextView btn_cancel = (TextView) eventFragmentLayout.findViewById(R.id.btn_cancel);
		
		// An IdEvent of 0 marks an unsaved event, which is shown with add and cancel labels.
		if(Event.IdEvent == 0)
		{
			btn_save.setText(R.string.text_add);
			btn_cancel.setText(R.string.text_cancel);
		}

		btn_save.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

}
