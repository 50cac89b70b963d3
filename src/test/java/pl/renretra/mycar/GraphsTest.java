package pl.renretra.mycar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.jjoe64.graphview.GraphViewSeries;

import pl.renretra.mycar.cache_communication.Caches;
import pl.renretra.mycar.objects.APIUtil;
import webservice.StandInService;
import webservice.Vehicle;

/** Issue 9: the parameters graph, the limits graph and the two statistics screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphsTest extends AppTestBase
{
	private static List<GraphViewSeries> Series(GraphView graph)
	{
		return Get(graph, GraphView.class, "mSeries");
	}

	private static int Color(GraphViewSeries s)
	{
		return ((GraphViewSeries.GraphViewSeriesStyle) Get(s, GraphViewSeries.class, "Style")).color;
	}

	private static GraphViewDataInterface[] Values(GraphViewSeries s)
	{
		return Get(s, GraphViewSeries.class, "Values");
	}

	private static String[] VerticalLabels(GraphView graph)
	{
		return Get(graph, GraphView.class, "mVerticalLabels");
	}

	/** Start of the day the given number of days ago, in the app's time. */
	private static int DayStart(int daysAgo)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return APIUtil.ToMyCarTime(c.getTime());
	}

	private static void AssertWithin(GraphViewSeries s, int from, int to)
	{
		GraphViewDataInterface[] v = Values(s);
		assertTrue(v.length > 10);
		assertTrue(v[0].getX() >= from && v[v.length - 1].getX() < to);
	}

	private static double MaxY(GraphViewSeries s)
	{
		double max = Double.NEGATIVE_INFINITY;
		for (GraphViewDataInterface p : Values(s))
			max = Math.max(max, p.getY());
		return max;
	}

	private static Bitmap Decode(File picture) throws Exception
	{
		byte[] bytes = java.nio.file.Files.readAllBytes(picture.toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** The picture is the view's, drawn (not one plain colour). */
	private static void AssertPictureOf(File picture, View view) throws Exception
	{
		Bitmap b = Decode(picture);
		assertEquals(view.getWidth(), b.getWidth());
		assertEquals(view.getHeight(), b.getHeight());
		int first = b.getPixel(0, 0), differing = 0;
		for (int y = 0; y < b.getHeight(); y += 2)
			for (int x = 0; x < b.getWidth(); x += 2)
				if (Math.abs(Color.red(b.getPixel(x, y)) - Color.red(first)) > 60)
					differing++;
		assertTrue(differing > 50);
	}

	/** Ticks and unticks parameters in the parameter list (by their position) and taps OK. */
	private void ChooseParameters(FragmentParametersGraph f, int... positions)
	{
		Click(f.getView().findViewById(R.id.btn_parameter_choose));
		PopupWindow popup = Get(f, FragmentParametersGraph.class, "mPopupWindow");
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.listview_popup_window);
		for (int p : positions)
			Click(list.getAdapter().getView(p, null, list).findViewById(R.id.checked_textview));
		Click(popup.getContentView().findViewById(R.id.btn_ok));
	}

	@Test
	public void ParametersGraphDrawsTheChosenParametersWithTheChosenScale() throws Exception
	{
		// the service also measures the fuel level and the accelerator pedal
		StandInService.Data().getJSONArray("params")
				.put(new JSONObject("{\"IdParam\":9,\"IdParamType\":1,\"IdParamSubtype\":0,\"IsBinary\":false,\"Precision\":1,\"Name\":\"Poziom paliwa\",\"JM\":\"%\"}"))
				.put(new JSONObject("{\"IdParam\":10,\"IdParamType\":100,\"IdParamSubtype\":2,\"IsBinary\":false,\"Precision\":1,\"Name\":\"Poziom pedału gazu [%]\",\"JM\":\"%\"}"));
		LogIn();
		FragmentParametersGraph f = Open(R.id.slider_parameters_graph, FragmentParametersGraph.class);
		GraphView graph = Get(f, FragmentParametersGraph.class, "graphView");
		Click(f.getView().findViewById(R.id.radio_btn_yesterday));
		WaitForRequests();

		// ignition, voltage and speed are drawn at first, on the ignition scale
		List<Integer> colours = new ArrayList<Integer>();
		for (GraphViewSeries s : Series(graph))
		{
			colours.add(Color(s));
			AssertWithin(s, DayStart(1), DayStart(0));
		}
		assertEquals(List.of(Color.rgb(255, 127, 39), Color.rgb(0, 0, 0), Color.rgb(237, 28, 36)), colours);
		assertEquals(Main.getString(R.string.parameter_ingition), Text(f.getView().findViewById(R.id.radio_btn_param1)));
		assertArrayEquals(new String[] { "", "", "1 ", "0 " }, VerticalLabels(graph));

		// list order: ignition, satellites, GSM, voltage, temperature, speed, engine temp., rpm, fuel, pedal
		ChooseParameters(f, 0, 8, 9);
		colours.clear();
		for (GraphViewSeries s : Series(graph))
			colours.add(Color(s));
		assertEquals(List.of(Color.rgb(0, 0, 0), Color.rgb(237, 28, 36), Color.rgb(255, 242, 0), Color.rgb(255, 168, 174)), colours);
		assertEquals("30 ", VerticalLabels(graph)[0]);
		// four legend entries and the graph between them and the dates
		int[] legend = { R.id.radio_btn_param1, R.id.radio_btn_param2, R.id.radio_btn_param3, R.id.radio_btn_param4 };
		for (int id : legend)
			assertEquals(View.VISIBLE, f.getView().findViewById(id).getVisibility());
		assertTrue(graph.getHeight() > 0);
		Click(f.getView().findViewById(R.id.radio_btn_param3));
		assertArrayEquals(new String[] { "100 ", "90 ", "80 ", "70 ", "60 ", "50 ", "40 ", "30 ", "20 ", "10 ", "0 " }, VerticalLabels(graph));
		Click(f.getView().findViewById(R.id.radio_btn_param4));
		assertArrayEquals(new String[] { "100 ", "75 ", "50 ", "25 ", "0 " }, VerticalLabels(graph));

		// the mailed picture is the graph with its legend
		File[] mail = MailTo(f.getView().findViewById(R.id.btn_send_email), "owner@example.com");
		AssertPictureOf(mail[1], f.getView().findViewById(R.id.graph_snapshot_layout));

		// a period whose values fail to come leaves the screen free to turn
		AssertTurnsAfterAFailedPeriod(R.id.radio_btn_week);
	}

	/** Rotates the phone: MainActivity is made again, with the screen it showed. */
	private void Rotate()
	{
		MainController.recreate();
		Main = (MainActivity) MainController.get();
		Idle();
	}

	/** With the service out of reach, picks the period, cancels the retry and checks that rotation is free again. */
	private void AssertTurnsAfterAFailedPeriod(int period)
	{
		StandInService.Stop();
		Click(Main.findViewById(period));
		WaitForRequests();
		assertEquals(Main.getString(R.string.message_general_no_connection), AlertText());
		Answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, Main.getRequestedOrientation());
	}

	@Test
	public void LimitsGraphDrawsSpeedAndLimitPerDriver() throws Exception
	{
		LogIn();
		FragmentLimitsGraph f = Open(R.id.slider_Limits_graph, FragmentLimitsGraph.class);
		Click(f.getView().findViewById(R.id.radio_btn_yesterday));
		WaitForRequests();
		GraphView graph = Get(f, FragmentLimitsGraph.class, "graphView");
		List<GraphViewSeries> series = Series(graph);
		assertEquals(2, series.size());
		AssertWithin(series.get(0), DayStart(1), DayStart(0));
		// yesterday's roads were limited to 30..50 km/h, and the cars went faster than 30
		assertEquals(50, MaxY(series.get(1)), 0);
		assertTrue(MaxY(series.get(0)) > 30);
		ViewGroup legend = (ViewGroup) f.getView().findViewById(R.id.radiogroup_legend);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < legend.getChildCount(); i++)
			names.add(Text(legend.getChildAt(i)));
		assertEquals(List.of("Jan Kowalski", "Anna Kowalska"), names);

		File[] mail = MailTo(f.getView().findViewById(R.id.btn_send_email), "owner@example.com");
		AssertPictureOf(mail[1], f.getView().findViewById(R.id.graph_snapshot_layout));

		AssertTurnsAfterAFailedPeriod(R.id.radio_btn_week);
	}

	/** A car shared by thirteen drivers yesterday: each has a legend entry, colours repeating after twelve. */
	@Test
	public void LimitsGraphOfACarSharedByThirteenDrivers() throws Exception
	{
		JSONArray persons = Car().Json.getJSONArray("persons");
		for (int i = 1; i <= 13; i++)
			persons.put(new JSONObject().put("ID", 100 + i).put("FirstName", "Kierowca").put("LastName", String.valueOf(i))
					.put("PhoneNumber", "+4860000000" + i).put("HavePhoto", false).put("RFID", 900000000L + i));
		List<?> recs = Get(Car(), Vehicle.class, "Recs");
		List<Object> yesterday = new ArrayList<Object>();
		for (Object r : recs)
		{
			int t = Get(r, r.getClass(), "T");
			if (t >= DayStart(1) && t < DayStart(0))
				yesterday.add(r);
		}
		for (int k = 0; k < yesterday.size(); k++)
			Set(yesterday.get(k), yesterday.get(k).getClass(), "RFID", 900000001L + k * 13 / yesterday.size());

		LogIn();
		FragmentLimitsGraph f = Open(R.id.slider_Limits_graph, FragmentLimitsGraph.class);
		Click(f.getView().findViewById(R.id.radio_btn_yesterday));
		WaitForRequests();
		ViewGroup legend = (ViewGroup) f.getView().findViewById(R.id.radiogroup_legend);
		assertEquals(13, legend.getChildCount());
		assertEquals("Kierowca 13", Text(legend.getChildAt(12)));
		assertEquals(2, Series(Get(f, FragmentLimitsGraph.class, "graphView")).size());
	}

	@Test
	public void LimitsGraphKeepsAMotorwayLimitOfAnEarlierDay() throws Exception
	{
		// two days ago the car also drove on a motorway limited to 140 km/h
		for (Object r : (List<?>) Get(Car(), Vehicle.class, "Recs"))
			if ((Integer) Get(r, r.getClass(), "Limit") == 120 && (Integer) Get(r, r.getClass(), "T") < DayStart(1))
				Set(r, r.getClass(), "Limit", 140);
		LogIn();
		// the limits of earlier days are asked for once the car's status is known
		WaitFor("the status", () -> Caches.GetCaches().GetMinStatus() != null);
		FragmentLimitsGraph f = Open(R.id.slider_Limits_graph, FragmentLimitsGraph.class);
		Click(f.getView().findViewById(R.id.radio_btn_week));
		WaitForRequests();
		GraphView graph = Get(f, FragmentLimitsGraph.class, "graphView");
		assertEquals(140, MaxY(Series(graph).get(1)), 0);
	}

	/** The route counts of the rows shown, smallest first. */
	private static List<Integer> RedCounts(ListView list)
	{
		ListAdapter a = list.getAdapter();
		List<Integer> counts = new ArrayList<Integer>();
		for (int i = 0; i < a.getCount(); i++)
			counts.add(Integer.valueOf(Text(a.getView(i, null, list).findViewById(R.id.listview_item_stat_red_progress))));
		Collections.sort(counts);
		return counts;
	}

	@Test
	public void StatisticsListDriversPerPeriod() throws Exception
	{
		LogIn();
		FragmentStatistics f = Open(R.id.slider_exploitation_stat, FragmentStatistics.class);
		ListView list = (ListView) f.getView().findViewById(R.id.listview_exceeding_statistics);
		assertEquals(Main.getString(R.string.text_exploitation_statistics), Text(f.getView().findViewById(R.id.statistics_title)));
		// routes per driver: Jan, Anna, Piotr and the driver without a card
		assertEquals(List.of(2, 6, 6, 14), RedCounts(list));
		Click(f.getView().findViewById(R.id.radio_btn_yesterday));
		assertEquals(List.of(2, 4), RedCounts(list));
		Click(f.getView().findViewById(R.id.radio_btn_week));
		assertEquals(List.of(2, 4, 6, 12), RedCounts(list));
		Click(f.getView().findViewById(R.id.radio_btn_3month));
		assertEquals(List.of(2, 6, 8, 14), RedCounts(list));

		// the phone turned: the same statistics again
		Rotate();
		f = (FragmentStatistics) ShownFragment();
		list = (ListView) f.getView().findViewById(R.id.listview_exceeding_statistics);
		assertEquals(Main.getString(R.string.text_exploitation_statistics), Text(f.getView().findViewById(R.id.statistics_title)));
		assertEquals(Main.getString(R.string.text_stat_routes), Text(list.getAdapter().getView(0, null, list).findViewById(R.id.listview_item_stat_red_label)));

		// the avatar opens the person
		Click(list.getAdapter().getView(0, null, list).findViewById(R.id.avatar_image));
		assertEquals(PersonFragmentDetails.class, ShownFragment().getClass());
		Main.onBackPressed();
		Idle();

		// exceeding: the same list counts speedings; its picture is mailed
		f = Open(R.id.slider_exceeding_stat, FragmentStatistics.class);
		list = (ListView) f.getView().findViewById(R.id.listview_exceeding_statistics);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("> 50 km/h", Text(list.getAdapter().getView(0, null, list).findViewById(R.id.listview_item_stat_red_label)));
		// the mail asked for and cancelled: the send button is there again
		View send = f.getView().findViewById(R.id.btn_send_email);
		Click(send);
		Answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.VISIBLE, send.getVisibility());
		File[] mail = MailTo(f.getView().findViewById(R.id.btn_send_email), "owner@example.com");
		Bitmap picture = Decode(mail[1]);
		assertEquals(list.getWidth(), picture.getWidth());
		assertTrue(picture.getHeight() > f.getView().findViewById(R.id.statistics_snapshot_layout).getHeight());
	}

	/** Without a connection the statistics do not come: periods and the mail button then do nothing. */
	@Test
	public void StatisticsWithoutConnection() throws Exception
	{
		LogIn();
		StandInService.Stop();
		FragmentStatistics f = Open(R.id.slider_exceeding_stat, FragmentStatistics.class);
		assertEquals(Main.getString(R.string.internet_connection_fail), AlertText());
		Answer(DialogInterface.BUTTON_NEGATIVE);
		Click(f.getView().findViewById(R.id.radio_btn_yesterday));
		Click(f.getView().findViewById(R.id.btn_send_email));
		assertEquals(0, ((ListView) f.getView().findViewById(R.id.listview_exceeding_statistics)).getCount());
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(f, ShownFragment());
	}
}
