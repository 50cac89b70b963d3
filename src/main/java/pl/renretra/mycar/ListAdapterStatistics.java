/*
 * Shows per-person statistics for one period, each row with two labelled progress bars and an
 * avatar. StatsType chooses the bars. Exceeding shows over-20 and over-50 counts, and any other
 * type shows route count and route length, each scaled against the period's maximum. The Stats
 * list inside the period is sorted in place at construction and on every notifyDataSetChanged, so
 * SetPeriod and outside refreshes reorder before drawing. Avatars come from the person cache, and
 * a found person's avatar opens that person's details.
 */
package pl.renretra.mycar;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.objects.PeriodUserStat;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.PersonsList;
import pl.renretra.mycar.objects.UserStat;

public class ListAdapterStatistics extends BaseAdapter {

	private Context mContext;
	private PeriodUserStat mData;
	private PersonsList Persons;
	/**
	 * Read by getView for labels and values, by Sort for the order and by the avatar click
	 * handler.
	 */
	FragmentStatistics.StatsType Type; 
	public ListAdapterStatistics(Context ctx, PeriodUserStat data, FragmentStatistics.StatsType type) {
		
		
		mContext = ctx;
		mData = data;
		
		Type=type;
		// Type is assigned before this call because Sort switches on it.
		Sort();
	}

	class ViewHolder {
		
		TextView RedStatCountLabel;
		TextView GreenstatCountLabel;
		TextView RedStatName;
		TextView GreenStatName;
		ProgressBar RedProgressBar;
		ProgressBar GreenProgressBar;
		ImageView Avatar;
	}

 

	
	@Override
	public int getCount() {
		// A null period gives 0 rows.
		return (mData != null) ? mData.Stats.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (mData != null && mData.Stats.size() > position) ? mData.Stats
				.get(position) : null;
	}

