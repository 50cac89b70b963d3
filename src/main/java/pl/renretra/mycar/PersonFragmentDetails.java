/*
 * Shows one Person's name, phone, RFID, avatar and list of visited stops inside MainActivity,
 * which it casts its host to throughout. onCreateView fills the views from the Person given to the
 * constructor. Each onResume then reloads that person from the cache, refreshes the views and
 * registers the stop-list container with MainActivity's slider callback. The fullscreen button
 * animates layout weights while MainActivity switches its own mode, and the edit and routes
 * buttons replace this fragment with other fragments. Tapping the two column headers of the stop
 * list flips the adapter's sort order and moves the arrow icon between them.
 */
package pl.renretra.mycar;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.Person;

public class PersonFragmentDetails extends Fragment implements View.OnClickListener{

	/**
	 * Comes from the constructor and is later replaced by the cached copy in UpdateContent.
	 * SetContent reads it without a null check, so the one-argument constructor has to be used
	 * before the view is created.
	 */
	private Person mPerson;
	/**
	 * Flips on each fullscreen click. A stop click in the list sets it back to false without
	 * running any animation.
	 */
	public boolean IsFullscreen = false;
	private ListView StopsListView;
	private View areas_layout;
	private ListAdapterPersonStops AdapterPersonStops;
	
