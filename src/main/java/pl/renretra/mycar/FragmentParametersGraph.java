/*
 * Shows a vehicle's recorded parameters as a line graph in a retained fragment. The screen has a
 * date range picker, a popup for choosing which parameters to plot, a legend that switches the
 * y-axis labels, and a way to mail a PNG snapshot of the graph. On resume it requests the
 * parameter list and then the values for the picker's range. The callback builds ParameterInfo
 * entries, restores the saved selection, and turns the records into one series per parameter, all
 * scaled onto a shared 0 to 7000 y axis. Only the series of selected parameters are added to the
 * graph, and that choice is saved to shared preferences as comma-separated ids.
 */
package pl.renretra.mycar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pl.renretra.mycar.MainActivity.OnSliderVisibilityChange;
import pl.renretra.mycar.cache_communication.Comm;
import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.DataRequest.RequestState;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.customviews.MyCarDatePicker;
import pl.renretra.mycar.customviews.MyCarDatePicker.OnDateChangeListener;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.APIUtil;
import pl.renretra.mycar.objects.Parameter;
import pl.renretra.mycar.objects.Parameter.ParamTypes;
import pl.renretra.mycar.objects.Parameters;
import pl.renretra.mycar.objects.Parameters.ParametersResultCode;
import pl.renretra.mycar.objects.SendPNGbyMail;
import pl.renretra.mycar.objects.SendPNGbyMailReq;
import pl.renretra.mycar.objects.ValuesList;

/**
 * Implements the data request callback, so every finished request of any type comes back to this
 * fragment through DataRequestResult.
 */
public class FragmentParametersGraph extends Fragment implements IDataRequestResult
{
	private LineGraphView	graphView;
	private MyCarDatePicker	MDatePicker;
	private SendPNGbyMailReq sendParams;
	/**
	 * Holds the server parameter list and the value records for the current range. A null in
	 * either tells getValuesIfNeeded which request is still owed.
	 */
	Parameters				ParametersConfig;
	ValuesList				Values;

	/**
	 * Default width of the graph window, converted to seconds (4 h = 14400) both when the graph is
	 * created and in UpdateViewport.
	 */
	private static final int DEFAULT_VIEWPORT_HOURS = 4;
	/**
	 * Top of the shared y axis. Each Scale divides it by its own maximum, and the graph's manual y
	 * bounds are 0..MAX_SCALE.
	 */
	private static final int MAX_SCALE				= 7000;
	private GraphViewSeries	RangeSeries;
	/**
	 * Holds one series per entry of Parameters, in the same order, including parameters that are
	 * not shown. SetSeries picks the shown ones by index.
	 */
	private GraphViewSeries	Series[];
	/**
	 * The four legend radio buttons, filled once in SetContent. Button i stands for
	 * VisibleParameters.get(i).
	 */
	private RadioButton		LegendItems[];
	private long			visibleDaysCount;
	private ParameterListAdapter mAdapter;
	private PopupWindow		mPopupWindow;
	private SharedPreferences Preferences;
	/**
	 * Graphable parameters from the last parameter list, in server order. The popup adapter edits
	 * their IsShown flags in place.
	 */
	private ArrayList<ParameterInfo> Parameters;
	private View			TextDataEmpty;
	/**
	 * Container of the graph and legend. OnLandscape sets its weight, MainActivity's slider
	 * callback receives it, and it is the area captured for the e-mail PNG.
	 */
	private View 			Graphlayout;
	/**
	 * Maps server parameter names to string resources. It is filled in the constructor, so it
	 * exists before any ParameterInfo is built.
	 */
	HashMap<String, Integer> ParameterNames;
	/**
	 * The inflated root, kept so that onCreateView can reuse it instead of inflating again.
	 */
	private View fragmentLayout = null;

	final double engSpeedScaleMultipler	= 1.0;
	final double voltageScaleMultipler	= 233.33;
	final double speedScaleMultipler	= 29.16;
	final double onOffScaleMultipler	= 1400.0;
	final double fuelScaleMultipler		= 70.0;
	final double airTempScaleMultipler	= 93.33;
	final double engTempScaleMultipler	= 50.0;
	final double accPosScaleMultipler	= 70.0;
	final double GSMScaleMultipler		= 175.0;
	final double GPSScaleMultipler		= 175.0;

	private void InitDict()
	{
		ParameterNames = new HashMap<String, Integer>();
		ParameterNames.put("Zap\u0142on", R.string.parameter_ingition);
		ParameterNames.put("Widoczno\u015b\u0107 satelit", R.string.parameter_gps);
		ParameterNames.put("Poziom sygna\u0142u GSM", R.string.parameter_gsm);
		ParameterNames.put("Napi\u0119cie zasilania", R.string.parameter_voltage);
		ParameterNames.put("Temperatura", R.string.parameter_temp);
		ParameterNames.put("Pr\u0119dko\u015b\u0107 CAN", R.string.parameter_speed_can);
		ParameterNames.put("Temperatura silnika CAN", R.string.parameter_temp_eng_can);
		ParameterNames.put("Obroty silnika CAN", R.string.parameter_temp_eng_speed);
		ParameterNames.put("Poziom peda\u0142u gazu [%]", R.string.parameter_pedal);
	}

