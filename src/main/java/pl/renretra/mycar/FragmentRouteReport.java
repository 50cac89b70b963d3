/*
 * Shows a table of route segments for the date range picked in the date picker, either for
 * everyone or, with the person constructor, only for segments whose RFID matches. Data arrives
 * asynchronously: onResume calls GetRouteSegmentsifNeeded, DataRequest calls back into
 * DataRequestResult, a missing report config is fetched next, and only then are headers and rows
 * built by PopulateTable. ColumnOrder maps each display position to a config column and is shared
 * by header building, row building, column moves, the visible-column list and the email request.
 * Screen orientation is locked to portrait while data loads and released to sensor once the table
 * is built. The user can reorder or hide columns, open a row on a map, and email the report.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;

import pl.renretra.mycar.cache_communication.Comm;
import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.customviews.MyCarDatePicker;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.APIUtil;
import pl.renretra.mycar.objects.ReportConfig;
import pl.renretra.mycar.objects.RouteSegmRepByMail;
import pl.renretra.mycar.objects.RouteSegmRepByMailReq;
import pl.renretra.mycar.objects.RouteSegment;
import pl.renretra.mycar.objects.RouteSegmentsReport;

/**
 * Receives DataRequest results as an IDataRequestResult and handles the email button itself as a
 * click listener.
 */
public class FragmentRouteReport extends Fragment implements View.OnClickListener, IDataRequestResult
{
	private TableLayout Table;
	private TableRow Headers;
	private TableLayout HeadersTable;
	private View EmptyLabel;
	
	private MyCarDatePicker DatePicker;
	
	/**
	 * Segment objects in the same order as the table rows, so a row's index is also its position
	 * in this list, which FragmentRouteMap receives.
	 */
	private ArrayList<RouteSegment> Routes;
	private boolean IsReportReady;
	private View fragmentLayout;
	private View report_layout;
	/**
	 * ShowColumnList opens the popup only while this is true.
	 */
	private boolean IsContentReady = true;
	private boolean IsPersonReport = false;
	private RouteSegmentsReport RouteSegments;
	private ReportConfig Config;
	/**
	 * ColumnOrder[p] is the config column index shown at display position p. It starts as
	 * {0,1,2,...}, and swapping positions 0 and 1 makes it {1,0,2,...}.
	 */
	private int[] ColumnOrder;
	private PopupWindow headerPopup;
	protected PopupWindow PopupColumnList;
	protected RouteListAdapter mAdapter;
	/**
	 * RFID and PersonName are set only by the person constructor and are used to filter rows and
	 * fill the title.
	 */
	private long RFID;
	private String PersonName;
	/**
	 * Kept after sending so the retry button of the failure alert can resend exactly the same
	 * request.
	 */
	protected RouteSegmRepByMailReq sendParams;

	/**
	 * Maps header titles that can arrive in the report config to localized string resources.
	 */
	HashMap<String, Integer> ParameterNames;
		
	private void InitDict()
	{
		ParameterNames = new HashMap<String, Integer>();
		ParameterNames.put("Początek", R.string.column_begining);
		ParameterNames.put("Koniec", R.string.column_end);
		ParameterNames.put("Czas", R.string.column_time);
		ParameterNames.put("Dystans", R.string.column_length);
		ParameterNames.put("V śred.", R.string.column_vavg);
		ParameterNames.put("V max", R.string.column_vmax);
		ParameterNames.put("Przekr.", R.string.column_speedings);
		ParameterNames.put("Max prz.", R.string.column_max_speeding);
		ParameterNames.put("Zużycie", R.string.column_consumption);
		ParameterNames.put("Spalanie", R.string.column_combusion);
		ParameterNames.put("Kierowca", R.string.column_driver);
	}
	
	/**
	 * Titles found in ParameterNames are replaced by the resource string; any other title is
	 * returned unchanged.
	 */
	private String Translate(String text)
	{
		if (ParameterNames.containsKey(text)) return getString(ParameterNames.get(text));
		else return text;
	}
	
	/**
	 * IsPersonReport stays false, so PopulateTable shows every segment.
	 */
	public FragmentRouteReport()
	{
		InitDict();
		Routes = new ArrayList<RouteSegment>();
	}
	/**
	 * Turns on person filtering: only segments whose RFID equals rfid become rows, and personName
	 * is shown in brackets in the title.
	 */
	public FragmentRouteReport(long rfid, String personName)
	{
		InitDict();
		
		this.IsPersonReport = true;
		this.PersonName = personName;
		this.RFID = rfid;
		Routes = new ArrayList<RouteSegment>();
	}

