/*
 * Binds a list of Event objects to list rows, each showing the event's name, an optional
 * description and an alarm or notification icon, with the list kept in ascending order of each
 * event's type value. The constructor sorts the given list in place with mEventTypeComparator.
 * getView reuses rows through a ViewHolder stored in the view tag. Each row's edit button opens
 * the event's own edit fragment in MainActivity, and its icon passes the event to the registered
 * OnAlarmSwitch. ShowAvailableEventsListDialog offers event types from the event_types string
 * array, leaves out single-use types that the list already holds, and opens a new edit fragment
 * for the chosen type.
 */
package pl.renretra.mycar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

import pl.renretra.mycar.events.Event;
import pl.renretra.mycar.events.EventCarInspection;
import pl.renretra.mycar.events.EventDisconnected;
import pl.renretra.mycar.events.EventEnterArea;
import pl.renretra.mycar.events.EventFluidTemp;
import pl.renretra.mycar.events.EventGPSLost;
import pl.renretra.mycar.events.EventLeaveArea;
import pl.renretra.mycar.events.EventNotOwnerRide;
import pl.renretra.mycar.events.EventOC;
import pl.renretra.mycar.events.EventSpeedExceeding;
import pl.renretra.mycar.events.EventSpeedExceeding20;
import pl.renretra.mycar.events.EventSpeedExceeding50;
import pl.renretra.mycar.events.EventTowing;
import pl.renretra.mycar.events.EventVoltageDrop;

public class ListAdapterEvents extends BaseAdapter {

	private Context mContext;

	/**
	 * The caller's list is stored by reference, so Sort reorders the caller's list as well.
	 */
	private ArrayList<Event> mData = null;

	/**
	 * Callback fired when a row's type icon is tapped, with that row's Event; the adapter leaves
	 * any change to IsAlarm to the callback.
	 */
	public interface OnAlarmSwitch
	{
		void Switched(Event notification);
	}
	
	private OnAlarmSwitch onSwitch;

	public void setOnSwitch(OnAlarmSwitch onSwitch) {
		this.onSwitch = onSwitch;
	}

	/**
	 * Sorting here makes positions follow type order from the first getView; data must be
	 * non-null, because Collections.sort throws on a null list.
	 */
	public ListAdapterEvents(Context ctx, ArrayList<Event> data) {
		this.mContext = ctx;
		this.mData = data;
		Sort();
	}

	/**
	 * Orders by Type.getValue() ascending, using Integer.compareTo rather than subtraction, so
	 * large values cannot overflow; Collections.sort is stable, so events of equal type keep their
	 * relative order.
	 */
	Comparator<Event> mEventTypeComparator =
			new Comparator<Event>() {
		@Override
		public int compare(Event first, Event second) {

			return (Integer.valueOf(first.Type.getValue())).compareTo(second.Type.getValue());
		}
	};