	/**
	 * Returns the localized string for a listed server name. Any other name, including one that
	 * differs only in case or spacing, is returned unchanged.
	 */
	private String Translate(String text)
	{
		return ParameterNames.containsKey(text) ? getString(ParameterNames.get(text)) : text;
	}

	/**
	 * Requests only what is missing. With no parameter list it fetches that first, and its
	 * callback then fetches values. With a list but no values it fetches values for the picker's
	 * range. With both present it does nothing, so a resume after rotation reuses the retained
	 * data.
	 */
	private void getValuesIfNeeded()
	{
		if (ParametersConfig == null)
			DataRequest.GetParameters(this);
		else if (Values == null)
			DataRequest.GetValuesAtPoints(APIUtil.ToMyCarTime(MDatePicker.getRangeFrom()), APIUtil.ToMyCarTime(MDatePicker.getRangeTo()), this);
	}

	/**
	 * Runs after the user changes dates. Unlike getValuesIfNeeded, it requests values even when
	 * some are already loaded, so the graph follows the new range.
	 */
	private void UpdateValues()
	{
		// Rotation stays locked while the request runs. Its result, drawn, empty or failed,
		// switches back to sensor orientation.
		GetActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (ParametersConfig == null)
			DataRequest.GetParameters(this);
		else
		{
			DataRequest.GetValuesAtPoints(APIUtil.ToMyCarTime(MDatePicker.getRangeFrom()), APIUtil.ToMyCarTime(MDatePicker.getRangeTo()), this);
		}
	}

