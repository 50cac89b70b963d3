/*
 * Builds an accordion from a list of HelpItems: each title is followed by a hidden layout of
 * subtitle rows, and each subtitle by its hidden content and optional link row. Tapping a title or
 * subtitle toggles its block and first collapses whichever one the shared VisibleTitle or
 * VisibleSubtitle field points at, so at most one title and one subtitle are open. Integer tags
 * mark the views (1 title, 2 subtitle layout and subtitle, 3 content and link). Only the list
 * constructor builds any content.
 */
package pl.renretra.mycar.help;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.renretra.mycar.DiagnosticActivity;
import pl.renretra.mycar.R;

public class HelpItemView extends LinearLayout{
	
	/**
	 * Subtitle whose content is open, or null; shared across all sections.
	 */
	SubtitleView VisibleSubtitle;
	TitleView VisibleTitle;
	/**
	 * Must be set before the user opens any title or subtitle, because the click handlers call it
	 * without a null check.
	 */
	OnHelpItemClick onHelpItemClick;
	Context Ctx;
		
	public void setOnHelpItemClick(OnHelpItemClick onHelpItemClick) {
		this.onHelpItemClick = onHelpItemClick;
	}
	/**
	 * This constructor and the next leave the view empty; only the list constructor calls init.
	 */
	public HelpItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Ctx = context;
	}	
	public HelpItemView(Context context) {
		super(context);
		Ctx = context;
	}	
	public HelpItemView(Context context, ArrayList<HelpItem> helpItems) {
		super(context);
		Ctx = context;
		init(helpItems);
	}
	
	private void init(ArrayList<HelpItem> helpItems){
		setOrientation(LinearLayout.VERTICAL);		
		LayoutParams itemParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(itemParams);
		for (HelpItem helpItem : helpItems) {
			
			// Holds one section's subtitle rows. It starts GONE, so every section begins
			// collapsed.
			LinearLayout subsLayout = new  LinearLayout(Ctx);
			subsLayout.setTag(2);
			subsLayout.setVisibility(View.GONE);
			subsLayout.setOrientation(LinearLayout.VERTICAL);
			subsLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));					
			for (HelpItem.Subtitle subtitle : helpItem.Subtitles) {
				final SubtitleView subtitleText = new SubtitleView(Ctx, subtitle.Title);
				// The subtitle is added to subsLayout before its content, because AddContent and
				// AddContentAndLink attach views through getParent(), which is null until then.
				// The content then sits directly below its subtitle.
				subsLayout.addView(subtitleText);
				if(subtitle.HasLink){
					subtitleText.AddContentAndLink(subtitle.Content, subtitle.OnLinkClickListener);
				}
				else {
					subtitleText.AddContent(subtitle.Content);			
				}
			}
			TitleView helpItemText = new TitleView(Ctx, helpItem.Title);
			helpItemText.SetSubtitleLayout(subsLayout);			
			// The title goes in before its layout, so the opened block appears below it.
			addView(helpItemText);
			addView(subsLayout);
		}
	}
	/**
	 * Hides direct children tagged above 1, which are the subtitle layouts; titles stay visible.
	 */
	private void HideAll(){
		for (int i = 0; i < getChildCount(); i++) {
			View view = this.getChildAt(i);
			Integer tag = (Integer) view.getTag();
			if(tag != null && tag > 1){
				view.setVisibility(View.GONE);
			}			
		}
	}
	private void HideContents(){
		for (int i = 0; i < getChildCount(); i++) {
			View view = this.getChildAt(i);
			Integer tag = (Integer) view.getTag();
			if(tag != null && tag == 3){
				view.setVisibility(View.GONE);
			}			
		}
	}
	private void HideVisibleSubtitles(){
		if(VisibleSubtitle != null){
			VisibleSubtitle.Hide();
		}
	}
	/**
	 * Collapses the open subtitle first, then the open title's layout.
	 */
	private void HideVisibleTitle()	{
		HideVisibleSubtitles();
		if(VisibleTitle != null){
			VisibleTitle.Hide();
		}
	}
	private class TitleView extends TextView{	
		LinearLayout SubtitlesLayout;
		
		public TitleView(Context context, String title) {
			this(context);
			setText(title);		
		}
		public TitleView(Context context) {
			super(context);	
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			setLayoutParams(params);	
			setCompoundDrawablesWithIntrinsicBounds(R.drawable.sorted_by_down, 0, 0, 0);
			setCompoundDrawablePadding(10);
			setTextAppearance(Ctx, R.style.MediumText);
			setTextColor(getResources().getColor(R.color.blue));
			setBackgroundResource(R.drawable.bg_horizontal);
			setPadding(10, 10, 10, 10);
			setTag(1);			
			setOnClickListener(new OnClickListener() 
			{				
				@Override
				public void onClick(View v) {	
					DiagnosticActivity.Klik("0401");
					// The section's own layout visibility decides whether this tap opens or closes
					// it.
					if(SubtitlesLayout.getVisibility() == View.VISIBLE)
					{
						VisibleTitle = null;
						Hide();
					}
					else{
						HideVisibleTitle();
						VisibleTitle = TitleView.this;
						Show();
						// The listener is told only when a section opens, not when it closes.
						onHelpItemClick.OnItemClick(VisibleTitle);
					}
				}
			});
		}
		public void SetSubtitleLayout(LinearLayout subLayout){
			SubtitlesLayout = subLayout;
		}		
		public void Hide(){
			SubtitlesLayout.setVisibility(View.GONE);
			setCompoundDrawablesWithIntrinsicBounds(R.drawable.sorted_by_down, 0, 0, 0);
		}
		public void Show(){
			SubtitlesLayout.setVisibility(View.VISIBLE);
			setCompoundDrawablesWithIntrinsicBounds(R.drawable.sorted_by_up, 0, 0, 0);
		}
	}
	private class SubtitleView extends TextView{				
		
		public ContentView Content;
		public LinkView Link;
		
		public SubtitleView(Context context) {
			super(context);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			setLayoutParams(params);	
			setCompoundDrawablesWithIntrinsicBounds(R.drawable.sorted_by_down, 0, 0, 0);
			setCompoundDrawablePadding(10);
			setTextAppearance(Ctx, R.style.SmallText);
			setTextColor(getResources().getColor(R.color.blue));
			setPadding(30, 10, 10, 10);
			setTag(2);
			setOnClickListener(new OnClickListener() 
			{
				
				@Override
				public void onClick(View v) {
					DiagnosticActivity.Klik("040100");
					// Content must already exist, so AddContent or AddContentAndLink has to run
					// before the first tap, Hide or Show.
					if(Content.getVisibility() == View.VISIBLE)
					{
						VisibleSubtitle = null;
						Hide();
					}
					else{
						HideVisibleSubtitles();
						VisibleSubtitle = SubtitleView.this;
						Show();
						onHelpItemClick.OnItemClick(VisibleSubtitle);
					}
				}
			});
		}
		public SubtitleView(Context context,String subtitle) {
			this(context);
			setText(subtitle);			
		}
		public void AddContent(SpannableString content){		
			Content = new ContentView(Ctx, content);
			((ViewGroup) getParent()).addView(Content);
		}
		public void AddContentAndLink(SpannableString content, OnClickListener linkClickListener){		
			Content = new ContentView(Ctx, content);
			Link = new LinkView(Ctx,linkClickListener);
			((ViewGroup) getParent()).addView(Content);
			((ViewGroup) getParent()).addView(Link);
		}
		public void Hide(){
			Content.setVisibility(View.GONE);
			if(Link != null){
				Link.setVisibility(View.GONE);
			}
			setCompoundDrawablesWithIntrinsicBounds(R.drawable.sorted_by_down, 0, 0, 0);
		}
		public void Show(){
			Content.setVisibility(View.VISIBLE);
			if(Link != null){
				Link.setVisibility(View.VISIBLE);
			}
			setCompoundDrawablesWithIntrinsicBounds(R.drawable.sorted_by_up, 0, 0, 0);
		}
	}	
	private class ContentView extends TextView{
		public ContentView(Context context) {
			super(context);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			setLayoutParams(params);		
			setPadding(60, 10, 10, 10);
			// LinkMovementMethod makes the ClickableSpans in the content respond to taps.
			setMovementMethod(LinkMovementMethod.getInstance());
			setTextAppearance(Ctx, R.style.SmallText);
			setVisibility(View.GONE);
			setTag(3);
		}
		public ContentView(Context context, SpannableString content) {
			this(context);
			setText(content);			
		}
	}
	private class LinkView extends TextView{		
		public LinkView(Context context, OnClickListener onClickListener) {
			super(context);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			setLayoutParams(params);		
			setPadding(60, 10, 10, 10);
			setGravity(Gravity.CENTER_VERTICAL);
			setTextAppearance(Ctx, R.style.SmallText);
			setTextColor(getResources().getColor(R.color.blue));
			setVisibility(View.GONE);
			setText("Idź do ");
			setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right, 0);
			// Uses the listener stored with the HelpItem subtitle.
			setOnClickListener(onClickListener);
			setTag(3);
		}
	}
	public interface OnHelpItemClick{
		public void OnItemClick(View view);
	}
}
