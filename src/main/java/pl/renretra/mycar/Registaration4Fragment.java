/*
 * Final registration step with two actions: logging in with the credentials gathered earlier, and
 * showing where the car's OBD socket is. Login goes through DataRequest.Authorize, which reports
 * back to DataRequestResult through the IDataRequestResult interface. A successful result ends the
 * registration activity with RESULT_OK. The OBD dialog is driven by the OBDLoc value in the shared
 * Registaration object.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.Authentication;
import pl.renretra.mycar.objects.Registaration;

public class Registaration4Fragment extends Fragment implements IDataRequestResult
{
	private Registaration RegisterInformation;

	public Registaration4Fragment()
	{

	}

	public Registaration4Fragment(Registaration regInfo)
	{
		this();
		this.RegisterInformation = regInfo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Taken from the activity rather than from the constructor argument, so a restored
		// activity's object is used.
		RegisterInformation = ((RegistarationActivity) getActivity()).RegisterInformation;
		View fragment =  inflater.inflate(R.layout.reg_tab4, container, false);
		fragment.findViewById(R.id.btn_reg_login).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DataRequest.Authorize(RegisterInformation.Login,
						RegisterInformation.Password,
						Registaration4Fragment.this);
			}
		});
		fragment.findViewById(R.id.btn_reg_obd).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShowOBD();
			}
		});
		return fragment;
	}

	private void ShowOBD()
	{
		if (CheckAll())
		{
			// OBDLoc 0 means no socket location is known for the model; any other value except -1
			// is used as the image level that selects the picture.
			if (RegisterInformation.OBDLoc != 0)
			{
				final Dialog dialog = new Dialog(getActivity());
				dialog.setContentView(R.layout.obd_dialog_layout);
				dialog.setTitle("Lokalizacja gniazda OBD");
				dialog.setCanceledOnTouchOutside(true);

				TextView carDesc = (TextView) dialog.findViewById(R.id.car_desc);
				carDesc.setText(RegisterInformation.CarDesc);

				ImageView imgOBD = (ImageView) dialog.findViewById(R.id.img_obd);
				// setImageLevel picks a drawable from a level-list, so the value has to match a
				// level defined there.
				imgOBD.setImageLevel(RegisterInformation.OBDLoc);
				View next = dialog.findViewById(R.id.next);
				next.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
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
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setMessage("Przepraszamy ale nie podałeś wszystkich informacji o swoim pojeździe w procesie rejestacji. Dane te możesz zmienić po zalogowaniu w Ustawieniach aplikacji");
			alert.setPositiveButton(R.string.text_back, null);
			alert.show();
		}
	}

	/**
	 * -1 marks vehicle details that were not supplied during registration.
	 */
	private boolean CheckAll()
	{
		return RegisterInformation.OBDLoc != -1;
	}

	@Override
	public void DataRequestResult(DataRequest request)
	{
		// A failed request and a missing result both lead to a retry prompt.
		if (request.GetState() == DataRequest.RequestState.Error || request.GetResult() == null)
		{
			Msg.ShowTryAgainAlert(Registaration4Fragment.this.getActivity(), R.string.message_general_no_connection, null);
		}
		else
		{
			final Authentication auObj = (Authentication) request.GetResult();
			if (auObj != null)
			{
				// Only OK finishes the activity; any other code shows its own message and keeps
				// the user on this step.
				if (auObj.ResultCode == Authentication.AuthenticationResultCode.OK)
				{
					Intent returnIntent = new Intent();
					getActivity().setResult(Activity.RESULT_OK,returnIntent);
					getActivity().finish();
				}
				else
				{
					Msg.ShowSimpleAlert(getActivity(), auObj.ResultCode.GetMessage());
				}
			}
		}
	}

	/**
	 * Hands the request mechanism the hosting activity, which getActivity returns as null once the
	 * fragment is detached.
	 */
	@Override
	public Activity GetActivity()
	{
		return getActivity();
	}

}