	public PersonFragmentDetails(){}
	public PersonFragmentDetails(Person person){
		mPerson = person;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps this instance, and with it mPerson, when the activity is recreated, because the
		// person is passed by constructor rather than in arguments.
		setRetainInstance(true);
        super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) 
	{
		View fragmentLayout = 
				inflater.inflate(R.layout.person_fragment_details, container, false);
		SetContent(fragmentLayout);
		return fragmentLayout;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onResume();
		((MainActivity) getActivity()).setOnSliderVisibilityChange(new MainActivity.OnSliderVisibilityChange() {		
			@Override
			public View GetView() {
				return areas_layout;
			}
			
			@Override
			public float GetWeight() {
				return 40;
			}
		});
		// getView() is available here because onCreateView has already returned the layout.
		UpdateContent(getView());
		// The stop area gets weight 63 while MainActivity's panel is hidden and 40 while it is
		// shown.
		if(MainActivity.IsPanelHidden){
			((LinearLayout.LayoutParams)areas_layout.getLayoutParams()).weight = 63;
		}
		else{
			((LinearLayout.LayoutParams)areas_layout.getLayoutParams()).weight = 40;
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// The edit and routes clicks each report their own code to DiagnosticActivity.Klik before
		// acting; the fullscreen click reports its code inside BtnFullscreenClick.
		switch(v.getId())
		{
		case R.id.btn_fullscreen:
			BtnFullscreenClick();
			break;
			
		case R.id.btn_person_edit:
			DiagnosticActivity.Klik("3201");
			BtnEditClick();
			break;
			
		case R.id.btn_person_routes:
			DiagnosticActivity.Klik("3202");
			BtnRoutesClick();
			break;
		}
	}
	
	private void BtnFullscreenClick()
	{
		ImageView icon = (ImageView)getView().findViewById(R.id.btn_fullscreen);
		View layout = getView().findViewById(R.id.info_layout);
		View fullscreen_label_name = getView().findViewById(R.id.fullscreen_label_name);
		
		if(!IsFullscreen){
			DiagnosticActivity.Klik("3206");
			icon.setImageResource(R.drawable.minimizescreen);
			((MainActivity) getActivity()).Fullscreen();
			// The 31 taken from info_layout is split into 23 for the stop area and 10 for the name
			// label, since 23 + 10 = 31. Only this animation receives the icon.
			new AnimationCollapseWeight(layout, 31f, icon);
			new AnimationExpandWeight(areas_layout, 23f, null);
			new AnimationExpandWeight(fullscreen_label_name, 10f, null);
		}
		else{
			DiagnosticActivity.Klik("3207");
			icon.setImageResource(R.drawable.fullscreen);
			new AnimationExpandWeight(layout, 31f, icon);
			new AnimationCollapseWeight(fullscreen_label_name, 10f, null);
			((MainActivity) getActivity()).Minimalize();
		}
		
		// Flipped after the animations start, so the check above always sees the state from before
		// the click.
		IsFullscreen = !IsFullscreen;
	}
	
	private void BtnEditClick() {
		// Editing is refused only when the person has neither an ID nor a positive RFID. For
		// example, ID 0 with RFID 5 can still be edited.
		if (mPerson.ID == 0 && mPerson.RFID <= 0){
			Msg.ShowSimpleAlert(getActivity(), R.string.text_cant_edit);
		}
		else{
			((MainActivity) getActivity()).ReplaceFragment(new PersonFragmentEdit(mPerson), true, false);
		}
	}
	
	/**
	 * The route report is keyed by RFID, with the full name passed alongside.
	 */
	private void BtnRoutesClick() {
		((MainActivity) getActivity()).
			ReplaceFragment(new FragmentRouteReport(mPerson.RFID, mPerson.GetFullName()), true, false);
	}

	private void SetContent(View fragmentLayout)
	{
		View btn_fullscreen = fragmentLayout.findViewById(R.id.btn_fullscreen);
		btn_fullscreen.setOnClickListener(this);
		areas_layout = fragmentLayout.findViewById(R.id.areas_layout);
		TextView label_name = (TextView) fragmentLayout.findViewById(R.id.label_person_detail_name);
		// A null name leaves whatever text the layout already has; the phone and RFID labels below
		// follow the same rule.
		if(mPerson.GetFullName()!= null){
			label_name.setText(mPerson.GetFullName());
		}
		
		TextView fullscreen_label_name = (TextView) fragmentLayout.findViewById(R.id.fullscreen_label_name);
		if(mPerson.GetFullName()!= null){
			fullscreen_label_name.setText(mPerson.GetFullName());
		}
		
		TextView label_phone = (TextView) fragmentLayout.findViewById(R.id.label_person_detail_phone);
		if(!(mPerson.PhoneNumber == null || mPerson.PhoneNumber.equals(""))){
			label_phone.setText(mPerson.PhoneNumber);
		}
		TextView label_rfid = (TextView) fragmentLayout.findViewById(R.id.label_person_detail_mac);
		if(mPerson.RFID > 0){
			label_rfid.setText(String.valueOf(mPerson.RFID));
		}
		ImageView avatar = (ImageView) fragmentLayout.findViewById(R.id.avatar_image);
		
		// A person with no positive ID but a positive RFID always gets the RFID avatar. Otherwise
		// the stored picture is used, or the default avatar when there is none. For example, ID -1
		// with RFID 0 falls through to the picture branch.
		if(mPerson.ID <= 0 && mPerson.RFID > 0){
			avatar.setImageResource(R.drawable.default_avatar_mac);
		}
		else{
			Bitmap avatarImage = mPerson.GetPicture();
			if(avatarImage !=null){
				avatar.setImageBitmap(avatarImage);
			}
			else{
				avatar.setImageResource(R.drawable.default_avatar);
			}
		}
		
		View btn_edit = fragmentLayout.findViewById(R.id.btn_person_edit);
		View btn_routes = fragmentLayout.findViewById(R.id.btn_person_routes);
		
		btn_edit.setOnClickListener(this);
		btn_routes.setOnClickListener(this);
		
		StopsListView = 
    			(ListView) fragmentLayout.findViewById(R.id.listview_visited_areas);
		// The empty label is shown in place of the list when the stop list has no items.
		StopsListView.setEmptyView(fragmentLayout.findViewById(R.id.empty_list_label));
		AdapterPersonStops = new ListAdapterPersonStops(getActivity(), mPerson.PersonStopList);
		// The list starts in reverse date order.
		AdapterPersonStops.SortInvByStopDate();
		AdapterPersonStops.setOnStopClick(new ListAdapterPersonStops.OnStopClick() {
			
			@Override
			public void onStopClick() {
				IsFullscreen = false;
			}
		});
		StopsListView.setAdapter(AdapterPersonStops);
		
		final TextView label_sort_where = (TextView) fragmentLayout.findViewById(R.id.label_sort_where);
		final TextView label_sort_when = (TextView) fragmentLayout.findViewById(R.id.label_sort_when);
		
		label_sort_where.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				DiagnosticActivity.Klik("3203");
				// Descending name order is chosen only when the list is currently in ascending
				// name order. Every other state, including any date order, switches to ascending
				// name order. The date header's arrow is then cleared.
				switch(AdapterPersonStops.SortedBy){
				case ListAdapterPersonStops.SORTED_BY_NAME:
					AdapterPersonStops.SortInvByAreaName();
					label_sort_where.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorted_by_down, 0);
					break;
					
				case ListAdapterPersonStops.SORTED_INV_BY_NAME:
					AdapterPersonStops.SortByAreaName();
					label_sort_where.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorted_by_up, 0);
					break;
					
				default: 
					AdapterPersonStops.SortByAreaName();
					label_sort_where.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorted_by_up, 0);
					break;
				}
				label_sort_when.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		});
		
		label_sort_when.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				DiagnosticActivity.Klik("3204");
				// Mirrors the name header for dates: ascending date order turns into descending,
				// and any other state turns into ascending. The name header's arrow is then
				// cleared.
				switch(AdapterPersonStops.SortedBy){
				case ListAdapterPersonStops.SORTED_BY_DATE:
					AdapterPersonStops.SortInvByStopDate();
					label_sort_when.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorted_by_down, 0);
					break;
					
				case ListAdapterPersonStops.SORTED_INV_BY_DATE:
					AdapterPersonStops.SortByStopDate();
					label_sort_when.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorted_by_up, 0);
					break;
					
				default: 
					AdapterPersonStops.SortByStopDate();
					label_sort_when.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorted_by_up, 0);
					break;
				}
				label_sort_where.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		});
	}
	
	private void UpdateContent(View fragmentLayout)
	{
		final ImageView avatar = (ImageView) fragmentLayout.findViewById(R.id.avatar_image);
		// The avatar is reset first, so it shows the default when the cache returns no person,
		// while the labels keep what SetContent wrote.
		avatar.setImageResource(R.drawable.default_avatar);
		DataRequest dr = DataRequest.GetPersonFromCache(mPerson.ID, mPerson.RFID);
		// Reads the result right after the call, so it only works if GetPersonFromCache fills it
		// in before returning.
		Person person = (Person)dr.GetResult();
		if(person != null){
			// Later edit and route clicks use this refreshed person.
			mPerson = person;
			
			TextView label_name = (TextView) fragmentLayout.findViewById(R.id.label_person_detail_name);
			if(mPerson.GetFullName()!= null){
				label_name.setText(mPerson.GetFullName());
			}
			
			TextView fullscreen_label_name = (TextView) fragmentLayout.findViewById(R.id.fullscreen_label_name);
			if(mPerson.GetFullName()!= null){
				fullscreen_label_name.setText(mPerson.GetFullName());
			}
			
			TextView label_phone = (TextView) fragmentLayout.findViewById(R.id.label_person_detail_phone);
			if(!(mPerson.PhoneNumber == null || mPerson.PhoneNumber.equals(""))){
				label_phone.setText(mPerson.PhoneNumber);
			}
			TextView label_rfid = (TextView) fragmentLayout.findViewById(R.id.label_person_detail_mac);
			if(mPerson.RFID > 0){
				label_rfid.setText(String.valueOf(mPerson.RFID));
			}
			
			if(mPerson.ID <= 0 && mPerson.RFID > 0){
				avatar.setImageResource(R.drawable.default_avatar_mac);
			}
			else{
				Bitmap avatarImage = mPerson.GetPicture();
				if(avatarImage !=null){
					avatar.setImageBitmap(avatarImage);
				}
				else{
					avatar.setImageResource(R.drawable.default_avatar);
				}
			}
		}
	}
}
