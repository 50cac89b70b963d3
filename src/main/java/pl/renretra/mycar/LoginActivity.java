/*
 * Runs the login screen: the user enters a login and password, the activity checks for a network
 * connection and sends them to DataRequest.Authorize, and the answer comes back through
 * DataRequestResult. A successful answer stores both values in the default shared preferences, and
 * onCreate reads them back to fill the fields next time. Opening registration goes through
 * startActivityForResult, and a successful registration is passed on as a successful login. Either
 * success closes the screen with RESULT_OK, and Cancel closes it with RESULT_CANCELED.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import pl.renretra.mycar.cache_communication.DataCollector;
import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.Authentication;

public class LoginActivity extends Activity implements View.OnClickListener, IDataRequestResult
{	
	private Context		 Context;
	/**
	 * Set only by the one-argument constructor. When Android creates the activity it uses the
	 * no-argument constructor, so this stays null.
	 */
	private Activity	 MActivity;
	private View 	 BtnLogin;
	private EditText EditLogin;
	private EditText EditPassword;
	
	public LoginActivity(Activity main)
	{
		MActivity = main;
	}
	public LoginActivity() {}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        Log.e("login","onCreate") ;
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Context = this;
        // DataCollector is started here and again in onResume, but only when IsStarted reports it
        // is not running.
        if (!DataCollector.IsStarted())
			DataCollector.Start();        
        setContentView(R.layout.reg_tab_login);
        BtnLogin = findViewById(R.id.btn_login);
		BtnLogin.setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_login_registaration).setOnClickListener(this);
		
		// Login button is enabled only while both fields are filled
		TextWatcher watcher = new TextWatcher() {
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				if (!EditLogin.getText().toString().equals("") 
						&& !EditPassword.getText().toString().equals("")){
					BtnLogin.setEnabled(true);
				}
				else {
					BtnLogin.setEnabled(false);
				}
			}
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			public void afterTextChanged(Editable arg0) {
				
			}
		};
		
		

        // The watcher reads both fields only when it is called, so attaching it after the two
        // fields are assigned means it never sees them unset.
        EditLogin = (EditText) findViewById(R.id.edit_login);
        EditLogin.addTextChangedListener(watcher);
        EditPassword = (EditText) findViewById(R.id.edit_password);
        EditPassword.addTextChangedListener(watcher);
        
        // Reads the keys written by SaveLogin, so the last successful credentials are filled in.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String login = settings.getString("Login", null);
		String pass = settings.getString("Pass", null);
		if (login!=null){
			EditLogin.setText(login);
		}
		if (pass!=null){
			EditPassword.setText(pass);
		}
		
		// If nothing was stored, setText never runs and the watcher never fires, so the button
		// state is set directly. For example, with no stored values the button starts disabled.
		BtnLogin.setEnabled(
				!EditLogin.getText().toString().equals("") && !EditPassword.getText().toString().equals(""));
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_login:
			Login();
			break;
			
		case R.id.btn_cancel:
			// An empty intent is returned only so the caller receives RESULT_CANCELED.
			Intent returnIntent = new Intent();
	        setResult(RESULT_CANCELED, returnIntent);
	        finish();
	        
			break;
			
		case R.id.btn_login_registaration:
			BtnRegisterClick();
			break;
		}
	}
	
	private void BtnRegisterClick()
	{
		Intent i = new Intent(this,RegistarationActivity.class);
		// The same request code is checked in onActivityResult to pick up the registration
		// outcome.
		startActivityForResult(i, RegistarationActivity.REGISTARATION_RESULT);
	}
	
	private void Login()
	{
		// Connectivity is checked first, so an offline user sees the no-connection alert even when
		// the fields are empty.
		if (isOnline()) 
		{
			if ((!EditLogin.getText().toString().equals(""))
					&& (!EditPassword.getText().toString().equals(""))) {
				String login = EditLogin.getText().toString();
				String password = EditPassword.getText().toString();
				// Passes this activity as the IDataRequestResult, so the answer arrives in
				// DataRequestResult below.
				DataRequest.Authorize(login, password, this);
				
			} 
			else 
			{
				Msg.ShowSimpleAlert(this, R.string.message_login_fill_fields);
			}
		}
		else
		{
			Msg.ShowSimpleAlert(this, R.string.message_general_no_connection);
		}
	}
	@Override
	protected void onPause() 
	{
		super.onPause();
		
	}
	
	@Override
	protected void onResume( ){
		if (!DataCollector.IsStarted())
			DataCollector.Start();   
		super.onResume();
	}
	
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Reports true while a connection is still being set up, and false when there is no active
	    // network at all.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	private void SaveLogin() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Each value uses its own editor and commit call.
		settings.edit().putString("Login",EditLogin.getText().toString()).commit();
		settings.edit().putString("Pass", EditPassword.getText().toString()).commit();
	}
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.e("login","onestr") ;
    }
	@Override
	public void DataRequestResult(DataRequest request) 
	{
		// An error state and a missing result are handled the same way, as a connection problem.
		if(request.GetState() == DataRequest.RequestState.Error || request.GetResult() == null)
		{
			Msg.ShowTryAgainAlert(this, R.string.message_general_no_connection, null);
		}
		else
		{
			// Assumes the result of an authorization request is an Authentication object.
			Authentication auObj = (Authentication)request.GetResult();
			if(auObj!=null)
			{
				if	(auObj.ResultCode == Authentication.AuthenticationResultCode.OK)
				{
					SaveLogin();
					Intent returnIntent = new Intent();
			        setResult(RESULT_OK, returnIntent);
			        finish();
				}
				else
				{
					// Any result code other than OK shows that code's own message and leaves the
					// screen open.
					Msg.ShowSimpleAlert(this, auObj.ResultCode.GetMessage());
				}
			}
		}
	}

	@Override
	public Activity GetActivity() {
		return this;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from registration closes this screen; any other result leaves the login
		// form in place.
		if (requestCode == RegistarationActivity.REGISTARATION_RESULT)
		{
			if (resultCode == RESULT_OK) 
			{
				Intent returnIntent = new Intent();
		        setResult(RESULT_OK, returnIntent);
		        finish();
			}
			
		}
	}
}
