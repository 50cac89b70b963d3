/*
 * Holds one help section: a title and an ordered list of subtitles, each with formatted content. A
 * subtitle added through the three-argument AddSubtitle also carries a link label and listener,
 * which HelpItemView reads.
 */
package pl.renretra.mycar.help;

import android.text.SpannableString;
import android.view.View;

import java.util.ArrayList;

public class HelpItem {
	
	public String Title;
	public ArrayList<Subtitle> Subtitles;
	
	public HelpItem(String title){
		 Title = title;
		 Subtitles = new ArrayList<HelpItem.Subtitle>();
	}	
	public void AddSubtitle(String title, SpannableString content){
		Subtitles.add(new Subtitle(title, content));
	}
	public void AddSubtitle(String title, SpannableString content, View.OnClickListener linkClick){
		Subtitle subtitle = new Subtitle(title, content);
		subtitle.AddLink("Idź", linkClick);
		Subtitles.add(subtitle);
	}
	class Subtitle{
		String Title;
		SpannableString Content;
		boolean HasLink = false;
		String Link;
		View.OnClickListener OnLinkClickListener;
		
		public Subtitle(String title, SpannableString content) {
			this.Title = title;
			this.Content = content;
		}
		public void AddLink(String text,View.OnClickListener linkClick){
			Link = text;
			OnLinkClickListener = linkClick;
			// HelpItemView checks HasLink to decide whether to build a link row under the content.
			HasLink = true;
		}
	}
}
