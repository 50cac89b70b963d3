/*
 * Edits a speed-exceeding event by letting the user pick which driver it applies to. The event
 * sits in a static field set by the one-argument constructor, so the view built in onCreateView
 * reads whatever event was last passed to any instance. The driver list is fetched asynchronously
 * through DataRequest.GetPersons, and the answer arrives in DataRequestResult, which builds the
 * list adapter and appends an unidentified-driver entry. The person button opens a searchable list
 * dialog, and choosing an entry writes that person into the event and refreshes the avatar, name
 * and phone. Save and cancel hand the event to the base class handlers.
 */
package pl.renretra.mycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.events.EventSpeedExceeding20;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.PersonsList;

public class EventFragmentSpeedsExceeding20 extends EventFragment implements View.OnClickListener {
	
	/**
	 * Static, so it is shared by all instances and kept when the no-argument constructor is used;
	 * SetContent and UpdateContent need it set before the view is built.
	 */
	private static EventSpeedExceeding20 Event;
	
	/**
	 * Null until the GetPersons answer arrives; SetPersonListIfNeeded uses this to decide whether
	 * to send a request.
	 */
	private PersonsList PersonList;
	/**
	 * Stays null while the list is loading, so a dialog opened then has no adapter and shows its
	 * empty view.
	 */
	private ListAdapterPersons PersonListViewAdapter;
	
	/**
	 * Kept as a field so the cancel label and the adapter's info callback can dismiss the most
	 * recently opened dialog.
	 */
	private AlertDialog DialogList;
	
	private ImageView avatar_image; 
	private TextView label_person_name;
	private TextView label_person_phone;
	
	public EventFragmentSpeedsExceeding20(){}
	
	public EventFragmentSpeedsExceeding20(EventSpeedExceeding20 event) {
		Event = event;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View Fragment_layout = inflater.inflate(R.layout.event_fragment_speeds_exceeding20, container, false);
        SetContent(Fragment_layout);
        return Fragment_layout;
    }
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_person:
				DiagnosticActivity.Klik("1401");
				BtnPersonClick();
				break;
				
			case R.id.btn_save: 
				BtnSaveClick();
				break;
				