	/**
	 * Dispatches on the request type. A failure or a null result shows a retry dialog whose button
	 * resends the same kind of request to this fragment. A success either chains the next request
	 * or redraws the graph.
	 */
	@Override
	public void DataRequestResult(DataRequest request)
	{
		switch (request.GetType())
		{
			case GetParameters:
				if(request.GetState() == RequestState.Error || request.GetResult() == null)
				{
					Msg.ShowTryAgainAlert(getActivity(),R.string.message_general_no_connection,
							new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							DataRequest.GetParameters(FragmentParametersGraph.this);
						}
					});
				}
				else
				{
					ParametersConfig = (Parameters) request.GetResult();
					// A list with a non-OK code is kept, but only its message is shown, and no
					// values are requested for it here.
					if (ParametersConfig.ResultCode == ParametersResultCode.OK)
					{
						// SetParameters must run before the values request, so that Parameters and
						// VisibleParameters exist when PopulateGraphSeries and SetSeries use them.
						SetParameters();
						DataRequest.GetValuesAtPoints(APIUtil.ToMyCarTime(MDatePicker.getRangeFrom()), APIUtil.ToMyCarTime(MDatePicker.getRangeTo()), this);
					}
					else
					{
						Msg.ShowSimpleAlert(getActivity(), ParametersConfig.ResultCode.GetMessage());
					}
				}
				break;
			case SendPNGbyMail:
				if(request.GetState() == RequestState.Error || request.GetResult() == null)
				{
					Msg.ShowTryAgainAlert(getActivity(),R.string.message_general_no_connection,
							new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Resends the request object kept in sendParams, so the retry uses the
							// same address and snapshot.
							DataRequest.SendPNGbyMail(sendParams,FragmentParametersGraph.this);
						}
					});
				}
				else
				{
					SendPNGbyMail response = (SendPNGbyMail) request.GetResult();
					if(response != null)
					{
						Msg.ShowSimpleAlert(getActivity(), response.ResultCode.GetMessage());
					}
				}
				break;
			case GetValuesAtPoints:
				if(request.GetState() == RequestState.Error || request.GetResult() == null)
				{
					GetActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					Msg.ShowTryAgainAlert(getActivity(),R.string.message_general_no_connection,
							new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							DataRequest.GetValuesAtPoints(APIUtil.ToMyCarTime(MDatePicker.getRangeFrom()), APIUtil.ToMyCarTime(MDatePicker.getRangeTo()), FragmentParametersGraph.this);
						}
					});
				}
				else
				{
					Values = (ValuesList) request.GetResult();
					if (Values != null)
					{
						// Refreshes the range labels and the viewport from the new records before
						// the series are rebuilt and the rotation lock is released.
						UpdateContent(getView());
						UpdateViewport();
						PopulateGraphSeries();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Supplies the host activity to the request callback contract and to this class's orientation
	 * calls. getActivity returns null while the fragment is not attached.
	 */
	@Override
	public Activity GetActivity()
	{
		return getActivity();
	}

	/**
	 * Tracks the current run of equal raw values for one parameter: Value held from FromTime to
	 * ToTime. Set starts a new run of zero length at a single time.
	 */
	private class ValuePair
	{
		public ValuePair(int time, int value)
		{
			FromTime = time;
			ToTime = time;
			Value = value;
		}

		public void Set(int time, int value)
		{
			FromTime = time;
			ToTime = time;
			Value = value;
		}

		public int	FromTime;
		public int	ToTime;
		public int	Value;
	}

	/**
	 * Turns the records into one point list per parameter and merges runs of equal values into
	 * their end points, so long flat stretches need few points. Each plotted y is raw value *
	 * Precision * Scale.Multipler + Scale.Offset. For example, a raw 150 with Precision 0.1 on
	 * Voltage gives 15 * 233.33 = 3500. Missing values, null or Integer.MIN_VALUE, are drawn at y
	 * 0.
	 */
	@SuppressWarnings("unchecked")
	private void PopulateGraphSeries()
	{
		if (Parameters == null || Values == null || Values.RecordsCount == 0 || graphView == null)
		{
			graphView.removeAllSeries();
			TextDataEmpty.setVisibility(View.VISIBLE);
			GetActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			return;
		}
		TextDataEmpty.setVisibility(View.GONE);
		graphView.removeAllSeries();

		ArrayList<ArrayList<GraphViewData>> Data = new ArrayList<ArrayList<GraphViewData>>();
		ArrayList<ValuePair> oldValues = new ArrayList<ValuePair>();

		int i = 0;
		for (i = 0; i < Parameters.size(); i++)
		{
			Data.add(new ArrayList<GraphViewData>());
			oldValues.add(new ValuePair(0, 0));
		}
		// Seeds each parameter's list with a point at the first record's time, so every series
		// starts at the left edge of the data.
		int firsttime = Values.GetTime(0);
		for (i = 0; i < Parameters.size(); i++)
		{
			Integer value = Values.GetParamEx(ParamTypes.GetValue(Parameters.get(i).IdParameter));
			if (value == null || value == Integer.MIN_VALUE)
			{
				Data.get(i).add(new GraphViewData(firsttime, 0));
				oldValues.get(i).Set(firsttime, 0);
			}
			else
			{
				Data.get(i).add(new GraphViewData(firsttime, value * Parameters.get(i).Precision * Parameters.get(i).Scale.Multipler + Parameters.get(i).Scale.Offset));
				oldValues.get(i).Set(firsttime, value);
			}
		}

		// Trace for one parameter with raw values 5, 5, 5, 8 at times 10, 20, 30, 40. The seed
		// gives (10,5). The records at 20 and 30 only move ToTime to 30. At 40, the last record,
		// the run is flushed as (10,5) and (30,5), then (40,8) is added and a new run starts at
		// 40.
		for (int j = 1; j < Values.RecordsCount; j++)
		{
			int time = Values.GetTime(j);
			for (i = 0; i < Parameters.size(); i++)
			{
				Integer value = Values.GetParamEx(ParamTypes.GetValue(Parameters.get(i).IdParameter));

				// an unchanged value only extends the current flat segment, except on the last record
				if (value != null && value == oldValues.get(i).Value && j != Values.RecordsCount - 1)
				{
					if (value == oldValues.get(i).Value)
						oldValues.get(i).ToTime = time;
				}
				else
				{
					// A run that spans more than one instant needs both its start and its end
					// point; a single-instant run needs only one.
					if (oldValues.get(i).FromTime != oldValues.get(i).ToTime)
						Data.get(i).add(new GraphViewData(oldValues.get(i).FromTime, oldValues.get(i).Value * Parameters.get(i).Precision * Parameters.get(i).Scale.Multipler + Parameters.get(i).Scale.Offset));
					Data.get(i).add(new GraphViewData(oldValues.get(i).ToTime, oldValues.get(i).Value * Parameters.get(i).Precision * Parameters.get(i).Scale.Multipler + Parameters.get(i).Scale.Offset));
					if (value == null || value == Integer.MIN_VALUE)
					{
						if (Parameters.get(i).IsBinary)
							Data.get(i).add(new GraphViewData(time - 1, 0));
						Data.get(i).add(new GraphViewData(time, 0));
						oldValues.get(i).Set(time, 0);
					}
					else
					{
						// For binary parameters the old value is repeated 0.1 before the new time.
						// With old 0 and new 1 at time 40, the line holds 0 until 39.9 and then
						// rises almost vertically, so it draws a step rather than a ramp from the
						// end of the last run.
						if (Parameters.get(i).IsBinary)
							Data.get(i).add(new GraphViewData(time - 0.1, oldValues.get(i).Value * Parameters.get(i).Precision * Parameters.get(i).Scale.Multipler + Parameters.get(i).Scale.Offset));
						Data.get(i).add(new GraphViewData(time, value * Parameters.get(i).Precision * Parameters.get(i).Scale.Multipler + Parameters.get(i).Scale.Offset));
						oldValues.get(i).Set(time, value);
					}
				}
			}
		}
		// Builds series for every parameter, shown or not. Changing the selection later then only
		// needs SetSeries, not another pass over the records.
		Series = new GraphViewSeries[Parameters.size()];
		for (i = 0; i < Parameters.size(); i++)
		{
			// The line color comes from the parameter's Scale and the line width from
			// DisplayDimens. Series titles are left empty.
			Series[i] = new GraphViewSeries("", new GraphViewSeries.GraphViewSeriesStyle(Scale.GetScale(Parameters.get(i).IdParameter).getSeriesColor(), DisplayDimens.DimenType.ParameterGraphLine.Value), 
					Data.get(i).toArray(new GraphViewDataInterface[Data.get(i).size()]));
		}

		SetSeries();
		// This releases the portrait lock that UpdateValues takes while a reload is in flight;
		// an empty or failed result releases it above and in DataRequestResult.
		GetActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

	}

	/**
	 * Defines the y axis for each parameter type: an id matching the parameter type value,
	 * top-to-bottom axis labels, the series and label color, and the real value range mapped onto
	 * 0..MAX_SCALE. Undefined is the fallback for ids with no entry.
	 */
	public enum Scale
	{
		Undefined(-1, 	new String[] 											{ "7000 ", "0 " }, Color.rgb(0, 0, 0), 7000.0, 0),
		
		EngSpeed(5, 		new String[] 											{ "7000 ", "6000 ", "5000 ", "4000 ", "3000 ", "2000 ", "1000 ", "0 " },Color.rgb(39, 205, 89), 7000.0, 0), 
		Voltage(7, 			new String[] 											{ "30 ", "25 ", "20 ", "15 ", "10 ", "5 ", "0 " }, Color.rgb(0, 0, 0), 30.0, 0),
		Speed(2, 			new String[] 											{ "240 ", "210 ", "180 ", "150 ", "120 ", "90 ", "60 ", "30 ", "0 " }, Color.rgb(237, 28, 36), 
				240.0, 0),
		/**
		 * OnOff uses a maximum of 3, so a binary 1 plots at 7000 / 3 = 2333. With its four labels
		 * spread evenly over the axis, "1 " and "0 " fall on the lower two grid lines.
		 */
		OnOff(16, 			new String[] 											{ "", "", "1 ", "0 " },						Color.rgb(255, 127, 39), 					3.0, 0),
		FuelLevel(1, 	new String[] 											{ "100 ", "90 ", "80 ", "70 ", "60 ", "50 ", "40 ", "30 ", "20 ", "10 ", "0 " },	Color.rgb(255, 242, 0), 				100.0, 0),
		/**
		 * AirTemperature spans 80 degrees with an offset of 30. Multipler = 7000 / 80 = 87.5 and
		 * Offset = 87.5 * 30 = 2625, so -30 plots at 0 and 50 plots at 7000.
		 */
		AirTemperature(6, 	new String[] 											{ "50 ", "40 ", "30 ", "20 ", "10 ", "0 ", "-10 ", "-20 ", "-30 " }, Color.rgb(4, 180, 255), 80.0, 30),
		FluidTemperature(101, new String[] 										{ "110 ", "100 ", "90 ", "80 ", "70 ", "60 ", "50 ", "40 ", "30 ", "20 ", "10 ", "0 ", "-10 ", "-20 ", "-30 " }, Color.rgb(63, 72, 204), 
				140.0, 30),
		AcceleratorPosition(102, 
				new String[] 										{ "100 ", "75 ", "50 ", "25 ", "0 " }, Color.rgb(255, 168, 174), 100.0, 0),
		GSMSignal(22, 		new String[] 											{ "40 ", "35 ", "30 ", "25 ", "20 ", "15 ", "10 ", "5 ", "0 " }, 
				Color.rgb(64, 128, 128), 40.0, 0),
		GPSSignal(21, 		new String[] 											{ "40 ", "35 ", "30 ", "25 ", "20 ", "15 ", "10 ", "5 ", "0 " },									
				Color.rgb(163, 73, 164), 40.0, 0);

		public double							Offset	= 0;
		private final int						IdSeries;
		private final String[]					SeriesValues;
		private final int						SeriesColor;
		public final double						Multipler;

		private Scale(int value, String[] values, int color, double max, double offset)
		{
			IdSeries = value;
			SeriesValues = values;
			SeriesColor = color;
			// Every scale maps its own range onto the shared 0..7000 y axis, so all series share
			// one axis and only the labels change with the selected legend item. Example: Voltage
			// has max 30, so Multipler = 7000 / 30 = 233.33 and 15 V plots at 3500.
			Multipler = MAX_SCALE / max;
			// Offset is stored already multiplied, because PopulateGraphSeries adds it after
			// scaling.
			Offset = Multipler * offset;
		}

		public int getId()
		{
			return IdSeries;
		}

		public String[] getSeriesValues()
		{
			return SeriesValues;
		}

		public int getSeriesColor()
		{
			return SeriesColor;
		}

		public boolean Compare(int val)
		{
			return IdSeries == val;
		}

		/**
		 * Searches linearly by id. Unknown ids, including the 0 that SetGraphView passes, return
		 * Undefined rather than null.
		 */
		public static Scale GetScale(int val)
		{
			Scale tmp[] = Scale.values();
			for (int i = 0; i < tmp.length; i++)
			{
				if (tmp[i].Compare(val))
					return tmp[i];
			}
			return Scale.Undefined;
		}

	}

	/**
	 * Graph-side view of one server parameter: its id, localized names, selection flag, binary
	 * flag, precision and scale. Translate runs in the constructor and calls getString, so
	 * instances must be created while the fragment is attached.
	 */
	private class ParameterInfo
	{
		public ParameterInfo(int id, String name, String shortname, boolean isShown, boolean isBin, double precision, Scale scale)
		{
			IdParameter = id;
			Name = Translate(name);
			ShortName = Translate(name);
			IsShown = isShown;
			IsBinary = isBin;
			Precision = precision;
			Scale = scale;
		}

		int		IdParameter;
		String	Name;
		String	ShortName;
		boolean	IsShown;
		boolean	IsBinary;
		double	Precision;
		Scale	Scale;

	}

	/**
	 * Feeds the parameter popup list from Parameters; a null list shows as empty.
	 */
	private class ParameterListAdapter extends BaseAdapter
	{
		private Context	mContext;

		public ParameterListAdapter(Context ctx)
		{
			mContext = ctx;
		}

		@Override
		public int getCount()
		{
			return Parameters != null ? Parameters.size() : 0;
		}

		@Override
		public ParameterInfo getItem(int index)
		{
			return Parameters != null ? Parameters.get(index) : null;
		}

		@Override
		public long getItemId(int index)
		{
			return Parameters != null ? Parameters.get(index).IdParameter : 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder mHolder;
			if (convertView == null)
			{
				LayoutInflater inflat = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflat.inflate(R.layout.listview_item_popup_w, parent, false);

				mHolder = new ViewHolder();
				mHolder.Name = (CheckedTextView) convertView.findViewById(R.id.checked_textview);
				convertView.setTag(mHolder);
			}
			else
				mHolder = (ViewHolder) convertView.getTag();

			ParameterInfo parameter = Parameters.get(position);
			mHolder.Name.setText(parameter.Name);
			mHolder.Name.setChecked(parameter.IsShown);
			mHolder.Name.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CheckedTextView checked = (CheckedTextView) v;
					// A row can be checked only while fewer than four are checked, and unchecked
					// only while more than one is checked. So a tap never checks a fifth parameter
					// or unchecks the last one; with four checked, tapping an unchecked row does
					// nothing.
					if ((checked.isChecked() || GetCheckedCount() < 4) && (!checked.isChecked() || GetCheckedCount() > 1))
					{
						checked.setChecked(!checked.isChecked());
						// Only IsShown changes here. The graph and the saved choice change when
						// the popup's OK button runs.
						Parameters.get(position).IsShown = checked.isChecked();
					}
				}
			});
			return convertView;
		}

		private int GetCheckedCount()
		{
			int count = 0;
			for (ParameterInfo parameter : Parameters)
				if (parameter.IsShown)
					count++;
			return count;
		}

		/**
		 * Returns the checked ids in Parameters order, or an empty list when there is no parameter
		 * list.
		 */
		public List<Integer> GetCheckedParams()
		{
			List<Integer> checkedParams = new ArrayList<Integer>();
			if (Parameters != null)
			{
				for (int i = 0; i < Parameters.size(); i++)
					if (Parameters.get(i).IsShown)
						checkedParams.add(Parameters.get(i).IdParameter);
				return checkedParams;
			}
			else return checkedParams;
		}

		class ViewHolder
		{
			CheckedTextView Name;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it the layout, graph view, popup and loaded data, across
		// configuration changes such as rotation.
		setRetainInstance(true);
		Preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	/**
	 * Builds the name map here, before attachment, because ParameterInfo construction depends on
	 * it.
	 */
	public FragmentParametersGraph()
	{
		super();
		InitDict();
	}

	public void setData(View data)
	{
		fragmentLayout = data;
	}
	
	public View getData()
	{
		return fragmentLayout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The first call inflates and wires the layout. Later calls reuse it and detach it from
		// its previous parent, because Android rejects adding a view that already has a parent.
		if (fragmentLayout == null)
		{
			fragmentLayout = inflater.inflate(R.layout.fragment_parameters_graph, container, false);
			SetContent(fragmentLayout);
		}
		else
		{
			if (fragmentLayout.getParent() != null)
				((ViewGroup) fragmentLayout.getParent()).removeView(fragmentLayout);
		}

		return fragmentLayout;
	}

	/**
	 * Fetches any missing data and registers the graph container with MainActivity's slider;
	 * weight 43 matches the portrait graph weight when the panel is showing. It then closes a
	 * popup left open and reapplies the orientation-dependent weights.
	 */
	@Override
	public void onResume()
	{
		getValuesIfNeeded();

		((MainActivity) getActivity()).setOnSliderVisibilityChange(new OnSliderVisibilityChange()
		{
			@Override
			public float GetWeight()
			{
				return 43;
			}

			@Override
			public View GetView()
			{
				return Graphlayout;
			}
		});

		if (mPopupWindow != null && mPopupWindow.isShowing())
			mPopupWindow.dismiss();
		OnLandscape();
		super.onResume();
	}

	/**
	 * In landscape, hides the info block and splits graph and title 85 to 15. In portrait, shows
	 * the info block with title weight 10, and a graph weight of 68 when MainActivity's panel is
	 * hidden or 43 when it shows.
	 */
	private void OnLandscape()
	{

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			getView().findViewById(R.id.info_layout).setVisibility(View.GONE);
			((LayoutParams) Graphlayout.getLayoutParams()).weight = 85;
			((LayoutParams) getView().findViewById(R.id.title_layout).getLayoutParams()).weight = 15;
		}
		else
		{
			((LayoutParams) getView().findViewById(R.id.title_layout).getLayoutParams()).weight = 10;
			getView().findViewById(R.id.info_layout).setVisibility(View.VISIBLE);
			if (MainActivity.IsPanelHidden)
				((LayoutParams) Graphlayout.getLayoutParams()).weight = 68;
			else
				((LayoutParams) Graphlayout.getLayoutParams()).weight = 43;
		}
	}

	/**
	 * Wires a freshly inflated layout: the date picker callbacks, graph view, legend, popup and
	 * e-mail button. The date picker must be found before SetGraphView runs, because SetGraphView
	 * reads the picker's range start.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void SetContent(View fragmentLayout)
	{
		Graphlayout = fragmentLayout.findViewById(R.id.graph_snapshot_layout);
		MDatePicker = (MyCarDatePicker) fragmentLayout.findViewById(R.id.mycar_datepicker);
		MDatePicker.setOnDateChangeListener(new OnDateChangeListener()
		{

			@Override
			public void OnRangeChanged(boolean rangeFrom)
			{
				// Each picker action passes a fixed code to DiagnosticActivity.Klik. Only
				// OnDateChanged reloads data.
				DiagnosticActivity.Klik(rangeFrom ? "0801" : "0802");
			}

			@Override
			public void OnPeriodChanged(int rsid)
			{
				switch (rsid)
				{
					case R.id.radio_btn_today:
						DiagnosticActivity.Klik("0804");
						break;
					case R.id.radio_btn_yesterday:
						DiagnosticActivity.Klik("0803");
						break;
					case R.id.radio_btn_month:
						DiagnosticActivity.Klik("0806");
						break;
					case R.id.radio_btn_week:
						DiagnosticActivity.Klik("0805");
						break;
				}
			}

			@Override
			public void OnDateChanged()
			{
				UpdateValues();
			}

		});

		UpdateContent(fragmentLayout);

		// The legend buttons and the popup are created only once; SetLegend caps the legend at
		// these four buttons.
		if (LegendItems == null)
		{
			LegendItems = new RadioButton[4];
			LegendItems[0] = (RadioButton) fragmentLayout.findViewById(R.id.radio_btn_param1);
			LegendItems[1] = (RadioButton) fragmentLayout.findViewById(R.id.radio_btn_param2);
			LegendItems[2] = (RadioButton) fragmentLayout.findViewById(R.id.radio_btn_param3);
			LegendItems[3] = (RadioButton) fragmentLayout.findViewById(R.id.radio_btn_param4);
		}

		if (mPopupWindow == null)
			SetPopupWindow();

		TextDataEmpty = fragmentLayout.findViewById(R.id.text_empty);

		View btn_choose_parameters = fragmentLayout.findViewById(R.id.btn_parameter_choose);
		btn_choose_parameters.setOnClickListener(new OnClickListener()
		{

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v)
			{
				DiagnosticActivity.Klik("0807");
				mPopupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
			}
		});

		// A retained graph view is still attached to the old layout, so it must be removed before
		// it is added to the new one.
		if (graphView == null)
		{
			SetGraphView();
		}
		else
		{
			((ViewGroup) graphView.getParent()).removeView(graphView);
		}

		LinearLayout layout = (LinearLayout) fragmentLayout.findViewById(R.id.graphLayout);
		layout.addView(graphView);

		RadioGroup radioScale = (RadioGroup) fragmentLayout.findViewById(R.id.radiogroup_legend);

		radioScale.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				DiagnosticActivity.Klik("0809");
				// VisibleParameters is null until the parameter list arrives. Button n selects
				// entry n-1 of VisibleParameters, and SetScale swaps only the labels and their
				// color while the series stay on the shared axis.
				if (VisibleParameters != null)
					switch (checkedId)
					{
						case R.id.radio_btn_param1:
							SetScale(Scale.GetScale(VisibleParameters.get(0)));
							break;
						case R.id.radio_btn_param2:
							SetScale(Scale.GetScale(VisibleParameters.get(1)));
							break;
						case R.id.radio_btn_param3:
							SetScale(Scale.GetScale(VisibleParameters.get(2)));
							break;
						case R.id.radio_btn_param4:
							SetScale(Scale.GetScale(VisibleParameters.get(3)));
							break;

					}
			}

		});
		// clickable areas
		View email = fragmentLayout.findViewById(R.id.btn_send_email);
		email.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				DiagnosticActivity.Klik("0810");
				BtnSendEmail();

			}
		});
	}

	private void setdefaultViewport()
	{
	}

	/**
	 * Creates the graph with fixed y bounds 0..MAX_SCALE and an initial window that starts at the
	 * picker's range start and is 4 hours (14400 seconds) wide. The x values are therefore treated
	 * as seconds on the ToMyCarTime scale.
	 */
	private void SetGraphView()
	{
		graphView = new LineGraphView(getActivity(), "");
		graphView.setScalable(true);
		graphView.setManualYAxisBounds(MAX_SCALE, 0);
		graphView.setViewPort(APIUtil.ToMyCarTime(MDatePicker.getRangeFrom()), TimeUnit.MILLISECONDS.convert(DEFAULT_VIEWPORT_HOURS, TimeUnit.HOURS) / 1000);
		graphView.getGraphViewStyle().setGridColor(Color.argb(50, 0, 0, 0));
		graphView.getGraphViewStyle().setNumHorizontalLabels(3);
		graphView.getGraphViewStyle().setHorizontalLabelsColor(Color.GRAY);
		graphView.getGraphViewStyle().setVerticalLabelsAlign(Paint.Align.RIGHT);
		graphView.getGraphViewStyle().setTextSize(DisplayDimens.DimenType.Graphtext.Value);
		
		graphView.setCustomLabelFormatter(new CustomLabelFormatter()
		{
			SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("HH:mm dd.MM.yy", Locale.getDefault());
			SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

			@Override
			public String formatLabel(double value, boolean isValueX)
			{
				// X labels show only the date when the visible window is wider than one day (86400
				// seconds); otherwise they show time and date.
				if (isValueX)
				{
					double viewportSize = graphView.getViewportSize();
					if (viewportSize > TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS) / 1000)
						return dateFormatter.format(APIUtil.FromMyCarToUTC((int) value));
					return dateTimeFormatter.format(APIUtil.FromMyCarToUTC((int) value));
				}
				return null;
			}
		});

		// Id 0 has no Scale entry, so the graph starts with the Undefined labels until SetLegend
		// applies a real scale.
		SetScale(Scale.GetScale(0));
	}

	/**
	 * Shows the picker's range as underlined labels and refits the viewport. A null layout, as
	 * from getView() before the view exists, makes this call do nothing.
	 */
	private void UpdateContent(View fragmentLayout)
	{
		if (fragmentLayout == null)
			return;
		SimpleDateFormat formater = new SimpleDateFormat("EEE dd MMM yyyy'r.' HH:mm", Locale.getDefault());

		TextView from = (TextView) fragmentLayout.findViewById(R.id.label_date_from);
		if (from != null)
			from.setText(UnderlinedText(formater.format(MDatePicker.getRangeFrom())));
		TextView to = (TextView) fragmentLayout.findViewById(R.id.label_date_to);
		if (to != null)
			to.setText(UnderlinedText(formater.format(MDatePicker.getRangeTo())));
		UpdateViewport();
	}

	/**
	 * Starts the window at the first record and makes it 4 hours wide, or as wide as the whole
	 * data span if that is shorter. A 2-hour span gives 7200 seconds and a 10-hour span gives
	 * 14400. With no records the viewport is left as it is.
	 */
	private void UpdateViewport()
	{
		if (graphView != null && Values != null && Values.RecordsCount > 0)
		{
			double viewportSize = TimeUnit.MILLISECONDS.convert(DEFAULT_VIEWPORT_HOURS, TimeUnit.HOURS) / 1000;
			double fullSize = Values.GetTime(Values.RecordsCount - 1) - Values.GetTime(0);
			graphView.setViewPort(Values.GetTime(0), fullSize > viewportSize ? viewportSize : fullSize);
			graphView.redrawAll();
		}
	}

	/**
	 * Changes only the y labels and their color; the set of plotted series is untouched.
	 */
	private void SetScale(Scale scale)
	{
		graphView.setVerticalLabels(scale.getSeriesValues());
		graphView.getGraphViewStyle().setVerticalLabelsColor(scale.getSeriesColor());
		graphView.redrawAll();
	}

	/**
	 * Underlines the text by wrapping it in HTML u tags, so markup characters inside the text are
	 * parsed as HTML too.
	 */
	public static CharSequence UnderlinedText(String text)
	{
		return Html.fromHtml("<u>" + text + "</u>");
	}

	/**
	 * Rejects empty input before matching Android's e-mail address pattern.
	 */
	private boolean EmailCheck(String email)
	{
		return !email.isEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Asks for an address, prefilled with the saved one, and for a valid address sends a PNG
	 * snapshot of the graph area. The positive button's listener is replaced after the dialog
	 * shows, because a button set through the builder dismisses the dialog and this one must stay
	 * open on an invalid address.
	 */
	private void BtnSendEmail()
	{

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_fragment_number_picker, null);
		final EditText editEmail = (EditText) view.findViewById(R.id.dialog_label_number);
		editEmail.setHint(R.string.text_email_address);
		editEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		String email = GetEmail();
		if (email != null)
			editEmail.setText(email);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.text_give_email);
		builder.setView(view);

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
						if (!EmailCheck(editEmail.getText().toString().trim()))
						{
							Msg.ShowSimpleAlert(getActivity(), R.string.message_email_fail);
						}
						else
						{
							// Keeps the request in a field so that the retry dialog in
							// DataRequestResult can resend it.
							sendParams = new SendPNGbyMailReq();
							sendParams.Email = editEmail.getText().toString();
							graphView.invalidate();
							// Captures the container through its drawing cache, then releases the
							// cache once the bitmap has been created from it.
							Graphlayout.buildDrawingCache();
							Bitmap b = Bitmap.createBitmap(Graphlayout.getDrawingCache());
							Graphlayout.destroyDrawingCache();
							
							sendParams.Picture = b;
							DataRequest.SendPNGbyMail(sendParams,FragmentParametersGraph.this);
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
	 * Addresses are stored per login, under the login followed by "_email". Returns null when none
	 * has been saved.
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
	 * Rebuilds Parameters from the graphable entries of the list, all initially hidden, then marks
	 * those whose ids were saved. VisibleParameters follows Parameters order rather than saved
	 * order, and saved ids with no matching parameter are ignored.
	 */
	private void SetParameters()
	{
		Parameters = new ArrayList<ParameterInfo>();
		VisibleParameters = new ArrayList<Integer>();

		int i = 0;
		for (i = 0; i < ParametersConfig.Params.size(); i++)
		{
			Parameter parameter = ParametersConfig.Params.get(i);
			if (parameter.IdParamType.ShowonGraph())
			{
				Parameters.add(new ParameterInfo(parameter.IdParamType.getValue(), parameter.Name, parameter.Name, false, parameter.IsBinary, parameter.Precision, Scale.GetScale(parameter.IdParamType.getValue())));
			}
		}
		int[] savedParameters = GetSavedParameters();
		for (ParameterInfo parameter : Parameters)
		{
			for (int param : savedParameters)
			{
				if (parameter.IdParameter == param)
				{
					parameter.IsShown = true;
					VisibleParameters.add(param);
					break;
				}
			}
		}
		SetLegend();
	}

	private int[] GetSavedParameters()
	{
		// The saved value is a comma-separated list of ids. Without one, the defaults are 7, 2 and
		// 16, which are the Voltage, Speed and OnOff scale ids.
		String parameters = Preferences.getString("GraphParameters", null);
		if (parameters == null)
			return new int[] { 7, 2, 16 };
		else
		{
			// String.split drops trailing empty strings, so the trailing comma that SaveParameters
			// writes, as in 7,2,16, parses back to three ids.
			String parametersSplit[] = parameters.split(",");
			int[] params = new int[parametersSplit.length];
			for (int i = 0; i < params.length; i++)
				params[i] = Integer.valueOf(parametersSplit[i]);
			return params;
		}
	}

	/**
	 * Writes VisibleParameters in order, each id followed by a comma.
	 */
	private void SaveParameters()
	{
		StringBuilder parameters = new StringBuilder();
		for (int id : VisibleParameters)
		{
			parameters.append(id + ",");
		}
		Preferences.edit().putString("GraphParameters", parameters.toString()).commit();
	}

	/**
	 * Builds the parameter chooser once. OK applies the checked set in a fixed order: it reads the
	 * set from the adapter, redraws series and legend from it, then saves it.
	 */
	private void SetPopupWindow()
	{
		if (mPopupWindow == null)
		{
			LayoutInflater Inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = Inflater.inflate(R.layout.popup_window_listview, null);
			ListView listViewParameters = (ListView) layout.findViewById(R.id.listview_popup_window);
			if (mAdapter == null)
				mAdapter = new ParameterListAdapter(getActivity());
			listViewParameters.setAdapter(mAdapter);
			View btn_ok = layout.findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SetVisibleParameters();
					UpdateGraph();
					SaveParameters();
					mPopupWindow.dismiss();
				}
			});
			mPopupWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			
			Drawable background = getResources().getDrawable(R.drawable.popup_window_background);
			mPopupWindow.setBackgroundDrawable(background);
		}
	}

	/**
	 * Ids of the parameters currently plotted, in Parameters order, and null until SetParameters
	 * runs. It drives SetSeries, SetLegend, the legend buttons and SaveParameters.
	 */
	List<Integer>	VisibleParameters;

	private void SetVisibleParameters()
	{
		VisibleParameters = mAdapter.GetCheckedParams();

	}

	/**
	 * Hides all four buttons, then shows one for each visible parameter, up to four, with its
	 * short name. Each compound drawable's level is set to the parameter id. It then applies the
	 * first parameter's scale and selects the first button.
	 */
	private void SetLegend()
	{
		for (RadioButton button : LegendItems)
			button.setVisibility(View.GONE);
		int visibleCount = VisibleParameters.size() <= 4 ? VisibleParameters.size() : 4;
		
		for (int i = 0; i < visibleCount; i++)
		{
			int parameterId = VisibleParameters.get(i);

			LegendItems[i].setVisibility(View.VISIBLE);
			LegendItems[i].setText(getParameter(parameterId).ShortName);
			Drawable[] drawables = LegendItems[i].getCompoundDrawables();
			for (Drawable drawable : drawables)
			{
				if (drawable != null)
					drawable.setLevel(parameterId);
			}
		}
		if (graphView != null)
			SetScale(Scale.GetScale(VisibleParameters.get(0)));
		LegendItems[0].setChecked(true);
	}

	/**
	 * Returns the first ParameterInfo with the given id, or null when none matches.
	 */
	private ParameterInfo getParameter(int IdParameter)
	{
		Iterator<ParameterInfo> iterator = Parameters.iterator();
		while (iterator.hasNext())
		{
			ParameterInfo param = iterator.next();
			if (param.IdParameter == IdParameter)
				return param;
		}
		return null;
	}

	/**
	 * Returns the position in Parameters, which is also the index into Series. An unknown id
	 * yields 0, the first series.
	 */
	private int getParameterindex(int IdParameter)
	{
		for (int i = 0; i < Parameters.size(); i++)
		{
			if (Parameters.get(i).IdParameter == IdParameter)
				return i;
		}
		return 0;
	}

	/**
	 * Replaces the plotted series with those in VisibleParameters. It does nothing until
	 * PopulateGraphSeries has built Series.
	 */
	private void SetSeries()
	{
		if (Series != null)
		{
			graphView.removeAllSeries();
			for (int i = 0; i < VisibleParameters.size(); i++)
			{
				int parameterId = VisibleParameters.get(i);
				graphView.addSeries(Series[getParameterindex(parameterId)]);

			}
		}
	}

	/**
	 * Sets the series first, so the redraw triggered by SetLegend's scale change shows the new
	 * set.
	 */
	private void UpdateGraph()
	{
		SetSeries();
		SetLegend();
	}

}
