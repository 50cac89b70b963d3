/*
 * Edits the region name of a leave-area event. SetContent shows the name as an underlined label,
 * or the dialog title string when no name is set, and connects the label, its change button and
 * the save and cancel buttons to onClick. Both the label and the change button open a text dialog.
 * A confirmed name of at least two characters is stored in the static event, redrawn by
 * UpdateContent and passed to BtnSaveClick, which refuses a null or empty name with an alert and
 * otherwise saves through the EventFragment base.
 */
package pl.renretra.mycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import pl.renretra.mycar.events.EventLeaveArea;
import pl.renretra.mycar.help.Msg;

public class EventFragmentLeaveArea extends EventFragment implements OnClickListener
{
	/**
	 * Static, so every instance shares the event from the most recent one-argument constructor.
	 */
	private static EventLeaveArea Event;
	
	public EventFragmentLeaveArea(){}
	public EventFragmentLeaveArea(EventLeaveArea LeaveArea)
	{
		Event = LeaveArea;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View eventFragment = inflater.inflate(R.layout.event_fragment_leave_area, container, false);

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

		case R.id.label_region_name:
			DiagnosticActivity.Klik("1301");
			BtnAreaClick();
			break;
			
		case R.id.btn_region_change:
			DiagnosticActivity.Klik("1301");
			BtnAreaClick();
			break;
		} //end switch
	}
	
	private void BtnSaveClick() 
	{
		if(Event.RegionName==null || Event.RegionName.equals(""))
		{
			Msg.ShowSimpleAlert(getActivity(), "Podaj nazwę miejscowości");
		}
		else
		{
			super.BtnSaveClick(Event);
		}
	}
	
	private void BtnAreaClick()
	{
		View layoutArea = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_number_picker, null);
		final EditText textViewArea = (EditText) layoutArea.findViewById(R.id.dialog_label_number);
		textViewArea.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		textViewArea.setHint(R.string.text_region_name_hint);
		// A null name leaves the field empty, so the hint shows instead.
		if(Event.RegionName != null) {textViewArea.setText(Event.RegionName);}
		
		// Replaces the numeric input type set above, leaving a text field that capitalises each
		// word.
		textViewArea.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.text_region_name_dialog_title);
		builder.setView(layoutArea);

		// Set the action buttons
		
		builder.setPositiveButton(R.string.text_save, new DialogInterface.OnClickListener() 
		{
	           @Override
	           public void onClick(DialogInterface dialog, int id) 
	           {
		           String region = textViewArea.getText().toString();
		           // Names shorter than two characters get the alert and are not saved: A is
		           // refused, while Ab is stored and saved.
		           if(region !=null && !region.equals("") && region.length() >1)
		        	{
		        	   Event.RegionName = region;
		        	   UpdateContent(getView());
		        	   BtnSaveClick();
		        	}
		           else {Msg.ShowSimpleAlert(getActivity(), "Podaj nazwę miejscowości");}
	           }
	       });
		
		// A null listener still dismisses the dialog and leaves the event unchanged.
		builder.setNegativeButton(R.string.text_cancel, null);

		android.app.AlertDialog dialog= builder.create();
		dialog.show();
	}	

	private void SetContent(View eventFragmentLayout) 
	{
		TextView btn_area_name = (TextView) eventFragmentLayout.findViewById(R.id.label_region_name);
		// With no name set yet, the label shows the dialog title text as a placeholder.
		if(Event.RegionName==null || Event.RegionName.equals(""))
		{
			btn_area_name.setText(Html.fromHtml("<u>" + getString(R.string.text_region_name_dialog_title) + "</u>"));
		}
		else {btn_area_name.setText(Html.fromHtml("<u>" + Event.RegionName + "</u>"));}
		btn_area_name.setOnClickListener(this);
		
		View btn_area = eventFragmentLayout.findViewById(R.id.btn_region_change);
		btn_area.setOnClickListener(this);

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
	
	private void UpdateContent(View fragmentLayout)
	{
		TextView btn_area_name = (TextView) fragmentLayout.findViewById(R.id.label_region_name);
		// An empty name is never written here, so the label keeps its previous text.
		if(Event.RegionName!=null && !Event.RegionName.equals(""))
		{btn_area_name.setText(Html.fromHtml("<u>" + Event.RegionName + "</u>"));}
	}
}
