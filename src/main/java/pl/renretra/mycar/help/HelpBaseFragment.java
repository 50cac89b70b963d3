/*
 * Builds the help screen. The first onCreateView inflates the layout, reads the first cached
 * Person, and builds HelpItem sections whose text carries blue clickable spans at fixed character
 * ranges, then gives them to a HelpItemView inside a ScrollView. Later calls return the same root
 * view. Tapping a span replaces the screen through MainActivity with settings, person list or
 * owner edit fragments, or calls iTekConnect.CheckNow. onResume hands the ScrollView to the
 * activity's slider callback.
 */
package pl.renretra.mycar.help;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.renretra.mycar.FragmentPersonList;
import pl.renretra.mycar.FragmentSettings;
import pl.renretra.mycar.MainActivity;
import pl.renretra.mycar.PersonFragmentEdit;
import pl.renretra.mycar.R;
import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.iTekConnect;
import pl.renretra.mycar.objects.Person;

public class HelpBaseFragment extends Fragment{
	/**
	 * Read from the cache once, when the view is first built; the owner edit links open
	 * PersonFragmentEdit for this person.
	 */
	private Person Owner;
	/**
	 * Root view kept across onCreateView calls, so the help tree is built only once per fragment
	 * instance.
	 */
	private View fragment;
	private ScrollView Scroll;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A view can have only one parent. The cached root is detached from its old container
		// before it is returned, otherwise adding it again would throw.
		if(fragment !=null){
			if (fragment.getParent() != null)
				((ViewGroup)fragment.getParent()).removeView(fragment);
			return fragment;
		}
		// The cache result is cast directly, so it must be a Person or null.
		Owner = (Person) DataRequest.GetFirstPersonFromCache().GetResult();
		fragment = inflater.inflate(R.layout.fragment_help_base, container, false);	
		Scroll = ((ScrollView)fragment.findViewById(R.id.scrollView1));
		Scroll.scrollTo(0, 10);
		ArrayList<HelpItem> Items = new ArrayList<HelpItem>();
		
		
		View.OnClickListener openSettings = new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				MainActivity act = (MainActivity)getActivity();
				act.ReplaceFragment(new FragmentSettings(), true, false);				
			}
		};
		View.OnClickListener openOwnerEdit = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity act = (MainActivity)getActivity();
				act.ReplaceFragment(new PersonFragmentEdit(Owner), true, false);				
			}
		};
		
		View.OnClickListener openPersons = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity act = (MainActivity)getActivity();
				act.ReplaceFragment(new FragmentPersonList(), true, false);				
			}
		};
		
		// Links are given as start and end character offsets into each string resource, with end
		// exclusive, so 74 to 83 marks nine characters. If a resource text changes and these
		// numbers do not, the link moves; offsets past the text length make setSpan throw.
		HelpItem startHelp = new HelpItem(getString(R.string.help_title1));
		startHelp.AddSubtitle(getString(R.string.help_title1_sub1), GetContentWithLinksSettings(getString(R.string.help_title1_sub1_con), 74, 83));			
		startHelp.AddSubtitle(getString(R.string.help_title1_sub2), GetContentWithLinkspersonEdit(getString(R.string.help_title1_sub2_con), 132, 141));
		startHelp.AddSubtitle(getString(R.string.help_title1_sub3), GetContentWithLinkspersonEdit(getString(R.string.help_title1_sub3_con), 64, 73));		
		startHelp.AddSubtitle(getString(R.string.help_title1_sub4), GetContentWithLinkspersonEdit(getString(R.string.help_title1_sub4_con), 100, 109));
		startHelp.AddSubtitle(getString(R.string.help_title1_sub5), GetContentWithLinksSettings(getString(R.string.help_title1_sub5_con), 68, 77));		
		Items.add(startHelp);
		
		HelpItem startDiag = new HelpItem(getString(R.string.help_title2));
		// Plain content with no clickable span.
		startDiag.AddSubtitle(getString(R.string.help_title2_sub1), new SpannableString(getString(R.string.help_title2_sub1_con)));		
		// This text gets two links: the given range calls CheckNow, and GetContentWiFi adds a
		// second, fixed range that opens the person list.
		startDiag.AddSubtitle(getString(R.string.help_title2_sub2), GetContentWiFi(getString(R.string.help_title2_sub2_con), 326, 331));	
		startDiag.AddSubtitle(getString(R.string.help_title2_sub3), GetContentWithLinksPersonLists(getString(R.string.help_title2_sub3_con), 843, 852));
		Items.add(startDiag);
				
		// A title with no subtitles, so its expandable layout stays empty.
		HelpItem hotLine = new HelpItem("Pomoc Hot-Line  tel. 00-0000000");
		Items.add(hotLine);
		
		LinearLayout layout = (LinearLayout) fragment.findViewById(R.id.content);
		// HelpItemView builds every title, subtitle and content view in this constructor, from
		// Items.
		HelpItemView helpView = new HelpItemView(getActivity(), Items);
		// Set before the view is shown, because HelpItemView calls this listener without a null
		// check whenever a section opens.
		helpView.setOnHelpItemClick(new HelpItemView.OnHelpItemClick() {
			
			@Override
			public void OnItemClick(View view) {
				view.invalidate();
				view.requestLayout();
				view.refreshDrawableState();
				Rect rect = new Rect();
				view.getGlobalVisibleRect(rect);
				// Scrolls the outer ScrollView back to the top after the opened section changes
				// the content height.
				Scroll.scrollTo(0, 0);
			}
		});
		layout.addView(helpView);
		return fragment;
	}
	/**
	 * Paints its text range as background-coloured text on a rounded blue box. Both draw and
	 * getSize measure width with the same paint, so the reserved space matches the drawn box.
	 */
	public class RoundedBackgroundSpan extends ReplacementSpan {	   

	    @Override
	    public void draw(Canvas canvas, CharSequence text, int start, int end,
	            float x, int top, int y, int bottom, Paint paint) {
	        // The box runs from x across the measured text width and from the line's top to its
	        // bottom.
	        RectF rect = new RectF(x, 
	                top, x + 
	                measureText(paint, text, start, end), bottom);
	        paint.setColor(getResources().getColor(R.color.blue));          
	        canvas.drawRoundRect(rect, 10, 10, paint);
	        paint.setColor(getResources().getColor(R.color.background));
	        canvas.drawText(text, start, end, x, y, paint);
	    }

	    @Override
	    public int getSize(Paint paint, CharSequence text, int start, 
	            int end, Paint.FontMetricsInt fm) {
	        // fm is left as it is, so line height follows the surrounding text; only the width is
	        // reported, rounded to whole pixels.
	        return Math.round(measureText(paint, text, start, end));
	     }

	     private float measureText(Paint paint, CharSequence text, int start, int end) {
	             return paint.measureText(text, start, end);
	     }
	 }
	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setOnSliderVisibilityChange(new MainActivity.OnSliderVisibilityChange() {
			
			@Override
			public View GetView() {
				return Scroll;
			}
			
			@Override
			public float GetWeight() {
				return 60;
			}
		});	
	}
	/**
	 * The same fragment instance is reused on every tap.
	 */
	private SpannableString GetContentWithLinks(String text, int start, int end,final Fragment fragment){
		
		SpannableString spString = new SpannableString(text);		
		ClickableSpan clkSpan = new ClickableSpan() {			
			@Override
			public void onClick(View widget) {
				MainActivity act = (MainActivity)getActivity();
				act.ReplaceFragment(fragment, true, false);				
			}
		};
		spString.setSpan(clkSpan, start, end, 0);				
		ForegroundColorSpan clkColor = new ForegroundColorSpan(getResources().getColor(R.color.blue));
		spString.setSpan(clkColor, start, end, 0);
		return spString;
	}
	/**
	 * Makes [start, end) clickable and blue. Each tap builds a new FragmentSettings and passes it
	 * to MainActivity.ReplaceFragment.
	 */
	private SpannableString GetContentWithLinksSettings(String text, int start, int end){
		
		SpannableString spString = new SpannableString(text);		
		ClickableSpan clkSpan = new ClickableSpan() {			
			@Override
			public void onClick(View widget) {
				// The cast assumes the host activity is MainActivity.
				MainActivity act = (MainActivity)getActivity();
				act.ReplaceFragment(new FragmentSettings(), true, false);				
			}
		};
		spString.setSpan(clkSpan, start, end, 0);				
		ForegroundColorSpan clkColor = new ForegroundColorSpan(getResources().getColor(R.color.blue));
		spString.setSpan(clkColor, start, end, 0);
		return spString;
	}
	/**
	 * Same pattern as the settings link, but a tap opens a new FragmentPersonList.
	 */
	private SpannableString GetContentWithLinksPersonLists(String text, int start, int end){
		
		SpannableString spString = new SpannableString(text);		
		ClickableSpan clkSpan = new ClickableSpan() {			
			@Override
			public void onClick(View widget) {
				MainActivity act = (MainActivity)getActivity();
				act.ReplaceFragment(new FragmentPersonList(), true, false);				
			}
		};
		spString.setSpan(clkSpan, start, end, 0);				
		ForegroundColorSpan clkColor = new ForegroundColorSpan(getResources().getColor(R.color.blue));
		spString.setSpan(clkColor, start, end, 0);
		return spString;
	}
	/**
	 * The click handler reads the Owner field when tapped, not when the span is built.
	 */
	private SpannableString GetContentWithLinkspersonEdit(String text, int start, int end){
		
		SpannableString spString = new SpannableString(text);		
		ClickableSpan clkSpan = new ClickableSpan() {			

			@Override
			public void onClick(View widget) {
				MainActivity act = (MainActivity)getActivity();
				act.ReplaceFragment(new PersonFragmentEdit(Owner), true, false);				
			}
		};
		spString.setSpan(clkSpan, start, end, 0);				
		ForegroundColorSpan clkColor = new ForegroundColorSpan(getResources().getColor(R.color.blue));
		spString.setSpan(clkColor, start, end, 0);
		return spString;
	}
	/**
	 * The first range shows a toast and calls CheckNow on a new iTekConnect. The second range is
	 * fixed at 740 to 749 whatever start and end are, so the text must be at least 749 characters
	 * long.
	 */
	private SpannableString GetContentWiFi(String text, int start, int end){
		
		SpannableString spString = new SpannableString(text);		
		ClickableSpan clkSpan = new ClickableSpan() {			

			@Override
			public void onClick(View widget) {
				Toast.makeText(getActivity(), "Trwa wyszukiwanie...", Toast.LENGTH_SHORT).show();
				new iTekConnect(getActivity(), null).CheckNow();
			}
		};
		spString.setSpan(clkSpan, start, end, 0);				
		ForegroundColorSpan clkColor = new ForegroundColorSpan(getResources().getColor(R.color.blue));
		spString.setSpan(clkColor, start, end, 0);
		
		ClickableSpan clkSpan2 = new ClickableSpan() {			
			@Override
			public void onClick(View widget) {
				MainActivity act = (MainActivity)getActivity();
				act.ReplaceFragment(new FragmentPersonList(), true, false);				
			}
		};
		// These offsets ignore the parameters and must match the resource text on their own.
		spString.setSpan(clkSpan2, 740, 749, 0);				
		ForegroundColorSpan clkColor2 = new ForegroundColorSpan(getResources().getColor(R.color.blue));
		spString.setSpan(clkColor2, 740, 749, 0);
		return spString;	
	}
}
