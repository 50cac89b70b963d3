/*
 * Supplies a spinner with vehicle marks from a MarkList, putting a hint entry at position 0 of the
 * list it is given. Rows show each mark's name in blue or gray depending on the flag set through
 * SetFocused. The drop-down view reuses getView and then forces centered text.
 */
package pl.renretra.mycar;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import pl.renretra.mycar.objects.MarkList;

public class ListAdapterMarks extends BaseAdapter {

	private Context mContext;
	/**
	 * The constructor inserts the hint into Brands.List itself, so every adapter built on the same
	 * MarkList adds another hint, and real marks start at position 1.
	 */
	private MarkList Brands;
	private boolean Focused = false;
	private int Blue;
	private int Gray;
	private int LabelGravity = Gravity.CENTER;

	/**
	 * Switches the text color of all rows by redrawing through notifyDataSetChanged.
	 */
	public void SetFocused(boolean val)
	{
		Focused = val;

		notifyDataSetChanged();
	}

	/**
	 * labelgravity only affects rows inflated after this point, because getView applies it only
	 * when it creates a view.
	 */
	public ListAdapterMarks(Context ctx, MarkList data, int labelgravity)
	{
		this(ctx, data);

		this.LabelGravity = labelgravity;
	}
	
	public ListAdapterMarks(Context ctx, MarkList data) {
		this.mContext = ctx;
		
		// Colors are resolved once here and reused on every bind.
		Blue = mContext.getResources().getColor(R.color.blue);
		Gray = mContext.getResources().getColor(R.color.gray);
		
		this.Brands = data;

		// VehicleMark is an inner class of MarkList, so it is created through the Brands instance;
		// data must be non-null.
		MarkList.VehicleMark mark = Brands.new VehicleMark();
		mark.Name = "Wybierz mark\u0119";

		Brands.List.add(0, mark);
	}

	@Override
	public int getCount() {
		return ( Brands != null && Brands.List != null ) ? Brands.List.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return ( Brands != null && Brands.List != null && Brands.List.size() > position ) ? Brands.List.get(position) : null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		TextView content = (TextView) getView(position, convertView, parent);
		
		content.setGravity(Gravity.CENTER);
		
		return content;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The root of spinner_item is cast straight to TextView, so the layout's root must be
			// a TextView.
			convertView = inflater.inflate(R.layout.spinner_item, parent, false);

			((TextView) convertView).setGravity(LabelGravity);				
			
			holder = new ViewHolder();

			holder.Name = (TextView) convertView.findViewById(R.id.name);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		MarkList.VehicleMark mark = Brands.List.get(position);
		holder.Name.setText(mark.Name);
		// Color is reapplied on every bind, so recycled rows pick up the current focus state.
		holder.Name.setTextColor(Focused ? Blue : Gray);	

		return convertView;
	}

	class ViewHolder {

		TextView Name;
	}
}
