/*
 * Lists areas with name, address and map image, and narrows them by a name search through
 * Android's Filter. mData holds the full list and mFilteredData the rows shown. getCount, getItem
 * and getView read only mFilteredData, which starts as the same list and is replaced whenever a
 * filter result is published. Row taps hand the bound Area to the optional OnAreaInfoClick
 * callback, and two sort methods reorder mData by name or by the newest stop in each area.
 */
package pl.renretra.mycar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.objects.Area;
import pl.renretra.mycar.objects.StopPoint;

public class ListAdapterAreas extends BaseAdapter implements Filterable
{

	static class ViewHolder 
	{
		View ShowInfo;
		TextView Name;
		TextView Address;
		ImageView Map;
	}

	private Context mContext;
	private ArrayList<Area> mData;
	/**
	 * The rows displayed; refers to mData itself until a non-empty filter publishes a separate
	 * list.
	 */
	protected ArrayList<Area> mFilteredData;
	
	private OnAreaInfoClick onAreaInfoClick;
	
	public void setOnAreaInfoClick(OnAreaInfoClick onAreaInfoClick)
	{
		this.onAreaInfoClick = onAreaInfoClick;
	}
	
	public ListAdapterAreas(Context ctx, ArrayList<Area> data)
	{
		mContext = ctx;
		mData = data;
		mFilteredData = mData;
	}

	@Override
	public int getCount() 
	{
		return mFilteredData != null ? mFilteredData.size() : 0;
	}

	@Override
	public Area getItem(int position) 
	{
		return mFilteredData != null && mFilteredData.size() > position ? mFilteredData.get(position) : null;
	}

	/**
	 * Uses the area's IdArea as the row id, or 0 past the end of the list.
	 */
	@Override
	public long getItemId(int position) 
	{	
		Area area = getItem(position);
		return area != null ? area.IdArea : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview_item_area, parent, false);
			convertView.getLayoutParams().height = DisplayDimens.DimenType.ListviewItemHeight.Value;
			convertView.findViewById(R.id.area_layout).getLayoutParams().width = DisplayDimens.DimenType.ListviewItemImageW.Value;
			convertView.findViewById(R.id.area_layout).getLayoutParams().height = DisplayDimens.DimenType.ListviewItemImageH.Value;
			convertView.setOnClickListener(null);
			holder = new ViewHolder();
			holder.ShowInfo = convertView.findViewById(R.id.imageView1);
			holder.Name = (TextView)convertView.findViewById(R.id.listview_item_area_line1);
			holder.Address = (TextView)convertView.findViewById(R.id.listview_item_area_line2);
			holder.Map = (ImageView)convertView.findViewById(R.id.area_image);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		
		final Area area = mFilteredData.get(position);
		holder.Name.setText(area.Name);
		holder.Address.setText(area.GetAddress());
		// Falls back to the default map image when the area has no map, which also replaces a
		// recycled row's old bitmap.
		Bitmap map = area.GetMap();
		if (map != null)
			holder.Map.setImageBitmap(map);
		else
			holder.Map.setImageResource(R.drawable.default_map);		

		// A new listener is set on every bind, so a recycled row reports the area it now shows.
		convertView.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v) 
			{
				if (onAreaInfoClick != null)
					onAreaInfoClick.onInfoClick(area);
			}
		});
		return convertView;
	}

	@Override
	public Filter getFilter() 
	{
		// performFiltering runs on a worker thread and publishResults on the UI thread, so
		// mFilteredData is swapped on the UI thread just before the refresh.
		Filter filter = new Filter()
		{
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) 
			{
				mFilteredData = (ArrayList<Area>) results.values;
				notifyDataSetChanged(); 
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) 
			{
				FilterResults results = new FilterResults();
				ArrayList<Area> FilteredList = new ArrayList<Area>();
				// A null or empty constraint publishes mData itself, restoring the full list so
				// later sorts show up again.
				if (constraint == null || constraint.length() == 0) 
				{
					results.values = mData;
					results.count = mData.size();
				}
				else 
				{
					for (int i = 0; i < mData.size(); i++) 
					{
						Area area = mData.get(i);

						// Case-insensitive substring match on the name in the default locale; e.g.
						// "park" matches an area named "Car Park North".
						if ((area.Name.toLowerCase(Locale.getDefault()))
								.contains(constraint.toString().toLowerCase(Locale.getDefault()))) 
						{
							FilteredList.add(area);
						}
					}

					results.values = FilteredList;
					results.count = FilteredList.size();
				}
				return results;
			}

		};
		return filter;
	}

	Comparator<Area> mAreaNameComparator = new Comparator<Area>()
	{
	    public int compare(Area area1, Area area2)
	    {
	        return area1.Name.toLowerCase().compareTo(area2.Name.toLowerCase());
	    }
	};
	
	/**
	 * Newest last visit first: the arguments to Integer.compare are swapped, so an area last
	 * visited at 500 sorts before one at 200, and areas with no stops (0) go last.
	 */
	Comparator<Area> mStopLastVisitComparator = new Comparator<Area>()
	{		    
	    public int compare(Area area1, Area area2)
	    {
	    	return Integer.compare(LastVisit(area2), LastVisit(area1));
	    }		    
	};

	/** The time of the newest stop in the area (from the cache, which holds the stops), 0 for none. */
	private static int LastVisit(Area area)
	{
		int last = 0;
		// Each call looks the area up in the cache again, so every comparison during a sort does
		// two lookups.
		for (StopPoint sp : ((Area) DataRequest.GetAreaFromCache(area.IdArea).GetResult()).AreaStopList)
			last = Math.max(last, sp.RouteStop);
		return last;
	}
	/**
	 * Sorting reorders mData; shown rows follow only while mFilteredData is that same list, and an
	 * empty list is left untouched.
	 */
	public void SortByAreaName()
	{
		if (mData != null && mData.size() > 0)
		{
			Collections.sort(mData, mAreaNameComparator);
			notifyDataSetChanged();
		}
	}
	
	public void SortByLastVisitDate()
	{
		if (mData != null && mData.size() > 0)
		{
			Collections.sort(mData, mStopLastVisitComparator);
			notifyDataSetChanged();
		}
	}
	/**
	 * Callback set through setOnAreaInfoClick, given the tapped row's Area.
	 */
	public interface OnAreaInfoClick
	{
		void onInfoClick(Area area); 
	}
}