	/**
	 * Always 0, so rows carry no stable ids.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.listview_item_statistics, parent, false);

			// Row sizes come from the screen height: the row gets 1/8 and the square avatar box
			// 1/9. Example: 1920 px gives a 240 px row and a 213 px avatar. The context must be a
			// MainActivity.
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((MainActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			 
			convertView
					.getLayoutParams().height = displaymetrics.heightPixels / 8;
			convertView
					.findViewById(R.id.avatar_layout)
					.getLayoutParams().width = displaymetrics.heightPixels / 9;
			
			convertView
					.findViewById(R.id.avatar_layout)
					.getLayoutParams().height = displaymetrics.heightPixels / 9;
			
			convertView.setOnClickListener(null);
			mViewHolder = new ViewHolder();
			mViewHolder.RedStatCountLabel = (TextView) convertView
					.findViewById(R.id.listview_item_stat_red_progress);
			mViewHolder.GreenstatCountLabel = (TextView) convertView
					.findViewById(R.id.listview_item_stat_green_progress);
			mViewHolder.RedStatName = (TextView) convertView
					.findViewById(R.id.listview_item_stat_red_label);
			mViewHolder.GreenStatName = (TextView) convertView
					.findViewById(R.id.listview_item_stat_green_label);
			
			mViewHolder.RedProgressBar = (ProgressBar) convertView.findViewById(R.id.progressbar_red);
			               
			mViewHolder.GreenProgressBar = (ProgressBar) convertView.findViewById(R.id.progressbar_green);
			          
			mViewHolder.Avatar = (ImageView) convertView
					.findViewById(R.id.avatar_image);
			// Labels are set only when a row is inflated; recycled rows keep the labels chosen at
			// that time.
			if (Type== FragmentStatistics.StatsType.Exceeding)
			{	mViewHolder.GreenStatName.setText("> 20 km/h");
				mViewHolder.RedStatName.setText("> 50 km/h");
			}
			else
			{	mViewHolder.RedStatName.setText(R.string.text_stat_routes);
				mViewHolder.GreenStatName.setText(R.string.text_stat_kilometers);
			}
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		final UserStat stat = mData.Stats.get(position);
		// Bars are scaled against the period maxima, so the leader fills its bar. Example:
		// MaxRoutes 40 and RouteCount 10 fill a quarter of the red bar.
		if (Type== FragmentStatistics.StatsType.Exceeding)
		{
			mViewHolder.GreenstatCountLabel.setText(String.valueOf(stat.OverTwentyLimit));
			mViewHolder.GreenProgressBar.setMax(mData.MaxTwentyLimit);
			mViewHolder.GreenProgressBar.setProgress(stat.OverTwentyLimit);
			mViewHolder.RedStatCountLabel.setText(String.valueOf(stat.OverFiftyLimit));
			mViewHolder.RedProgressBar.setMax(mData.MaxFiftyLimit);
			mViewHolder.RedProgressBar.setProgress(stat.OverFiftyLimit);
		}
		else
		{
			mViewHolder.RedStatCountLabel.setText(String.valueOf(stat.RouteCount));
			mViewHolder.RedProgressBar.setMax(mData.MaxRoutes);
			mViewHolder.RedProgressBar.setProgress(stat.RouteCount);
			mViewHolder.GreenstatCountLabel.setText(String.valueOf(stat.RouteLength));
			mViewHolder.GreenProgressBar.setMax(mData.MaxLenght);
			mViewHolder.GreenProgressBar.setProgress(stat.RouteLength);
	    	
		}
		// Reset to the default before the cache lookup so a recycled row never keeps the previous
		// person's avatar.
		mViewHolder.Avatar.setImageBitmap(null);
		mViewHolder.Avatar.setImageResource(R.drawable.default_avatar);
		// Looked up by both IdPerson and RFID, so RFID-only entries can also be found.
		DataRequest dr = DataRequest.GetPersonFromCache(stat.IdPerson, stat.RFID);
	   final	Person person = (Person) dr.GetResult();
	   if (person!=null)
	   {
		 // RFID-only entries get the RFID default and ID 0 the plain default. Other IDs use their
		 // picture, falling back to the plain default.
		 if (person.ID<=0 && person.RFID>0)
            mViewHolder.Avatar.setImageResource(R.drawable.default_avatar_mac);
		 else if (person.ID==0)
			    mViewHolder.Avatar.setImageResource(R.drawable.default_avatar);
		   else
		 {
		Bitmap avatarImage = person.GetPicture();
		if (avatarImage != null)
			mViewHolder.Avatar.setImageBitmap(avatarImage);
		else
		    mViewHolder.Avatar.setImageResource(R.drawable.default_avatar);
		 }
		// Only the avatar is clickable, not the whole row; the code passed to Klik depends on
		// Type.
		mViewHolder.Avatar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DiagnosticActivity.Klik(Type== FragmentStatistics.StatsType.Exceeding? "2605" : "2505");
			
				((MainActivity) mContext).ReplaceFragment(
						new PersonFragmentDetails(person), true, false);
			}
		});
	   }
	   else
	   {
		    mViewHolder.Avatar.setImageResource(R.drawable.default_avatar);
		    // Without a person the listener is cleared so a recycled avatar cannot open the person
		    // it showed before.
		    mViewHolder.Avatar.setOnClickListener(null);
	   }
		return convertView;
	}
	
	/**
	 * Sorts before the base call so the redraw already sees the new order; any caller that
	 * refreshes the adapter also resorts.
	 */
	public void notifyDataSetChanged() 
	{
	Sort() ;
	super.notifyDataSetChanged();
	}
	Comparator<UserStat> mExceeding20Comparator = new Comparator<UserStat>() {
		@Override
		public int compare(UserStat stat1, UserStat stat2) {
			
			// stat2 comes first, so the order is descending: most over-20 events on top.
			return Integer.valueOf(stat2.OverTwentyLimit).compareTo(Integer.valueOf(stat1.OverTwentyLimit));
		}
	};

	/**
	 * Descending by RouteLength: the longest distance is on top.
	 */
	Comparator<UserStat> mKilometersComparator = new Comparator<UserStat>() {
		@Override
		public int compare(UserStat stat1, UserStat stat2) {
			return Integer.valueOf(stat2.RouteLength).compareTo(Integer.valueOf(stat1.RouteLength));
		}
	};
	
	/**
	 * Sorts in place without notifying; a caller outside Sort must refresh the view itself.
	 */
	public void SortByExceeding20() {
		Collections.sort(mData.Stats, mExceeding20Comparator);
		 
	}
	public void SortByKilometers() {
		Collections.sort(mData.Stats, mKilometersComparator);
		 
	}
	public void Sort() {
		 // Exceeding sorts by over-20 count and Exploitation by kilometers. Any other type keeps
		 // the incoming order. The fall-through into default only breaks. No period has nothing to sort.
		 if (mData == null) return;
		 switch (Type)
		 { case Exceeding: SortByExceeding20();
		 break;
		 case Exploitation: SortByKilometers();
		 default:
			 break;
		 }
		 
	}
	
	/**
	 * Replaces the period; the overridden notifyDataSetChanged sorts it and then redraws. A null
	 * period is handled: Sort returns early and getCount gives 0.
	 */
	public void SetPeriod(PeriodUserStat period) {
	mData=period;
	notifyDataSetChanged();
	

	 
}

}
