/*
 * Shows and edits an enter-area event, with one driver and one area, each picked from a searchable
 * list dialog. onResume asks DataRequest for the persons. The GetPersons result builds the person
 * adapter and then asks for the areas. The GetAreas result gives a default area and builds the
 * area adapter. Each pick writes into the shared Event and redraws the labels and images through
 * UpdateContent. Save and cancel pass Event on to the base EventFragment.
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
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.events.EventEnterArea;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.Area;
import pl.renretra.mycar.objects.AreasList;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.PersonsList;

public class EventFragmentEnterArea extends EventFragment implements
		android.view.View.OnClickListener, IDataRequestResult {
	/**
	 * Static, so an instance made with the no-argument constructor reuses the event from the last
	 * instance built with one. SetContent and UpdateContent dereference it without a null check.
	 */
	private static EventEnterArea Event;
	
	private ImageView avatar_image;
	private ImageView area_image;

	private TextView label_area_name;
	private TextView label_area_address;

	private TextView label_person_name;
	private TextView label_person_phone;

	/**
	 * Stores the event in the static field, so every instance of this class shares it.
	 */
	public EventFragmentEnterArea(EventEnterArea event) {
		Event = event;
	}

	public EventFragmentEnterArea() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentLayout = inflater.inflate(
				R.layout.event_fragment_enter_area, container, false);

		SetContent(fragmentLayout);

		return fragmentLayout;

	}

	/**
	 * The two Klik codes are sent before their dialogs open. Save and cancel send none.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			BtnCancelClick();
			break;
		case R.id.btn_save:
			BtnSaveClick();
			break;
		case R.id.btn_person:
			DiagnosticActivity.Klik("1702");
			BtnPersonClick();
			break;
		case R.id.btn_area:
			DiagnosticActivity.Klik("1701");
			BtnAreaClick();
			break;
		}
	}

	/**
	 * The list dialog that is open now, person or area. Each button click replaces it, and the
	 * item click handlers dismiss whichever one it is.
	 */
	private AlertDialog DialogList;


	private PersonsList PersonList;

	/**
	 * Starts the persons request when nothing is loaded yet. If the list is loaded but has no
	 * adapter, it builds the adapter from it instead. The answer comes back in DataRequestResult.
	 */
	private void SetPersonListIfNeeded() {
		if (PersonList == null) {
			DataRequest.GetPersons(this);
		} else if (PersonListViewAdapter == null) {
			PersonListViewAdapter = new ListAdapterPersons(this.getActivity(),
					PersonList.Persons, true);
			SetPersonAdapterOnClick();
		}
	}

	/**
	 * Works like SetPersonListIfNeeded, but for areas.
	 */
	private void SetAreaListIfNeeded() {
		if (AreaList == null) {
			DataRequest.GetAreas(this);
		} else if (AreasListViewAdapter == null) {
			AreasListViewAdapter = new ListAdapterAreas(this.getActivity(),
					AreaList.Areas);
			SetAreasAdapterOnClick();
		}
	}

	/**
	 * Picking a person from the list stores it in Event, redraws the labels and closes the dialog.
	 */
	private void SetPersonAdapterOnClick() {
		PersonListViewAdapter
				.setOnInfoClick(new ListAdapterPersons.OnInfoClick() {
					@Override
					public void onInfoClick(Person person) {
						Event.Person = person;
						UpdateContent();

						if (DialogList != null)
							DialogList.dismiss();
					}
				});
	}

	private void SetAreasAdapterOnClick() {
		AreasListViewAdapter
				.setOnAreaInfoClick(new ListAdapterAreas.OnAreaInfoClick() {
					@Override
					public void onInfoClick(Area area) {
						Event.Area = area;
						UpdateContent();

						if (DialogList != null)
							DialogList.dismiss();
					}
				});
	}

	private AreasList AreaList;
	private ListAdapterAreas AreasListViewAdapter;

	private ListAdapterPersons PersonListViewAdapter;

	/**
	 * Runs on each resume. Once the person adapter exists this does nothing, so the list loads
	 * only once.
	 */
	@Override
	public void onResume() {
		SetPersonListIfNeeded();
		super.onResume();
	}

	/**
	 * Builds a fresh dialog on each click. If the persons have not loaded yet, this starts the
	 * request and the list gets a null adapter, so it shows the empty label.
	 */
	private void BtnPersonClick() {
		final View dialogView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_list_with_search, null);

		ListView personList = (ListView) dialogView
				.findViewById(R.id.dialog_listview);
		personList.setEmptyView(dialogView.findViewById(R.id.label_empty));
		if (PersonListViewAdapter == null)
			SetPersonListIfNeeded();
		personList.setAdapter(PersonListViewAdapter);

		final EditText search = (EditText) dialogView.findViewById(R.id.search);
		final View label_cancel = dialogView.findViewById(R.id.label_cancel);

		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The filter text is lowercased with the default locale before it reaches the
				// adapter filter.
				if (PersonListViewAdapter != null)
					PersonListViewAdapter.getFilter().filter(
							s.toString().toLowerCase(Locale.getDefault()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
		// A first tap with text in the search box clears the text, clears its focus and moves
		// focus to the dialog. A tap on an empty box closes the dialog.
		label_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (search.getText().length() > 0) {
					search.setText("");
					search.clearFocus();
					dialogView.requestFocus();

				} else {
					DialogList.dismiss();
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setView(dialogView);
		DialogList = builder.create();
		DialogList.show();
	}

	/**
	 * Does the same as BtnPersonClick, for areas. Its cancel label clears the text but does not
	 * move the focus.
	 */
	private void BtnAreaClick() {
		View dialogView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_list_with_search, null);

		ListView areaListView = (ListView) dialogView
				.findViewById(R.id.dialog_listview);
		areaListView.setEmptyView(dialogView.findViewById(R.id.label_empty));
		if (AreasListViewAdapter == null)
			SetAreaListIfNeeded();
		areaListView.setAdapter(AreasListViewAdapter);

		final EditText search = (EditText) dialogView.findViewById(R.id.search);
		final View label_cancel = dialogView.findViewById(R.id.label_cancel);

		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (AreasListViewAdapter != null)
					AreasListViewAdapter.getFilter().filter(
							s.toString().toLowerCase(Locale.getDefault()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
		label_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (search.getText().length() > 0) {
					search.setText("");
				} else {
					DialogList.dismiss();
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setView(dialogView);
		DialogList = builder.create();
		DialogList.show();
	}

	/**
	 * Needs onCreateView's layout. It finds the views, wires the buttons and fills them from
	 * Event.
	 */
	private void SetContent(View fragmentLayout) {
		avatar_image = (ImageView) fragmentLayout
				.findViewById(R.id.avatar_image);
		area_image = (ImageView) fragmentLayout.findViewById(R.id.area_image);

		label_area_name = (TextView) fragmentLayout
				.findViewById(R.id.listview_item_area_line1);
		label_area_address = (TextView) fragmentLayout
				.findViewById(R.id.listview_item_area_line2);
		label_person_name = (TextView) fragmentLayout
				.findViewById(R.id.label_person_name);
		label_person_phone = (TextView) fragmentLayout
				.findViewById(R.id.label_person_phone);

		View btn_area = fragmentLayout.findViewById(R.id.btn_area);
		btn_area.setOnClickListener(this);
		View btn_prson = fragmentLayout.findViewById(R.id.btn_person);
		btn_prson.setOnClickListener(this);

		TextView btn_save = (TextView) fragmentLayout
				.findViewById(R.id.btn_save);
		TextView btn_cancel = (TextView) fragmentLayout
				.findViewById(R.id.btn_cancel);
		// An event with IdEvent 0 is treated as new, so the buttons show add and cancel texts.
		if (Event.IdEvent == 0) {
			btn_save.setText(R.string.text_add);
			btn_cancel.setText(R.string.text_cancel);
		}

		btn_save.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		UpdateContent();
	}

	/**
	 * Redraws the person and area views from Event. It needs SetContent to have found the views
	 * first.
	 */
	private void UpdateContent() {
		// ID -1 shows the all-drivers avatar and label. Otherwise a stored picture wins. Without
		// one, an ID of 0 or more gets the default avatar and any other negative ID gets the group
		// avatar.
		if (Event.Person.ID == -1) {
			avatar_image.setImageResource(R.drawable.avatars);
			label_person_name.setText(R.string.text_all_drivers);
		} else {
			Bitmap avatarImage = Event.Person.GetPicture();
			if (avatarImage != null) {
				avatar_image.setImageBitmap(avatarImage);
			} else {
				if (Event.Person.ID >= 0) {
					avatar_image.setImageResource(R.drawable.default_avatar);
				} else {
					avatar_image.setImageResource(R.drawable.avatars);
				}
			}
			label_person_name.setText(Event.Person.GetFullName());
		}


		// An area with no map bitmap falls back to the default map image.
		Bitmap areaImage = Event.Area.GetMap();
		if (areaImage != null) {
			area_image.setImageBitmap(areaImage);
		} else {
			area_image.setImageResource(R.drawable.default_map);
		}

		label_area_name.setText(Event.Area.Name);
		label_area_address.setText(Event.Area.GetAddress());
		label_person_phone.setText(Event.Person.PhoneNumber);
	}

	private void BtnSaveClick() {
		super.BtnSaveClick(Event);
	}

	private void BtnCancelClick() {
		super.BtnCancelClick(Event);
	}

	/**
	 * Called for both the persons and the areas requests. A request that failed, or returned null,
	 * gets a try-again alert that reruns the loader for its type.
	 */
	@Override
	public void DataRequestResult(final DataRequest request) {
		super.DataRequestResult(request);
		if ((request.GetState() == DataRequest.RequestState.Error)
				|| (request.GetResult() == null)) {
			Msg.ShowTryAgainAlert(this.getActivity(),
					R.string.message_general_no_connection,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (request.GetType()) {
							case GetAreas:
								SetAreaListIfNeeded();
								break;
							case GetPersons:
								SetPersonListIfNeeded();
								break;
							default:
								break;
							}
						}
					});
		} else {
			switch (request.GetType()) {
			case GetAreas:
				AreaList = (AreasList) request.GetResult();
				if (AreaList != null) {
					if (AreaList.ResultCode == AreasList.AreasListResultCode.OK) {
						if (AreaList.Areas.size() > 0) {
							// An area with IdArea 0 is taken as unset and replaced by the first
							// loaded area. For example, a new event with Area.IdArea 0 and areas
							// [A, B] gets A.
							if (Event.Area.IdArea == 0)
								Event.Area = AreaList.Areas.get(0);
							UpdateContent();
						}
						// The adapter is built only once, so a repeated area result updates
						// AreaList but not the list that is shown.
						if (AreasListViewAdapter == null) {
							AreasListViewAdapter = new ListAdapterAreas(
									this.getActivity(), AreaList.Areas);
							SetAreasAdapterOnClick();
						}
					} else {
						Msg.ShowSimpleAlert(this.getActivity(),
								AreaList.ResultCode.GetMessage());
					}
				}

				break;

			case GetPersons:
				PersonList = (PersonsList) request.GetResult();
				if (PersonList != null) {
					if (PersonList.ResultCode == PersonsList.PersonListResultCode.OK) {
						// The extra person with ID 0 is added only when the adapter is first
						// built, so a repeated result does not add it twice. It is appended last
						// in the list.
						if (PersonListViewAdapter == null) {
							// extra entry for an unidentified driver
							Person p = new Person();
							p.ID = 0;
							p.FirstName = GetActivity()
									.getString(R.string.text_unidentify);
							p.LastName = GetActivity().getString(
									R.string.text_driver);

							PersonList.Persons.add(p);
							PersonListViewAdapter = new ListAdapterPersons(this
									.getActivity(), PersonList.Persons, true);
							SetPersonAdapterOnClick();
						}
						// Areas are loaded only after a successful persons result, so the two
						// requests run one after the other.
						SetAreaListIfNeeded();
					} else {
						Msg.ShowSimpleAlert(this.getActivity(),
								PersonList.ResultCode.GetMessage());
					}
				}

				break;

			default:
				break;
			}
		}
	}


}