			case R.id.btn_cancel:
				BtnCancelClick();
				break;
			
		}
	}
	
	@Override
	public void onResume() {
		// Runs on every resume, so a list that failed or never loaded is requested again.
		SetPersonListIfNeeded();
		super.onResume();				
	}
	
	private void BtnPersonClick(){
		final View dialog_view = getActivity().getLayoutInflater().inflate(R.layout.dialog_list_with_search, null);
		final ListView person_list = (ListView) dialog_view.findViewById(R.id.dialog_listview);
		person_list.setEmptyView(dialog_view.findViewById(R.id.label_empty));
		
		if(PersonListViewAdapter == null)
			SetPersonListIfNeeded();
		
		person_list.setAdapter(PersonListViewAdapter);
		
		final EditText search = (EditText)dialog_view.findViewById(R.id.search);
		View label_cancel = dialog_view.findViewById(R.id.label_cancel);
		
		search.addTextChangedListener(new TextWatcher() {
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The search text is lower-cased with the default locale before filtering; the
				// null check covers typing before the list has loaded.
				if (PersonListViewAdapter != null)
					EventFragmentSpeedsExceeding20.this.PersonListViewAdapter.getFilter().filter(s.toString().toLowerCase(Locale.getDefault())); 
			}
			
		});
		
		// Clears the search text first; closes the dialog when it is already empty
		label_cancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(search.getText().length() > 0) search.setText("");
				else DialogList.dismiss();
			}
			
		});
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setView(dialog_view);
		DialogList = dialogBuilder.create();
		DialogList.show();
	}
	
	/**
	 * Three states: with no list it sends a request answered in DataRequestResult; with a list but
	 * no adapter it builds the adapter; with both it does nothing.
	 */
	private void SetPersonListIfNeeded(){
		if(PersonList == null)
			DataRequest.GetPersons(this);
		else if(PersonListViewAdapter == null){
			// This path wraps the list as it is, without appending the unidentified-driver entry
			// that DataRequestResult adds.
			PersonListViewAdapter = new ListAdapterPersons(getActivity(),PersonList.Persons, true);
			SetAdapterOnClick();
		}
	}
	
	private void SetAdapterOnClick(){
		PersonListViewAdapter.setOnInfoClick(new ListAdapterPersons.OnInfoClick() {
			
			public void onInfoClick(Person person) {
				// The choice is stored in the event itself, so it is what BtnSaveClick later
				// passes to the base class.
				Event.Person = person;
				UpdateContent();
				
				if(DialogList != null) DialogList.dismiss();
			}
			
		});
	}
	
	private void SetContent(View Fragment_layout){
		avatar_image = (ImageView) Fragment_layout.findViewById(R.id.avatar_image);
		label_person_name = (TextView) Fragment_layout.findViewById(R.id.label_person_name);
		label_person_phone = (TextView) Fragment_layout.findViewById(R.id.label_person_phone);	
		
		View btn_prson = Fragment_layout.findViewById(R.id.btn_person);
		TextView btn_save = (TextView) Fragment_layout.findViewById(R.id.btn_save);
		TextView btn_cancel = (TextView) Fragment_layout.findViewById(R.id.btn_cancel);
		
		// IdEvent 0 marks an event not stored yet, so the buttons show add and cancel texts
		// instead of those from the layout.
		if(Event.IdEvent == 0) {btn_save.setText(R.string.text_add); btn_cancel.setText(R.string.text_cancel);}
		
		btn_save.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_prson.setOnClickListener(this);
		
		UpdateContent();
	}
		
	private void UpdateContent(){
		// ID -1 stands for all drivers
		if(Event.Person.ID == -1){
			avatar_image.setImageResource(R.drawable.avatars);
			label_person_name.setText(R.string.text_all_drivers);
			label_person_phone.setText(Event.Person.PhoneNumber);
		}else{
			// A stored picture wins; without one, IDs of 0 or more, including the unidentified
			// driver, get the single default avatar and other negative IDs the group image.
			Bitmap AvatarImage = Event.Person.GetPicture();
			
			if(AvatarImage != null) avatar_image.setImageBitmap(AvatarImage);
			else avatar_image.setImageResource((Event.Person.ID >= 0) ? R.drawable.default_avatar : R.drawable.avatars);
			
			label_person_name.setText(Event.Person.GetFullName());
			label_person_phone.setText(Event.Person.PhoneNumber);
		}
	}

	private void BtnSaveClick(){
		super.BtnSaveClick(Event);
	}
	
	private void BtnCancelClick(){
		super.BtnCancelClick(Event);
	}

	@Override
	public void DataRequestResult(DataRequest dataRequest) {
		// After the base class sees the result, an error state or a null result shows a retry
		// alert whose button calls SetPersonListIfNeeded again.
		super.DataRequestResult(dataRequest);
		
		if(dataRequest.GetState() == DataRequest.RequestState.Error || dataRequest.GetResult() == null) {
			Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection, new DialogInterface.OnClickListener() {						
				public void onClick(DialogInterface dialog, int which) {
					SetPersonListIfNeeded();				
				}
			});		
			return;
		}
				
		switch (dataRequest.GetType()) {
			case GetPersons:
				PersonList = (PersonsList) dataRequest.GetResult();
				if(PersonList != null){
					if(PersonList.ResultCode == PersonsList.PersonListResultCode.OK){
						// Only the first successful answer builds the adapter and appends the
						// entry; a later answer replaces PersonList but leaves the adapter on the
						// earlier list.
						if(PersonListViewAdapter == null){
							// Extra entry for an unidentified driver
							Person p = new Person();
							// ID 0 sends this entry down the default-avatar branch of
							// UpdateContent.
							p.ID = 0;
							p.FirstName = getString(R.string.text_unidentify);
							p.LastName = getString(R.string.text_driver);
							
							PersonList.Persons.add(p);
							PersonListViewAdapter = new ListAdapterPersons(getActivity(),PersonList.Persons, true);
							SetAdapterOnClick();
						}	
					}
					else Msg.ShowSimpleAlert(getActivity(), PersonList.ResultCode.GetMessage());
				}
				break;
			default:
				break;
		}			
	}
}
