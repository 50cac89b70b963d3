/*
 * Lists persons with an avatar, full name and phone line, and filters them by a case-insensitive
 * substring of the full name. mData keeps the complete list and mFilteredData the shown one.
 * getCount, getItem and getView read only the filtered list, which the Filter replaces before
 * notifying the view. The event-list constructor copies the input, skips entries with a
 * non-positive ID and a positive RFID, and appends an "all drivers" entry with ID -1. A row click
 * hands its person to the optional OnInfoClick.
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
import java.util.Locale;

import pl.renretra.mycar.objects.Person;

public class ListAdapterPersons extends BaseAdapter implements Filterable  {

	private Context mContext;
	private ArrayList<Person> mData;
	private ArrayList<Person> mFilteredData;
	private boolean IsEventList=false;
	
	/**
	 * No copy is made; the filtered list starts as the same object as the full list.
	 */
	public ListAdapterPersons(Context ctx, ArrayList<Person> data) {
		mContext = ctx;
		mData = data;
		mFilteredData= mData;
	}
	public ListAdapterPersons(Context ctx, ArrayList<Person> data, boolean eventList) {
		mContext = ctx;
		
		mData = new ArrayList<Person>();
		for (Person person : data) {
			// Same test that getView uses to pick the RFID-only avatar, so such entries never
			// reach an event list.
			if (person.ID<=0 && person.RFID>0)
				continue;
			
			mData.add(person);
		}
		
		// Appended last, with ID -1; getView gives it the group avatar and getItemId returns -1
		// for it.
		Person p= new Person();
		p.ID=-1;
		p.FirstName =mContext.getString(R.string.text_all_drivers);
		mData.add(p);
		
		mFilteredData= mData;
		IsEventList=true;
	}
	
	
	class ViewHolder {
		TextView Name;
		TextView Phone;
		View ShowInfo;
		ImageView Avatar;
	}

	public interface OnInfoClick {
		public void onInfoClick(Person person);
	}

	private OnInfoClick onInfoClick;

	public void setOnInfoClick(OnInfoClick onInfoClick) {
		this.onInfoClick = onInfoClick;
	}

	public int getCount() {
		return (mFilteredData != null) ? mFilteredData.size() : 0;
	}

	public Person getItem(int position) {
		return (mFilteredData != null && mFilteredData.size() > position) ? mFilteredData
				.get(position) : null;
	}

	/**
	 * Returns the person's ID, so -1 for the "all drivers" entry, and 0 for positions past the
	 * end.
	 */
	public long getItemId(int position) {
		Person person = getItem(position);
		return (person != null) ? person.ID : 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listview_item_person, parent, false);
			convertView
					.getLayoutParams().height = DisplayDimens.DimenType.ListviewItemHeight.Value;
			convertView
					.findViewById(R.id.avatar_layout)
					.getLayoutParams().width = DisplayDimens.DimenType.ListviewItemImageH.Value;
			
			convertView
					.findViewById(R.id.avatar_layout)
					.getLayoutParams().height = DisplayDimens.DimenType.ListviewItemImageH.Value;
			
			convertView.setOnClickListener(null);
			holder = new ListAdapterPersons.ViewHolder();
			holder.ShowInfo = convertView.findViewById(R.id.imageView1);
			holder.Name = (TextView) convertView
					.findViewById(R.id.listview_item_person_line1);
			holder.Phone = (TextView) convertView
					.findViewById(R.id.listview_item_person_line2);
			holder.Avatar = (ImageView) convertView
					.findViewById(R.id.avatar_image);
			convertView.setTag(holder);
		} else {
			holder = (ListAdapterPersons.ViewHolder) convertView.getTag();
		}

		// Read from the filtered list so the position matches what getCount reported.
		final Person person = mFilteredData.get(position);
		// Re-set on every bind so a recycled row reports the person now shown in it.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (onInfoClick != null)
					onInfoClick.onInfoClick(person);
			}
		});

		holder.Name.setText(person.GetFullName());

		// Avatar choice: RFID-only entries get the RFID default. Others use their picture, and
		// without one, a negative ID gets the group image and any other ID the plain default.
		// Example: the "all drivers" entry, ID -1 with no picture, shows the group image.
		if (person.ID<=0 && person.RFID>0)
			holder.Avatar.setImageResource(R.drawable.default_avatar_mac);
		else
		{
		Bitmap avatarImage = person.GetPicture();
		if (avatarImage != null)
			holder.Avatar.setImageBitmap(avatarImage);
		else
		{
			int defResId = person.ID<0?R.drawable.avatars:R.drawable.default_avatar;
			holder.Avatar.setImageResource(defResId);
		}
		}
	
		// Set back to visible explicitly because a recycled row may have been hidden for a person
		// without a phone.
		if (person.PhoneNumber == null)
			holder.Phone.setVisibility(View.GONE);
		else {
			holder.Phone.setVisibility(View.VISIBLE);
			holder.Phone.setText(person.PhoneNumber);
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		// A new Filter is built on each call. A null or empty constraint restores the full list
		// object itself. Otherwise a new list holds the matches in mData order. Example: "an"
		// matches "Anna Nowak" because both sides are lowercased with the default locale.
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Replaces the shown list and redraws; mData is never changed by filtering.
				mFilteredData = (ArrayList<Person>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<Person> FilteredList = new ArrayList<Person>();

				if (constraint == null || constraint.length() == 0) {
					results.values = mData;
					results.count = mData.size();
				}

				else {
					Person person;
					for (int i = 0; i < mData.size(); i++) {
						person = mData.get(i);
						if (person.GetFullName().toLowerCase(Locale.getDefault()).contains(
								constraint.toString().toLowerCase(Locale.getDefault())))
							FilteredList.add(person);
					}
					results.values = FilteredList;
					results.count = FilteredList.size();
				}
				return results;
			}
		};
		return filter;
	}
}
