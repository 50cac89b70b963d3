/*
 * Shows the details of one alarm, notification or newly found place. A constructor copies the
 * source object into the shared static Details record. SetContent then fills the inflated layout
 * from that record and from a cached person, and onStart adds a child map fragment at the same
 * position. The avatar is redrawn as a bordered circle and the street-view preview as a bordered
 * rounded rectangle. After the views are filled, an area list is requested. DataRequestResult then
 * either shows the save link, when the position lies in no stored area, or hides it and shows the
 * area's name.
 */
package pl.renretra.mycar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.APIUtil;
import pl.renretra.mycar.objects.Alarm;
import pl.renretra.mycar.objects.Area;
import pl.renretra.mycar.objects.AreaNotice;
import pl.renretra.mycar.objects.AreasList;
import pl.renretra.mycar.objects.Person;

public class FragmentAlarmDetails extends Fragment implements IDataRequestResult
{	
	/**
	 * Chooses the radius passed to the street-view screen: Newplace uses the area's radius, and
	 * the other two use 100.
	 */
	enum DetailsType { Newplace, Notification, Alarm }
	/**
	 * Plain record shared by this fragment, the street-view screen and the area-edit screen;
	 * coordinates are held in degrees.
	 */
	public class AlarmDetails
	{
		public int IdPerson;
		public long RFID;
		public String PersonName;
        public int IdArea;
		public String AreaName;
		public int AreaRadius;
		public String Street;
		public String City;
		public String Postal;
		public String Address;
		public int Time;
		/**
		 * Holds a string resource id rather than text, so it reaches setText(int); only the alarm
		 * constructor replaces the empty default.
		 */
		public int Desc = R.string.text_empty_str;
		public double Latitude;
		public double Longitude;
		public String Title = "";
		public DetailsType DetType;
	}
	
	/**
	 * Static, so every instance sees the record set by the most recent constructor, and the
	 * no-argument constructor shows whatever that was.
	 */
	private static AlarmDetails Details;
	CustomSpinner ProgressD;
		
	private View FragmentContarier;
	private View fragmentLayout;
	private ImageView streetview;
	private GoogleMap mMap;
	private Marker mMarkerCurrentPosition;
	private View TextSave;
	private TextView TextAreaName;
	private AreasList areasList;

	private FragmentAlarmDetailsMap mapFragment;
	
	/**
	 * Alarm coordinates arrive as integers in millionths of a degree, so 52229676 becomes
	 * 52.229676. Only Alarm and Notify set a type and title; any other value leaves DetType null
	 * and Title empty.
	 */
	public FragmentAlarmDetails(Alarm alarm, DataRequest.ENotificatonsType notification)
	{
		Details = new AlarmDetails();	    
		Details.Address = alarm.Address;
		Details.City = alarm.GetCity();
		Details.Street = alarm.GetStreet();
		Details.Postal = alarm.GetPostal();
        Details.IdPerson = alarm.IdPerson;
        Details.RFID = alarm.RFID;
        Details.Desc = alarm.Type.getDesc();
		Details.Latitude = alarm.Latitude / 1000000.0;
		Details.Longitude = alarm.Longitude / 1000000.0;
		Details.Time = alarm.Time;
	    switch (notification)
	    {
			case Alarm:
				Details.DetType = DetailsType.Alarm;
				Details.Title = "Alarm";
				break;
			case Notify:
				Details.DetType = DetailsType.Notification;
				Details.Title = "Powiadomienie";
				break;
			default:
				break;
		}
	}
	
