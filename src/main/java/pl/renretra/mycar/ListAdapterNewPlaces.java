/*
 * Shows area notices from AreasNotify.Areas as rows with a cached map image, a person avatar, a
 * name, a description and an unread highlight. Each bind asks DataRequest's caches for the map,
 * the person and the area. A missing map leaves the progress bar showing and records the row
 * position in MissingMapslist, which AllMapsLoaded and IsMapLoaded report. Tapping a row marks it
 * read, both on the object and through DataRequest, and opens the alarm details fragment. Tapping
 * the avatar opens the person's details, which requires mContext to be a MainActivity.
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
import pl.renretra.mycar.objects.Area;
import pl.renretra.mycar.objects.AreaNotice;
import pl.renretra.mycar.objects.AreasNotify;
import pl.renretra.mycar.objects.Person;

public class ListAdapterNewPlaces extends BaseAdapter {

	private Context mContext;

	private AreasNotify Stops;

	/**
	 * Holds row positions, not area ids, whose map was missing at their last bind; a position
	 * leaves only when a later bind finds its map.
	 */
	private ArrayList<Integer> MissingMapslist;

	public ListAdapterNewPlaces(Context ctx, AreasNotify data) {

		super();

		mContext = ctx;

		Stops = data;

		MissingMapslist = new ArrayList<Integer>();

	}

	@Override
	public int getCount() {
		// When Stops is non-null, Stops.Areas must be too, since it is read without a check.
		return Stops != null ? Stops.Areas.size() : 0;
	}

	@Override
	public AreaNotice getItem(int position) {
		return Stops != null && Stops.Areas.size() > position ? Stops.Areas
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.listview_item_alarms,
					parent, false);
			
	        // Sizes come from DisplayDimens; the avatar box is square at ListviewItemImageH and
	        // the progress bar is half that height on each side.
	        convertView.getLayoutParams().height = DisplayDimens.DimenType.ListviewItemHeight.Value;
	        convertView.findViewById(R.id.area_layout).getLayoutParams().width = DisplayDimens.DimenType.ListviewItemImageW.Value;
	        convertView.findViewById(R.id.area_layout).getLayoutParams().height = DisplayDimens.DimenType.ListviewItemImageH.Value;
	        convertView.findViewById(R.id.avatar_layout).getLayoutParams().width = DisplayDimens.DimenType.ListviewItemImageH.Value;
	        convertView.findViewById(R.id.avatar_layout).getLayoutParams().height = DisplayDimens.DimenType.ListviewItemImageH.Value;
	        convertView.findViewById(R.id.progress_map_loader).getLayoutParams().width = DisplayDimens.DimenType.ListviewItemImageH.Value / 2;
	        convertView.findViewById(R.id.progress_map_loader).getLayoutParams().height = DisplayDimens.DimenType.ListviewItemImageH.Value / 2;

			holder = new ViewHolder();

			holder.Area = (ImageView) convertView.findViewById(R.id.area_image);
			holder.Avatar = (ImageView) convertView.findViewById(R.id.avatar_image);
			holder.AreaFrame = (ImageView) convertView.findViewById(R.id.area_frame);
			holder.AvatarFrame = (ImageView) convertView.findViewById(R.id.avatar_frame);
			holder.Progress = (ProgressBar) convertView.findViewById(R.id.progress_map_loader);
			holder.Name = (TextView) convertView.findViewById(R.id.label_alarm_name);
			holder.Desc = (TextView) convertView.findViewById(R.id.label_alarm_desc);
			holder.New = (TextView) convertView.findViewById(R.id.label_new);


			convertView.setTag(holder);

		} else {
			
			holder = (ViewHolder) convertView.getTag();
		}
		// Resets progress, map and avatar first, because a recycled row still shows the previous
		// notice's images.
		holder.Progress.setVisibility(View.VISIBLE);
		holder.Area.setImageBitmap(null);	
		holder.Avatar.setImageResource(R.drawable.default_avatar);

		final AreaNotice areaNotice = Stops.Areas.get(position);
		// The "New" label shows only for notices that are not yet being monitored.
		holder.New.setVisibility(areaNotice.Monitoring ? View.GONE : View.VISIBLE);

		Bitmap map = DataRequest.CheckMap(areaNotice, DataRequest.ENotificatonsType.Area);

		if (map != null) {
			
			// The cast makes this remove(Object), which drops the value position; remove(int)
			// would drop the element at that index, for example position 3 would remove the fourth
			// entry.
			MissingMapslist.remove((Integer) position);
			
			holder.Area.setImageBitmap(map);
			holder.Progress.setVisibility(View.GONE);

		} else {
			holder.Area.setImageBitmap(null);

			// The contains check keeps each missing position in the list only once across repeated
			// binds.
			if (!MissingMapslist.contains(position))
				MissingMapslist.add(position);
		}

		 holder.Desc.setText(areaNotice.GetDesc());
		
		DataRequest drPerson = DataRequest.GetPersonFromCache(areaNotice.IdPerson, areaNotice.RFID);
		final Person person = (Person) drPerson.GetResult();
		
		if(person != null) {
			
			// With ID -1 and RFID 5 this shows the default_avatar_mac image; with ID 0 and RFID 0
			// it shows default_avatar; with ID -1 and RFID 0 it falls through to the picture
			// branch.
			if(person.ID <= 0 && person.RFID > 0)
			{
				holder.Avatar.setImageResource(R.drawable.default_avatar_mac);
			}
			else if(person.ID == 0)
			{
				holder.Avatar.setImageResource(R.drawable.default_avatar);
			}			
			else
			{
				
				Bitmap avatarImage = person.GetPicture();
				
				if(avatarImage != null) 
				{
					holder.Avatar.setImageBitmap(avatarImage);
				}
				else
				{
					holder.Avatar.setImageResource(R.drawable.default_avatar);
				}
			}
			holder.Avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					DiagnosticActivity.Klik("0002");
					((MainActivity) mContext).ReplaceFragment(new PersonFragmentDetails(person), true, false);
				}
			});
		}
		else
		{
			// The listener is cleared so a recycled row cannot open the person from its previous
			// notice.
			holder.Avatar.setImageResource(R.drawable.default_avatar);
			holder.Avatar.setOnClickListener(null);
		}

		// Uses the cached area's name and otherwise falls back to the notice's address.
		DataRequest dr = DataRequest.GetAreaFromCache(areaNotice.IdArea);
		final Area area = (Area) dr.GetResult();

		if (area != null) {

			holder.Name.setText(area.Name);

		} else {
			
			holder.Name.setText(areaNotice.GetAddress());
		}

		// Both branches set the background and frames, so recycled rows do not keep the unread
		// styling.
		if (!areaNotice.Readed) {
			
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

		final ViewHolder viewHolder = holder; 
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DiagnosticActivity.Klik("0001");
				// The local flag is set so later binds draw the row as read; the view is restyled
				// directly because it is not rebound here.
				if (!areaNotice.Readed) {
					areaNotice.Readed = true;
					DataRequest.SetAlarmReaded(areaNotice.IdStop, DataRequest.ENotificatonsType.Area);
					
					v.setBackgroundResource(R.color.background);
					viewHolder.AvatarFrame.setImageResource(R.drawable.avatar_border);
					viewHolder.AreaFrame.setImageResource(R.drawable.area_border);
				}

				((MainActivity) mContext).ReplaceFragment(new FragmentAlarmDetails(areaNotice), true, false);
			}
		});

		return convertView;
	}

	class ViewHolder {

		ImageView Area;
		ImageView Avatar;
		ImageView AreaFrame;
		ImageView AvatarFrame;
		TextView Name;
		TextView New;
		TextView Desc;
		ProgressBar Progress;
	}

	/**
	 * Also true before any row has been bound, since the list starts empty.
	 */
	public boolean AllMapsLoaded() {
		return MissingMapslist.isEmpty();
	}
	
	public boolean IsMapLoaded(int ID)
	{
		// ID is compared with the stored row positions, so it must be a position.
		return !MissingMapslist.contains(ID);
	}

	public interface OnRead {

		public void Readed();

	}
}
