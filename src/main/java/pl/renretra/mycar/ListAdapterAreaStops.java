/*
 * Shows the stops recorded in an area as rows with the stopping person's avatar, a description and
 * the stop duration, and lets callers reorder them by person name or stop time. getView looks up
 * each stop's person in the cache through DataRequest and stores it on the StopPoint, where the
 * name comparators later read it. The four sort methods sort the list given to the constructor in
 * place, record the chosen SORTED_ constant in SortedBy and refresh the rows. A row with a known
 * person notifies the optional OnStopClick callback and then opens that person's details.
 */
package pl.renretra.mycar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.StopPoint;

public class ListAdapterAreaStops extends BaseAdapter
{

	class ViewHolder 
	{
		ImageView Avatar;
		TextView Name;
		TextView Desc;
		TextView Time;
		View ShowInfo;
	}

	/**
	 * Values stored in SortedBy to tell callers which of the four sorts ran last.
	 */
	public static final int SORTED_BY_NAME = 0;
	public static final int SORTED_INV_BY_NAME = 1;
	public static final int SORTED_BY_DATE = 10;
	public static final int SORTED_INV_BY_DATE = 11;
	
	private Context mContext;
	private ArrayList<StopPoint> StopList;
	
	public void setOnStopClick(OnStopClick onStopClick)
	{
		this.onStopClick = onStopClick;
	}
	
	/**
	 * stopList is kept by reference, not copied, so the sort methods reorder the caller's list
	 * too.
	 */
	public ListAdapterAreaStops(Context ctx, ArrayList<StopPoint> stopList)
	{
		mContext = ctx;
		StopList = stopList;
	}

	@Override
	public int getCount() 
	{
		return StopList != null && StopList.size() > 0 ? StopList.size() : 0;
	}

	@Override
	public Object getItem(int position) 
	{
		return StopList != null && StopList.size() > position ? StopList.get(position) : null;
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
			// The person row layout is reused: the info icon and name line are hidden, and the
			// third line shows the stop time.
			convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview_item_person, parent, false);
			convertView.getLayoutParams().height = DisplayDimens.DimenType.ListviewItemHeight.Value;
			convertView.findViewById(R.id.avatar_layout).getLayoutParams().width = DisplayDimens.DimenType.ListviewItemImageH.Value;
			convertView.findViewById(R.id.avatar_layout).getLayoutParams().height = DisplayDimens.DimenType.ListviewItemImageH.Value;
			convertView.setOnClickListener(null);
			holder = new ViewHolder();
			holder.ShowInfo = convertView.findViewById(R.id.imageView1);
			holder.ShowInfo.setVisibility(View.GONE);
			holder.Avatar = (ImageView)convertView.findViewById(R.id.avatar_image);
			holder.Name = (TextView)convertView.findViewById(R.id.listview_item_person_line1);
			holder.Name.setVisibility(View.GONE);
			holder.Desc = (TextView)convertView.findViewById(R.id.listview_item_person_line2);
			holder.Time = (TextView)convertView.findViewById(R.id.listview_item_person_line3);
			holder.Time.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		
		// The default avatar is set first, so a recycled row starts from a neutral picture before
		// the person lookup decides.
		holder.Avatar.setImageResource(R.drawable.default_avatar);
		final StopPoint stopPoint = StopList.get(position);
		holder.Desc.setText(stopPoint.GetDesc());
		holder.Time.setText(TimerFormatter(stopPoint.StopTime));

