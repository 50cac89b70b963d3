/*
 * Supplies a spinner with vehicle models from a ModelList, putting a hint entry at position 0 of
 * the list it is given. Rows show model names in blue or gray depending on the flag set through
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

import pl.renretra.mycar.objects.ModelList;

public class ListAdapterModels extends BaseAdapter {

	private Context mContext;
	/**
	 * The constructor inserts the hint into Models.List itself, so each adapter built on the same
	 * ModelList adds another entry at position 0.
	 */
	private ModelList Models;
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
	 * labelgravity only affects rows inflated later, because getView applies it only when it
	 * creates a view.
	 */
	public ListAdapterModels(Context ctx, ModelList data, int labelgravity)
	{
		this(ctx, data);
		
		this.LabelGravity = labelgravity;
	}
	
	public ListAdapterModels(Context ctx, ModelList data) {
		this.mContext = ctx;
		
		Blue = mContext.getResources().getColor(R.color.blue);
		Gray = mContext.getResources().getColor(R.color.gray);

		this.Models = data;

		// VehicleModel is an inner class of ModelList, so it is created through the Models
		// instance; data must be non-null.
		ModelList.VehicleModel model = Models.new VehicleModel();
		model.Name = "Wybierz model";

		Models.List.add(0, model);
	}

	@Override
	public int getCount() {
		return ( Models != null && Models.List != null ) ? Models.List.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return ( Models != null && Models.List != null && Models.List.size() > position ) ? Models.List.get(position) : null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}


	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		// Drop-down entries always end up centered, whatever LabelGravity is.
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

		// Real models are labeled through GetName(), while the position-0 entry shows its Name
		// field as set in the constructor.
		ModelList.VehicleModel model = Models.List.get(position);
		
		// The first entry is the hint item
		if(position != 0)
			holder.Name.setText(model.GetName());
		else
			holder.Name.setText(model.Name);
		
		// Color is reapplied on every bind, so recycled rows pick up the current focus state.
		holder.Name.setTextColor(Focused ? Blue : Gray);

		return convertView;
	}

	class ViewHolder {

		TextView Name;
	}
}
