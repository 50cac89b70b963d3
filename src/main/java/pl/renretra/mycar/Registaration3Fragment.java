/*
 * Runs the third registration step, where the user picks a vehicle brand, model and production
 * year from three spinners filled by asynchronous DataRequest calls, can view where the model's
 * OBD socket is, and submits the registration. Picking a brand requests that brand's model list,
 * picking a model rebuilds the year adapter from the model's range, and a numeric year enables the
 * OBD button. Every request result comes back through DataRequestResult, which fills the adapters,
 * restores earlier choices from the activity's shared Registaration object and, after a successful
 * registration, stores the login data and moves the activity on. The activity's previous and next
 * buttons copy the selections into that shared object through SetRegInfo before Register runs.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ReplacementSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.MarkList;
import pl.renretra.mycar.objects.ModelList;
import pl.renretra.mycar.objects.Registaration;
import pl.renretra.mycar.objects.RegistarationResult;

public class Registaration3Fragment extends Fragment  implements View.OnFocusChangeListener,IDataRequestResult{
	/**
	 * Replaced in onCreateView by the activity's own RegisterInformation, so the constructor
	 * argument does not survive view creation.
	 */
	private Registaration RegisterInformation;
	private RegistarationActivity.RegistrationStep Step = RegistarationActivity.RegistrationStep.Step3;
	private View fragment;
	private TextView desc;
	private Spinner SpinnerBrand;
	private Spinner SpinnerYear;
	private Spinner SpinnerModel;
	private View labelOBD;
	private ImageView ImgOBD;
	private ProgressBar ProgressBar;
	private EditText  EditProdYear;
	private ListAdapterMarks MarksAdapter;
	private ListAdapterModels ModelsAdapter;
	private YAdapter YearsAdapter;
	private ProgressBar mainText;
	/**
	 * True only when a non-placeholder entry (position above 0) is chosen; these flags decide
	 * which adapter is drawn highlighted.
	 */
	private boolean MarkSelected = false;
	private boolean ModelSelected = false;
	private MarkList Brands;
	private ModelList Models;
	private MarkList.VehicleMark SelectedMark;
	private ModelList.VehicleModel SelectedModel;
	/**
	 * Set to 0 whenever the chosen year entry is not a number.
	 */
	private int SelectedProdYear;

	public Registaration3Fragment(Registaration regInfo ) 
	{
		RegisterInformation = regInfo;
	}

	public Registaration3Fragment() 
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		RegisterInformation = ((RegistarationActivity) getActivity()).RegisterInformation;
		// The inflated view is cached across step switches; it is detached from its old parent
		// because a view can have only one parent, and returning here skips all listener setup and
		// requests below.
		if (fragment != null) 
		{
			((ViewGroup) fragment.getParent()).removeView(fragment);
			return fragment;
		}

		fragment = inflater.inflate(R.layout.reg_tab3, container, false);

		((RegistarationActivity)getActivity()).SetNextBtnFocus(false);
		((RegistarationActivity)getActivity()).SetNextBtnEnabled(true);

		desc = (TextView) fragment.findViewById(R.id.wifi_desc);
		SpannableString ss = new SpannableString(desc.getText().toString());
		ClickableSpan clickableSpan = new ClickableSpan() 
		{
			public void onClick(View view) 
			{ 
				Toast.makeText(getActivity(), "Trwa wyszukiwanie...", Toast.LENGTH_SHORT).show();
				new iTekConnect(getActivity(),null).CheckNow();
				SetDescFocus(false);
				((RegistarationActivity)getActivity()).SetNextBtnFocus(true);
			}
		};

		// The clickable range is fixed at characters 129 to 134 of the layout's text, so that text
		// must be at least 134 characters long or setSpan throws; the rounded background covers
		// the same range.
		ss.setSpan(clickableSpan, 129, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RoundedBackgroundSpan(), 129, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
		desc.setMovementMethod(LinkMovementMethod.getInstance());
		desc.setText(ss); 

		SpinnerBrand  = (Spinner) fragment.findViewById(R.id.spinner1);
		SpinnerBrand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Spinner positions line up with Brands.List because the adapter is built from the
				// same MarkList.
				SelectedMark = Brands.List.get(position);
				if(position != 0) // position 0 is the placeholder entry
				{
					MarksAdapter.SetFocused(false);
					if(ModelsAdapter != null) ModelsAdapter.SetFocused(true);
					MarkSelected = true;
				}
				else 
				{
					MarksAdapter.SetFocused(true);
					MarkSelected = false;
				}
				// The model list is requested even for the placeholder entry; its result arrives
				// in DataRequestResult and replaces the model adapter. The OBD button stays
				// disabled until the year listener sees a numeric year again.
				DataRequest.GetModelList(Brands.List.get(position).IdMark, Registaration3Fragment.this);
				labelOBD.setEnabled(false);
				labelOBD.setBackgroundResource(R.drawable.set_btn_dis);	
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{

			}
		});

		SpinnerModel = (Spinner) fragment.findViewById(R.id.spinner2);
		SpinnerModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				SelectedModel = Models.List.get(position);
				if(position != 0) 
				{
					ModelsAdapter.SetFocused(false);
					// A real model gets the normal item layout; the placeholder branch below uses
					// the gray layout for the same range.
					YearsAdapter = new YAdapter(getActivity(),R.layout.spinner_item, SelectedModel.GetRange());
					ModelSelected = true;
				}
				else 
				{
					if(MarkSelected) ModelsAdapter.SetFocused(true);
					YearsAdapter = new YAdapter(getActivity(),R.layout.spinner_item_gray, SelectedModel.GetRange());
					ModelSelected = false;
				}
				SpinnerYear.setAdapter(YearsAdapter);
				
				labelOBD.setEnabled(false);
				labelOBD.setBackgroundResource(R.drawable.set_btn_dis);	
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{

			}
		});

		SpinnerYear = (Spinner) fragment.findViewById(R.id.spinner3);
		SpinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				
				try
				{
					// A non-numeric entry throws NumberFormatException and falls into the catch,
					// which resets the year to 0 and disables the OBD button; an entry such as
					// "2009" gives 2009 and enables it.
					SelectedProdYear = Integer.valueOf(SpinnerYear.getSelectedItem().toString());
					labelOBD.setEnabled(true);
					labelOBD.setBackgroundResource(R.drawable.set_btn);
					YearsAdapter.SetFocused(false);
					
				}
				catch(NumberFormatException nfe)
				{
					SelectedProdYear = 0;
					labelOBD.setEnabled(false);
					labelOBD.setBackgroundResource(R.drawable.set_btn_dis);	
					if(ModelSelected) 
					{
						YearsAdapter.SetFocused(true);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{

			}
		});

		ImgOBD 		 =  (ImageView) 	fragment.findViewById(R.id.img_obd);
		ProgressBar  =	(ProgressBar)  fragment.findViewById(R.id.progressBar1);
		labelOBD	 =  fragment.findViewById(R.id.label_reg_obd);

		labelOBD.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowOBD();
			}
		});

		SetContent();
		// The mark list is requested on every fresh inflate, but DataRequestResult creates the
		// brand adapter only once.
		GetMarkListIfNeeded();
		return fragment;
	}
	private void GetMarkListIfNeeded() 
	{
		DataRequest.GetMarkList(this);
	}
	private boolean CheckAll()
	{
		// Both a brand and a model with non-zero ids are required; the production year is not
		// checked.
		return	SelectedMark != null && SelectedModel != null && SelectedMark.IdMark != 0 && SelectedModel.IdModel != 0;
	}
	@Override
	public void onResume() 
	{
		// Re-registered on each resume so the activity routes its step buttons to this fragment.
		super.onResume();
		((RegistarationActivity)getActivity()).setOnStepClick(new RegistarationActivity.OnStepClick() {

			@Override
			public void OnPreviousStepClick() 
			{
				SetRegInfo();
			}

			@Override
			public void OnNextStepClick() 
			{
				// An incomplete selection can still be submitted once the user confirms;
				// SetRegInfo then keeps the previously stored ids for anything still null.
				if(!CheckAll()) 
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setMessage(getResources().getString(R.string.text_reg_confirmation_info2));
					alert.setPositiveButton(R.string.text_next, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							SetRegInfo();
							Register();
						}
					});
					alert.setNegativeButton(R.string.text_back, null);
					alert.show();
				}
				else
				{
					SetRegInfo();
					Register();
				}
			}
		});
	}
	
	private void SetBrandSelection()
	{
		// Restores the earlier brand by id, stopping at the first match; with no match the spinner
		// keeps its current position.
		for (int i = 0; i < Brands.List.size(); i++) 
		{
			if(Brands.List.get(i).IdMark == RegisterInformation.IdMark)
			{
				SpinnerBrand.setSelection(i);
				break;
			}		
		}
	}
	private void SetModelSelecion()
	{
		// With no break, every matching index is selected in turn, so the last match wins.
		for (int i = 0; i < Models.List.size(); i++) 
		{
			if(Models.List.get(i).IdModel == RegisterInformation.IdModel)
			{
				SpinnerModel.setSelection(i);
			}		
		}
	}

	private void Register()
	{
		DataRequest.Register(RegisterInformation,this);
	}
	
	private void SetApperance(View v,boolean Focused) 
	{

	}

	public void SetDescFocus(boolean hasFocus) {
		// DescFocused is read by RoundedBackgroundSpan.draw; invalidate makes the span redraw in
		// the new color.
		DescFocused = hasFocus;
		desc.invalidate();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

	}

	private void SetRegInfo() 
	{
		// A null selection keeps the stored id, but ProdYear is always overwritten, with 0 when no
		// numeric year is chosen.
		RegisterInformation.IdMark =  SelectedMark != null ? SelectedMark.IdMark : RegisterInformation.IdMark;
		RegisterInformation.IdModel = SelectedModel != null ? SelectedModel.IdModel : RegisterInformation.IdModel;
		RegisterInformation.ProdYear = SelectedProdYear;
		// Gets -1 when there is no model with a non-zero id.
		RegisterInformation.OBDLoc  = SelectedModel != null && SelectedModel.IdModel != 0 ? (int) SelectedModel.ObdLocation : -1;
		// Marks named "A", model "B" of generation "C" and year 2009 give "A B C 2009"; with
		// nothing selected and year 0 the result is two spaces followed by "0".
		RegisterInformation.CarDesc = String.format("%1$s %2$s %3$d",
				SelectedMark != null ? SelectedMark.Name : "",
				SelectedModel != null ? SelectedModel.Name + " " + SelectedModel.Generation : "",
				SelectedProdYear);
	}
	
	private void SetContent() 
	{

	}

	private void ShowOBD()
	{

		// Only a complete brand and model selection gets the socket dialog; the button itself is
		// enabled only after a numeric year.
		if(CheckAll())
		{	
			if(SelectedModel.HasOBD)
			{
				final Dialog dialog = new Dialog(getActivity());
				dialog.setContentView(R.layout.obd_dialog_layout);
				dialog.setTitle("Lokalizacja gniazda OBD");
				dialog.setCanceledOnTouchOutside(false);
				ImageView imgOBD = (ImageView) dialog.findViewById(R.id.img_obd);
				// The level chosen on the dialog's image comes straight from ObdLocation, so that
				// image's drawable must react to levels.
				imgOBD.setImageLevel(SelectedModel.ObdLocation);
				
				dialog.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
				
			}
			else
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setMessage("Przepraszamy brak informacji o lokalizacji gniazda OBD w tym modelu");
				alert.setPositiveButton(R.string.text_back, null);
				alert.show();
			}
			
			// Only the background changes, so labelOBD stays enabled and can be tapped again;
			// SetDescFocus(true) turns the description span blue.
			labelOBD.setBackgroundResource(R.drawable.set_btn_dis);	
			SetDescFocus(true);
			
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setMessage(getResources().getString(R.string.text_reg_confirmation_info4));
			alert.setPositiveButton(R.string.text_back, null);
			alert.show();
		}

	}

	private void ShowAlert(String msg)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setMessage(msg);
		alert.setPositiveButton("Ok",null);
		alert.show();
	}

	/**
	 * Draws the linked text as a rounded rectangle, blue when DescFocused and gray otherwise, with
	 * the text painted in the background color.
	 */
	public class RoundedBackgroundSpan extends ReplacementSpan 
	{
		private  int CORNER_RADIUS = 10;
		private  float padding = 8;
		private int Blue = getResources().getColor(R.color.blue);
		private int Gray = getResources().getColor(R.color.gray2);

		public RoundedBackgroundSpan() 
		{
		}
		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end,float x, int top, int y, int bottom, Paint paint)
		{
			// Half the line height is added above top and the padding below bottom, so the
			// rectangle extends past the line on both sides.
			float topPad = (bottom-top) / 2.0f;
			RectF rect = new RectF(x, top-topPad, x + measureText(paint, text, start, end), bottom+padding);
			paint.setColor(DescFocused ? Blue : Gray);
			// Both corner radii are 10 minus 5, that is 5.
			canvas.drawRoundRect(rect, CORNER_RADIUS - 5, CORNER_RADIUS-5, paint);
			paint.setColor(getResources().getColor(R.color.background));
			canvas.drawText(text, start, end, x + padding , y + padding /  4 , paint);
		}
		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end,	Paint.FontMetricsInt fm)
		{
			// Enlarges the shared paint's text size before measuring, so 20 becomes 30, and the
			// reserved width is measured at the larger size.
			paint.setTextSize(paint.getTextSize() * 1.5f);
			return Math.round(measureText(paint, text, start, end));
		}
		private float measureText(Paint paint, CharSequence text, int start, int end)
		{
			// Width is the text's measured width plus 8 on each side, so text measuring 50 gives
			// 66.
			return padding + paint.measureText(text, start, end) + padding;
		}
	}
	private boolean DescFocused = false;
	/**
	 * getView always inflates spinner_item whatever resourceId is given; that id reaches
	 * ArrayAdapter and so shapes only the views built by the base class, such as the drop-down
	 * list.
	 */
	private class YAdapter extends ArrayAdapter<String>  
	{
		private int Blue;
		private int Gray;
		private boolean Focused = false;
		String[] Objects;
		private Context mContext;
		public YAdapter(Context context, int resourceId, String[] objects) 
		{
			super(context, resourceId, objects);
			mContext = context;
			Blue = context.getResources().getColor(R.color.blue);
			Gray = context.getResources().getColor(R.color.gray);
			Objects = objects;
		}
		public void SetFocused(boolean focus)
		{
			Focused  =focus;
			notifyDataSetChanged();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = null;

			// Recycled views carry their ViewHolder in the tag, so findViewById runs only for
			// newly inflated rows.
			if (convertView == null) 
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.spinner_item, parent, false);
				holder = new ViewHolder();
				holder.Name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);

			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.Name.setText(super.getItem(position));
			// Focused is changed through SetFocused, which calls notifyDataSetChanged so visible
			// rows are redrawn in the new color.
			holder.Name.setTextColor(Focused ? Blue : Gray); 
			return convertView;
		}
		class ViewHolder 
		{
			TextView Name;
		}

	}

	@Override
	public void DataRequestResult(DataRequest request) 
	{
		// Kept in a final local so the retry listener can reissue the same kind of request.
		final DataRequest.RequestType type = request.GetType();
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(GetActivity());
		
		if(request.GetState() == DataRequest.RequestState.Error)
		{
			alertDialog.setMessage(getString(R.string.internet_connection_fail));
			alertDialog.setNegativeButton(R.string.text_try_again, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (type) 
					{
					case GetMarkList	: GetMarkListIfNeeded(); break;
					// A model-list retry uses the brand selected now, not necessarily the one of
					// the request that failed.
					case GetModelList	: DataRequest.GetModelList(SelectedMark.IdMark, Registaration3Fragment.this); break;
					case Register		: Register();break;
					}
				}
			});
			
			alertDialog.show();
		}
		else
		{

			switch(request.GetType())
			{
			case GetMarkList :
				Brands = (MarkList) request.GetResult();
				if(Brands != null)
				{
					if(Brands.ResultCode == MarkList.MarkListResultCode.OK)
					{
						// Created only once; later mark lists replace Brands but the spinner keeps
						// the first adapter.
						if(MarksAdapter == null)
						{
							MarksAdapter = new ListAdapterMarks(getActivity(), Brands);
							MarksAdapter.SetFocused(true);
							SpinnerBrand.setAdapter(MarksAdapter);
						}
						// Restores the brand chosen on an earlier visit to this step.
						if(RegisterInformation.IdMark != 0)
						{
							SetBrandSelection();
						}
					}
					else
					{
						Msg.ShowSimpleAlert(getActivity(), Brands.ResultCode.GetMessage());
					}
				}
				
			break;

			case GetModelList :
				Models = (ModelList) request.GetResult();
				if(Models != null) 
				{
					if(Models.ResultCode == ModelList.ModelListResultCode.OK)
					{
						// A new model adapter is built for every successful list, which resets the
						// model spinner.
						ModelsAdapter = new ListAdapterModels(getActivity(),Models);
						if(MarkSelected) ModelsAdapter.SetFocused(true);
						SpinnerModel.setAdapter(ModelsAdapter);
					}
					// This restore runs whenever a list arrived, whatever its result code.
					if(RegisterInformation.IdModel != 0)
					{
						SetModelSelecion();
					}
				}
			break;
			case Register:
				RegistarationResult regResult = (RegistarationResult) request.GetResult();
				if(regResult != null)
				{
					if(regResult.ResultCode == RegistarationResult.RegistrationResultCode.OK)
					{
						// On success the static completion flag is set, login data is stored and
						// the activity is asked to show step 3.
						RegistarationActivity.REGISTARATION_COMPLETE = true;
						SaveLogin();
						((RegistarationActivity)getActivity()).ReplaceFragment(3, true,false);
					}
					else if (regResult.ResultCode == RegistarationResult.RegistrationResultCode.InternalError)
					{
						ShowAlert("Przepraszamy wystąpił problem podczas rejestracji nowego konta");
					}
					else
						ShowAlert(regResult.ResultCode.toString());
				}
			break;
			}
		}
	}
	private void SaveLogin()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Each value is written in its own edit and committed synchronously; the email key is the
		// login followed by "_email".
		settings.edit().putString("Login",  RegisterInformation.Login).commit();
		settings.edit().putString("Pass",  RegisterInformation.Password).commit();
		settings.edit().putString(RegisterInformation.Login + "_email",  RegisterInformation.Email).commit();
	}
	@Override
	public Activity GetActivity() {
		return getActivity();
	}

}
