/*
 * Shows the user's statistics of one of two kinds in a list, lets the user switch the period
 * shown, and sends a picture of the list to an e-mail address. The stats come from an asynchronous
 * DataRequest, and its result arrives in DataRequestResult. The first successful result fills
 * Statistics and builds a single adapter that starts on the month period, and later radio choices
 * only change that adapter's period. The send button opens an address dialog, renders the header
 * and every row into one bitmap, and starts a second request whose result comes back through the
 * same callback. Views are looked up in onCreateView, so they must exist before onResume registers
 * the period listener.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.renretra.mycar.cache_communication.Comm;
import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.PeriodUserStat;
import pl.renretra.mycar.objects.SendPNGbyMail;
import pl.renretra.mycar.objects.SendPNGbyMailReq;
import pl.renretra.mycar.objects.UserStats;

public class FragmentStatistics extends Fragment  implements IDataRequestResult
{	
	/**
	 * Picks the title and description and which click codes are reported. Exceeding keeps the
	 * layout's own texts, while Exploitation replaces them in SetContent.
	 */
	public enum StatsType { Exceeding, Exploitation };	
	
	/**
	 * Kept in the arguments too, so an instance that the system recreates through the
	 * no-argument constructor reads it back in onCreateView.
	 */
	private StatsType Type;
	private TextView Title;
	private TextView Desc;
	
	/**
	 * Header area that becomes the top slice of the e-mailed picture. Its drawing cache is enabled
	 * in SetContent and destroyed after each capture.
	 */
	private View stat_snapshot;
	
	private ListView ListviewStats;
	/**
	 * Built once, on the first successful load, and it starts on the month period. Later period
	 * changes only call SetPeriod on it.
	 */
	private ListAdapterStatistics ListviewStatsAdapter;
	
	/**
	 * Null until a stats request returns a result. It is also null when that result is null.
	 */
	private UserStats Statistics;
	private RadioGroup range;
	private View BtnSendEmail;
	
	/**
	 * Used when the system recreates the fragment. The type is then read from the arguments that
	 * the other constructor stored.
	 */
	public FragmentStatistics()
	{
		
	}
	/**
	 * Reports a creation code that depends on the type, and saves the type in the arguments so it
	 * survives recreation.
	 */
	public FragmentStatistics(StatsType type)
	{
		DiagnosticActivity.Klik(type == StatsType.Exceeding ? "2600" : "2500");
		Type = type;
		Bundle args = new Bundle();
		args.putSerializable("Type", type);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{        		
		// Must run before SetContent, which chooses the texts by Type.
		Type = (StatsType) getArguments().getSerializable("Type");
		View fragmentLayout = inflater.inflate(R.layout.fragment_statistics, container, false);		
		
		SetContent(fragmentLayout);
		
		return fragmentLayout;
	}
	
	@Override	
	public void onResume()
	{
		// Either starts the stats request or, when stats are already held (as after the view is
		// rebuilt), puts the existing adapter back on the list.
		SetStatsIfNeeded();		
		
		// Registered on each resume, replacing the previous listener. Each case reads Statistics,
		// so a tap before the stats have loaded does nothing.
		range.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
		{						
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{				
				if (Statistics == null)
					return;
				// Each choice only swaps the adapter's period, and no new request is sent.
				switch (checkedId) 
				{
				case R.id.radio_btn_yesterday :
					DiagnosticActivity.Klik(Type == StatsType.Exceeding ? "2601" : "2501");
					ShowStatistics(Statistics.Yestarday);
					break;
				case R.id.radio_btn_week :
					DiagnosticActivity.Klik(Type == StatsType.Exceeding ? "2602" : "2502");
					ShowStatistics(Statistics.Week);
					break;
				case R.id.radio_btn_month :
					DiagnosticActivity.Klik(Type == StatsType.Exceeding ? "2603" : "2503");
					ShowStatistics(Statistics.Month);
					break;
				case R.id.radio_btn_3month :
					DiagnosticActivity.Klik(Type == StatsType.Exceeding ? "2604" : "2504");
					ShowStatistics(Statistics.ThreeMonth);
					break;
				}				
			}
		});
	    super.onResume();
	}
		
	private void SetContent(View fragmentLayout)
	{
		// Enabled so that getWholeListViewItemsToBitmap can read the header as a bitmap.
		stat_snapshot = fragmentLayout.findViewById(R.id.statistics_snapshot_layout);
		stat_snapshot.setDrawingCacheEnabled(true);
		
		Title = (TextView)fragmentLayout.findViewById(R.id.statistics_title);
		Desc = (TextView)fragmentLayout.findViewById(R.id.statistics_desc);
		if (Type == StatsType.Exploitation)
		{
			Title.setText(getResources().getString(R.string.text_exploitation_statistics));
			Desc.setText(getResources().getString(R.string.text_expliotation_stat_info));
		}
		
		ListviewStats = (ListView) fragmentLayout.findViewById(R.id.listview_exceeding_statistics);
		// The label shows while the list has no adapter and while the adapter has no rows.
		ListviewStats.setEmptyView(fragmentLayout.findViewById(R.id.empty_list_label));
				
		range = (RadioGroup) fragmentLayout.findViewById(R.id.radiogroup_stat);
		
		BtnSendEmail = fragmentLayout.findViewById(R.id.btn_send_email);
		BtnSendEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DiagnosticActivity.Klik(Type == StatsType.Exceeding ? "2606" : "2506");
				// The picture is made of the list, so nothing is sent before the stats have loaded.
				if (ListviewStatsAdapter != null)
					SendEmail();
			}
		});
	}
		
	private boolean EmailCheck(String email)
	{
		if(email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
			return false; 
		else
			return true;
	}
	
	/**
	 * Opens a dialog prefilled with the address stored for the current login. On a valid address
	 * it renders the list to a bitmap and starts the asynchronous send, whose outcome is handled
	 * in DataRequestResult.
	 */
	private void SendEmail()
	{			
		// The button is shown again when a valid address is submitted, the dialog is cancelled or the
		// send succeeds.
		BtnSendEmail.setVisibility(View.GONE);
		
		final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_number_picker, null);	
        final EditText editEmail = (EditText) dialogView.findViewById(R.id.dialog_label_number);
        editEmail.setHint(R.string.text_email_address);
        // The e-mail variation is combined with the text class so the keyboard offers an e-mail
        // layout.
        editEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        
        String email = GetEmail();
        if(email != null)
        	editEmail.setText(email);
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.text_give_email);
        // Back presses and outside taps do not close the dialog, so the button is restored only
        // through the dialog's own buttons.
        builder.setCancelable(false);
        builder.setView(dialogView);
        // No listener here; the handler is attached once the button exists after the dialog is
        // shown.
        builder.setPositiveButton(R.string.text_send, null);
        builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				BtnSendEmail.setVisibility(View.VISIBLE);
			}
		});
        
        final AlertDialog dialog = builder.create();        
       	dialog.setOnShowListener(new DialogInterface.OnShowListener() 
        {    		 
    		@Override
    		public void onShow(DialogInterface dial) 
    		{    			
    			// Own click handler so the dialog stays open when the address is invalid
    			Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    			b.setOnClickListener(new View.OnClickListener() 
    			{
					public void onClick(View view) 
					{						
		                if(!EmailCheck(editEmail.getText().toString().trim()))
		                {
		                	Msg.ShowSimpleAlert(getActivity(), R.string.message_email_fail);
		                	return;
		                }
		                else
		                {
		                	// Kept in a field so that a retry in DataRequestResult can resend the
		                	// same address and picture.
		                	sendParams = new SendPNGbyMailReq();
		                	sendParams.Email = editEmail.getText().toString().trim();
		                	
		                	// Rendered while the list is still laid out on screen. The bitmap is
		                	// recycled after a successful send.
		                	sendParams.Picture = getWholeListViewItemsToBitmap();
		                	
		                	BtnSendEmail.setVisibility(View.VISIBLE);
		                	
		                	DataRequest.SendPNGbyMail(sendParams, FragmentStatistics.this);
		                	
		                	SaveEmail(editEmail.getText().toString());
		                	
		                	dialog.dismiss();
		                }
					}
				});   		      		
    		}
        });    
       
        dialog.show();
	}	
	/**
	 * Shared between the dialog and the result callback. Picture holds the rendered bitmap until a
	 * successful send sets it to null.
	 */
	protected SendPNGbyMailReq sendParams;
	
	/**
	 * Reads the address stored under the current login followed by "_email", or null when none is
	 * stored.
	 */
	private String GetEmail() 
	{				
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	return settings.getString(Comm.GetLogin() + "_email", null);	    	
    }
	
    private void SaveEmail(String email)
    {       	
    }
	
	/**
	 * If no adapter exists yet, SetStatsIfNeeded builds one from the held stats, starting on the
	 * month period.
	 */
	private void ShowStatistics(PeriodUserStat period)
	{		
		if(ListviewStatsAdapter != null)
		{
			ListviewStatsAdapter.SetPeriod(period);
		}
		else
			SetStatsIfNeeded();
	}
	
	/**
	 * Requests the stats when none are held. Otherwise it makes sure an adapter exists and sets it
	 * on the list, which a newly inflated ListView needs because it starts without an adapter.
	 */
	private void SetStatsIfNeeded()
	{
		if(Statistics == null)
		{				
			DataRequest.GetUsersStats(this);	
		}
		else
		{
			if(ListviewStatsAdapter == null)
			{
				ListviewStatsAdapter = new ListAdapterStatistics(getActivity(), Statistics.Month, Type);
				ListviewStatsAdapter.SetPeriod(Statistics.Month);
			}
						
			ListviewStats.setAdapter(ListviewStatsAdapter);
		}
	}
		
	@Override
	public void DataRequestResult(final DataRequest request) 
	{
		// One callback receives both the stats load and the e-mail send, so it branches on the
		// request kind.
		switch (request.GetType()) 
		{
			case GetUsersStats :
			{				
				// The alert's retry calls SetStatsIfNeeded, which sends a new request because
				// Statistics was not set by the failed one.
				if(request.GetState() == DataRequest.RequestState.Error)
				{
					Msg.ShowTryAgainAlert(getActivity(), R.string.internet_connection_fail , new DialogInterface.OnClickListener() {			
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SetStatsIfNeeded();
						}
					});
					
					return;					
				}
				Statistics = (UserStats)request.GetResult();
				if(Statistics != null)
				{
					// The adapter is created only for an OK code. Any other code shows that code's
					// own message instead.
					if(Statistics.ResultCode == UserStats.UserStatsResultCode.OK)
					{	
						// The null check keeps an existing adapter together with its chosen
						// period.
						if(ListviewStatsAdapter == null)
						{
							ListviewStatsAdapter = new ListAdapterStatistics(getActivity(), Statistics.Month, Type);
							ListviewStatsAdapter.SetPeriod(Statistics.Month);
							ListviewStats.setAdapter(ListviewStatsAdapter);
						}
					}
					else
					{
						Msg.ShowSimpleAlert(getActivity(), Statistics.ResultCode.GetMessage());
					}
				}				
			}
			break;
			
			case SendPNGbyMail:
				// A missing result also counts as a failure. The retry resends the stored
				// sendParams, picture included, since the bitmap is recycled only on success.
				if(request.GetState() == DataRequest.RequestState.Error || request.GetResult() == null)
				{
					Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection , new DialogInterface.OnClickListener() {			
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DataRequest.SendPNGbyMail(sendParams, FragmentStatistics.this);
						}
					});
				}
				else
				{
					// Frees the large bitmap as soon as the send has succeeded.
					sendParams.Picture.recycle();
					sendParams.Picture = null;
					
					SendPNGbyMail response = (SendPNGbyMail)request.GetResult();
					if(response != null)
					{									
						Msg.ShowSimpleAlert(getActivity(), response.ResultCode.GetMessage());
						BtnSendEmail.setVisibility(View.VISIBLE);
					}
				}
				break;
				
			default:
				break;
		}
	}


	/**
	 * Returns the host activity to callers that hold this fragment as an IDataRequestResult.
	 */
	@Override
	public Activity GetActivity()
	{
		return getActivity();
	}
	
	// Renders the header snapshot and every list row, one below another, into a single bitmap
	public Bitmap getWholeListViewItemsToBitmap() {

	    ListView listview = ListviewStats;
	    // Requires the adapter to exist, which means the stats must have loaded (the send button
	    // opens the dialog only then).
	    int itemscount = ListviewStatsAdapter.getCount();
	    int allitemsheight = 0;
	    List<Bitmap> bmps = new ArrayList<Bitmap>();
	    
	    // The header comes first so it sits at the top of the picture, and its height starts the
	    // running total.
	    bmps.add(stat_snapshot.getDrawingCache());
	    allitemsheight += bmps.get(0).getHeight();
	    
	    for (int i = 0; i < itemscount; i++) {	    	

	        // Rows are taken from the adapter by position, not from the list's visible children,
	        // so every row is included, even those scrolled away.
	        View childView = ListviewStatsAdapter.getView(i, null, listview); 
	              
	        // The width is fixed to the list's width and the height is left open, so each row
	        // takes its natural height. Layout must follow before the drawing cache can be built.
	        childView.measure(View.MeasureSpec.makeMeasureSpec(listview.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	        childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
	        childView.setDrawingCacheEnabled(true);
	        childView.buildDrawingCache();
	        bmps.add(childView.getDrawingCache());
	        allitemsheight+=childView.getMeasuredHeight();
	    }

	    // The width comes from the list and the height is the sum of all slices. For example, a
	    // 200 px header plus 10 rows of 80 px gives 1000 px. The white fill shows under any
	    // transparent parts.
	    Bitmap bigbitmap = Bitmap.createBitmap(listview.getMeasuredWidth(), allitemsheight, Bitmap.Config.ARGB_8888);
	    bigbitmap.eraseColor(Color.WHITE);
	    Canvas bigcanvas = new Canvas(bigbitmap);
	    
	    Paint paint = new Paint();
	    int iHeight = 0;

	    // Slices are stacked by adding each one's height to the offset. Each slice is recycled
	    // once drawn, so only the combined bitmap is returned.
	    for (int i = 0; i < bmps.size(); i++) {
	        Bitmap bmp = bmps.get(i);
	        bigcanvas.drawBitmap(bmp, 0, iHeight, paint);
	        iHeight += bmp.getHeight();
	        
	        bmp.recycle();
	    }
	    
	    // Frees the header cache so the next capture is built anew.
	    stat_snapshot.destroyDrawingCache();
	    
	    return bigbitmap;
	}	
}