	public static ViewGroup getParent(View view)
	{
	   return (ViewGroup)view.getParent();
	}

	/**
	 * Does nothing when the view has no parent.
	 */
	public static void removeView(View view)
	{
	   ViewGroup parent = getParent(view);
	   if(parent != null) parent.removeView(view);
	}

	/**
	 * Dispatches on the request type. It returns early once the fragment is detached, because
	 * alerts and view updates need an activity.
	 */
	@Override
	public void DataRequestResult(DataRequest request)
	{
		if (getActivity() == null) return;
		switch (request.GetType())
		{
		case GetRouteSegmentsReport:
			// An error state or a null result leads to a retry alert; its button calls
			// GetRouteSegmentsifNeeded, which requests whichever of segments or config is still
			// missing.
			if (request.GetState() != DataRequest.RequestState.Error	&& request.GetResult() != null)
			{
				this.RouteSegments = (RouteSegmentsReport) request.GetResult();
				if (RouteSegments != null)
				{
					if (this.RouteSegments.ResultCode == RouteSegmentsReport.RouteSegmentsResultCode.OK)
					{
						// Once loaded, the config is kept for the fragment. Later reports reuse it
						// and its column order.
						if (Config == null) DataRequest.GetReportConfig(this.RouteSegments.ReportTemplate, this);
						else
						{
							// The config is already here, so the table is rebuilt at once with the
							// current column order and visibility.
							UpdateContent(getView());
							PopulateTable();
						}
					}
					else if (this.RouteSegments.ResultCode == RouteSegmentsReport.RouteSegmentsResultCode.DataFail)
					{
						// Only DataFail shows a message; other non-OK codes leave the screen as it
						// is.
						Msg.ShowSimpleAlert(getActivity(), RouteSegments.ResultCode.GetMessage());
					}
				}
			}
			else
			{
				Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						GetRouteSegmentsifNeeded();
					}
				});
			}
			break;
		case GetReportConfig:
			if (request.GetState() != DataRequest.RequestState.Error	&& request.GetResult() != null)
			{
				Config = (ReportConfig) request.GetResult();
				if (Config != null)
				{
					if (Config.ResultCode == ReportConfig.GetFileResultCode.OK)
					{
						// Titles are localized once, when the config arrives and before SetHeaders
						// and the column list read them.
						for (ReportConfig.Column column : Config.ColumnArray)
							column.Header.Title = Translate(column.Header.Title);
						UpdateContent(getView());
						// SetDefaultColumnOrder only builds an order when none exists, so a
						// reloaded config keeps the order the user arranged.
						SetDefaultColumnOrder();
						PopulateTable();
					}
					else if (Config.ResultCode == ReportConfig.GetFileResultCode.InternalError)
					{
						Msg.ShowSimpleAlert(getActivity(), R.string.message_general_internal_error);
					}
					// A config that did not load is dropped, so the next report fetches it again.
					if (Config.ResultCode != ReportConfig.GetFileResultCode.OK)
					{
						Config = null;
						// No table will be built from this config, so the portrait lock set before
						// loading is released here.
						GetActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				}
			}
			else
			{
				Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						GetRouteSegmentsifNeeded();
					}
				});
			}
			break;
		// An error state offers a resend with the stored sendParams; otherwise the server's result
		// code message is shown.
		case SendRouteSegmRepByMail:
			if (request.GetState() == DataRequest.RequestState.Error)
			{
				Msg.ShowTryAgainAlert(getActivity(), R.string.mesage_email_send_fail, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								DataRequest.SendRouteSegmRepByMail(sendParams, FragmentRouteReport.this);
							}
						});
			}
			else
			{
				RouteSegmRepByMail response = (RouteSegmRepByMail) request.GetResult();
				if (response != null)
				{
					Msg.ShowSimpleAlert(getActivity(), response.ResultCode.GetMessage());
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public Activity GetActivity() { return this.getActivity(); }

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_send_email:
			DiagnosticActivity.Klik("0615");
			SendEmail();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The fragment and its fields (loaded report, config, column order, inflated layout)
		// survive activity recreation such as rotation, which is why onCreateView reuses
		// fragmentLayout.
		this.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The layout is built once and reused. On later calls it may still be attached to the old
		// container and must then be detached first, or returning it to a new parent throws.
		if (fragmentLayout == null)
		{
			fragmentLayout = inflater.inflate(R.layout.fragment_route_report, container, false);
			SetContent(fragmentLayout);
		}
		else
		{
			if (fragmentLayout.getParent() != null)
				((ViewGroup)fragmentLayout.getParent()).removeView(fragmentLayout);
		}
		
		return fragmentLayout;
	}

	@Override
	public void onDestroy()
	{
		SaveReportConfig();
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		// The slider callback gives MainActivity the report view and a weight of 40 to work with
		// when the side panel visibility changes.
		report_layout = fragmentLayout.findViewById(R.id.report_layout);
		((MainActivity)getActivity()).setOnSliderVisibilityChange(new MainActivity.OnSliderVisibilityChange()
		{
			@Override
			public View GetView()
			{
				return report_layout;
			}
			
			@Override
			public float GetWeight() { return 40; }
		});
		
		// On the first resume RouteSegments is null, so loading starts; when segments and config
		// are both loaded nothing is requested.
		GetRouteSegmentsifNeeded();
		
		// Runs on every resume so the layout weights follow the current orientation.
		OnLandscape();
		
		super.onResume();
	}

	/**
	 * Swaps two children of one parent by removing both and re-adding them at each other's index.
	 * With children [A,B,C], replaceView(A,C) gives [B,C], then [B], then [C,B], then [C,B,A].
	 * With [A,B,C], replaceView(A,B) ends as [B,A,C]. Both views are expected to share the same
	 * parent.
	 */
	public void replaceView(View currentView, View newView)
	{
	    ViewGroup parent = getParent(currentView);
	    if(parent == null)
	        return;

	    final int currentIndex = parent.indexOfChild(currentView);
	    final int newIndex = parent.indexOfChild(newView);
	    removeView(currentView);
	    removeView(newView);
	    parent.addView(newView, currentIndex);
	    parent.addView(currentView, newIndex);
	}
	private void AddCell(TableRow row, String content, int width, int height, ReportConfig.Font font, ReportConfig.TextColor textColor)
	{
		row.addView(GetCellView(row, content, width, height, font, textColor));
	}
	/**
	 * Each body row ends in a square RowHeight x RowHeight cell, and the first row appends the add
	 * button to the header row.
	 */
	private void AddLastCell(TableRow row, int width, int height)
	{
		ImageView image = new ImageView(getActivity());
		image.setBackgroundResource(R.color.background);
		TableRow.LayoutParams cellParams = new TableRow.LayoutParams();
		cellParams.width = width;
		cellParams.height = height;
		cellParams.leftMargin = 1;
		cellParams.bottomMargin = 1;
		image.setLayoutParams(cellParams);
		
		row.addView(image);
		
		ImageView imageHeader = new ImageView(getActivity());
		cellParams.height = TableRow.LayoutParams.FILL_PARENT;
		imageHeader.setLayoutParams(cellParams);
		imageHeader.setBackgroundResource(R.color.to_read);
		imageHeader.setImageResource(R.drawable.add);
		imageHeader.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				DiagnosticActivity.Klik("0613");
				ShowColumnList();
			}
		});
		
		// The header row holds one cell per column before the add button is appended. The first
		// body row appends it, and later rows see one extra child and skip it. SetHeaders clears
		// the row, so each rebuild adds the button once.
		if (Headers.getChildCount() == Config.ColumnArray.size())
			Headers.addView(imageHeader);
	}
	private void AddHeaderCell(TableRow row, String content, int width, int height, ReportConfig.Font font, ReportConfig.TextColor textColor)
	{
		TextView cell = GetCellView(row, content, width, height, font, textColor);
		cell.setSingleLine(true);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		cell.setEllipsize(TextUtils.TruncateAt.END);
		cell.setBackgroundResource(R.color.to_read);
		cell.setPadding(0,1,0,0);
		cell.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.table_header_drawable);
		
		cell.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view)
			{
				DiagnosticActivity.Klik("0607");
				ShowPopupWindow(view, Headers);
			}
		});
		
		row.addView(cell);
	}
	/**
	 * values carries one extra leading entry, so the cell for display position p is
	 * values[ColumnOrder[p] + 1]. With ColumnOrder {1,0,...}, the first cell shows values[2] and
	 * the second shows values[1]. One cell is made for each value after the first.
	 */
	private void AddRow(TableLayout table, final ArrayList<String> values, final int index)
	{
		TableRow row = new TableRow(getActivity());
		row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
		row.setBaselineAligned(false);

		for (int i = 1; i < values.size(); i++)
		{
			AddCell(row, values.get(ColumnOrder[i-1] + 1), DpToPx(Config.ColumnArray.get(ColumnOrder[i-1]).Width), 
					   DpToPx(Config.RowHeight), Config.CellFont, Config.CellTextColor);
		}
	
		AddLastCell(row, DpToPx(Config.RowHeight), DpToPx(Config.RowHeight));
		
		row.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				DiagnosticActivity.Klik("0614");
				
				// The map opens only when Google Play services report SUCCESS; any other result
				// shows the library's error dialog for that code. index is the row's position,
				// which matches its place in Routes.
				int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
				switch(result)
				{
				case ConnectionResult.SUCCESS:
					// Map is available
					((MainActivity)getActivity()).ReplaceFragment(new FragmentRouteMap(Routes, index), true, false);
					break;
				default:
					GooglePlayServicesUtil.getErrorDialog(result, getActivity(), 0).show();				
				}
			}
		});
		
		table.addView(row);
	}
	/**
	 * Collapses a column in both the header and body tables so the headers stay aligned with the
	 * cells below them.
	 */
	private void CollapseColumn(int index, boolean collapsed)
	{
		Table.setColumnCollapsed(index, collapsed);
		HeadersTable.setColumnCollapsed(index, collapsed);
	}
	/**
	 * Rounds to the nearest pixel: at density 1.5, 40 dp gives 60 + 0.5, which truncates to 60; at
	 * density 2.625, 30 dp gives 78.75 + 0.5 = 79.25, which truncates to 79.
	 */
	private int DpToPx(int dp)
	{
		float scale = getResources().getDisplayMetrics().density;
		return (int)(dp*scale + 0.5f);
	}
	/**
	 * Adds 10 px to the given width and height. The 1 px left and bottom margins let the
	 * background show through as grid lines. font.Size goes to setTextSize, which reads it as sp.
	 */
	private TextView GetCellView(TableRow row, String content, int width, int height, ReportConfig.Font font, ReportConfig.TextColor textColor)
	{
		TextView cell = new TextView(getActivity());
		cell.setBackgroundResource(R.color.background);
		cell.setGravity(Gravity.CENTER);
		cell.setTextSize(font.Size);
		cell.setTextColor(textColor.GetColor());
		TableRow.LayoutParams cellParams = new TableRow.LayoutParams();
		cellParams.width = width + 10;
		cellParams.height = height + 10;
		cellParams.leftMargin = 1;
		cellParams.bottomMargin = 1;
		cell.setLayoutParams(cellParams);
		cell.setText(content);
		return cell;
	}
	/**
	 * The address is stored under the key "<login>_email", so each login keeps its own; the result
	 * is null when none is stored.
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
	 * Locks portrait while loading, then fetches segments if they are missing, or else fetches the
	 * config if only that is missing. When both are loaded it does nothing.
	 */
	private void GetRouteSegmentsifNeeded()
	{
		if (RouteSegments == null)
		{
			this.GetActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			DataRequest.GetRouteSegmentsReport(APIUtil.ToMyCarTime(DatePicker.getRangeFrom()), APIUtil.ToMyCarTime(DatePicker.getRangeTo()),	this);
		}
		else if (Config == null)
		{
			this.GetActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			DataRequest.GetReportConfig(RouteSegments.ReportTemplate, this);
		}
	}
	/**
	 * Finds the nearest column to the left that is not collapsed, so hidden columns are skipped.
	 * It then swaps the cells in every body row and in the header row, and swaps the matching
	 * ColumnOrder entries. It returns the new position, or columnIndex when no visible column lies
	 * to the left. Example: with column 2 collapsed, moving column 3 swaps it with column 1.
	 */
	private int MoveColumnToLeft(final int columnIndex)
	{
		int i, leftColumnIndex = -1;
		for (i = columnIndex - 1; i >= 0; i--)
		{
			if (Table.isColumnCollapsed(i) == false)
			{
				leftColumnIndex = i;
				break;
			}
		}
		if (leftColumnIndex >= 0)
		{
			for (i = 0; i < Table.getChildCount(); i++)
			{
				TableRow row = (TableRow)Table.getChildAt(i);
				View columnToMove = row.getChildAt(columnIndex);
				View columnOnLeftSide = row.getChildAt(leftColumnIndex);
				replaceView(columnOnLeftSide, columnToMove);
			}
			
			View headerToMove = Headers.getChildAt(columnIndex);
			View headerOnLeftSide = Headers.getChildAt(leftColumnIndex);
			replaceView(headerOnLeftSide, headerToMove);
			
			ReorderColumn(columnIndex, leftColumnIndex);
			return leftColumnIndex;
		}
		
		return columnIndex;
	}
	/**
	 * Mirrors MoveColumnToLeft. The search stops at the config column count, so the trailing
	 * add-button cell is never chosen.
	 */
	private int MoveColumnToRight(final int columnIndex)
	{
		int i, rightColumnIndex = -1;
		for (i = columnIndex + 1; i < this.Config.ColumnArray.size(); i++)
		{
			if (Table.isColumnCollapsed(i) == false)
			{
				rightColumnIndex = i;
				break;
			}
		}
		if (rightColumnIndex >= 0)
		{
			for (i = 0; i < Table.getChildCount(); i++)
			{
				TableRow row = (TableRow)Table.getChildAt(i);
				View columnToMove = row.getChildAt(columnIndex);
				View columnOnRightSide = row.getChildAt(rightColumnIndex);
				replaceView(columnToMove, columnOnRightSide);
			}
			
			View headerToMove = Headers.getChildAt(columnIndex);
			View headerOnRightSide = Headers.getChildAt(rightColumnIndex);
			replaceView(headerToMove, headerOnRightSide);
			
			ReorderColumn(columnIndex, rightColumnIndex);
			return rightColumnIndex;
		}
		
		return columnIndex;
	}
	
	/**
	 * In landscape, the info panel is hidden and the report gets weight 82. In portrait, the
	 * report gets weight 63 when MainActivity.IsPanelHidden is set and 40 otherwise. report_layout
	 * is the same view as R.id.report_layout, so the later assignment is the one that takes
	 * effect.
	 */
	private void OnLandscape()
	{
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			getView().findViewById(R.id.info_layout).setVisibility(View.GONE);
			((LinearLayout.LayoutParams)getView().findViewById(R.id.report_layout).getLayoutParams()).weight = 82;
			((LinearLayout.LayoutParams)getView().findViewById(R.id.title_layout).getLayoutParams()).weight = 15;
		}
		else
		{
			getView().findViewById(R.id.info_layout).setVisibility(View.VISIBLE);
			((LinearLayout.LayoutParams)getView().findViewById(R.id.report_layout).getLayoutParams()).weight = 40;
			((LinearLayout.LayoutParams)getView().findViewById(R.id.title_layout).getLayoutParams()).weight = 10;
			
			if (MainActivity.IsPanelHidden)
			{
				((LinearLayout.LayoutParams)report_layout.getLayoutParams()).weight = 63;
			}
			else
			{
				((LinearLayout.LayoutParams)report_layout.getLayoutParams()).weight = 40;
			}
		}
	}
	/**
	 * Rebuilds headers and rows. It walks Segments from the last index to the first; Segments
	 * holds each row's string values, and RouteSegments holds the matching objects at the same
	 * index. index counts only rows that were added, so with person filtering, row 0 is the first
	 * match found and Routes[0] is its segment.
	 */
	private void PopulateTable()
	{
		SetHeaders();

		Table.removeAllViews();
		
		int index = 0;
		
		for (int i = this.RouteSegments.Segments.size() - 1; i >=0; i--)
		{
			if (IsPersonReport) // we want to show specific person's routes
			{
				if (RouteSegments.RouteSegments.get(i).RFID == RFID) // we found route of specific person
				{
					AddRow(Table, this.RouteSegments.Segments.get(i), index);
					Routes.add(RouteSegments.RouteSegments.get(i));
					
					index++;
				}
			}
			else // no need to find route of specific person
			{
				AddRow(Table, this.RouteSegments.Segments.get(i), index);
				Routes.add(RouteSegments.RouteSegments.get(i));
				
				index++;
			}
		}
		
		// The empty-list label is shown only when no row was added, for example when the person
		// has no segments in the range.
		if (Table.getChildCount() > 0) EmptyLabel.setVisibility(View.GONE);
		else EmptyLabel.setVisibility(View.VISIBLE);
		
		// New rows start uncollapsed, so hidden columns are collapsed again by display position,
		// using the adapter's visibility list. A non-null list means a config with columns is
		// loaded, and the orientation lock is released.
		boolean[] checkedList = mAdapter.GetCheckedList();
		if (checkedList != null)
		{
			for (int i = 0; i < checkedList.length; i++)
			{
				if (checkedList[i] == false)
				{
					Table.setColumnCollapsed(i, true);
					HeadersTable.setColumnCollapsed(i, true);
				}
			}
			GetActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else PopupColumnList.dismiss();
	}
	/**
	 * Swaps two ColumnOrder entries. {0,1,2} with first 0 and second 2 becomes {2,1,0}.
	 */
	private void ReorderColumn(int first, int second)
	{
		int temp = ColumnOrder[first];
		ColumnOrder[first] = ColumnOrder[second];
		ColumnOrder[second] = temp;
	}
	/**
	 * Swaps two cells in each body row; the header row is left as it is.
	 */
	private void ReplaceColumns(int firstIndex, int secondIndex)
	{
		for (int i = 0; i < Table.getChildCount(); i++)
		{
			TableRow row = (TableRow)Table.getChildAt(i);
			View viewA = row.getChildAt(firstIndex);
			View viewB = row.getChildAt(secondIndex);
			replaceView(viewA, viewB);
		}
	}
	private void SaveReportConfig()
	{
		
	}
	/**
	 * Rejects an empty string and anything Android's Patterns.EMAIL_ADDRESS does not fully match.
	 * The caller trims the input first.
	 */
	private boolean EmailCheck(String email)
	{
		if (email.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(email).matches() == false)	// reject email
			return false;
	
		return true;
	}
	/**
	 * The email field comes from a reused dialog layout. The send button's listener is attached in
	 * onShow rather than through the builder, because builder-set buttons always dismiss the
	 * dialog; this way an invalid address keeps it open.
	 */
	private void SendEmail()
	{
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_number_picker, null);
		final EditText editEmail = (EditText)dialogView.findViewById(R.id.dialog_label_number);
		
		editEmail.setHint(R.string.text_email_address);
		editEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		String email = GetEmail();
		if (email != null) editEmail.setText(email);

		// dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.text_give_email);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.text_send, null);
		builder.setNegativeButton(R.string.text_cancel, null);
		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			
			@Override
			public void onShow(DialogInterface dial)
			{
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View view)
					{
						if (EmailCheck(editEmail.getText().toString().trim()))
						{
							sendParams = new RouteSegmRepByMailReq();
							sendParams.Email = editEmail.getText().toString().trim();
							sendParams.From = APIUtil.ToMyCarTime(DatePicker.getRangeFrom());
							sendParams.To = APIUtil.ToMyCarTime(DatePicker.getRangeTo());
							
							// Visible columns are listed by config index, not display order, and
							// shifted to start at 1, the same offset AddRow uses. With columns 0,
							// 2 and 3 visible, VisibleCols is {1,3,4}.
							ArrayList<Integer> visibleColumns = new ArrayList<Integer>();
							for (int i = 0; i < Config.ColumnArray.size(); i++)
								if (Config.ColumnArray.get(i).Visible)
									visibleColumns.add(i);
							
							int[] visible = new int[visibleColumns.size()];
							for (int i = 0; i < visible.length; i++)
								visible[i] = visibleColumns.get(i) + 1;
							
							sendParams.VisibleCols = visible;
							
							DataRequest.SendRouteSegmRepByMail(sendParams, FragmentRouteReport.this);
							SaveEmail(editEmail.getText().toString());
							dialog.dismiss();
						}
						else Msg.ShowSimpleAlert(getActivity(), R.string.message_email_fail);
					}
				});
				
			}
		});
		
		dialog.show();
	}
	/**
	 * Each view reference is looked up only while it is still null, so a second call keeps the
	 * existing views and the date listener is registered once. Period buttons and range edits only
	 * log a Klik code; OnDateChanged reloads the rows for the new range.
	 */
	private void SetContent(View fragmentLayout)
	{
		if (Table == null) Table = (TableLayout) fragmentLayout.findViewById(R.id.table_routes);
		if (HeadersTable == null) HeadersTable = (TableLayout) fragmentLayout.findViewById(R.id.table_routes_headers);
		if (Headers == null) Headers = (TableRow) fragmentLayout.findViewById(R.id.table_headers);
		if (DatePicker == null)
		{
			DatePicker = (MyCarDatePicker) fragmentLayout.findViewById(R.id.mycar_datepicker);
			DatePicker.setOnDateChangeListener(new MyCarDatePicker.OnDateChangeListener()
			{	
				@Override
				public void OnPeriodChanged(int rsid)
				{
					switch(rsid)
					{
					case R.id.radio_btn_today:
						DiagnosticActivity.Klik("0604");
						break;
					case R.id.radio_btn_yesterday:
						DiagnosticActivity.Klik("0603");
						break;
					case R.id.radio_btn_week:
						DiagnosticActivity.Klik("0605");
						break;
					case R.id.radio_btn_month:
						DiagnosticActivity.Klik("0606");
						break;
					}
				}
				
				@Override
				public void OnDateChanged()
				{
					UpdateRows(APIUtil.ToMyCarTime(DatePicker.getRangeFrom()), APIUtil.ToMyCarTime(DatePicker.getRangeTo()));
				}

				@Override
				public void OnRangeChanged(boolean rangeFrom)
				{
					DiagnosticActivity.Klik(rangeFrom ? "0601" : "0602");
				} 
			});
		}
		
		EmptyLabel = fragmentLayout.findViewById(R.id.empty_list_label);

		UpdateContent(fragmentLayout);
		
		if (IsPersonReport)
		{
			TextView personName = (TextView) fragmentLayout.findViewById(R.id.route_report_title_name);
			personName.setVisibility(View.VISIBLE);
			personName.setText("(" + PersonName + ")");
		}
	
		View email = fragmentLayout.findViewById(R.id.btn_send_email);
		email.setOnClickListener(this);
	}
	/**
	 * Builds the identity order only once and only for a config with at least one column;
	 * otherwise ColumnOrder stays null. The column-list adapter is created here too, because
	 * PopulateTable reads it next.
	 */
	private void SetDefaultColumnOrder()
	{
		if (ColumnOrder == null && this.Config.ColumnArray.size() > 0)
		{
			int columnCount = this.Config.ColumnArray.size();
			ColumnOrder = new int[columnCount];
			for (int i = 0; i < ColumnOrder.length; i++) ColumnOrder[i] = i;
			
			if (mAdapter == null) mAdapter = new RouteListAdapter(getActivity());
		}
	}
	/**
	 * Adds one header per display position, taking the title and width of column ColumnOrder[i],
	 * so headers follow any reordering.
	 */
	private void SetHeaders()
	{
		Headers.removeAllViews();
		if (Config != null && this.Config.ColumnArray.size() > 0)
		{
			for (int i = 0; i < Config.ColumnArray.size(); i++)
			{
				ReportConfig.Column column = Config.ColumnArray.get(ColumnOrder[i]);
				
				AddHeaderCell(Headers, column.Header.Title, 
						  DpToPx(column.Width),
						  DpToPx(Config.HdrHeight), Config.HdrFont, Config.HdrTextColor);
			}
		}
	}
	private void ShowPopupWindow(View view, ViewGroup parent)
	{
		// The header's position at the moment of the tap is captured for every button below.
		final int headerIndex = parent.indexOfChild(view); 
		headerPopup = new PopupWindow(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_window_header, null);
		
		
		View btn_add = layout.findViewById(R.id.add);
		btn_add.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DiagnosticActivity.Klik("0609");
				ShowColumnList();
			}
		});
		final View btn_left = layout.findViewById(R.id.header_left);
		btn_left.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DiagnosticActivity.Klik("0611");
				MoveColumnToLeft(headerIndex);
				headerPopup.dismiss();
			}
		});
		final View btn_right = layout.findViewById(R.id.header_right);
		btn_right.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DiagnosticActivity.Klik("0612");
				MoveColumnToRight(headerIndex);
				headerPopup.dismiss();
			}
		});
		btn_add = layout.findViewById(R.id.add_column);
		btn_add.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DiagnosticActivity.Klik("0608");
				ShowColumnList();
				headerPopup.dismiss();
			}
		});
		View btn_collapse = layout.findViewById(R.id.collapse_column);
		btn_collapse.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DiagnosticActivity.Klik("0610");
				// Hiding is allowed only while more than 2 columns are visible, which keeps at
				// least 2 shown. The config's Visible flag is updated so the column list and the
				// email request see the change.
				if (mAdapter.GetCheckedCount() > 2)
				{
					CollapseColumn(headerIndex, true);
					Config.ColumnArray.get(ColumnOrder[headerIndex]).Visible = false;
					headerPopup.dismiss();
				}
			}
		});
		
		// The left button is hidden for the first header. The right button is hidden only when the
		// header is the last child of the row. When the add button ends the row, the last real
		// column keeps its right button, and MoveColumnToRight then leaves it in place.
		if (headerIndex == 0) btn_left.setVisibility(View.INVISIBLE);
		if (headerIndex >= parent.getChildCount() - 1)btn_right.setVisibility(View.INVISIBLE);
				
		headerPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		headerPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_transparent_background));
		headerPopup.setOutsideTouchable(true);
		headerPopup.setAnimationStyle(R.anim.abc_fade_out);
		headerPopup.showAsDropDown(view, 0, 0);
	}
	private void UpdateContent(View fragmentLayout)
	{
		DatePicker.Update();
	}
	/**
	 * The visible-column popup is built on first use and reused afterwards. Its OK button applies
	 * each checkbox by display position: it collapses or expands that column in both tables and
	 * sets the Visible flag of the config column it maps to.
	 */
	private void ShowColumnList()
	{
		if (IsContentReady)
		{
			if (PopupColumnList == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.popup_window_listview, null);
				ListView columns = (ListView)layout.findViewById(R.id.listview_popup_window);
				
				if (mAdapter == null) mAdapter = new RouteListAdapter(getActivity());
				
				((TextView)layout.findViewById(R.id.popup_title)).setText(R.string.text_visible_columns);
				View btn = layout.findViewById(R.id.btn_ok);
				
				btn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						boolean[] checkedList = mAdapter.GetCheckedList();
						if (checkedList != null)
						{
							for (int i = 0; i < checkedList.length; i++)
							{
								if (checkedList[i] == true)
								{
									Table.setColumnCollapsed(i, false);
									HeadersTable.setColumnCollapsed(i, false);
									Config.ColumnArray.get(ColumnOrder[i]).Visible = true;
								}
								else
								{
									Table.setColumnCollapsed(i, true);
									HeadersTable.setColumnCollapsed(i, true);
									Config.ColumnArray.get(ColumnOrder[i]).Visible = false;
								}
							}
							PopupColumnList.dismiss();
						}
						else PopupColumnList.dismiss();
					}
				});
								
				columns.setAdapter(mAdapter);
				PopupColumnList = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
				PopupColumnList.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_window_background));
				PopupColumnList.setOutsideTouchable(true);
			}
			
			PopupColumnList.showAtLocation(getView(), Gravity.CENTER, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}
	/**
	 * Clearing RouteSegments makes a retry after a failure fetch segments again. A new Routes list
	 * keeps row indices of the new report from mixing with the old one.
	 */
	private void UpdateRows(int from, int to)
	{
		this.GetActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		RouteSegments = null;
		
		Routes = new ArrayList<RouteSegment>();
		DataRequest.GetRouteSegmentsReport(from, to, this);
	}
	
	////////////////////////////////////////
	//////// ListAdapter
	////////////////////////////////////////
	public class RouteListAdapter extends BaseAdapter
	{
		private Context mContext;
		
		public RouteListAdapter(Context ctx)
		{
			mContext = ctx;
		}
		
		/**
		 * Returns null when no config is loaded; otherwise it returns one Visible flag per display
		 * position.
		 */
		public boolean[] GetCheckedList()
		{
			boolean[] checked;
			if (getCount() <= 0) checked = null;
			else
			{
				checked = new boolean[getCount()];
				for (int i = 0; i < checked.length; i++)
					checked[i] = getItem(i).Visible;
			}
				
			return checked;
		}
		@Override
		public int getCount()
		{
			return Config != null ? Config.ColumnArray.size() : 0;
		}
		@Override
		public ReportConfig.Column getItem(int position)
		{
			// Maps the display position through ColumnOrder and returns null when the mapped index
			// is out of range.
			return Config != null && Config.ColumnArray.size() > ColumnOrder[position] ? 
					Config.ColumnArray.get(ColumnOrder[position]) : null;
		}
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listview_item_popup_w, parent, false);
				holder = new ViewHolder();
				holder.Name = (CheckedTextView) convertView.findViewById(R.id.checked_textview);
				convertView.setTag(holder);
			}
			else holder = (ViewHolder)convertView.getTag();
			
			// Each bound row gets a fresh click listener holding its own column, because recycled
			// views may have shown a different column before.
			final ReportConfig.Column column = getItem(position);
			holder.Name.setText(column.Header.Title);
			
			holder.Name.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CheckedTextView checkedTextView = (CheckedTextView) v;
					int checked = GetCheckedCount();
					// Checking is always allowed. Unchecking is allowed only while more than 2
					// columns are visible, so at least 2 remain. The Visible flag changes at once,
					// while the table collapses only when OK is pressed.
					if (checkedTextView.isChecked() == false || checked > 2)
					{
						checkedTextView.setChecked(!checkedTextView.isChecked());
						column.Visible = checkedTextView.isChecked();
					}
				}
			});
			
			// Set on every bind, because a recycled view still carries the checked state of the
			// row it showed before.
			holder.Name.setChecked(column.Visible);
			
			return convertView;
		}
		
		/**
		 * Counts Visible flags over the whole config, whatever the display order.
		 */
		private int GetCheckedCount()
		{
			int count = 0;
			for (ReportConfig.Column column : Config.ColumnArray)
				if (column.Visible) count++;
			return count;
		}
		
		class ViewHolder
		{
			CheckedTextView Name;
		}
	}
}