		DataRequest dr = DataRequest.GetPersonFromCache(stopPoint.IdPerson, stopPoint.RFID);
		final Person person = (Person)dr.GetResult();
		if (person != null)
		{
			// Storing the person on the stop is what the name comparators read; stops whose rows
			// were never bound keep Person null and compare as an empty name.
			stopPoint.Person = person;
			// Same avatar rule as the alarm list: no ID but an RFID gives the MAC avatar, ID 0 the
			// default, otherwise the picture or the default.
			if (person.ID <= 0 && person.RFID > 0)
				holder.Avatar.setImageResource(R.drawable.default_avatar_mac);
			else
			if (person.ID == 0 )
				holder.Avatar.setImageResource(R.drawable.default_avatar);
			else
			{
			    Bitmap avatarImage = person.GetPicture();
			    if (avatarImage != null)
			    	holder.Avatar.setImageBitmap(avatarImage);
			    else
			    	holder.Avatar.setImageResource(R.drawable.default_avatar);				    	
			}
			// mContext must be a MainActivity; the click calls OnStopClick first, then logs and
			// opens the person's details.
			convertView.setOnClickListener(new View.OnClickListener()
			{					
				@Override
				public void onClick(View v) 
				{
					if (onStopClick != null)
						onStopClick.onStopClick();
					DiagnosticActivity.Klik("2809");
					((MainActivity)mContext).ReplaceFragment(new PersonFragmentDetails(person), true, false);
				}
			});	
		}
		else
		{
			holder.Avatar.setImageResource(R.drawable.default_avatar);
			// Without a person the row listener is cleared, so a recycled row cannot open a
			// previous stop's person.
			convertView.setOnClickListener(null);
		}
		return convertView;
	}
	
	/**
	 * Splits a duration in seconds into hours, minutes and seconds for the localized pattern; e.g.
	 * 3725 gives 1, 2 and 5, and hours are not capped at 24.
	 */
	private String TimerFormatter(int time)	
	{
	    int hours = time /3600;
	    int minutes = (time % 3600) / 60;
	    int seconds = time % 3600 % 60;

	    return String.format(Locale.getDefault(), mContext.getString(R.string.text_stop_time_pattern), hours, minutes, seconds);
	}
	
	/**
	 * Case-insensitive ascending name order; a missing Person counts as an empty string, so such
	 * stops sort before every named one.
	 */
	Comparator<StopPoint> PersonNameComparator = new Comparator<StopPoint>()
	{
	    public int compare(StopPoint stop1, StopPoint stop2)	
	    {
	    	String s1 =  stop1.Person == null ? "" : stop1.Person.GetFullName();
	    	String s2 = stop2.Person == null ? "" : stop2.Person.GetFullName();
	        return s1.compareToIgnoreCase(s2);
	    }
	};
	
	/**
	 * Ascending by RouteStop using comparisons rather than subtraction, so large values cannot
	 * overflow.
	 */
	Comparator<StopPoint> StopDateComparator = new Comparator<StopPoint>()
	{		    
	    public int compare(StopPoint stop1, StopPoint stop2)	
	    {
	        return stop1.RouteStop > stop2.RouteStop ? 1 : stop1.RouteStop < stop2.RouteStop ? -1 : 0;
	    }		    
	};
	
	/**
	 * Same as PersonNameComparator with the operands swapped, giving descending order with unnamed
	 * stops last.
	 */
	Comparator<StopPoint> PersonNameInvComparator = new Comparator<StopPoint>()
	{
	    public int compare(StopPoint stop1, StopPoint stop2) { 
	    	String s1 =  stop1.Person == null ? "" : stop1.Person.GetFullName();
	    	String s2 = stop2.Person == null ? "" : stop2.Person.GetFullName();
	        return s2.compareToIgnoreCase(s1);
	    }
	};
	
	/**
	 * Descending by RouteStop, the mirror of StopDateComparator.
	 */
	Comparator<StopPoint> StopDateInvComparator = new Comparator<StopPoint>()
	{
    public int compare(StopPoint stop1, StopPoint stop2) { 
        return stop2.RouteStop > stop1.RouteStop ? 1 : stop2.RouteStop < stop1.RouteStop ? -1 : 0;  
    }
	};
	/**
	 * Last sort applied, one of the SORTED_ constants; it reads 0, the same as SORTED_BY_NAME,
	 * until a sort method runs.
	 */
	public int SortedBy;
	/**
	 * Each sort method reorders StopList in place and calls notifyDataSetChanged so visible rows
	 * are rebound in the new order.
	 */
	public void SortByPersonName()
	{
		Collections.sort(StopList, PersonNameComparator);
		SortedBy = SORTED_BY_NAME;
		notifyDataSetChanged();
	}
	public void SortByStopDate()
	{ Collections.sort(StopList, StopDateComparator);
		SortedBy = SORTED_BY_DATE;
		notifyDataSetChanged();
	}
	public void SortInvByPersonName()
	{Collections.sort(StopList, PersonNameInvComparator); 
		SortedBy = SORTED_INV_BY_NAME;
		notifyDataSetChanged();
	}
	public void SortInvByStopDate()
	{
		Collections.sort(StopList, StopDateInvComparator); 
		SortedBy = SORTED_INV_BY_DATE;
		notifyDataSetChanged();
	}
	private OnStopClick onStopClick;
	/**
	 * Callback set through setOnStopClick, called with no arguments before a row opens its person.
	 */
	public interface OnStopClick
	{
		void onStopClick(); 
	}
}
