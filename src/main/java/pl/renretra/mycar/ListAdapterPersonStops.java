/*
 * Feeds a list view with a person's stop points. Each row shows a map bitmap, the area name or
 * address, a description and the stop duration. getView fills recycled rows through a ViewHolder
 * and looks up a missing area in the cache, storing a hit on the stop. Its click handler opens the
 * area details when the area is cached and the stop edit screen otherwise, calling the optional
 * OnStopClick first. The four Sort methods reorder the shared list in place, record the order in
 * SortedBy and refresh the view.
 */
package pl.renretra.mycar;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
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
import java.util.Locale;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.objects.Area;
import pl.renretra.mycar.objects.StopPoint;

public class ListAdapterPersonStops extends BaseAdapter {

	/**
	 * Codes stored in SortedBy: name orders are 0 and 1, date orders 10 and 11, and each inverse
	 * order is one higher than its forward order.
	 */
	public static final int SORTED_BY_NAME = 0;
	public static final int SORTED_INV_BY_NAME = 1;
	public static final int SORTED_BY_DATE = 10;
	public static final int SORTED_INV_BY_DATE = 11;
	private Context mContext;
	/**
	 * Held by reference, so the Sort methods reorder the caller's list as well.
	 */
	private ArrayList<StopPoint> StopList;
	private OnStopClick onStopClick;

	class ViewHolder {
		TextView Name;
		TextView Desc;
		View ShowInfo;
		ImageView Area;
		TextView Time;
	}

	public void setOnStopClick(OnStopClick onStopClick) {
		this.onStopClick = onStopClick;
	}

	/**
	 * Fired on a row click just before the adapter replaces the fragment.
	 */
	public interface OnStopClick {
		public void onStopClick();
	}

	public ListAdapterPersonStops(Context ctx, ArrayList<StopPoint> stopList) {
		mContext = ctx;
		StopList = stopList;

	}

	public int getCount() {
		// A null list and an empty list both give 0.
		return (StopList != null && StopList.size() > 0) ? StopList.size() : 0;
	}

	/**
	 * Positions past the end give null instead of throwing.
	 */
	public Object getItem(int position) {
		return (StopList != null && StopList.size() > position) ? StopList
				.get(position) : null;
	}

	/**
	 * Always 0, so rows carry no stable ids.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Inflation and sizing happen only for new rows; recycled rows get their holder back from
		// the view tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listview_item_area, parent,
					false);
			// Row height and image box size come from DisplayDimens values, overriding the
			// layout's own sizes.
			convertView.getLayoutParams().height = DisplayDimens.DimenType.ListviewItemHeight.Value;
			convertView
					.findViewById(R.id.area_layout)
					.getLayoutParams().width = DisplayDimens.DimenType.ListviewItemImageW.Value;
			convertView
					.findViewById(R.id.area_layout)
					.getLayoutParams().height = DisplayDimens.DimenType.ListviewItemImageH.Value;
			// Clears any listener; a fresh one bound to this row's stop is set further down on
			// every bind.
			convertView.setOnClickListener(null);

			holder = new ViewHolder();
			holder.ShowInfo = convertView.findViewById(R.id.imageView1);
			// The info icon is hidden and the third text line, used for the stop time, is forced
			// visible.
			holder.ShowInfo.setVisibility(View.GONE);
			holder.Area = (ImageView) convertView
					.findViewById(R.id.area_image);
			holder.Name = (TextView) convertView
					.findViewById(R.id.listview_item_area_line1);
			holder.Name.setSingleLine(true);
			holder.Name.setEllipsize(TextUtils.TruncateAt.END);
			holder.Desc = (TextView) convertView
					.findViewById(R.id.listview_item_area_line2);
			holder.Time = (TextView) convertView
					.findViewById(R.id.listview_item_area_line3);
			holder.Time.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Cleared first so a recycled row never shows the previous stop's map while this one is
		// bound.
		holder.Area.setImageBitmap(null);
		final StopPoint stopPoint = StopList.get(position);
		Bitmap map = stopPoint.GetMap();
		if (map != null)
			holder.Area.setImageBitmap(map);
		else
			holder.Area.setImageBitmap(null);
		// Name source in order: the attached Area, then a cache lookup by IdArea, then the stop's
		// address. A cache hit is stored on the stop, so later binds and the name comparators use
		// the area name.
		if (stopPoint.Area != null)

			holder.Name.setText(stopPoint.Area.Name);
		else {
			DataRequest dr = DataRequest.GetAreaFromCache(stopPoint.IdArea);

			Area area = (Area) dr.GetResult();
			if (area != null) {
				stopPoint.Area = area;
				holder.Name.setText(area.Name);
			} else
				holder.Name.setText(stopPoint.Address);
		}
		holder.Desc.setText(stopPoint.GetDesc());
		holder.Time.setText(TimerFormatter(stopPoint.StopTime));
		// Re-set on every bind so a recycled row opens the stop now shown in it, not the one it
		// showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DiagnosticActivity.Klik("3205");
				v.startAnimation(AnimationUtils.loadAnimation(mContext,
						R.anim.click_animation));

				// The cache is checked again at click time. A found area opens
				// AreaFragmentDetails, otherwise AreaFragmentInfoEdit for the stop. The context
				// must be a MainActivity for the cast.
				DataRequest dr = DataRequest.GetAreaFromCache(stopPoint.IdArea);
				Area area = (Area) dr.GetResult();
				if (area != null) {
					if (onStopClick != null)
						onStopClick.onStopClick();
					((MainActivity) mContext).ReplaceFragment(
							new AreaFragmentDetails(area), true, false);
				} else {
					if (onStopClick != null)
						onStopClick.onStopClick();
					((MainActivity) mContext).ReplaceFragment(
							new AreaFragmentInfoEdit(stopPoint), true, false);
				}

			}
		});

		return convertView;
	}

	/**
	 * Splits a count of seconds into hours, minutes and seconds for the string resource pattern.
	 * Example: 3725 gives 1, 2 and 5.
	 */
	private String TimerFormatter(int time) {
		int hh = time / 3600;
		int mm = time % 3600 / 60;
		int ss = time % 3600 % 60;
		return String.format(Locale.getDefault(),
				mContext.getString(R.string.text_stop_time_pattern), hh, mm,
				ss);
	}

