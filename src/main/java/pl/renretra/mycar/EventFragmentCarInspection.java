/*
 * Shows and edits the kilometre reminder interval of an inspection event. onCreateView inflates
 * the layout, and SetContent fills in the underlined interval label and connects every clickable
 * view to onClick. onClick sends cancel and save to the EventFragment base, and sends both the
 * label and its surrounding row to a number dialog. Confirming the dialog writes the new value
 * into the shared event, refreshes the label through UpdateContent, and then runs the same
 * minimum-distance check as the save button, so editing the interval also tries to save.
 */
package pl.renretra.mycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.events.EventCarInspection;
import pl.renretra.mycar.help.Msg;

public class EventFragmentCarInspection extends EventFragment implements OnClickListener, IDataRequestResult 
{
	/**
	 * Static, so every instance of this class reads the event passed to the most recent
	 * one-argument constructor; the empty constructor leaves it unchanged.
	 */
	private static EventCarInspection Event;
	
	public EventFragmentCarInspection(){}
	public EventFragmentCarInspection(EventCarInspection CarInspection)
	{
		Event = CarInspection;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View eventFragment = inflater.inflate(R.layout.event_fragment_car_inspection, container, false);

		SetContent(eventFragment);
		
		return eventFragment;
	}

	private void SetContent(View eventFragment)
	{
		TextView textViewRemind = (TextView) eventFragment.findViewById(R.id.label_remind_every);
		textViewRemind.setOnClickListener(this);
		textViewRemind.setText(Html.fromHtml("<u>" + String.valueOf(Event.RemindEveryKM) + "<u>"));
		
		View layoutRemind = eventFragment.findViewById(R.id.btn_person);
		layoutRemind.setOnClickListener(this);

		TextView textViewSave = (TextView) eventFragment.findViewById(R.id.btn_save);
		TextView textViewCancel = (TextView) eventFragment.findViewById(R.id.btn_cancel);
		
		// An IdEvent of 0 marks an event that is not stored yet, so the buttons read add and
		// cancel; otherwise the labels from the layout stay.
		if(Event.IdEvent == 0)
		{
			textViewSave.setText(R.string.text_add);
			textViewCancel.setText(R.string.text_cancel);
		}
		
		textViewSave.setOnClickListener(this);
		textViewCancel.setOnClickListener(this);
	}
	/**
	 * Refreshes only the interval label; button labels and listeners set in SetContent stay as
	 * they are. It is called with getView(), so the fragment's view must already exist.
	 */
	private void UpdateContent(View eventFragment)
	{
		TextView textViewRemind = (TextView) eventFragment.findViewById(R.id.label_remind_every);
		textViewRemind.setText(Html.fromHtml("<u>" + String.valueOf(Event.RemindEveryKM) + "<u>"));
	}
	
	@Override
	public void onClick(View view) 
	{
		switch (view.getId())
		{
		case R.id.btn_cancel:
			BtnCancelClick(Event);
			break;
		case R.id.btn_save:
			BtnSaveClick();
			break;

		case R.id.label_remind_every:
			DiagnosticActivity.Klik("1101");
			LabelRemindEveryClick();
			break;
		case R.id.btn_person:
			DiagnosticActivity.Klik("1101");
			LabelRemindEveryClick();
			break;
		} //end switch
	}
	
	private void BtnSaveClick() 
	{
		// Intervals below 1000 km are refused with an alert: 999 is rejected, while 1000 is passed
		// on to the base save.
		if(Event.RemindEveryKM <1000)
		{
			Msg.ShowSimpleAlert(getActivity(), R.string.message_event_min_km);
		}
		else
		{
			super.BtnSaveClick(Event);
		}
	}
	
	private void LabelRemindEveryClick()
	{
		View layoutRemind = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_number_picker, null);
		final TextView textViewRemind = (TextView) layoutRemind.findViewById(R.id.dialog_label_number);
		textViewRemind.setHint(R.string.text_km_reached_count);
		textViewRemind.setText(String.valueOf(Event.RemindEveryKM));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.text_remind_every);
		builder.setView(layoutRemind);

		// Set the action buttons
		builder.setPositiveButton(R.string.text_save, new DialogInterface.OnClickListener() 
		{
	           @Override
	           public void onClick(DialogInterface dialog, int id) 
	           {
		           String number = textViewRemind.getText().toString();
		           if(number!=null && !number.equals(""))
		        	{
		        	   // Integer.valueOf throws NumberFormatException on text that is not a
		        	   // decimal int, such as letters or a value past the int range.
		        	   Event.RemindEveryKM = Integer.valueOf(number);
		        	   UpdateContent(getView());
		        	   BtnSaveClick();
		        	}           	
	           }
	       });
		
		builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() 
		{
	           @Override
	           public void onClick(DialogInterface dialog, int id) 
	           {
	               // User cancelled the dialog
	           }
	       });

		AlertDialog dialog= builder.create();
		dialog.show();
	}	

}