	/**
	 * Position and time come from the first point of the area and its stop time, so the area needs
	 * at least one point; its points already hold degrees, so no scaling is applied, and the
	 * radius is truncated to int.
	 */
	public FragmentAlarmDetails(AreaNotice area)
	{
		Details = new AlarmDetails();
		Details.Address = area.GetAddress();
		Details.AreaRadius = (int)area.GetCircleRadius();
		Details.City = area.City;
		Details.Street = area.Street;
		Details.Postal = area.Postal;
        Details.IdPerson = area.IdPerson;
        Details.RFID = area.RFID;
		Details.Latitude = area.Points.get(0).Latitude;
		Details.Longitude = area.Points.get(0).Longitude;
		Details.Time = area.StopTime;
		Details.Title = area.Monitoring ? "Monitorowane miejsce" : "Nowe miejsce";
		Details.DetType = DetailsType.Newplace;
	}
	
	/**
	 * Sets nothing, so the screen it builds shows whatever the static Details last held.
	 */
	public FragmentAlarmDetails()
	{	
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view is inflated once and reused. When it is reused, it is first detached from its
		// old parent if it still has one, because a view that has a parent cannot be added again.
		if (fragmentLayout == null)
		{
			fragmentLayout = inflater.inflate(R.layout.fragment_alarm_details, container, false);
			SetContent(fragmentLayout);
		}
		else if (fragmentLayout.getParent() != null)
		{
			((ViewGroup) fragmentLayout.getParent()).removeView(fragmentLayout);
		}

		return fragmentLayout;
	}

