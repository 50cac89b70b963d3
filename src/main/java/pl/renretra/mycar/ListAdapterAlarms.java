/*
 * Binds a list of alarm or notification records to rows showing a map thumbnail, the person's
 * avatar and the alarm's texts, and marks an alarm read when its row is tapped. The constructor
 * keeps the Alarms container, and getCount, getItem and getView all read its Objects list. The
 * type given at construction selects the map cache, the read-state store and the click codes
 * logged. getView fills each row from caches through DataRequest and installs click listeners that
 * open person or alarm details in MainActivity. An optional OnRead callback fires when an alarm
 * first becomes read through a row tap.
 */
package pl.renretra.mycar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.objects.Alarm;
import pl.renretra.mycar.objects.Alarms;
import pl.renretra.mycar.objects.Person;

public class ListAdapterAlarms extends BaseAdapter
{
	/**
	 * Holds a row's child views so a recycled row skips findViewById; getView stores it as the
	 * row's tag.
	 */
	class ViewHolder 
	{
		ImageView Area;
		ImageView Avatar;
		ImageView AreaFrame;
		ImageView AvatarFrame;
		ProgressBar Progress;
		TextView Name;
		TextView Desc;
	}

	private Context mContext;
	private Alarms Alarms=null;
	public ArrayList<Integer> MissingMapslist;	
	private ArrayList<Alarm> AlarmsWithNoMap;
	private DataRequest.ENotificatonsType Type;
	
	/**
	 * data must not be null, since its Objects list is walked here; type is kept for every later
	 * cache lookup and click code.
	 */
	public ListAdapterAlarms(Context ctx, Alarms data, DataRequest.ENotificatonsType type)
	{
		mContext = ctx;
		Alarms = data;
		MissingMapslist = new  ArrayList<Integer>();
		AlarmsWithNoMap = new ArrayList<Alarm>();
		for (Alarm alarm : Alarms.Objects)
			AlarmsWithNoMap.add(alarm);		
		Type = type;
	}
	
	private OnRead onRead;
	public void setOnRead(OnRead onRead)
	{
		this.onRead = onRead;
	}
	
	@Override
	public int getCount() 
	{
		return Alarms != null ? Alarms.Objects.size() : 0;
	}

