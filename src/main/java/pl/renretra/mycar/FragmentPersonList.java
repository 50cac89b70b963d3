/*
 * Lists persons (drivers), with a search box that filters the list, a footer row that opens
 * PersonFragmentEdit for a new Person, and an info action that opens PersonFragmentDetails.
 * Persons are fetched through DataRequest.GetPersons when none are loaded or when the static
 * AnyChanges flag is set, which forces a reload on the next resume. DataRequestResult appends an
 * unidentified-driver entry with ID 0 and binds a ListAdapterPersons. On failure it shows a retry
 * alert or the result code's message instead.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Locale;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.PersonsList;

public class FragmentPersonList extends Fragment implements IDataRequestResult
{
	private ListView PersonListView;

	private ListAdapterPersons PersonListViewAdapter;

	private PersonsList PersonList;

	/**
	 * Static, so one flag is shared by every instance. It is cleared whenever a non-null person
	 * list arrives.
	 */
	public static boolean AnyChanges = false;



	public FragmentPersonList()
	{
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentLayout = inflater.inflate(R.layout.fragment_person_list, container, false);
		SetContent(fragmentLayout);
		return fragmentLayout;
	}


	@Override
	public void onResume()
	{
		// Starts the fetch, or binds an already loaded list, before the panel weight is set up.
		SetPersonListIfNeeded();

		((MainActivity)GetActivity()).setOnSliderVisibilityChange(new MainActivity.OnSliderVisibilityChange()
		{
			@Override
			public View GetView()
			{
				return PersonListView;
			}

			@Override
			public float GetWeight()
			{
				return 49;
			}
		});
		// The start weight is 72 when the panel is hidden and 49 otherwise, which matches
		// GetWeight.
		if (MainActivity.IsPanelHidden)
		{
			((LinearLayout.LayoutParams) PersonListView.getLayoutParams()).weight = 72;
		}
		else
		{
			((LinearLayout.LayoutParams) PersonListView.getLayoutParams()).weight = 49;
		}
		super.onResume();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	private void SetContent(View fragmentLayout)
	{
		PersonListView = (ListView) fragmentLayout.findViewById(R.id.listview_persons);
		View listviewFoot = View.inflate(getActivity(), R.layout.listview_item_add, null);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayDimens.DimenType.ListviewItemHeight.Value);
		listviewFoot.setLayoutParams(lp);

		listviewFoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The footer opens the edit screen with an empty Person, which is how a new person
				// is added.
				DiagnosticActivity.Klik("3104");
				((MainActivity)getActivity()).ReplaceFragment(new PersonFragmentEdit(new Person()), true, false);
			}
		});
		PersonListView.addFooterView(listviewFoot);

		final EditText searchEditView = (EditText) fragmentLayout.findViewById(R.id.search);
		final View clearSearchBtn = fragmentLayout.findViewById(R.id.label_cancel);
		searchEditView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				DiagnosticActivity.Klik("3102");
			}
		});
		searchEditView.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Filtering happens only once a non-empty list and its adapter exist, using text
				// lowercased with the default locale. If the guard fails, the clear button keeps
				// its current state.
				if (PersonList != null && PersonList.Persons.size() > 0 && PersonListViewAdapter != null)
				{
					PersonListViewAdapter.getFilter().filter(s.toString().toLowerCase(Locale.getDefault()));

					// The clear button is enabled only while the search text is non-empty.
					if (s.length() == 0)
						clearSearchBtn.setEnabled(false);
					else
						clearSearchBtn.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		clearSearchBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DiagnosticActivity.Klik("3103");
				// Emptying the text fires onTextChanged, which resets the filter and disables this
				// button.
				searchEditView.setText("");
			}
		});
	}

	private void SetPersonListIfNeeded()
	{

		// The adapter is dropped before the request, so the reply builds a new one over the new
		// Persons list.
		if (PersonList == null || AnyChanges) // jeśli lista użytkowników dopiero co będzie pobrana...
		{
			PersonListViewAdapter = null;
			DataRequest.GetPersons(this);
		} else // a jeśli już mamy listę...
		{
			if (PersonListViewAdapter == null) // ...a nie utworzono jeszcze adaptera
			{
				PersonListViewAdapter = new ListAdapterPersons(getActivity(), PersonList.Persons);
				SetAdapterOnClick();
			}

			PersonListView.setAdapter(PersonListViewAdapter);
		}
	}

	private void SetAdapterOnClick()
	{
		PersonListViewAdapter.setOnInfoClick(new ListAdapterPersons.OnInfoClick()
		{
			@Override
			public void onInfoClick(Person person)
			{
				DiagnosticActivity.Klik("3101");
				// The person is read synchronously from the cache by ID and RFID through
				// GetResult. The result may be null, and it is what PersonFragmentDetails
				// receives.
				DataRequest dr = DataRequest.GetPersonFromCache(person.ID, person.RFID);
				Person cachedPerson;


				cachedPerson = (Person) dr.GetResult();


				if (cachedPerson != null)
					((MainActivity)getActivity()).ReplaceFragment(new PersonFragmentDetails(cachedPerson), true, false);
				else
					((MainActivity)getActivity()).ReplaceFragment(new PersonFragmentDetails(cachedPerson), true, false);
			}
		});
	}

	public void DataRequestResult(DataRequest request)
	{
		// The retry alert runs SetPersonListIfNeeded, which fetches again or just rebinds a list
		// that is already loaded.
		if ((request.GetState() == DataRequest.RequestState.Error) || (request.GetResult() == null))
		{
			Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					SetPersonListIfNeeded();
				}
			});
			return;
		}


		PersonList = (PersonsList) request.GetResult();

		if (PersonList != null) // czyli zwracana wartość jest poprawna
		{
			// The flag is cleared for any non-null list, even one with a non-OK result code.
			AnyChanges = false;
			// dodajemy na końcu listy pozycję niezidentyfikowanego kierowcy
			Person unidentify = new Person();
			unidentify.ID = 0;
			unidentify.FirstName = getString(R.string.text_unidentify);
			unidentify.LastName = getString(R.string.text_driver);
			// The entry is appended after the fetched persons and before the result code check.
			// For example, three fetched persons become four, with the last one having ID 0.
			PersonList.Persons.add(unidentify);
			if (PersonList.ResultCode == PersonsList.PersonListResultCode.OK) // ...operacja pobrania listy kierowców zakończyła się sukcesem
			{
				if (PersonListViewAdapter == null) // ...a nie utworzono jeszcze adaptera
				{
					PersonListViewAdapter = new ListAdapterPersons(getActivity(), PersonList.Persons);
					SetAdapterOnClick();
				}else {
					// An adapter that already exists is told to refresh, then bound again below.
					PersonListViewAdapter.notifyDataSetChanged();
				}

				PersonListView.setAdapter(PersonListViewAdapter);

			}
			else
			{
				Msg.ShowSimpleAlert(getActivity(), PersonList.ResultCode.GetMessage());
			}
		}
	}

	@Override
	public Activity GetActivity()
	{
		return getActivity();
	}
}