	/**
	 * Called once per inflation; it needs an attached activity for the spinner, the display
	 * metrics and the click handlers.
	 */
	@SuppressLint("NewApi") public void SetContent(View fragmentLayout)
	{
		FragmentContarier = fragmentLayout.findViewById(R.id.map_contarier);
        ProgressD = new CustomSpinner(getActivity());

		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
		
		TextSave = fragmentLayout.findViewById(R.id.text_save);
		// Looked up only the first time, because DataRequestResult writes to this view later.
		if (TextAreaName == null)
		{
			TextAreaName = (TextView)fragmentLayout.findViewById(R.id.text_area_name);
		}
		// Hands the shared Details to the area-edit screen; the link becomes visible only when
		// DataRequestResult finds no area containing the position.
		TextSave.setOnClickListener(new View.OnClickListener()
		{
			@Override	
			public void onClick(View v)
			{
                DiagnosticActivity.Klik("0302");

				((MainActivity)getActivity()).ReplaceFragment(new AreaFragmentInfoEdit(Details), true, false);
			}
		});
		
		ImageView image_avatar = (ImageView)fragmentLayout.findViewById(R.id.image_avatar);

		TextView text_name = (TextView)fragmentLayout.findViewById(R.id.text_name);
		TextView text_date = (TextView)fragmentLayout.findViewById(R.id.text_date);
		TextView text_time = (TextView)fragmentLayout.findViewById(R.id.text_time);
		
		TextView text_desc = (TextView)fragmentLayout.findViewById(R.id.text_desc);
		
		TextView text_title = (TextView)fragmentLayout.findViewById(R.id.text_title);
		text_title.setText(Details.Title);

		// The cache lookup's result is read at once and cast to Person.
		DataRequest dr = DataRequest.GetPersonFromCache(Details.IdPerson, Details.RFID);
		Person person = ((Person) dr.GetResult());
		// Own picture when present; otherwise default_avatar when the person has a positive ID or
		// no positive RFID. default_avatar_mac is used only for ID <= 0 with RFID > 0, for example
		// ID 0 and RFID 5.
		if (person.GetPicture() != null)
			image_avatar.setImageBitmap(getCroppedBitmap(person.GetPicture()));
        else if (person.ID > 0 || person.RFID <= 0)
            image_avatar.setImageBitmap(getCroppedBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.default_avatar)));
        else
            image_avatar.setImageBitmap(getCroppedBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.default_avatar_mac)));

		text_name.setText(person.GetFullName());
		// The stored time goes through APIUtil.FromMyCarToUTC before both the date and the time
		// are formatted in the device locale.
		text_date.setText(dateFormatter.format(APIUtil.FromMyCarToUTC(Details.Time)));
		text_time.setText(timeFormatter.format(APIUtil.FromMyCarToUTC(Details.Time)));
		text_desc.setText(Details.Desc);
		
		TextView text_address = (TextView)fragmentLayout.findViewById(R.id.text_address);
		text_address.setText(Details.Address);

        streetview =(ImageView)fragmentLayout.findViewById(R.id.image_street_view);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Corner radius is 6.4% of the screen width; a 1080 px wide screen gives (int) 69.12 = 69.
        int roundCorener =  (int) (displaymetrics.widthPixels * 0.064);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)fragmentLayout.findViewById(R.id.desc_alams_layout).getLayoutParams();
        // Both boxes get a top margin equal to Stroke, the same width used for the image borders.
        layoutParams.topMargin = Stroke;
        layoutParams = (LinearLayout.LayoutParams)fragmentLayout.findViewById(R.id.map_alarms_layout).getLayoutParams();
        layoutParams.topMargin = Stroke;

       // A bundled street-view picture is clipped to rounded corners with a blue border.
       streetview.setImageBitmap(getRoundedCornerBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.streetview), roundCorener));

		// Opens street view at the stored position, with the area's radius for a place and 100 for
		// alarms and notifications.
		streetview.setOnClickListener(new View.OnClickListener()
		{
			@Override	
			public void onClick(View v)
			{
                DiagnosticActivity.Klik("0301");
				((MainActivity)getActivity()).ReplaceFragment(new FragmentStreetView(
                        new LatLng(Details.Latitude, Details.Longitude),
                        Details.DetType == DetailsType.Newplace ? Details.AreaRadius : 100),
                        true,
                        false);
			}
		});


		// The reply arrives in DataRequestResult, with this fragment as the callback.
		DataRequest.GetAreas(this);
	}	

	@Override
	public void onStart()
	{
		super.onStart();

		// 361 degrees (361000000 as sent) on either coordinate means there is no position to show
        if (mapFragment == null && Details.Latitude != 361.0 && Details.Longitude != 361.0)
		{
			// Added only once per instance, and only when both coordinates are real. As a child
			// fragment the map lives inside map_contarier and follows this fragment's lifecycle.
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			mapFragment = new FragmentAlarmDetailsMap(new LatLng(Details.Latitude, Details.Longitude));
			// Makes the container visible only after the map reports that it has loaded.
			mapFragment.setOnSnapshot(new FragmentAlarmDetailsMap.OnSnapshotReady()
			{
                @Override public void Snapshot()
                {
                    FragmentContarier.setVisibility(View.VISIBLE);
                }
            });
			Bundle bund = new Bundle();
			bund.putBoolean("shouldYouCreateAChildFragment", false);
			mapFragment.setArguments(bund);
			ft.add(R.id.map_contarier, mapFragment);
			ft.commit();
        }	
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
    /**
     * Scales the whole source into a square one seventh of the screen height (1920 px gives 274),
     * so the aspect ratio is not kept. Only the part inside the inscribed circle survives. A blue
     * ring Stroke wide is then drawn, inset by half its width so the whole line stays inside the
     * bitmap.
     */
    public Bitmap getCroppedBitmap(Bitmap bitmap)
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int imageHeight =  displaymetrics.heightPixels / 7;
        
        Bitmap output = Bitmap.createBitmap(imageHeight, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        final Rect rect = new Rect(0 , 0, imageHeight, imageHeight);
        final Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(imageHeight / 2, imageHeight / 2, imageHeight / 2, paint);
        // SRC_IN keeps source pixels only where the grey circle was drawn, so the grey never shows
        // and everything outside the circle stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rectSrc, rect, paint);


        float strokeWidth = Stroke;
        float inset = strokeWidth / 2;

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(strokeWidth);
        stroke.setColor(getResources().getColor(R.color.blue));
        RectF circle = new RectF(inset, inset, imageHeight - inset, imageHeight - inset);
        canvas.drawArc(circle, 0, 360, true, stroke);
        return output;
    }
    
    /**
     * Keeps the source size. The mask is inset 2.5 px on each side, which leaves a thin
     * transparent margin, and the border uses the same corner radius as the mask.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(2.5f, 2.5f, bitmap.getWidth() - 2.5f, bitmap.getHeight() - 2.5f);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        float strokeWidth = Stroke;
        float inset = strokeWidth / 2;
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(strokeWidth);
         stroke.setColor(getResources().getColor(R.color.blue));
        RectF circle = new RectF(inset, inset, bitmap.getWidth() - inset, bitmap.getHeight() - inset);
        canvas.drawRoundRect(circle, roundPx, roundPx, stroke);
        

        return output;
    }
    
    /**
     * Fetches a Street View Static API image for the first LatLng, 40% by 25% of the screen width,
     * and shows it with rounded corners. Width and height are set in the background and read on
     * the UI thread for the corner radius.
     */
    private class ImageDownloadTask extends AsyncTask<LatLng, Bitmap, Bitmap>
    {
        private int width;
        private int height;

        @Override
        protected Bitmap doInBackground(LatLng ...params) {
             Bitmap mapImage = null;

             DisplayMetrics displaymetrics = new DisplayMetrics();
             getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
          
             width = (int) (displaymetrics.widthPixels * 0.4);
             height = (int) (displaymetrics.widthPixels * 0.25);
             String streetViewURL = String.format(
             "https://maps.googleapis.com/maps/api/streetview?size=%1$dx%2$d&location=%3$f,%4$f&fov=90&heading=235&pitch=10", width, height, params[0].latitude, params[0].longitude);
             
             try
             {
              URL url = new URL(streetViewURL);
              mapImage = BitmapFactory.decodeStream((InputStream) url.getContent());
              // Publishing routes the bitmap to onProgressUpdate on the UI thread. On a malformed
              // URL or an I/O error nothing is published and null is returned.
              publishProgress(mapImage);
             } catch (MalformedURLException e) {
             } catch (IOException e) {
             }

          return mapImage;
                }

            @Override
            protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // Corner radius is a sixth of the image width; a 1080 px screen gives width 432 and
            // radius 72.
            streetview.setImageBitmap(getRoundedCornerBitmap(values[0], width / 6));
            super.onProgressUpdate(values);
        }


            }
    
    /**
     * Requests again only while no list has been stored; the retry dialog calls it.
     */
    private void SetAreaListIfNeeded()
    {
		if (areasList == null)
        {
			DataRequest.GetAreas(this);
        }
	}

    /**
     * An error state or a null result shows a retry alert. A non-OK result code shows its own
     * message. Otherwise the stored position is tested against the areas.
     */
    @Override
    public void DataRequestResult(DataRequest request)
	{
		if ((request.GetState() == DataRequest.RequestState.Error) || (request.GetResult() == null))
		{
			Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                	SetAreaListIfNeeded();
                }
            });
			return;
		}

    	areasList = (AreasList)request.GetResult();
    	
    	if (areasList == null) return;
    	if (areasList.ResultCode != AreasList.AreasListResultCode.OK)
		{
    		Msg.ShowSimpleAlert(getActivity(), areasList.ResultCode.GetMessage());
    		return;
		} 
		Area area = areasList.IsInArea(new LatLng(Details.Latitude, Details.Longitude));
		// No containing area shows the save link; a match hides it and shows the area name in
		// quotes.
		TextSave.setVisibility(area == null ? View.VISIBLE : View.GONE);
		if (area != null)
			TextAreaName.setText("\"" + area.Name + "\"");
	}
	
    /**
     * Gives IDataRequestResult callers the hosting activity.
     */
    @Override
	public Activity GetActivity()
    {
		return getActivity();
	}
    
    /**
     * Integer half of the Stroke dimension, so 6 gives 3 and 5 gives 2; it is set when the
     * instance is constructed.
     */
    private int Stroke = DisplayDimens.DimenType.Stroke.Value/2;
}