	@Override
	public Object getItem(int position) 
	{
		return Alarms != null && Alarms.Objects.size() > position ? Alarms.Objects.get(position) : null;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		if (convertView == null)
		{
			// Only newly inflated rows get their sizes from DisplayDimens; recycled rows keep the
			// sizes set here.
			convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview_item_alarms, parent, false);
			convertView.getLayoutParams().height = DisplayDimens.DimenType.ListviewItemHeight.Value;
			convertView.findViewById(R.id.area_layout).getLayoutParams().width = DisplayDimens.DimenType.ListviewItemImageW.Value;
			convertView.findViewById(R.id.area_layout).getLayoutParams().height = DisplayDimens.DimenType.ListviewItemImageH.Value;
			convertView.findViewById(R.id.avatar_layout).getLayoutParams().width = DisplayDimens.DimenType.ListviewItemImageH.Value;
			convertView.findViewById(R.id.avatar_layout).getLayoutParams().height = DisplayDimens.DimenType.ListviewItemImageH.Value;
			// The loader spinner is half the image height in each direction.
			convertView.findViewById(R.id.progress_map_loader).getLayoutParams().width = DisplayDimens.DimenType.ListviewItemImageH.Value / 2;
			convertView.findViewById(R.id.progress_map_loader).getLayoutParams().height = DisplayDimens.DimenType.ListviewItemImageH.Value / 2;
			
			holder = new ViewHolder();
			holder.Area = (ImageView)convertView.findViewById(R.id.area_image);
			holder.Avatar = (ImageView)convertView.findViewById(R.id.avatar_image);
			holder.AreaFrame = (ImageView)convertView.findViewById(R.id.area_frame);
			holder.AvatarFrame = (ImageView)convertView.findViewById(R.id.avatar_frame);
			holder.Progress = (ProgressBar)convertView.findViewById(R.id.progress_map_loader);
			holder.Name = (TextView)convertView.findViewById(R.id.label_alarm_name);
			holder.Desc = (TextView)convertView.findViewById(R.id.label_alarm_desc);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		// A recycled row may have hidden the spinner for an earlier alarm, so it is shown again
		// and hidden only once an image is in place.
		holder.Progress.setVisibility(View.VISIBLE);
		final Alarm alarm = Alarms.Objects.get(position);		
		
		// 361000000 marks an alarm without a known position
		if (alarm.Latitude == 361000000 || alarm.Longitude == 361000000)
		{
			holder.Area.setImageResource(R.drawable.default_map);
			holder.Progress.setVisibility(View.GONE);
		}
		else
		{
			// A map already cached for this alarm and type is shown at once; otherwise the image
			// is cleared so a recycled row does not show another alarm's map, and the spinner
			// stays visible.
			Bitmap map = DataRequest.CheckMap(alarm, Type);
			if (map != null)
			{
				holder.Area.setImageBitmap(map);
				holder.Progress.setVisibility(View.GONE);
			}
			else
				holder.Area.setImageBitmap(null);
		}
		DataRequest dr = DataRequest.GetPersonFromCache(alarm.IdPerson, alarm.RFID);
		final Person person = (Person)dr.GetResult();
		if (person != null)
		{
			// Avatar choice, e.g. ID -1 with RFID 5 gives the MAC avatar, ID 0 with RFID 0 the
			// default avatar, and ID 7 the person's picture, or the default when none is loaded.
			if (person.ID <= 0 && person.RFID > 0)
				holder.Avatar.setImageResource(R.drawable.default_avatar_mac);
			else
			if (person.ID == 0)
				holder.Avatar.setImageResource(R.drawable.default_avatar);
			else
			{
			    Bitmap avatarImage = person.GetPicture();
			    if (avatarImage != null)
			    	holder.Avatar.setImageBitmap(avatarImage);
			    else
			    	holder.Avatar.setImageResource(R.drawable.default_avatar);				    	
			}	
			
			// mContext must be a MainActivity, because the click casts it to open the person's
			// details; the logged code depends on Type.
			holder.Avatar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{		
					DiagnosticActivity.Klik(Type == DataRequest.ENotificatonsType.Alarm ? "0102" : "0202");
					((MainActivity)mContext).ReplaceFragment(new PersonFragmentDetails(person), true, false);
				}
			});		
		}
		else
		{
			holder.Avatar.setImageResource(R.drawable.default_avatar);
			// Clearing the listener keeps a recycled row from opening the previous alarm's person.
			holder.Avatar.setOnClickListener(null);
		}
		// Both branches set the background and both frames, so a recycled row never keeps another
		// alarm's read styling.
		if (!alarm.Readed)
		{
			convertView.setBackgroundResource(R.color.to_read);
			holder.AvatarFrame.setImageResource(R.drawable.avatar_border_selected);
			holder.AreaFrame.setImageResource(R.drawable.area_border_selected);
		}
		else
		{
			convertView.setBackgroundResource(R.color.background);
			holder.AvatarFrame.setImageResource(R.drawable.avatar_border);
			holder.AreaFrame.setImageResource(R.drawable.area_border);
		}
		final ViewHolder holderRef = holder;
		// A tap flags an unread alarm read in memory and through DataRequest, and restyles the row
		// directly because no notifyDataSetChanged follows; the details fragment opens either way.
		convertView.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v) 
			{
				DiagnosticActivity.Klik(Type == DataRequest.ENotificatonsType.Alarm ? "0101" : "0201");
				if (!alarm.Readed)
				{
					// onRead fires only on the first tap of an unread alarm, since Readed is set
					// right after.
					if (onRead != null)
						onRead.Readed();
					alarm.Readed = true;
					DataRequest.SetAlarmReaded(alarm.ID, Type);
					v.setBackgroundResource(R.color.background);
					holderRef.AvatarFrame.setImageResource(R.drawable.avatar_border);
					holderRef.AreaFrame.setImageResource(R.drawable.area_border);
				}
				((MainActivity)mContext).ReplaceFragment(new FragmentAlarmDetails(alarm, Type), true, false);
			}
		});
	    // Both labels are filled only when the alarm has a type.
	    if (alarm.Type != null)
	    {
			holder.Name.setText(alarm.Type.getDesc());
			holder.Desc.setText(alarm.GetDesc());
	    }
		
		return convertView;
	}
	
	/**
	 * True when MissingMapslist lists no position; IsMapMissing checks one position against the
	 * same list.
	 */
	public boolean AllMapsLoaded()
	{
		return MissingMapslist.isEmpty();
	}

	public boolean IsMapMissing(int position)
	{
		return MissingMapslist.contains(position);		
	}

	/**
	 * Callback set through setOnRead, called with no arguments when a row's alarm goes from unread
	 * to read.
	 */
	public interface OnRead
	{
		void Readed();
	}
}
