/*
 * Edits the temperature threshold of a fluid temperature event. SetContent shows the value as an
 * underlined label in °C and connects the temperature row and both buttons to onClick; the row
 * opens a number dialog limited to three characters. Confirming the dialog stores the number in
 * the static event, redraws the label through UpdateContent and calls BtnSaveClick, so a confirmed
 * value is checked and saved at once. The save button runs the same check.
 */
package pl.renretra.mycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.renretra.mycar.events.EventFluidTemp;
import pl.renretra.mycar.help.Msg;

public class EventFragmentFluidTemp extends EventFragment implements OnClickListener
{

	/**
	 * Static, so all instances share the event given to the latest one-argument constructor.
	 */
	private static EventFluidTemp Event;
	
	public EventFragmentFluidTemp(){}
	public EventFragmentFluidTemp(EventFluidTemp FluidTemp)
	{
		Event = FluidTemp;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View eventFragment = inflater.inflate(R.layout.event_fragment_fluid_temp, container, false);

		SetContent(eventFragment);
		
		return eventFragment;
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
			BtnSaveClick();
			break;

		case R.id.btn_temp:
			DiagnosticActivity.Klik("1801");
			BtnTemperatureClick();
			break;
		} //end switch
	}
	
	private void BtnSaveClick() 
	{
		// Values of 70 and below are rejected with an alert: 70 is refused, while 71 goes on to
		// the base save.
		if(Event.Temperature <= 70)
		{
			Msg.ShowSimpleAlert(getActivity(), R.string.message_event_min_temp);
		}
		else
		{
			super.BtnSaveClick(Event);
		}
	}
	
	private void BtnTemperatureClick()
	{
		View layoutTemperature = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_number_picker, null);
		final TextView textViewTemperature = (TextView) layoutTemperature.findViewById(R.id.dialog_label_number);
		textViewTemperature.setHint(R.string.text_fluid_temp_hint);
		textViewTemperature.setText(String.valueOf(Event.Temperature));
		InputFilter[] fArray = new InputFilter[1]; 
		// Caps the entry at three characters, so the largest positive value that can be typed is
		// 999.
		fArray[0] = new InputFilter.LengthFilter(3);
		
		textViewTemperature.setFilters(fArray);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.text_temperature);
		builder.setView(layoutTemperature);

		// Set the action buttons
		builder.setPositiveButton(R.string.text_save, new DialogInterface.OnClickListener() 
		{
	           @Override
	           public void onClick(DialogInterface dialog, int id) 
	           {
		           String number = textViewTemperature.getText().toString();
		           // An empty field leaves the event and the label untouched, and the dialog
		           // closes without saving.
		           if(number!=null && !number.equals(""))
		        	{
		        	   // An entry such as 85 parses to 85; non-numeric text makes Integer.valueOf
		        	   // throw NumberFormatException.
		        	   Event.Temperature = Integer.valueOf(number);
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
	
	private void SetContent(View fragmentLayout)
	{
		TextView textViewTemp = (TextView) fragmentLayout.findViewById(R.id.label_temp);
		textViewTemp.setText(Html.fromHtml("<u>" + String.valueOf(Event.Temperature) + " °C</u>"));
		View layoutTemp = fragmentLayout.findViewById(R.id.btn_temp);
		layoutTemp.setOnClickListener(this);

		TextView btn_save = (TextView) fragmentLayout.findViewById(R.id.btn_save);
		TextView btn_cancel = (TextView) fragmentLayout.findViewById(R.id.btn_cancel);
		
		// An IdEvent of 0 marks an unsaved event, which is shown with add and cancel labels.
		if(Event.IdEvent == 0)
		{
			btn_save.setText(R.string.text_add);
			btn_cancel.setText(R.string.text_cancel);
		}

		btn_save.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}
	
	/**
	 * Rewrites only the label, using the same format as SetContent, so a value of 90 reads 90 °C.
	 */
	private void UpdateContent(View fragmentLayout)
	{
		TextView textViewTemp = (TextView) fragmentLayout.findViewById(R.id.label_temp);
		textViewTemp.setText(Html.fromHtml("<u>" + String.valueOf(Event.Temperature) + " °C</u>"));
	}

}
