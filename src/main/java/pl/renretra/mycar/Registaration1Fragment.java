/*
 * Collects the first registration step (first name, last name, login, password and activation
 * code) and moves the wizard on only after two server checks pass. Pressing Next runs local checks
 * first, then an asynchronous login check, and only when that answers OK an activation-code check,
 * whose OK reply copies the fields into the activity's shared RegisterInformation and asks the
 * activity to show the next fragment. The inflated view is kept in a field and handed back on
 * later onCreateView calls. Typed values survive because SetRegInfo and SetContent copy them to
 * and from RegisterInformation.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.Locale;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.CheckActivationCode;
import pl.renretra.mycar.objects.CheckLogin;
import pl.renretra.mycar.objects.Registaration;

/**
 * Serves three callers: its own text fields for focus changes, DataRequest for server replies, and
 * the hosting RegistarationActivity for its Previous/Next buttons.
 */
public class Registaration1Fragment extends Fragment implements
        View.OnFocusChangeListener, IDataRequestResult, RegistarationActivity.OnStepClick {

    /**
     * Null only until the first onCreateView; afterwards the same view with its typed text is
     * returned again instead of being inflated anew.
     */
    private View fragment;

    private View BtnScan;
    private EditText EditFName;
    private EditText EditLName;
    private EditText EditLogin;
    private EditText EditPassword;
    private EditText EditRegCode;

    private RegistarationActivity.RegistrationStep Step = RegistarationActivity.RegistrationStep.Step1;

    private boolean IsLoginEddited = false;
    /**
     * Shared with the activity and overwritten from it in onCreateView, so the object passed to
     * the constructor is replaced by the activity's one.
     */
    private Registaration RegisterInformation;


    public Registaration1Fragment() {

    }

    /**
     * The view's creation takes RegisterInformation from the activity, which keeps it when it is
     * made again; SetContent and SetRegInfo read and write it directly.
     */
    public Registaration1Fragment(Registaration regInfo) {
        RegisterInformation = regInfo;
    }

    // Result of the code scanner
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used when the scan button starts ScannerActivity; the scanned
        // text goes through the code field's filters and dash watcher like typed text.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("result");
                EditRegCode.setText(result);
                BtnScan.setBackgroundResource(R.drawable.set_btn_dis);
                ((RegistarationActivity) getActivity()).SetNextBtnEnabled(true);
                ((RegistarationActivity) getActivity()).SetNextBtnFocus(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        RegisterInformation = ((RegistarationActivity) getActivity()).RegisterInformation;
        ((RegistarationActivity) getActivity()).SetPrevBtnVisibility(View.INVISIBLE);

        // A reused view is still attached to its previous container and must be removed from it
        // before it is returned, or adding it again fails because the child already has a parent.
        if (fragment != null) {

            ((ViewGroup) fragment.getParent()).removeView(fragment);
            ((RegistarationActivity) getActivity()).SetNextBtnEnabled(true);
            ((RegistarationActivity) getActivity()).SetNextBtnFocus(true);
            return fragment;
        } else {
            ((RegistarationActivity) getActivity()).SetNextBtnEnabled(false);

            fragment = inflater.inflate(R.layout.reg_tab, container, false);

            BtnScan = fragment.findViewById(R.id.btn_scan);
            BtnScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), ScannerActivity.class);
                    startActivityForResult(i, 1);
                }
            });

            EditFName = (EditText) fragment.findViewById(R.id.edit_reg_fname);
            EditFName.setOnFocusChangeListener(this);
            EditLName = (EditText) fragment.findViewById(R.id.edit_reg_lname);
            EditLName.setOnFocusChangeListener(this);
            // Last name accepts letters only
            EditLName.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Returning "" drops the whole inserted chunk if any character is not a
                    // letter, so pasting "Kowal2" inserts nothing; spaces and hyphens are rejected
                    // too. Returning null keeps the input unchanged.
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetter(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            }});
            // Login is proposed from the last name without diacritics
            EditLName.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // NFD splits accented letters into a base letter plus combining marks, and the
                    // regex drops every non-ASCII character, so "Gómez" becomes "gomez"; letters
                    // without a decomposition, such as ł, are dropped entirely. Each change to the
                    // last name overwrites whatever login was typed.
                    String convertedString = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                    EditLogin.setText(convertedString.toLowerCase(Locale.getDefault()));
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });
            EditLogin = (EditText) fragment.findViewById(R.id.edit_reg_login);
            EditLogin.setOnFocusChangeListener(this);
            EditPassword = (EditText) fragment.findViewById(R.id.edit_reg_password);
            EditPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });
            EditPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning false leaves the editor's default Done handling in place after
                    // focus is cleared and the keyboard hidden.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        EditPassword.clearFocus();
                        BtnScan.setBackgroundResource(R.drawable.set_btn);
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(EditPassword.getWindowToken(), 0);

                    }
                    return false;
                }
            });
            EditRegCode = (EditText) fragment.findViewById(R.id.edit_reg_code);
            EditRegCode.setOnFocusChangeListener(this);
            // Input is upper-cased, and 14 characters fit twelve code characters plus two dashes.
            EditRegCode.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(14)});
            // Inserts the dashes of the XXXX-XXXX-XXXX code while typing
            EditRegCode.addTextChangedListener(new TextWatcher() {
                // Holds the length from before each edit so afterTextChanged can tell typing from
                // deletion; deletions never insert dashes, which lets the user backspace over a
                // dash.
                private int len = 0;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    len = s.length();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (len < s.length()) {
                        // Example: typing "E" after "ABCD" gives length 5 with 'E' at index 4, so
                        // the text becomes "ABCD-E". The insert re-enters this watcher with len 5
                        // and length 6, so nothing more happens. A dash the user typed is left
                        // alone.
                        if (s.length() == 5) {
                            if (s.charAt(4) != '-') {
                                s.insert(4, "-");
                            }
                        }
                        if (s.length() == 10) {
                            if (s.charAt(9) != '-') {
                                s.insert(9, "-");
                            }
                        }
                    }
                }
            });

            EditRegCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Together with scanning, this is how Next becomes enabled on a freshly
                    // inflated view.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ((RegistarationActivity) getActivity()).SetNextBtnEnabled(true);
                        ((RegistarationActivity) getActivity()).SetNextBtnFocus(true);
                        EditRegCode.clearFocus();
                        BtnScan.setBackgroundResource(R.drawable.set_btn_dis);

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Any view of the same window supplies the token needed to hide the
                        // keyboard.
                        imm.hideSoftInputFromWindow(EditPassword.getWindowToken(), 0);
                    }
                    return false;
                }
            });
            // Fills the fields from RegisterInformation, using empty text for null values.
            SetContent();
            return fragment;
        }
    }

    private void ClearFocus () {
        EditFName.clearFocus();
        EditLName.clearFocus();
        EditLogin.clearFocus();
        EditPassword.clearFocus();
        EditRegCode.clearFocus();

    }



    @Override
    public void onResume() {
        super.onResume();
        ((RegistarationActivity) getActivity()).setOnStepClick(this);
    }

    private boolean PasswordCheck () {

        return EditPassword.getText().toString().length() >= 4;
    }

    private boolean LoginCheck (String login) {
        // Too-short logins are rejected locally without a request; true only means the server
        // check was sent, and its answer arrives later in DataRequestResult.
        if (login.length() < 4) {
            ShowMessage(R.string.message_login_to_short);
            return false;
        }
        else {
            DataRequest.CheckLogin(login, this);
            return true;
        }
    }

    private void CheckCode () {
        // Dashes are stripped, so "ABCD-EFGH-IJKL" is sent as "ABCDEFGHIJKL".
        String code = EditRegCode.getText().toString().replace("-", "");
        DataRequest.CheckActivationCode(code, this);
    }

    private void CheckAll (){
        // Checks run in this order, and each failure only shows a message: empty fields, a
        // password shorter than 4 characters, then the login length and server check.
        if (EditFName.getText().toString().isEmpty() ||
            EditLName.getText().toString().isEmpty() ||
            EditRegCode.getText().toString().isEmpty() ||
            EditLogin.getText().toString().isEmpty() ||
            EditPassword.getText().toString().isEmpty() ) {
                ShowMessage(R.string.message_fill_all_fields);
        }
        else {
            if (EditPassword.getText().toString().length() < 4) {
                ShowMessage(R.string.message_password_to_short);
            }
            else {
                LoginCheck(EditLogin.getText().toString());

            }
        }

    }

    private void SetApperance (EditText v, boolean valid) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    private void SetRegInfo () {
        RegisterInformation.FirstName = EditFName.getText().toString();
        RegisterInformation.LastName = EditLName.getText().toString();
        RegisterInformation.Login = EditLogin.getText().toString();
        RegisterInformation.Password = EditPassword.getText().toString();
        // Stored without dashes; when SetContent restores it, the watcher sees a jump from 0 to 12
        // characters, so no dashes are added.
        RegisterInformation.ActivationCode = EditRegCode.getText().toString().replaceAll("-", "");
    }

    private void SetContent (){
        EditFName.setText(RegisterInformation.FirstName != null ? RegisterInformation.FirstName : "");
        EditLName.setText(RegisterInformation.LastName != null ? RegisterInformation.LastName : "");
        // Login is set after the last name, so the saved login replaces the login proposed by the
        // last-name watcher.
        EditLogin.setText(RegisterInformation.Login != null ? RegisterInformation.Login : "");
        EditPassword.setText(RegisterInformation.Password != null ? RegisterInformation.Password : "");
        EditRegCode.setText(RegisterInformation.ActivationCode != null ? RegisterInformation.ActivationCode : "");
    }

    @Override
    public void DataRequestResult(DataRequest request) {
        // Request types other than these two are ignored.
        switch (request.GetType()){
            case CheckActivationCode:
                CheckActivationCode checkCode = (CheckActivationCode)request.GetResult();

                // A null result ends the chain silently, with no message.
                if (checkCode!= null) {
                    if (checkCode.ResultCode == CheckActivationCode.CheckSerialNumberResultCode.OK) {
                        // Fields are stored before the fragment is replaced, so the next step sees
                        // the checked values.
                        SetRegInfo();
                        ((RegistarationActivity) getActivity()).ReplaceFragment(1, true, false);
                    } else {
                        Msg.ShowSimpleAlert(getActivity(), checkCode.ResultCode.GetMessage());
                    }
                }
                break;
            case CheckLogin:
                CheckLogin checkLogin = (CheckLogin)request.GetResult();
                if (checkLogin != null ) {
                    switch (checkLogin.ResultCode) {
                        case OK:
                            // The code is checked only after the login is accepted, so the wizard
                            // advances only after both replies in turn are OK.
                            CheckCode();
                            break;
                        case LoginExists:
                            ShowLoginExistMessage(checkLogin.Proposal);
                            break;
                        case InternalError:
                            ShowMessage(R.string.internal_error);
                            break;
                        case IncorectSymbol:
                            ShowMessage(R.string.message_login_incorrect_symbols);
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public Activity GetActivity() {
        return getActivity();
    }

    private void ShowMessage (int message){
        Msg.ShowSimpleAlert(getActivity(), message);
    }
    private void ShowLoginExistMessage (String proposal) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        // The server's proposed login is formatted into the message; Yes puts it into the login
        // field, and No only closes the dialog.
        alert.setMessage(String.format(getActivity().getString(R.string.message_login_exists), proposal));
        alert.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditLogin.setText(proposal);
            }
        });
        alert.setNegativeButton(R.string.text_no, null);
        alert.show();
    }

    @Override
    public void OnPreviousStepClick() {
        // Saves the current fields without any validation.
        SetRegInfo();
    }

    @Override
    public void OnNextStepClick() {

        // Nothing advances here; moving on happens only when the server replies reach
        // DataRequestResult.
        CheckAll();
    }
}