	/**
	 * Last applied sort code, set only by the Sort methods; as an int field it starts at 0, the
	 * SORTED_BY_NAME value.
	 */
	public int SortedBy;

	/**
	 * Case-insensitive ascending by the same name the row shows, but without the cache lookup, so
	 * a stop with no Area sorts by its address.
	 */
	Comparator<StopPoint> mAreaNameComparator = new Comparator<StopPoint>() {
		@Override
		public int compare(StopPoint stop1, StopPoint stop2) {
			String s1, s2;
			s1 = stop1.Area == null ? stop1.Address : stop1.Area.Name;
			s2 = stop2.Area == null ? stop2.Address : stop2.Area.Name;
			return s1.compareToIgnoreCase(s2);
		}
	};

	/**
	 * Ascending by RouteStop; equal values compare as 0.
	 */
	Comparator<StopPoint> mStopDateComparator = new Comparator<StopPoint>() {
		@Override
		public int compare(StopPoint stop1, StopPoint stop2) {
			return stop1.RouteStop > stop2.RouteStop ? 1
					: stop1.RouteStop < stop2.RouteStop ? -1 : 0;
		}
	};

	/**
	 * Operands swapped relative to the name comparator, giving descending order.
	 */
	Comparator<StopPoint> mAreaNameInvComparator = new Comparator<StopPoint>() {
		@Override
		public int compare(StopPoint stop1, StopPoint stop2) {
			String s1, s2;
			s1 = stop1.Area == null ? stop1.Address : stop1.Area.Name;
			s2 = stop2.Area == null ? stop2.Address : stop2.Area.Name;
			return s2.compareToIgnoreCase(s1);
		}
	};

	/**
	 * Operands swapped relative to the date comparator, giving latest RouteStop first.
	 */
	Comparator<StopPoint> mStopDateInvComparator = new Comparator<StopPoint>() {
		@Override
		public int compare(StopPoint stop1, StopPoint stop2) {
			return stop2.RouteStop > stop1.RouteStop ? 1
					: stop2.RouteStop < stop1.RouteStop ? -1 : 0;
		}
	};

	/**
	 * Collections.sort is stable, so ties keep their previous order; notifyDataSetChanged then
	 * redraws the rows.
	 */
	public void SortByAreaName() {
		Collections.sort(StopList, mAreaNameComparator);
		SortedBy = SORTED_BY_NAME;
		notifyDataSetChanged();
	}

	public void SortByStopDate() {
		Collections.sort(StopList, mStopDateComparator);
		SortedBy = SORTED_BY_DATE;
		notifyDataSetChanged();
	}

	public void SortInvByAreaName() {
		Collections.sort(StopList, mAreaNameInvComparator);
		SortedBy = SORTED_INV_BY_NAME;
		notifyDataSetChanged();
	}

	public void SortInvByStopDate() {
		Collections.sort(StopList, mStopDateInvComparator);
		SortedBy = SORTED_INV_BY_DATE;
		notifyDataSetChanged();
	}
}
