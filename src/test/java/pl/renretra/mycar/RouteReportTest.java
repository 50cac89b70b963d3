package pl.renretra.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.google.android.gms.maps.model.Marker;

/** Issue 9: the route report, its columns, its mail, the route map, and the report of one driver. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteReportTest extends AppTestBase
{
	private FragmentRouteReport Report;

	private TableLayout Table()
	{
		return (TableLayout) Report.getView().findViewById(R.id.table_routes);
	}

	private TableRow Headers()
	{
		return (TableRow) Report.getView().findViewById(R.id.table_headers);
	}

	/** The titles of the headers shown, left to right. */
	private List<String> ShownHeaders()
	{
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < Headers().getChildCount(); i++)
			if (Headers().getChildAt(i) instanceof TextView && !Table().isColumnCollapsed(i))
				shown.add(Text(Headers().getChildAt(i)));
		return shown;
	}

	private List<String> Column(int index)
	{
		List<String> cells = new ArrayList<String>();
		for (int i = 0; i < Table().getChildCount(); i++)
			cells.add(Text(((TableRow) Table().getChildAt(i)).getChildAt(index)));
		return cells;
	}

	/** Taps a header and, in its popup, the given button. */
	private PopupWindow HeaderAction(int header, int button)
	{
		Click(Headers().getChildAt(header));
		PopupWindow popup = Get(Report, FragmentRouteReport.class, "headerPopup");
		assertTrue(popup.isShowing());
		Click(popup.getContentView().findViewById(button));
		return popup;
	}

	/** Taps "+", ticks the column in the list and taps OK. */
	private void AddColumn(int position)
	{
		Click(Headers().getChildAt(Headers().getChildCount() - 1));
		PopupWindow popup = Get(Report, FragmentRouteReport.class, "PopupColumnList");
		ListView list = (ListView) popup.getContentView().findViewById(R.id.listview_popup_window);
		Click(list.getAdapter().getView(position, null, list).findViewById(R.id.checked_textview));
		Click(popup.getContentView().findViewById(R.id.btn_ok));
	}

	@Test
	public void ReportOfYesterdayWithChangedColumnsIsMailed() throws Exception
	{
		LogIn();
		Report = Open(R.id.slider_route_report, FragmentRouteReport.class);
		Click(Report.getView().findViewById(R.id.radio_btn_yesterday));
		WaitForRequests();
		assertEquals(6, Table().getChildCount());
		for (String start : Column(0))
			assertTrue(start.startsWith(Day(1)));
		assertEquals(List.of("Start", "End", "Time", "Distance", "Avg speed", "Max speed", "Driver"), ShownHeaders());
		assertTrue(Column(8).containsAll(List.of("Jan Kowalski", "Anna Kowalska")));
		// the header row ends in one "+", as each row ends in one cell
		assertEquals(((TableRow) Table().getChildAt(0)).getChildCount(), Headers().getChildCount());

		// add "Speedings", move "Start" right, hide "Max speed"
		AddColumn(6);
		HeaderAction(0, R.id.header_right);
		HeaderAction(5, R.id.collapse_column);
		List<String> shown = List.of("End", "Start", "Time", "Distance", "Avg speed", "Speedings", "Driver");
		assertEquals(shown, ShownHeaders());
		assertTrue(Column(1).get(0).startsWith(Day(1)));

		// the mail has the visible columns, in the service's order
		File[] mail = MailTo(Report.getView().findViewById(R.id.btn_send_email), "owner@example.com");
		List<String> csv = Files.readAllLines(mail[1].toPath());
		assertEquals("Początek;Koniec;Czas;Dystans;V śred.;Przekr.;Kierowca", csv.get(0));
		assertEquals(7, csv.size());

		// another range keeps the columns as they were set
		Click(Report.getView().findViewById(R.id.radio_btn_week));
		WaitForRequests();
		assertTrue(Table().getChildCount() > 6);
		assertEquals(shown, ShownHeaders());
	}

	@Test
	public void AtLeastTwoColumnsStayVisible() throws Exception
	{
		LogIn();
		Report = Open(R.id.slider_route_report, FragmentRouteReport.class);
		for (int i = 0; i < 5; i++)
		{
			int first = 0;
			while (Table().isColumnCollapsed(first))
				first++;
			HeaderAction(first, R.id.collapse_column);
		}
		// the header popup refuses to hide one of the last two
		assertEquals(List.of("Max speed", "Driver"), ShownHeaders());
		PopupWindow popup = HeaderAction(5, R.id.collapse_column);
		assertTrue(popup.isShowing());
		assertEquals(2, ShownHeaders().size());
	}

	@Test
	public void RowOpensTheRouteMapWhoseArrowsGoThroughTheRoutes() throws Exception
	{
		LogIn();
		Report = Open(R.id.slider_route_report, FragmentRouteReport.class);
		Click(Report.getView().findViewById(R.id.radio_btn_yesterday));
		WaitForRequests();
		List<String> starts = Column(0);
		Click(Table().getChildAt(0));
		WaitForRequests();
		FragmentRouteMap map = (FragmentRouteMap) ShownFragment();
		View v = map.getView();
		String today = new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime());
		assertTrue(Text(v.findViewById(R.id.label_route_date)).startsWith(Day(1)));
		assertFalse(Text(v.findViewById(R.id.label_route_date)).equals(today));
		assertEquals(1, Lines(map).size());
		assertTrue(Points(Lines(map).get(0)).size() > 10);
		// start, end and the length label
		List<Marker> markers = Markers(map);
		assertEquals(3, markers.size());
		AssertNear(Points(Lines(map).get(0)).get(0), markers.get(1).getPosition());

		// the first route: the left (previous) arrow is greyed, the right (next) one is not
		ImageView previous = (ImageView) v.findViewById(R.id.btn_previous_route);
		ImageView next = (ImageView) v.findViewById(R.id.btn_next_route);
		assertTrue(previous.getLeft() < next.getLeft());
		assertNotNull(previous.getDrawable().getColorFilter());
		assertEquals(null, next.getDrawable().getColorFilter());
		List<com.google.android.gms.maps.model.LatLng> first = Points(Lines(map).get(0));
		Click(next);
		WaitForRequests();
		assertFalse(first.get(0).latitude == Points(Lines(map).get(0)).get(0).latitude
				&& first.get(first.size() - 1).latitude == Points(Lines(map).get(0)).get(Points(Lines(map).get(0)).size() - 1).latitude);
		assertEquals(null, previous.getDrawable().getColorFilter());
		Click(previous);
		WaitForRequests();
		AssertNear(first.get(0), Points(Lines(map).get(0)).get(0));
		assertNotNull(previous.getDrawable().getColorFilter());
		assertEquals(6, starts.size());

		// a quick double tap on the next arrow goes one route on: one step back is the first route
		next.performClick();
		next.performClick();
		WaitForRequests();
		Click(previous);
		WaitForRequests();
		AssertNear(first.get(0), Points(Lines(map).get(0)).get(0));
		assertNotNull(previous.getDrawable().getColorFilter());
	}

	@Test
	public void PersonsRoutesShowOnlyThatDriver() throws Exception
	{
		LogIn();
		Open(R.id.slider_persons, FragmentPersonList.class);
		Click(RowOf(List(R.id.listview_persons), R.id.listview_item_person_line1, "Anna Kowalska"));
		Click(ShownFragment().getView().findViewById(R.id.btn_person_routes));
		WaitForRequests();
		Report = (FragmentRouteReport) ShownFragment();
		assertEquals("(Anna Kowalska)", Text(Report.getView().findViewById(R.id.route_report_title_name)));
		Click(Report.getView().findViewById(R.id.radio_btn_week));
		WaitForRequests();
		// Anna drove twice on each of three days of the week; the others drove more
		assertEquals(6, Column(8).size());
		assertTrue(Column(8).stream().allMatch(d -> d.equals("Anna Kowalska")));
	}
}
