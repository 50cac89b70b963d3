package pl.renretra.mycar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;
import pl.renretra.mycar.cache_communication.Comm;
import pl.renretra.mycar.cache_communication.DataCollector;
import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.help.HelpBaseFragment;
import pl.renretra.mycar.objects.NotificationsCount;

/**
 * The launcher. It does the start-up (crash log, display sizes, map sizes, background collector),
 * asks for the login, then shows the main screen: the screens' container, the notification counts
 * and the actions panel whose items open the screens.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener
{
	public static final int LOGIN_REQUEST = 10;
	public static final int PHOTO_REQUEST = 11;
	public static final int GALLERY_REQUEST = 12;
	/** The weight the shown screen's view gains while the panel is hidden (the fragments use their own weight plus 23 then). */
	private static final float PANEL_WEIGHT = 23;
	private static final int AVATAR_SIZE = 256;
	private static final int COUNT_REFRESH_MS = 1000;

	public static boolean IsPanelHidden = false;

	private OnSliderVisibilityChange onSliderVisibilityChange;
	private boolean IsMainShown = false;
	private View MainLayout;
	private View Home;
	private View Panel;
	private TextView BadgeAlarms;
	private TextView BadgeNotices;
	private TextView BadgePlaces;
	private Handler CountHandler = new Handler();

	public interface OnSliderVisibilityChange
	{
		public View GetView();

		public float GetWeight();
	}

	public void setOnSliderVisibilityChange(OnSliderVisibilityChange listener)
	{
		onSliderVisibilityChange = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A new process (the system ended the app) has no login and none of the objects that the screens
		// shown before were opened with: the app starts anew at the login, with no screen restored
		if (!DataCollector.IsStarted())
			savedInstanceState = null;
		super.onCreate(savedInstanceState);

		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getFilesDir().getAbsolutePath(), null, this));

		// DisplayDimens.DimenType takes its values on first use, so the sizes are set before anything reads it
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		DisplayDimens.SetDimensions(metrics.widthPixels, metrics.heightPixels, metrics.density);
		Comm.SetMapsProperty((byte) 13, DisplayDimens.MapWidth, DisplayDimens.MapHeight, DisplayDimens.SmallMapWidth,
				DisplayDimens.SmallMapHeight);

		if (!DataCollector.IsStarted())
			DataCollector.Start();

		setContentView(R.layout.activity_main);
		MainLayout = findViewById(R.id.main_layout);
		Home = findViewById(R.id.main_home);
		Panel = findViewById(R.id.main_panel);
		BadgeAlarms = (TextView) findViewById(R.id.main_badge_alarms);
		BadgeNotices = (TextView) findViewById(R.id.main_badge_notices);
		BadgePlaces = (TextView) findViewById(R.id.main_badge_places);
		BadgeAlarms.setOnClickListener(this);
		BadgeNotices.setOnClickListener(this);
		BadgePlaces.setOnClickListener(this);
		ShowCounts(new NotificationsCount());

		PagedDragDropGrid grid = (PagedDragDropGrid) findViewById(R.id.main_grid);
		grid.setAdapter(new ActionsDragDropGridAdapter(this, grid));
		grid.setClickListener(this);

		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
		{
			public void onBackStackChanged()
			{
				Home.post(UpdateHome);
			}
		});

		if (savedInstanceState != null && savedInstanceState.getBoolean("IsMainShown"))
			ShowMainScreen();
		else
		{
			MainLayout.setVisibility(View.INVISIBLE);
			startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("IsMainShown", IsMainShown);
	}

	@Override
	protected void onDestroy()
	{
		CountHandler.removeCallbacks(CountRunnable);
		if (!isChangingConfigurations())
			DataCollector.Stop();
		super.onDestroy();
	}

	private void ShowMainScreen()
	{
		IsMainShown = true;
		MainLayout.setVisibility(View.VISIBLE);
		CountHandler.removeCallbacks(CountRunnable);
		CountHandler.post(CountRunnable);
	}

	/**
	 * The home view (the counts) shows while no screen is open.
	 */
	private Runnable UpdateHome = new Runnable()
	{
		public void run()
		{
			Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
			Home.setVisibility(shown == null || shown.isRemoving() ? View.VISIBLE : View.INVISIBLE);
		}
	};

	/**
	 * Back from a screen that is not stacked (a list shown again after a save) returns to the main
	 * screen too.
	 */
	@Override
	public void onBackPressed()
	{
		FragmentManager fManager = getSupportFragmentManager();
		Fragment shown = fManager.findFragmentById(R.id.main_fragment_container);
		if (fManager.getBackStackEntryCount() == 0 && shown != null)
		{
			fManager.beginTransaction().remove(shown).commit();
			Home.post(UpdateHome);
		}
		else
			super.onBackPressed();
	}

	/**
	 * Shows the notification counts that the background collector keeps in the cache.
	 */
	private Runnable CountRunnable = new Runnable()
	{
		public void run()
		{
			DataRequest dr = DataRequest.GetNotificationsCount();
			if (dr.GetState() == DataRequest.RequestState.Ok)
				ShowCounts((NotificationsCount) dr.GetResult());
			CountHandler.postDelayed(this, COUNT_REFRESH_MS);
		}
	};

	private void ShowCounts(NotificationsCount count)
	{
		BadgeAlarms.setText(getString(R.string.main_text_badge_alarms, count.AlertsCount));
		BadgeNotices.setText(getString(R.string.main_text_badge_notices, count.NoticeCount));
		BadgePlaces.setText(getString(R.string.main_text_badge_places, count.StopsCount));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.slider_current_position:
				OpenScreen(new FragmentCurrentPosition());
				break;
			case R.id.slider_route_report:
				OpenScreen(new FragmentRouteReport());
				break;
			case R.id.slider_parameters_graph:
				OpenScreen(new FragmentParametersGraph());
				break;
			case R.id.slider_notice_settings:
				OpenScreen(new FragmentNotificationsSettings());
				break;
			case R.id.slider_current_parameters:
				OpenScreen(new FragmentCurrentParameters());
				break;
			case R.id.slider_Limits_graph:
				OpenScreen(new FragmentLimitsGraph());
				break;
			case R.id.slider_exploitation_stat:
				OpenScreen(new FragmentStatistics(FragmentStatistics.StatsType.Exploitation));
				break;
			case R.id.slider_exceeding_stat:
				OpenScreen(new FragmentStatistics(FragmentStatistics.StatsType.Exceeding));
				break;
			case R.id.slider_places:
				OpenScreen(new FragmentPlacesList());
				break;
			case R.id.slider_persons:
				OpenScreen(new FragmentPersonList());
				break;
			case R.id.slider_relog:
				Relogin();
				break;
			case R.id.slider_settings:
				OpenScreen(new FragmentSettings());
				break;
			case R.id.slider_help:
				OpenScreen(new HelpBaseFragment());
				break;
			case R.id.main_badge_alarms:
				OpenScreen(new FragmentAlarms());
				break;
			case R.id.main_badge_notices:
				OpenScreen(new FragmentNotifications());
				break;
			case R.id.main_badge_places:
				OpenScreen(new FragmentNewPlaces());
				break;
		}
	}

	/**
	 * A screen opened from the panel or the counts is the only one stacked, so Back returns to the
	 * main screen.
	 */
	private void OpenScreen(Fragment f)
	{
		ReplaceFragment(f, true, true);
	}

	private void Relogin()
	{
		DataCollector.Stop();
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST);
	}

	public void ReplaceFragment(Fragment f, boolean addToBackStack, boolean clearBackStack)
	{
		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction transaction = fManager.beginTransaction();

		transaction.setCustomAnimations(R.anim.move_right_in_activity, R.anim.move_left_out_activity, R.anim.move_left_in_activity, R.anim.move_right_out_activity);

		if (clearBackStack)
			fManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (addToBackStack && transaction.isAddToBackStackAllowed())
			transaction.addToBackStack(null);

		transaction.replace(R.id.main_fragment_container, f);
		transaction.commit();
		Home.post(UpdateHome);
	}

	/**
	 * Hides the actions panel; the shown screen's view takes the room.
	 */
	public void Fullscreen()
	{
		if (IsPanelHidden)
			return;
		IsPanelHidden = true;
		Panel.setVisibility(View.GONE);
		View view = onSliderVisibilityChange != null ? onSliderVisibilityChange.GetView() : null;
		if (view != null)
			new AnimationExpandWeight(view, PANEL_WEIGHT, null);
	}

	/**
	 * Shows the actions panel again; the shown screen's view goes back to its own weight.
	 */
	public void Minimalize()
	{
		if (!IsPanelHidden)
			return;
		IsPanelHidden = false;
		Panel.setVisibility(View.VISIBLE);
		View view = onSliderVisibilityChange != null ? onSliderVisibilityChange.GetView() : null;
		if (view != null)
		{
			float weight = ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
			new AnimationCollapseWeight(view, weight - onSliderVisibilityChange.GetWeight(), null);
		}
	}

	public void TakePhoto()
	{
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PHOTO_REQUEST);
	}

	public void getPictureFromGallery()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, GALLERY_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case LOGIN_REQUEST:
				if (resultCode == RESULT_OK)
					ShowMainScreen();
				else
					finish();
				break;
			case PHOTO_REQUEST:
				if (resultCode == RESULT_OK && data != null && data.getExtras() != null)
					SetAvatar((Bitmap) data.getExtras().get("data"));
				break;
			case GALLERY_REQUEST:
				if (resultCode == RESULT_OK && data != null && data.getData() != null)
				{
					try
					{
						InputStream in = getContentResolver().openInputStream(data.getData());
						SetAvatar(BitmapFactory.decodeStream(in));
						in.close();
					}
					catch (Exception e)
					{
					}
				}
				break;
		}
	}

	/**
	 * Hands the picture, scaled down to at most AVATAR_SIZE pixels a side, to the person editor,
	 * which draws it when it resumes.
	 */
	private void SetAvatar(Bitmap picture)
	{
		if (picture == null)
			return;
		float scale = Math.min(1f, (float) AVATAR_SIZE / Math.max(picture.getWidth(), picture.getHeight()));
		PersonFragmentEdit.SetAvatar(Bitmap.createScaledBitmap(picture, Math.max(1, (int) (picture.getWidth() * scale)),
				Math.max(1, (int) (picture.getHeight() * scale)), true));
	}
}
