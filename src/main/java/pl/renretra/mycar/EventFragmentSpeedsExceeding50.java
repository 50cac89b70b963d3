/*
 * Shows and edits the driver chosen for a speed-exceeding event, and lets the user pick another
 * driver from a searchable person list in a dialog. The person list is fetched asynchronously
 * through DataRequest.GetPersons, and DataRequestResult builds the ListAdapterPersons when it
 * arrives. Both onResume and the person button start that fetch while the list is missing. Picking
 * an entry writes the person into the shared static event, refreshes the avatar, name and phone
 * views through UpdateContent, and closes the dialog. Save and cancel pass the event to the
 * EventFragment base class.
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
import pl.renretra.mycar.events.EventSpeedExceeding50;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.PersonsList;

public class EventFragmentSpeedsExceeding50 extends EventFragment implements View.OnClickListener
{
	/**
	 * Static, so every instance of this class reads the event last passed to the one-argument
	 * constructor, including instances made with the no-argument one.
	 */
	private static EventSpeedExceeding50 Event;

	/**
	 * Kept so that the cancel label and the adapter's click handler can both close the dialog
	 * opened by BtnPersonClick.
	 */
	private AlertDialog DialogList;

	private ListAdapterPersons PersonListViewAdapter;
	/**
	 * Null until a GetPersons result arrives; SetPersonListIfNeeded tests for null to decide
	 * whether to send the request.
	 */
	private PersonsList PersonList;

	private ImageView avatar_image;
	private TextView label_person_name;
	private TextView label_person_phone;

	public EventFragmentSpeedsExceeding50()
	{}

	public EventFragmentSpeedsExceeding50(EventSpeedExceeding50 speedExceeding50)
	{
		Event = speedExceeding50;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentLayout = inflater.inflate(R.layout.event_fragment_speeds_exceeding50, container, false);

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
				BtnCancelClick();
				break;
				
			case R.id.btn_person:
				DiagnosticActivity.Klik("1501");
				BtnPersonClick();
				
			default:
				break;
		}
	}

	@Override
	public void onResume()
	{
		// Starts the person request, or builds the adapter from a list that is already loaded,
		// before the user can open the picker.
		SetPersonListIfNeeded();

		super.onResume();
	}

	private void BtnPersonClick()
	{
		final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_list_with_search, null);

		ListView person_list = (ListView) dialogView.findViewById(R.id.dialog_listview);
		person_list.setEmptyView(dialogView.findViewById(R.id.label_empty));

		// If the persons have not arrived yet, the request is started here and the adapter stays
		// null for now, so the dialog opens showing the empty view.
		if (PersonListViewAdapter == null)
		{
			SetPersonListIfNeeded();
		}
		person_list.setAdapter(PersonListViewAdapter);

		final EditText search = (EditText) dialogView.findViewById(R.id.search);

		final View label_cancel = dialogView.findViewById(R.id.label_cancel);

		search.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The query is lowercased with the default locale before filtering; the null check
				// covers typing before the persons have loaded.
				if (PersonListViewAdapter != null)
					PersonListViewAdapter.getFilter().filter(s.toString().toLowerCase(Locale.getDefault()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{}
		});

		label_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A first press clears a non-empty search, which refilters the list back to all
				// entries through onTextChanged; a press on an empty search closes the dialog.
				if (search.getText().length() > 0)
				{
					search.setText("");
				}
				else
				{
					DialogList.dismiss();
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView);
		DialogList = builder.create();

		DialogList.show();
	}

	private void SetPersonListIfNeeded()
	{
		// With no list, a request is sent and its result comes back in DataRequestResult; with a
		// list but no adapter, the adapter is built here; once both exist, nothing happens.
		if (PersonList == null)
		{
			DataRequest.GetPersons(this);
		}
		else
		{
			if (PersonListViewAdapter == null)
			{
				PersonListViewAdapter = new ListAdapterPersons(getActivity(), PersonList.Persons, true);
				SetAdapterOnClick();
			}
		}
	}

	private void SetAdapterOnClick()
	{
		PersonListViewAdapter.setOnInfoClick(new ListAdapterPersons.OnInfoClick()
		{
			@Override
			public void onInfoClick(Person person)
			{
				// Writes the chosen person into the shared event before UpdateContent reads it
				// back for display.
				Event.Person = person;
				UpdateContent();

				if (DialogList != null)
				{
					DialogList.dismiss();
				}
			}
		});
	}

	private void SetContent(View fragmentLayout)
	{
		avatar_image = (ImageView) fragmentLayout.findViewById(R.id.avatar_image);
		label_person_name = (TextView) fragmentLayout.findViewById(R.id.label_person_name);
		label_person_phone = (TextView) fragmentLayout.findViewById(R.id.label_person_phone);

		View btn_prson = fragmentLayout.findViewById(R.id.btn_person);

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

		btn_prson.setOnClickListener(this);

		UpdateContent();
	}

	private void UpdateContent()
	{
		// The ID picks the picture. -1 shows the avatars drawable with the all-drivers label. A
		// missing picture with an ID of 0 or above shows the default avatar, and with any other
		// negative ID it shows the avatars drawable. The unidentified-driver entry added in
		// DataRequestResult has ID 0, so without a picture it gets the default avatar.
		if (Event.Person.ID == -1)
		{
			avatar_image.setImageResource(R.drawable.avatars);
			label_person_name.setText(R.string.text_all_drivers);
			label_person_phone.setText(Event.Person.PhoneNumber);
		}
		else
		{
			Bitmap avatarImage = Event.Person.GetPicture();
			if (avatarImage != null)
			{
				avatar_image.setImageBitmap(avatarImage);
			}
			else
			{
				if (Event.Person.ID >= 0)
				{
					avatar_image.setImageResource(R.drawable.default_avatar);
				}
				else
				{
					avatar_image.setImageResource(R.drawable.avatars);
				}
			}

			label_person_name.setText(Event.Person.GetFullName());

			label_person_phone.setText(Event.Person.PhoneNumber);
		}
	}

	private void BtnSaveClick()
	{
		super.BtnSaveClick(Event);
	}

	private void BtnCancelClick()
	{
		super.BtnCancelClick(Event);
	}

	@Override
	public void DataRequestResult(DataRequest request)
	{
		super.DataRequestResult(request);

		// An error state or a null result shows a retry alert. Its retry calls
		// SetPersonListIfNeeded, which sends GetPersons again while PersonList is null.
		if (request.GetState() == DataRequest.RequestState.Error || request.GetResult() == null)
		{
			Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							SetPersonListIfNeeded();
						}
					});
			return;
		}

		switch (request.GetType())
		{
			case GetPersons:

				PersonList = (PersonsList) request.GetResult();

				if (PersonList != null)
				{
					if (PersonList.ResultCode == PersonsList.PersonListResultCode.OK)
					{
						// The extra entry and the adapter are made only while no adapter exists,
						// so later GetPersons results do not rebuild the adapter.
						if (PersonListViewAdapter == null)
						{
							// Extra entry for trips without an identified driver
							Person p = new Person();
							p.ID = 0;
							p.FirstName = getString(R.string.text_unidentify);
							p.LastName = getString(R.string.text_driver);

							PersonList.Persons.add(p);

							PersonListViewAdapter = new ListAdapterPersons(getActivity(), PersonList.Persons, true);
							SetAdapterOnClick();
						}
					}
					else
					{
						// Any result code other than OK is shown to the user as its message, and
						// no adapter is built.
						Msg.ShowSimpleAlert(getActivity(), PersonList.ResultCode.GetMessage());
					}
				}
				break;

			default:
				break;
		}
	}
}
