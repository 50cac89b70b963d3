/*
 * Builds the screen for creating or editing a named area, and then adds, saves or deletes that
 * area through DataRequest. Each constructor fills the static mArea from a stop point, an alarm,
 * alarm details or an existing area. onCreateView copies mArea into the edit fields, and the
 * buttons copy the fields back and start a request. DataRequestResult handles the reply by
 * returning to the places list or by showing an alert. An IdArea of 0 marks an area that has not
 * been stored yet.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.AddArea;
import pl.renretra.mycar.objects.Alarm;
import pl.renretra.mycar.objects.Area;
import pl.renretra.mycar.objects.AreaPoint;
import pl.renretra.mycar.objects.DelArea;
import pl.renretra.mycar.objects.ModArea;
import pl.renretra.mycar.objects.StopPoint;

public class AreaFragmentInfoEdit extends Fragment implements View.OnClickListener, IDataRequestResult {

	/**
	 * Static, so every instance shares it. The no-argument constructor leaves it as the last
	 * constructor set it, and SetContent reads it without a null check.
	 */
	private static Area mArea;
	private EditText EditName;
	private EditText EditStreet;
	private EditText EditPostal;
	private EditText EditTown;

	public AreaFragmentInfoEdit() {

	}

	/**
	 * Coordinates are divided by a million, so a Latitude of 52123456 becomes 52.123456. The
	 * second point keeps the same latitude with a longitude 0.0002 larger, which gives the area
	 * two starting points.
	 */
	public AreaFragmentInfoEdit(StopPoint stopPoint) {
		mArea = new Area();
		mArea.City = stopPoint.GetCity();
		mArea.Street = stopPoint.GetStreet();
		double lat = stopPoint.Latitude / 1e6;
		double lng = stopPoint.Longitude / 1e6;

		mArea.Points.clear();
		mArea.Points.add(new AreaPoint(1, lat, lng));
		mArea.Points.add(new AreaPoint(2, lat, lng + 0.0002));
	}

	public AreaFragmentInfoEdit(Area area) {
		mArea = area;
	}

	/**
	 * Uses the same scaling as the stop point constructor, but also copies the postal code and
	 * moves the second point 0.002 in longitude.
	 */
	public AreaFragmentInfoEdit(Alarm alarm){
		mArea = new Area();
		mArea.City = alarm.GetCity();
		mArea.Street = alarm.GetStreet();
		mArea.Postal = alarm.GetPostal();
		double lat = alarm.Latitude / 1e6;
		double lng = alarm.Longitude / 1e6;

		mArea.Points.clear();
		mArea.Points.add(new AreaPoint(1, lat, lng));
		mArea.Points.add(new AreaPoint(2, lat, lng + 0.002));
	}
	
	/**
	 * The details already hold plain coordinates, so they are used without dividing.
	 */
	public AreaFragmentInfoEdit(FragmentAlarmDetails.AlarmDetails alarm){
		mArea = new Area();
		mArea.City = alarm.City;
		mArea.Street = alarm.Street;
		mArea.Postal = alarm.Postal;
		double lat = alarm.Latitude;
		double lng = alarm.Longitude;

		mArea.Points.clear();
		mArea.Points.add(new AreaPoint(1, lat, lng));
		mArea.Points.add(new AreaPoint(2, lat, lng + 0.002));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentLayout = inflater.inflate(R.layout.area_fragment_info_edit, container, false);

		SetContent(fragmentLayout);

		return fragmentLayout;
	}

	private void SetContent(View fragmentLayout) {	
		
		TextView btn_save = (TextView) fragmentLayout.findViewById(R.id.btn_save);
		TextView btn_cancel = (TextView) fragmentLayout.findViewById(R.id.btn_cancel);
		TextView title = (TextView) fragmentLayout.findViewById(R.id.title_add_area);
		
		// A new area gets relabelled buttons and title; an existing area keeps the layout's own
		// texts.
		if(mArea.IdArea == 0) {
			btn_save.setText(R.string.text_add);
			btn_cancel.setText(R.string.text_cancel);
			title.setText(R.string.text_add_area);
		}

		EditName = (EditText) fragmentLayout.findViewById(R.id.edittext_area_name); 
		if(mArea.Name != null) EditName.setText(mArea.Name);

		EditStreet = (EditText) fragmentLayout.findViewById(R.id.edittext_area_street); 
		if(mArea.Street != null) EditStreet.setText(mArea.GetStreet());

		EditPostal = (EditText) fragmentLayout.findViewById(R.id.edittext_area_postal); 
		// Adds the dash after the second character only while the text is growing. Typing 1 then 2
		// gives 12-, but deleting from 12- back to 12 leaves it alone, because the earlier length
		// was larger. The append fires the watcher again at length 3, where nothing happens.
		EditPostal.addTextChangedListener(new TextWatcher() 
		{
			int len=0;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				len = s.length();
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() == 2 && len < s.length()) {
					s.append("-");
				}
			}
		});
		// This is set after the watcher is attached, so a stored code of exactly two characters
		// gains a dash here.
		if(mArea.Postal != null) EditPostal.setText(mArea.Postal);

		EditTown = (EditText) fragmentLayout.findViewById(R.id.edittext_area_town); 
		if(mArea.City != null) EditTown.setText(mArea.City);

		btn_save.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			BtnCancelClick();
			break;

		case R.id.btn_save:
			BtnSaveClick();
			break;
		}
	}

	private void BtnSaveClick() {
		// dla ulicy zweryfikowny czy jest numer budynku
		// jesli zdefiniowano jakis budunek, wyodrebnij go
		// w przeciwnym razie uloz to tak samo, jak wpisano

		if(EditName.getText().toString().equals("")) 
			Msg.ShowSimpleAlert(getActivity(), R.string.message_areaedit_data_fail);
		else {
			// Main Street 12 matches and is split into Street Main Street and Num 12. Text without
			// a trailing number after a space, such as 12 alone, is stored untrimmed, and Num
			// keeps its old value.
			if (EditStreet.getText().toString().trim().matches(".+ [0-9]+$")) {
				String s = EditStreet.getText().toString().trim();
				String street = s.split("[ ]+[0-9]+$")[0];
				mArea.Street = street;
				mArea.Num = getStreetNum(s);
			}else{
				mArea.Street = EditStreet.getText().toString();
			}
			mArea.Name = EditName.getText().toString();
			mArea.Postal = EditPostal.getText().toString();
			mArea.City = EditTown.getText().toString();

			// Each branch logs a click code through Klik before the request goes out.
			if(mArea.IdArea == 0) {
				DiagnosticActivity.Klik("3003");
				AddArea(mArea);

			}
			else {
				DiagnosticActivity.Klik("3001");
				EditArea(mArea);
			}
		}
	}

	/**
	 * Called only after the matches check, so find always succeeds and group returns the trailing
	 * digits.
	 */
	private String getStreetNum(String text){
		Pattern p = Pattern.compile("[0-9]+$");
		Matcher m = p.matcher(text);
		m.find();

		return m.group();
	}

	/**
	 * For an existing area this button deletes it once the user confirms in the yes/no alert. For
	 * a new area it just returns to the places list.
	 */
	private void BtnCancelClick() {
		if(mArea.IdArea == 0)
			((MainActivity)getActivity()).ReplaceFragment(new FragmentPlacesList(), false, true);
		else {
			Msg.ShowYesNoAlert(getActivity(), R.string.message_areaedit_area_delete_confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(mArea.IdArea != 0) {
								DiagnosticActivity.Klik("3002");
								DeleteArea(mArea);
							}
							else{
								DiagnosticActivity.Klik("3004");
							}
						}
					});
		}
	}

	/**
	 * Each of these sends mArea with this fragment as the callback, so the reply reaches
	 * DataRequestResult.
	 */
	private void AddArea(Area area) { 
		DataRequest.AddArea(mArea, this);
	}

	private void EditArea(Area area) {
		DataRequest.ModArea(mArea, this);
	}

	private void DeleteArea(Area area) {
		DataRequest.DelArea(area.IdArea, this);
	}

	@Override
	public void DataRequestResult(DataRequest request) { 
		// A failed request or a null result shows the retry alert and stops there.
		if(request.GetState() == DataRequest.RequestState.Error || request.GetResult() == null) {
			Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection, null);
			return;
		}

		DataRequest.RequestType type = request.GetType();

		switch(type)   {
		case ModArea:
			ModArea modArea = (ModArea)request.GetResult();
			if(modArea.ResultCode == ModArea.ModAreaResultCode.OK){
				// Marks the list as changed before going back, so it can reload. Add and delete
				// open a fresh list instead.
				FragmentPlacesList.AnyChanges = true;
				getActivity().onBackPressed();
			}
			else
				Msg.ShowSimpleAlert(getActivity(), modArea.ResultCode.GetMessage());
			break;
		case AddArea:
			AddArea addArea = (AddArea)request.GetResult();
			if(addArea.ResultCode == AddArea.AddAreaResultCode.OK)
				((MainActivity)getActivity()).ReplaceFragment(new FragmentPlacesList(), false, true);   
			else
				Msg.ShowSimpleAlert(getActivity(), addArea.ResultCode.GetMessage());
			break;
		case DelArea:
			DelArea delArea = (DelArea)request.GetResult();
			if(delArea.ResultCode == DelArea.DelAreaResultCode.OK)
				((MainActivity)getActivity()).ReplaceFragment(new FragmentPlacesList(), false, true);   
			else
				Msg.ShowSimpleAlert(getActivity(), delArea.ResultCode.GetMessage());
			break;
		default:
			break;
		}

	}

	/**
	 * Lets the request layer reach the hosting activity.
	 */
	@Override
	public Activity GetActivity() {
		return getActivity();
	}
}
