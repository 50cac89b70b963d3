/*
 * Second registration step: collects a phone number, an email address and a numeric device id into
 * the Registaration object shared through RegistarationActivity. The view is inflated once and
 * kept, and its fields are pre-filled from the shared object or, when that is empty, from the
 * device's line number and Wi-Fi MAC. Navigation goes through the activity's OnStepClick, which
 * this fragment registers again in every onResume. Previous copies the fields back without
 * validation, while Next validates them first. On first display Next stays disabled until the user
 * presses Done on the email field.
 */
package pl.renretra.mycar;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.APIUtil;
import pl.renretra.mycar.objects.Registaration;

public class Registaration2Fragment extends Fragment implements View.OnFocusChangeListener
{
	/**
	 * Cached root view, reused when the fragment comes back from the back stack so typed text
	 * survives.
	 */
	private View fragment;
	private EditText EditPhone, EditEmail, EditMac;
	private Registaration RegisterInformation;
	private RegistarationActivity.RegistrationStep Step;

	public Registaration2Fragment()
	{
		Step = RegistarationActivity.RegistrationStep.Step2;
	}

	public Registaration2Fragment(Registaration regInfo)
	{
		this();
		this.RegisterInformation = regInfo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Re-read from the activity because after a restore the activity holds the deserialized
		// object, not the one passed to the constructor.
		RegisterInformation = ((RegistarationActivity) getActivity()).RegisterInformation;
		((RegistarationActivity) getActivity()).SetPrevBtnVisibility(View.VISIBLE);
		// On reuse the cached view is still attached to its old container and must be detached
		// before it can be returned; the fields were filled earlier, so Next is enabled.
		if (fragment != null)
		{
			((ViewGroup) fragment.getParent()).removeView(fragment);
			((RegistarationActivity) getActivity()).SetNextBtnEnabled(true);
			((RegistarationActivity) getActivity()).SetNextBtnFocus(true);
		}
		else
		{
			((RegistarationActivity) getActivity()).SetNextBtnEnabled(false);
			((RegistarationActivity) getActivity()).SetNextBtnFocus(false);
			((RegistarationActivity) getActivity()).SetPrevBtnFocus(false);

			fragment = inflater.inflate(R.layout.reg_tab2, container, false);
			EditPhone = (EditText) fragment.findViewById(R.id.edit_reg_phone);
			EditPhone.setOnFocusChangeListener(this);
			EditEmail = (EditText) fragment.findViewById(R.id.edit_reg_email);
			EditEmail.setOnFocusChangeListener(this);
			EditEmail.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Pressing Done on the email field is the only thing in this class that
					// enables Next on a first display.
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						((RegistarationActivity) getActivity()).SetNextBtnEnabled(true);
						((RegistarationActivity) getActivity()).SetNextBtnFocus(true);
						EditEmail.clearFocus();
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(EditEmail.getWindowToken(), 0);
					}
					// Returning false lets the framework still run its default handling of the
					// action.
					return false;
				}
			});
			EditMac = (EditText) fragment.findViewById(R.id.edit_reg_mac);
			EditMac.setOnFocusChangeListener(this);
			SetContent();
		}
		return fragment;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((RegistarationActivity) getActivity()).setOnStepClick(new RegistarationActivity.OnStepClick()
		{
			@Override
			public void OnPreviousStepClick()
			{
				SetReginfo();
			}

			@Override
			public void OnNextStepClick()
			{
				if (CheckAll())
				{
					// Index 2 is the third step; the transition is pushed on the back stack so
					// Previous can pop back here.
					SetReginfo();
					((RegistarationActivity) getActivity()).ReplaceFragment(2, true, false);
				}
			}
		});
	}

	private boolean PhoneCheck()
	{
		// Only the character count is checked: "600700800" passes, while "+48600700800" has 12
		// characters and fails.
		return EditPhone.getText().toString().length() == 9;
	}

	private boolean EmailCheck()
	{
		return !EditEmail.getText().toString().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(EditEmail.getText().toString()).matches();
	}

	private boolean MacCheck()
	{
		return !EditMac.getText().toString().isEmpty();
	}

	/**
	 * Checks run in order and stop at the first failure, so only one message is shown per click.
	 */
	private boolean CheckAll()
	{
		boolean satisfy = true;
		if (!PhoneCheck())
		{
			ShowMessage("Proszę podac 9-cio cyfrowy numer telefonu");
			satisfy = false;
		}
		else if (!EmailCheck())
		{
			ShowMessage("Proszę podac prawidłowy adres email");
			satisfy = false;
		}
		else if (!MacCheck())
		{
			ShowMessage("Nr Id MAC jest niprawidłowy");
			satisfy = false;
		}
		return satisfy;

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
	}

	private void SetApperance(EditText v, boolean correct)
	{
	}

	private void SetReginfo()
	{
		RegisterInformation.Mobile = EditPhone.getText().toString();
		RegisterInformation.Email = EditEmail.getText().toString();
		try
		{
			// The id field holds the decimal text of a long, as written by SetContent, so it
			// parses back to the same value.
			RegisterInformation.RFID = Long.valueOf(EditMac.getText().toString());
		} catch (NumberFormatException ex)
		{
			// a non-numeric id leaves the previous RFID in place
		}
	}

	private void SetContent()
	{
		// A null stored value falls back to the SIM's line number; GetPhoneNum returns null when
		// there is no telephony service.
		EditPhone.setText(RegisterInformation.Mobile != null ? RegisterInformation.Mobile : GetPhoneNum());
		EditEmail.setText(RegisterInformation.Email != null ? RegisterInformation.Email : "");
		// An RFID of 0 counts as unset and is replaced by the Wi-Fi MAC converted to a long.
		EditMac.setText(String.valueOf(RegisterInformation.RFID != 0 ? RegisterInformation.RFID : getMacAddress()));
	}

	private long getMacAddress()
	{
		WifiManager wimanager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wimanager.getConnectionInfo();
		// The MAC string from the current connection info is turned into a number by
		// APIUtil.StringMACToLong.
		return APIUtil.StringMACToLong(wifiInfo.getMacAddress());
	}

	private String GetPhoneNum()
	{
		TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		if (tMgr == null)
			return null;
		return tMgr.getLine1Number();
	}

	private void ShowMessage(String text)
	{
		Msg.ShowSimpleAlert(getActivity(), text);
	}

}