	@Override
	public int getCount() {
		return ( mData != null ) ? mData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Past the end, or with no list, this returns null instead of throwing.
		return ( mData != null && mData.size() > position ) ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {

		Event notification = (Event) getItem(position);
		// A position with no event gets id 0.
		return ( notification != null ) ? notification.IdEvent : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.listview_item_notice, parent, false);

	        // Row height comes from DisplayDimens and is set only when a row is first inflated;
	        // recycled rows keep it.
	        convertView.getLayoutParams().height = DisplayDimens.DimenType.ListviewItemHeight.Value;
			// The row has no click handler of its own; taps are handled by the edit button and
			// type icon listeners attached on every bind.
			convertView.setOnClickListener(null);

			holder = new ViewHolder();

			holder.Name = (TextView) convertView.findViewById(R.id.label_notification_name);
			holder.Desc = (TextView) convertView.findViewById(R.id.label_noyification_desc);
			holder.Type = (ImageView) convertView.findViewById(R.id.type_checkbox);
			holder.Type.getLayoutParams().height = DisplayDimens.DimenType.ListviewItemImageH.Value;
			holder.Edit = convertView.findViewById(R.id.edit_btn);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// Reads mData directly rather than through getItem, so position must be within the list.
		final Event notification = mData.get(position);
		holder.Name.setText(notification.GetEventName());
		// Visibility is set in both branches because a recycled row may have been hidden by an
		// earlier event with no description.
		if(notification.GetEventDesc()!=null)
		{
			holder.Desc.setVisibility(View.VISIBLE);
			holder.Desc.setText(notification.GetEventDesc());
		}
		else
		{
			holder.Desc.setVisibility(View.GONE);
		}
		// The listener is replaced on every bind so a recycled row captures this row's Event, not
		// the one it showed before.
		holder.Edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DiagnosticActivity.Klik("0902");
				v.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_animation));
				
				// Each Event supplies its own edit fragment; the cast below requires mContext to
				// be a MainActivity.
				Fragment newFragment = notification.GetEditFragment();

				((MainActivity)mContext).ReplaceFragment(newFragment, true, true);
			}
		});
		holder.Type.setImageResource(( notification.IsAlarm ) ? R.drawable.checkbox_alarm : R.drawable.checkbox_notification);
		holder.Type.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// onSwitch must have been set through setOnSwitch, because it is called here
				// without a check.
				onSwitch.Switched(notification);
			}
		});

		return convertView;
	}

	class ViewHolder {

		TextView Name;
		TextView Desc;
		ImageView Type;
		View Edit;
	}
	
	
	/**
	 * Builds a chooser keyed by index into event_types. Each event in mData whose type is one of
	 * eight single-use types removes that type's index, so such a type can be added only once,
	 * while indices 2, 3, 4, 5 and 7 are always offered. The chosen index is mapped to a new empty
	 * event and its fragment.
	 */
	public void ShowAvailableEventsListDialog() {
		
	   AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	   final Integer[] keys;
	   Hashtable<Integer, String> available_types = new Hashtable<Integer, String>();

	   String[] event_types = mContext.getResources().getStringArray(R.array.event_types);
	   
	   // Keys are indexes into the event_types array
	   for(int i = 0; i < event_types.length; i++){
		   available_types.put(i, event_types[i]);
	   }
	   
	   Iterator<Event> it = mData.iterator();
	   while(it.hasNext()){
		   
		   Event ev = it.next();
		   // Each type removes a fixed index, for example a VoltageDrop event removes key 9, so
		   // "9" cannot be picked again; removing an already missing key does nothing.
		   if(ev.Type == Event.EventType.OC) 		
			   available_types.remove(0);
		   else if(ev.Type == Event.EventType.CarInspection) 	
			   available_types.remove(1);
		   else if(ev.Type == Event.EventType.SpeedExceeding)  	
			   available_types.remove(6);
		   else if(ev.Type == Event.EventType.VoltageDrop)  		
			   available_types.remove(9);
		   else if(ev.Type == Event.EventType.HighTemperature)  	
			   available_types.remove(8);
		   else if(ev.Type == Event.EventType.DeviceDisconnected)  	
			   available_types.remove(10);
		   else if(ev.Type == Event.EventType.GPSLost)  		
			   available_types.remove(11);
		   else if(ev.Type == Event.EventType.VehicleTowing)  	
			   available_types.remove(12);
	   }
	   
	   // keySet and values are read from the same unchanged Hashtable, so keys[which] belongs to
	   // the label at position which; that order need not follow index order.
	   keys = available_types.keySet().toArray(new Integer[available_types.keySet().size()]);

	   builder.setTitle(R.string.text_choose_notification_type)
	          .setItems(available_types.values().toArray(new String[available_types.values().size()]), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Translates the tapped row back to its event_types index; each case creates a
					// fresh event and hands it to the matching fragment.
					switch (keys[which]) {

					case 0:
						((MainActivity)mContext).ReplaceFragment(new EventFragmentOC(new EventOC()), true, true);
						break;
						
					case 1:
						((MainActivity)mContext).ReplaceFragment(new EventFragmentCarInspection(new EventCarInspection()), true, true);
						break;
						
					case 2:
						((MainActivity)mContext).ReplaceFragment(new EventFragmentNotOwnerRide(new EventNotOwnerRide()), true, true);
						break;
						
					case 3:
						((MainActivity)mContext).ReplaceFragment(new EventFragmentLeaveArea(new EventLeaveArea()), true, true);
						break;

					case 4:
						((MainActivity)mContext).ReplaceFragment(new EventFragmentSpeedsExceeding20(new EventSpeedExceeding20()), true, true);
						break;
						
					case 5:
						((MainActivity)mContext).ReplaceFragment(new EventFragmentSpeedsExceeding50(new EventSpeedExceeding50()), true, true);
						break;
						
					case 6:
						((MainActivity)mContext).ReplaceFragment(new EventFragmentSpeedExceeding(new EventSpeedExceeding()), true, true);
						break;

					case 7:
						((MainActivity)mContext).ReplaceFragment(new EventFragmentEnterArea(new EventEnterArea()), true, true);
						break;
						
					case 8:
						((MainActivity)mContext).ReplaceFragment(new EventFragmentFluidTemp(new EventFluidTemp()), true, true);
						break;
						
					case 9:
						((MainActivity)mContext).ReplaceFragment(new EventFragmentVoltageDrop(new EventVoltageDrop()), true, true);
						break;

					case 10:
						((MainActivity)mContext).ReplaceFragment(new EventFragmentDisconnected(new EventDisconnected()), true, true);
						break;
						
					case 11:
						((MainActivity)mContext).ReplaceFragment(new EventFragmentGPSLost(new EventGPSLost()), true, true);
						break;
						
					case 12:
						((MainActivity)mContext).ReplaceFragment(new EventFragmentTowing(new EventTowing()), true, true);
						break;
					}
				}
			});
	   
	   builder.create();
	   builder.show();
	}

	/**
	 * Reorders mData in place without calling notifyDataSetChanged, so the caller must do that if
	 * rows are already shown.
	 */
	public void Sort()
	{
		Collections.sort(mData, mEventTypeComparator);
	}
}
