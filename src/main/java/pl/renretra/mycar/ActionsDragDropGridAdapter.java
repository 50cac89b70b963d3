/*
 * Supplies a single page of thirteen action buttons to a paged drag-and-drop grid and keeps the
 * user's chosen order in the default shared preferences under "btnOrder". The constructor builds
 * the items, reads the stored comma-separated order and adds the items to the page in that order,
 * or in declaration order when the stored value does not fit. The grid then asks for counts and
 * views, and each swap is written straight back through SaveOrder. Stored values are indexes into
 * the item array, which SaveOrder produces as each item's id minus one.
 */
package pl.renretra.mycar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;
import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGridAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActionsDragDropGridAdapter implements PagedDragDropGridAdapter {
	/**
	 * Holds exactly one page after construction, and SaveOrder reads only page 0.
	 */
	List<Page> pages = new ArrayList<Page>();
	private Context context;
	private final String DEFAULT_ORDER = "0,1,2,3,4,5,6,7,8,9,10,11,12";

	public ActionsDragDropGridAdapter(Context pContext, PagedDragDropGrid gridview) {
		this.context = pContext;

		Page p1 = new Page();

		// Item ids run from 1 to 13, one above each entry's array index, and SaveOrder relies on
		// that offset to turn ids back into indexes.
		Item btnActionBar[] = { 
				new Item(R.id.slider_current_position, 1, R.string.text_current_pos, R.drawable.map, true),
				new Item(R.id.slider_route_report, 2, R.string.text_route_report, R.drawable.route_report, true),
				new Item(R.id.slider_parameters_graph, 3, R.string.text_parameters_graph,
						R.drawable.parameters_graph, true),
				new Item(R.id.slider_notice_settings, 4, R.string.text_notification_settings,
						R.drawable.notification_settings, true),
				new Item(R.id.slider_current_parameters, 5, R.string.text_current_parameters,
						R.drawable.current_parameters, true),
				new Item(R.id.slider_Limits_graph, 6, R.string.text_limits_graph, R.drawable.limits_graph, true),
				new Item(R.id.slider_exploitation_stat, 7, R.string.text_exploitation_stat,
						R.drawable.exploitation_statistics, true),
				new Item(R.id.slider_exceeding_stat, 8, R.string.text_exceeding_sat,
						R.drawable.exceeded_statistics, true),
				new Item(R.id.slider_places, 9, R.string.text_places, R.drawable.list_of_places, true),
				new Item(R.id.slider_persons, 10, R.string.text_person_list, R.drawable.list_of_persons, true),
				new Item(R.id.slider_relog, 11, R.string.text_relogin, R.drawable.relogin, true),
				new Item(R.id.slider_settings, 12, R.string.text_settings, R.drawable.settings, true),
				new Item(R.id.slider_help, 13, R.string.text_help, R.drawable.help, true)
		};
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(pContext);
		
		// A stored string such as "1,0,2,...,12," puts the second button first. The trailing comma
		// that SaveOrder leaves does no harm, because String.split drops trailing empty strings
		// and so still gives 13 parts.
		String btnOrderFromSharedPrefs[] = preferences.getString("btnOrder", DEFAULT_ORDER).split(",");
		// When the number of stored parts differs from the item array, the stored value is reset
		// and the declaration order is used.
		if(btnOrderFromSharedPrefs.length != btnActionBar.length){
			preferences.edit().putString("btnOrder", DEFAULT_ORDER).commit();
			for (Item actionBar : btnActionBar) {
				p1.addItem(actionBar);
			}
			
		}else{
			try{
			for (int i = 0; i < btnOrderFromSharedPrefs.length; i++) {
				// Each stored value is used as an array index, so a value outside 0 to 12 throws
				// and ends up in the catch below.
				p1.addItem(btnActionBar[Integer.valueOf(btnOrderFromSharedPrefs[i])]);
			}
			}catch(ArrayIndexOutOfBoundsException e){
				// Rewrites the default order so the next start reads a value that fits the array.
				preferences.edit().putString("btnOrder", DEFAULT_ORDER).commit();
				for (Item actionBar : btnActionBar) {
					p1.addItem(actionBar);
				}
				
			}
		}

		pages.add(p1);
	}

	@Override
	public int pageCount() {
		return pages.size();
	}

	private List<Item> itemsInPage(int page) {
		// A page past the end yields an empty list, so itemCountInPage reports 0 instead of
		// throwing.
		return pages.size() > page ? pages.get(page).getItems() : Collections.<Item> emptyList();
	}

	@Override
	public View view(int page, int index) {
		Item item = getItem(page, index);
		View myView = LayoutInflater.from(context).inflate(R.layout.button_layout, null);
		ImageView imageView = (ImageView) myView.findViewById(R.id.btn_icon);
		Drawable drawble = context.getResources().getDrawable(item.getDrawable());
		// Unavailable items keep their icon, but it is greyed by multiplying it with a light grey.
		if (!item.isIsAvailable()) {
			drawble.setColorFilter(0xFFB2B2B2, PorterDuff.Mode.MULTIPLY);
		}

		imageView.setImageDrawable(drawble);
		TextView textView = (TextView) myView.findViewById(R.id.btn_label);
		textView.setText(item.getName());
		myView.setId(item.getResId());
		myView.playSoundEffect(SoundEffectConstants.CLICK);
		return myView;
	}

	private Item getItem(int page, int index) {
		List<Item> items = itemsInPage(page);
		return items.get(index);
	}

	@Override
	public int rowCount() {
		// Five rows by four columns give 20 cells, so all 13 buttons fit on the single page.
		return 5; // wysokosc paska
	}

	@Override
	public int columnCount() {
		return 4; // szerokosc paska
	}

	@Override
	public int itemCountInPage(int page) {
		return itemsInPage(page).size();
	}

	@Override
	public void printLayout() {
		int p = 0;
		for (Page page : pages) {
			Log.d("Page", Integer.toString(p++));
			for (Item item : page.getItems()) {
				Log.d("Item", Long.toString(item.getId()));
			}
		}
	}

	private Page getPage(int pageIndex) {
		return pages.get(pageIndex);
	}

	@Override
	public void swapItems(int pageIndex, int itemIndexA, int itemIndexB) {
		// Every swap saves the new order at once, so the arrangement survives a restart.
		getPage(pageIndex).swapItems(itemIndexA, itemIndexB);
		SaveOrder();
	}

	@Override
	public void moveItemToPreviousPage(int pageIndex, int itemIndex) {

	}

	@Override
	public void moveItemToNextPage(int pageIndex, int itemIndex) {

	}

	@Override
	public void deleteItem(int pageIndex, int itemIndex) {
		// Removal is not saved, because SaveOrder runs only after swaps.
		getPage(pageIndex).deleteItem(itemIndex);
	}

	@Override
	public int deleteDropZoneLocation() {
		return 2;
	}

	@Override
	public boolean showRemoveDropZone() {
		return false;
	}

	@Override
	public int getPageWidth(int curentPage) {
		return 0;
	}

	@Override
	public Object getItemAt(int page, int index) {
		// Unlike itemsInPage, an out-of-range page here throws.
		return getPage(page).getItems().get(index);
	}

	@Override
	public boolean disableZoomAnimationsOnChangePage() {
		return true;
	}
	
	/**
	 * Writes one index per item of page 0, each the item id minus one. For example, after the
	 * first two buttons are swapped the ids read 2,1,3,..., and the stored string becomes
	 * "1,0,2,...,12,".
	 */
	private void SaveOrder(){
		StringBuilder strBuilder = new StringBuilder();
		for (int i = 0; i < pages.get(0).getItems().size(); i++) {
			strBuilder.append(pages.get(0).getItems().get(i).getId() - 1);
			strBuilder.append(",");
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString("btnOrder", strBuilder.toString()).commit();
		
	}
}
