/*
 * Shows and edits the voltage of a voltage-drop event. Pressing the voltage button opens a number
 * dialog. Accepting a readable number stores it in the static event, redraws the underlined label
 * and then tries to save at once. BtnSaveClick passes the event to the EventFragment base class
 * only when the voltage lies strictly between 1 and 24; otherwise it shows a range alert.
 */
package pl.renretra.mycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.renretra.mycar.events.EventVoltageDrop;
import pl.renretra.mycar.help.Msg;

public class EventFragmentVoltageDrop extends EventFragment implements View.OnClickListener
{
	private static EventVoltageDrop Event;

	public EventFragmentVoltageDrop()
	{}

	public EventFragmentVoltageDrop(EventVoltageDrop VoltageDrop)
	{
		Event = VoltageDrop;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentLayout = inflater.inflate(R.layout.event_fragment_voltage_drop, container, false);

		SetContent(fragmentLayout);

		return fragmentLayout;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_save:
				BtnSaveClick();
				break;
			case R.id.btn_cancel:
				super.BtnCancelClick(Event);
				break;
				
			case R.id.btn_volt:
				DiagnosticActivity.Klik("1901");
				BtnVoltageClick();
				
			default:
				break;
		}
	}
	
	private void BtnSaveClick()
	{
		// Both ends are excluded: 12.6 is saved, while exactly 1 or 24 shows the alert.
		if (Event.Voltage<=1 || Event.Voltage >=24)
		{
			Msg.ShowSimpleAlert(getActivity(), R.string.message_event_voltage_range);
		}
		else
		{		
			super.BtnSaveClick(Event);
		}

	}
	
	private void BtnVoltageClick()
	{
		final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_number_picker, null);
		final TextView label_number = (TextView) dialogView.findViewById(R.id.dialog_label_number);
		// Decimal input is allowed, and the five-character limit set below fits values such as
		// 12.65 or 23.99.
		label_number.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		label_number.setHint(R.string.text_voltage_hint);	
		// Pre-fills the current value as Java formats a double, so a voltage of 12 appears as
		// 12.0.
		label_number.setText(String.valueOf(Event.Voltage));
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(5);
		label_number.setFilters(filters);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());  
		builder.setTitle(R.string.text_voltage);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.text_save, new DialogInterface.OnClickListener() {  
		  @Override
		  public void onClick(DialogInterface dialog, int id) {  
			 String number = label_number.getText().toString();
				// An empty string, a lone "." or another text Double.valueOf cannot read is
				// ignored.
				if (number != null && !number.equals("") && (number.length() != 1 || !number.equals(".")))
				{
					try {
						Event.Voltage = Double.valueOf(number);
					} catch (NumberFormatException e) {
						return;
					}
			  
					// Reaching this point means the text parsed, so the label is redrawn and the
					// save path runs at once, which also applies the 1 to 24 range check.
					UpdateContent(getView());
					BtnSaveClick();
				}
		  }  
		});  
		// The negative button has no action of its own; pressing it just closes the dialog.
		builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {  
		  @Override
		  public void onClick(DialogInterface dialog, int id) {  
		  
		  }
		});  
		AlertDialog dialog=  builder.create();
		
		dialog.show();
	}

	private void SetContent(View fragmentLayout)
	{
		TextView label_volt = (TextView) fragmentLayout.findViewById(R.id.label_volt);
		// Whole numbers show with a trailing .0, as in 12.0 V, and the u tag underlines the text.
		label_volt.setText(Html.fromHtml("<u>" + Event.Voltage + " V"+ "</u>"));
		
		View btn_volt = fragmentLayout.findViewById(R.id.btn_volt);
		btn_volt.setOnClickListener(this);
				
		TextView btn_save = (TextView) fragmentLayout.findViewById(R.id.btn_save);
		TextView btn_cancel = (TextView) fragmentLayout.findViewById(R.id.btn_cancel);

		if (Event.IdEvent == 0)
		{
			btn_save.setText(R.string.text_add);
			btn_cancel.setText(R.string.text_cancel);
		}

		btn_save.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	/**
	 * Looks the label up again under the given root, which is getView() when called from the
	 * dialog, because SetContent keeps no reference to it.
	 */
	private void UpdateContent(View fragmentLayout)
	{
		TextView label_volt = (TextView) fragmentLayout.findViewById(R.id.label_volt);
		label_volt.setText(Html.fromHtml("<u>" + Event.Voltage + " V"+ "</u>"));
	
	}
}
