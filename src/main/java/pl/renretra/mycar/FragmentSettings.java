/*
 * Shows and edits the user's account and vehicle settings: login, device serial, app version,
 * owner details, a per-login email, a password change dialog, a Wi-Fi scan, an OBD socket dialog,
 * and three linked spinners for brand, model and production year. Server calls go through
 * DataRequest, and every reply comes back to DataRequestResult, which dispatches on the request
 * type. Loading is a chain: onCreateView asks for the vehicle info, an OK reply asks for the brand
 * list, selecting the brand asks for its models, and selecting the model fills the years. The
 * IsStartupChanege flag separates selections made by code while restoring the saved vehicle from
 * selections made by the user, which are sent back with SaveVehicleInfo. A failed request offers a
 * retry that sends the same request type again.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import pl.renretra.mycar.cache_communication.Comm;
import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.ChangePassword;
import pl.renretra.mycar.objects.MarkList;
import pl.renretra.mycar.objects.ModelList;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.SetVehicleInfo;
import pl.renretra.mycar.objects.VehicleInfo;

public class FragmentSettings extends Fragment implements IDataRequestResult
{
	/**
	 * Root view built on the first onCreateView and reused on later calls, so listeners and
	 * spinner state survive going back to this screen.
	 */
	private View fragment;
	private EditText emial;
	private TextView name, surname, phone;
	/**
	 * Kept so the no-connection retry can resend the same password change; NewPass is also written
	 * to preferences once the change succeeds.
	 */
	private String OldPass = null;
	private String NewPass = null;

	private ScrollView ScrollLayout;
	private SharedPreferences Settings;
	private ModelList Models;
	private MarkList Brands;
	private ListAdapterMarks MarksAdapter;
	private Spinner SpinnerBrand, SpinnerModel, SpinnerYear;
	private ArrayAdapter<String> YearsAdapter;
	/**
	 * True while the spinners are being set by code to restore the saved vehicle; the model and
	 * year listeners skip saving while it is set, and the year listener clears it.
	 */
	private boolean IsStartupChanege = true;
	/**
	 * Zero means no year is chosen; it is reset when the brand or model id is 0 or the user picks
	 * a different model.
	 */
	private int SelectedProdYear;
	private ListAdapterModels ModelsAdapter;
	private Dialog dialog;
	/**
	 * Starts as an empty instance so its fields can be read before the GetVehicleInfo reply
	 * replaces it.
	 */
	private VehicleInfo Vehicle = new VehicleInfo();
	private MarkList.VehicleMark SelectedMark;
	private ModelList.VehicleModel SelectedModel;
	private Person Owner;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	/**
	 * Only the first call builds the view and starts loading; later calls detach the cached view
	 * from its old parent, because Android refuses to add a view that already has a parent. The
	 * owner fields are refreshed on every call, so edits made in PersonFragmentEdit show on
	 * return.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		
		
		if (fragment == null )
		{
			
			// Read synchronously from the cache and may be null, which is why the owner fields are
			// filled only under the null check below.
			Owner = ((Person)DataRequest.GetFirstPersonFromCache().GetResult());

			fragment = inflater.inflate(R.layout.fragment_settings, container, false);
			
			
			ScrollLayout = (ScrollView)fragment.findViewById(R.id.ScrollView1);
			Settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			TextView deviceSN = (TextView)fragment.findViewById(R.id.device_sn);
			deviceSN.setText(Comm.GetVehicleSN());
			
			TextView version_name = (TextView)fragment.findViewById(R.id.version);
			try {
				// If the package lookup fails, the exception is only logged and the version text
				// keeps its layout default.
				PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				version_name.setText("v." + pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			name = (TextView)fragment.findViewById(R.id.name);
			surname = (TextView)fragment.findViewById(R.id.surname);
			phone = (TextView)fragment.findViewById(R.id.phone);

			// The name, surname and phone buttons all open the same editor for the whole Owner.
			fragment.findViewById(R.id.btn_edit_name).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					DiagnosticActivity.Klik("3601");
					((MainActivity)getActivity()).ReplaceFragment(new PersonFragmentEdit(Owner), true, false);					
					
				}
			});
			
			fragment.findViewById(R.id.btn_edit_surname).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DiagnosticActivity.Klik("3602");
					((MainActivity)getActivity()).ReplaceFragment(new PersonFragmentEdit(Owner), true, false);

				}
			});
			
			fragment.findViewById(R.id.btn_edit_phone).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DiagnosticActivity.Klik("3603");
					((MainActivity)getActivity()).ReplaceFragment(new PersonFragmentEdit(Owner), true, false);

				}
			});
			
			
			TextView login = (TextView)fragment.findViewById(R.id.login);
			login.setText(Comm.GetLogin());
			
			// The key includes the login, so each account keeps its own email; for example login
			// "abc" uses key "abc_email".
			String key = Comm.GetLogin() + "_email";
			
			emial = (EditText)fragment.findViewById(R.id.email);
			emial.setText(Settings.getString(key, ""));
			emial.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			
			emial.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // The email is saved only on the IME Done action; returning false leaves the
                    // event unconsumed, so the keyboard's default handling still runs.
                    if(actionId==EditorInfo.IME_ACTION_DONE){
                    	DiagnosticActivity.Klik("3612");
                        SaveEmail();
                    }
                    return false;
                }
            });

			// Field declared further down; it is handed to iTekConnect to show scan progress.
			progress = (ProgressBar)fragment.findViewById(R.id.progress_wifi);
			
			fragment.findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DiagnosticActivity.Klik("3607");
					new iTekConnect(getActivity(), progress).CheckNow();
				

				}
			});
			
			fragment.findViewById(R.id.btn_change_pass).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DiagnosticActivity.Klik("3604");
					ShowChangePassDialog();

				}
			});
	
			fragment.findViewById(R.id.btn_obd).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DiagnosticActivity.Klik("3611");
					ShowOBD();

				}
			});
			
			SpinnerBrand = (Spinner) fragment.findViewById(R.id.spinner1);
			SpinnerBrand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
		        @Override
				public void onItemSelected(AdapterView<?> parent,
		          View v, int position, long id) 
		        {
		        	if (!IsStartupChanege) DiagnosticActivity.Klik("3608");
		        	// SelectedMark is set before the model request so that a retry of GetModelList
		        	// can reuse its id.
		        	SelectedMark = Brands.List.get(position);
		        	DataRequest.GetModelList(Brands.List.get(position).IdMark, FragmentSettings.this);
		        	// Brand id 0 also sets the current model object's IdModel to 0 and clears the
		        	// year, so the save below sends 0 for brand, model and year.
		        	if (SelectedMark.IdMark == 0)
		        	{
		        		if (SelectedModel != null) SelectedModel.IdModel = 0;
		        		SelectedProdYear = 0;
		        	}
		        	// Unlike the model and year listeners, this saves on every selection,
		        	// including the one made while restoring at startup.
		        	SaveVehicleInfo();
		        }

		        @Override
				public void onNothingSelected(AdapterView<?> parent) 
		        {
		        	
		        }
		    });
			
			SpinnerModel = (Spinner) fragment.findViewById(R.id.spinner2);
			SpinnerModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
		        @Override
				public void onItemSelected(AdapterView<?> parent,
		          View v, int position, long id) 
		        {
		        	// Previous model id, used below to tell a real model change from picking the
		        	// same model again.
		        	int modelId = 0;
		        	
		        	if (SelectedModel != null) modelId = SelectedModel.IdModel;
		        	
		        	SelectedModel = Models.List.get(position);
					
		        	// The year list is rebuilt from the selected model's range on every model
		        	// selection; SpinnerYear is assigned later in onCreateView but before any
		        	// model list can arrive.
		        	YearsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_right, SelectedModel.GetRange());
					YearsAdapter.setDropDownViewResource(R.layout.spinner_item);
					SpinnerYear.setAdapter(YearsAdapter);
					
					if (SelectedModel.IdModel == 0)
					{
						SelectedProdYear = 0;
					}
					
					if (!IsStartupChanege)
					{
						// The year is cleared only when the model id really changed, so
						// reselecting the same model keeps it.
						if (modelId != SelectedModel.IdModel) SelectedProdYear = 0;
						SaveVehicleInfo();
						DiagnosticActivity.Klik("3609");
					}
					
					
					if (IsStartupChanege)
					{
						// Restore the saved production year in the year spinner
						if (Vehicle.ProdYear == SelectedModel.StartProd && Vehicle.ProdYear == 0)
						{
							// Reached only when both the saved year and the range start are 0,
							// which gives index 0.
							int selectedIndex = Vehicle.ProdYear - SelectedModel.StartProd;
			            	if (selectedIndex >= SpinnerYear.getCount() || selectedIndex < 0) selectedIndex = 0;
			            	SpinnerYear.setSelection(selectedIndex);
						}
						else
						{
							// Example: StartProd 2005 and ProdYear 2008 give index 4; a saved year
							// of 0 with StartProd 2005 gives -2004, which is clamped to 0.
							int selectedIndex = Vehicle.ProdYear - SelectedModel.StartProd + 1;
			            	if (selectedIndex >= SpinnerYear.getCount() || selectedIndex < 0) selectedIndex = 0;
			            	// The flag stays true, so the year callback this triggers sees
			            	// startup, does not save, and then ends the startup phase.
			            	SpinnerYear.setSelection(selectedIndex);
						}
					}
					else
					{
						IsStartupChanege = false; 
					}
					

		        }

		        @Override
				public void onNothingSelected(AdapterView<?> parent) 
		        {

		        }
		    });
			
			SpinnerYear = (Spinner) fragment.findViewById(R.id.spinner3);
			SpinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
		        @Override
				public void onItemSelected(AdapterView<?> parent,
		          View v, int position, long id) 
		        {
		        	try
		        	{
		        		// The year is parsed from the item's text; a non-numeric entry lands in
		        		// the catch, sets 0 and saves nothing.
		        		SelectedProdYear = Integer.valueOf(SpinnerYear.getSelectedItem().toString());
		        		if (!IsStartupChanege)
		        		{
		        			SaveVehicleInfo();
		        			DiagnosticActivity.Klik("3610");
		        		}
		        	}
		        	catch(NumberFormatException e)
		        	{
		        		SelectedProdYear = 0;
		        	}
		        	
		        	// Any year callback ends the startup phase, so every later brand, model or
		        	// year change is saved.
		        	IsStartupChanege = false; 
		        }

		        @Override
				public void onNothingSelected(AdapterView<?> parent) 
		        {
		        	
		        }
		    });
			
			// First link of the loading chain; the reply arrives in DataRequestResult as
			// GetVehicleInfo.
			DataRequest.GetVehicleInfo(this);
			
			
		}
		else
		{
			((ViewGroup)fragment.getParent()).removeView(fragment);
		}

		if (Owner != null)
		{
			if (Owner.FirstName != null) name.setText(Owner.FirstName);
			if (Owner.LastName != null) surname.setText(Owner.LastName);
			if (Owner.PhoneNumber != null) phone.setText(Owner.PhoneNumber);
		}
		
		return fragment;
	}
	
	private void GetMarkListIfNeeded()
	{
		// Always requests the list; DataRequestResult decides whether a new adapter is needed.
		DataRequest.GetMarkList(this);
	}
	
	private void ShowChangePassDialog()
	{
		// Stored in the field so the ChangePassword success branch can dismiss it.
		dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.change_pass_layout);
		dialog.setTitle("Zmiana has\u0142a");
		dialog.setCanceledOnTouchOutside(false);
		
		final EditText oldPass = (EditText)dialog.findViewById(R.id.edit_old1_password);
		final EditText newPass = (EditText)dialog.findViewById(R.id.edit_new_password);
		
		Button btnSave = (Button)dialog.findViewById(R.id.btn_save);
		Button btnCancel = (Button)dialog.findViewById(R.id.btn_cancel);
		
		btnSave.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) {
				DiagnosticActivity.Klik("3605");
				// Only checks that both fields are non-empty; any other check is left to the
				// server reply.
				if (!oldPass.getText().toString().equals("") && !newPass.getText().toString().equals(""))
				{
					OldPass = oldPass.getText().toString();
					NewPass = newPass.getText().toString(); 
					ChangePass(OldPass, NewPass);
				}
				else
				{
					Msg.ShowSimpleAlert(getActivity(), R.string.message_fill_all_fields);
				}
			}
        });
		
		btnCancel.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) {
				DiagnosticActivity.Klik("3606");
				dialog.dismiss();
			}
        });
		
		dialog.show();
	}
	

	
	private void ChangePass(String oldPass, String newPass)
	{
        // The result arrives asynchronously in DataRequestResult under ChangePassword.
        DataRequest.ChangePassword(oldPass, newPass, this);
        NewPass = newPass;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	
	@Override
	public void onResume() {
		((MainActivity)getActivity()).setOnSliderVisibilityChange(new MainActivity.OnSliderVisibilityChange() {
			
			@Override
			public float GetWeight() {
				return 64 - 1;
			}
			
			@Override
			public View GetView() {
				return ScrollLayout;
			}
		});

	
		super.onResume();
	}
	
	
	
	private boolean EmailCheck()
	{
        // matches() requires the whole text to be an address, so surrounding spaces fail the
        // check.
        return Patterns.EMAIL_ADDRESS.matcher(emial.getText().toString()).matches();
	}
	
	private void SaveEmail()
	{
		if (EmailCheck())
		{
			String key = Comm.GetLogin() + "_email";
			Settings.edit().putString(key, emial.getText().toString()).commit();
			Toast.makeText(getActivity(), "Email zapisany", Toast.LENGTH_SHORT).show();
		}
		else
		{
			if (emial.getText().toString().isEmpty())
			{
				String key = Comm.GetLogin() + "_email";
				// SharedPreferences treats a null value as removing the key, so getString(key, "")
				// gives "" next time.
				Settings.edit().putString(key, null).commit();
			}
			else
			{
				Msg.ShowSimpleAlert(getActivity(), R.string.message_email_dfail);
			}	
		}
	}
	
	

	ProgressBar progress;

	@Override
	public void DataRequestResult(final DataRequest request) 
	{

		// Copied into a final local so the retry listener below can switch on it later.
		final DataRequest.RequestType type = request.GetType();
		
		// An error state or a null result both go to the retry alert; a non-OK result code inside
		// a reply is handled per case instead.
		if (request.GetState() != DataRequest.RequestState.Error && request.GetResult() != null)
		{
			switch (request.GetType()) 
			{
				case ChangePassword:
					
					ChangePassword changeReply = (ChangePassword)request.GetResult();
					
		        	if (changeReply != null)
		        	{
		        		if (changeReply.ResultCode == ChangePassword.ChangePasswordResultCode.OK)
		        		{
		        			Msg.ShowSimpleAlert(getActivity(), "Has\u0142o pomy\u015blnie zmienione");
		        			if (dialog != null) dialog.dismiss();
		        			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			                
		                	// NewPass holds the value sent with the request, so the stored
		                	// password matches the one the server accepted.
		                	settings.edit().putString("Pass", NewPass).commit();
		                	Comm.SetPassword(NewPass);
		        		}
		        		else
		        		{
		        			Msg.ShowSimpleAlert(getActivity(), changeReply.ResultCode.GetMessage());
		        		}
		        			
		        	}			
					
					break;
					
				case GetMarkList:
		        	Brands = (MarkList)request.GetResult();
		        	
		        	if (Brands != null)
		        	{
		        		if (Brands.ResultCode == MarkList.MarkListResultCode.OK)
			        	{
		        			// The adapter is created only for the first brand list; later replies
		        			// keep it.
		        			if (MarksAdapter == null)
		        			{
		        				MarksAdapter = new ListAdapterMarks(this.getActivity(), Brands, Gravity.RIGHT);
			        			SpinnerBrand.setAdapter(MarksAdapter);
		        			}
		        			
		        			// Restoring the brand fires the brand listener, which then requests
		        			// that brand's models.
		        			if (Vehicle.IdMark != 0)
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


		        case GetModelList:
		        	Models = (ModelList)request.GetResult();
		        	
		        	if (Models != null)
		        	{
		        		// Unlike the brand list, a non-OK code shows no alert here; Models still
		        		// points to the received list, and the saved model is still looked up in
		        		// it.
		        		if (Models.ResultCode == ModelList.ModelListResultCode.OK)
			        	{
		        			ModelsAdapter = new ListAdapterModels(this.getActivity(), Models, Gravity.RIGHT);
		        			SpinnerModel.setAdapter(ModelsAdapter);
			        	}
		        		
		        		if (Vehicle.IdModel != 0) SetModelSelecion();
		        	}
					break;
				
				case GetVehicleInfo:
					
					Vehicle = (VehicleInfo)request.GetResult();
					
					if (Vehicle != null)
					{
						// Only OK continues the chain; InternalError shows an alert, and any other
						// code leaves the spinners empty.
						switch(Vehicle.ResultCode)
						{
							case OK:
								
								GetMarkListIfNeeded(); 
								break;
							
							case InternalError:
								Msg.ShowSimpleAlert(getActivity(), R.string.internal_error);
								break;

							default:
								break;
						}
					}
					
					break;
					
				case SetVehicleInfo:
					
					SetVehicleInfo vehicleInf = (SetVehicleInfo)request.GetResult();
					
					if (vehicleInf != null)
					{
						switch(vehicleInf.ResultCode)
						{
							case OK:
								Toast.makeText(getActivity(), "Dane pojazdu zmienione", Toast.LENGTH_SHORT).show();
								break;
							case InternalError:
								Msg.ShowSimpleAlert(getActivity(), R.string.internal_error);
								break;
								
							case DataFail:
								Msg.ShowSimpleAlert(getActivity(), "Bledne dane");
								break;

							default:
								break;
								
						}
					}
					break;

				default:
					break;
					
			}
		}
		else
		{
			Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection, new DialogInterface.OnClickListener()
	        {
	            @Override
				public void onClick(DialogInterface dialog, int which) 
	            {
	                switch (type)
	                {
	                	case GetMarkList:
	                		GetMarkListIfNeeded();
	                		break;
	                		
	                	case GetModelList:
	                		// Relies on SelectedMark being set by the brand listener before the
	                		// first model request.
	                		DataRequest.GetModelList(SelectedMark.IdMark, FragmentSettings.this);
	                		break;
		                
	                	case ChangePassword:
	                		// Resends the values saved when the user pressed save in the dialog.
	                		ChangePass(OldPass, NewPass);
	                		break;
	                		
	                	case GetVehicleInfo:
	                		DataRequest.GetVehicleInfo(FragmentSettings.this);
	                		break;
	                		
	                	case SetVehicleInfo:
	                		// Rebuilds the request from the current selections, so it sends
	                		// whatever is selected now, not what the failed request held.
	                		SaveVehicleInfo();
	                		break;

	                	default:
	                		break;
	                	
	                }
	            }
	        });
		}
	}

	@Override
	public Activity GetActivity() {
		return getActivity();
	}
	
	/**
	 * Selects the first brand whose id equals the saved one; if none matches, the spinner and
	 * SelectedMark stay as they are.
	 */
	private void SetBrandSelection()
	{
		for (int i=0; i<Brands.List.size(); i++)
		{
			if (Brands.List.get(i).IdMark == Vehicle.IdMark)
			{
				SelectedMark = Brands.List.get(i);
				SpinnerBrand.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * There is no break, so each matching entry is selected in turn and the last one wins; the
	 * flag is set before setSelection so the model callback restores the year instead of saving.
	 */
	private void SetModelSelecion()
	{
		for (int i=0; i<Models.List.size(); i++)
		{
			if (Models.List.get(i).IdModel == Vehicle.IdModel)
			{
				SelectedModel = Models.List.get(i);
				IsStartupChanege = true;
				SpinnerModel.setSelection(i);
			}
		}
	}
	
	private void ShowOBD()
	{
		// Needs both a brand and a model selected; otherwise it shows the info alert.
		if (CheckAll())
		{
			if (SelectedModel.HasOBD)
			{
				 // A local dialog that hides the field of the same name, so the password dialog
				 // reference is not replaced.
				 final Dialog dialog = new Dialog(getActivity());
			        dialog.setContentView(R.layout.obd_dialog_layout);
			        dialog.setTitle("Lokalizacja gniazda OBD");
			        dialog.setCanceledOnTouchOutside(true);
			        
			        dialog.findViewById(R.id.next).setVisibility(View.GONE);
			        
			        ImageView imgOBD = (ImageView)dialog.findViewById(R.id.img_obd);
			        // The model's ObdLocation is used as the image level, which picks the picture
			        // shown.
			        imgOBD.setImageLevel(SelectedModel.ObdLocation);
			        
			        imgOBD.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			        
			        dialog.show();
			      
			        
			}
			else
			{
				Msg.ShowSimpleAlert(getActivity(), "Przepraszamy brak informacji o lokalizacji gniazda OBD w tym modelu");
			}
		}
		else
		{
			Msg.ShowSimpleAlert(getActivity(), R.string.text_reg_confirmation_info4);
		}
	}
	
	private boolean CheckAll()
	{
		// True only when both a brand and a model are set.
		if (SelectedMark != null && SelectedModel != null)
		{
			return true;
		}
		
		return false;
	}
	
	private void SaveVehicleInfo()
	{
		// Does nothing until both a brand and a model are set; the reply is handled under
		// SetVehicleInfo, and the year sent is whatever SelectedProdYear holds, 0 meaning none.
		if (SelectedMark != null && SelectedModel != null)
		{
			DataRequest.SetVehicleInfo(SelectedMark.IdMark, SelectedModel.IdModel, SelectedProdYear, FragmentSettings.this);
		}
	}
}
