/*
 * Builds and shows Android alert dialogs: plain messages, retry prompts, yes/no questions and an
 * e-mail entry dialog. Each helper creates an AlertDialog.Builder on the given context, sets the
 * message and buttons, and shows it at once, so callers never get a dialog handle back. The e-mail
 * dialog prefills an address read from default shared preferences under a key built from
 * Comm.GetLogin(). It checks the input with EmailCheck and passes the trimmed address to an
 * OnEmailSend callback only when the check passes.
 */
package pl.renretra.mycar.help;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import pl.renretra.mycar.R;
import pl.renretra.mycar.cache_communication.Comm;

public class Msg {
    //Wyświetla komunikat text oknie "alert"
    public static void ShowSimpleAlert(Context ctx, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setMessage(message);
        alert.setPositiveButton("Ok", null);
        alert.show();
    }

    /**
     * Same as the String overload, but takes a string resource id, which the builder resolves
     * against ctx.
     */
    public static void ShowSimpleAlert(Context ctx, int message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setMessage(message);
        alert.setPositiveButton("Ok", null);
        alert.show();
    }

    //Wyświetla komunikat "spróbuj ponownie"
    public static void ShowTryAgainAlert(Context ctx, int message, DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setMessage(message);
        // With a listener, the retry button runs it and Cancel only closes the dialog. A null
        // listener falls back to a single Ok button, so this dialog always has a button to close
        // it.
        if(onClick  != null) {
            alert.setPositiveButton(R.string.text_try_again, onClick);
            alert.setNegativeButton(R.string.text_cancel, null);
        } else
                alert.setPositiveButton("Ok", null);
        alert.show();
    }

    //Wyświetla okno z pytaniem
    public static void ShowYesNoAlert(Context ctx, int message, DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setMessage(message);
        // Unlike the retry dialog, a null listener adds no buttons at all, and the message is
        // shown with none.
        if(onClick  != null) {
            alert.setPositiveButton(R.string.text_yes, onClick);
            alert.setNegativeButton(R.string.text_no, null);
        }
        alert.show();
    }

    public static void ShowYesNoAlert(Context ctx, String message, DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setMessage(message);
        if(onClick  != null) {
            alert.setPositiveButton(R.string.text_yes, onClick);
            alert.setNegativeButton(R.string.text_no, null);
        }
        alert.show();
    }


    /**
     * Callback that receives the trimmed address once it has passed EmailCheck and the user
     * confirms the e-mail dialog.
     */
    interface OnEmailSend {
        void EmailSendClick(String Email);
    }

    public static void EmailAddressAlert(final Activity activity, String prefEmail, final OnEmailSend onEmailSend) {

        // Reuses the number-picker layout: only its dialog_label_number EditText is used, with a
        // new hint and switched to e-mail text input.
        final View dView = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_number_picker, null);
        final EditText edittext = (EditText) dView.findViewById(R.id.dialog_label_number);
        edittext.setHint(R.string.text_email_address);
        edittext.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // The stored address is only read here, never written. A missing key leaves the field
        // empty.
        String email = settings.getString(Comm.GetLogin() + "_email", null);
        if (email != null)
            edittext.setText(email);
        // The positive button is created with a null listener and wired in onShow instead, because
        // the default handling would close the dialog even when the address is invalid.
        final AlertDialog emailDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.text_give_email)
                .setView(dView)
                .setPositiveButton(R.string.text_send, null)
                .setNegativeButton(R.string.text_cancel, null)
                .create();

        emailDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the button only after the dialog has been shown, which is why
                // this lookup sits in the show listener.
                Button b = emailDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Invalid input shows an error alert and leaves this dialog open for
                        // correction. Valid input fires the callback first and then dismisses the
                        // dialog.
                        if(!EmailCheck(edittext.getText().toString().trim()))
                            ShowSimpleAlert(activity, R.string.message_email_fail);
                        else {
                            onEmailSend.EmailSendClick(edittext.getText().toString().trim());
                            emailDialog.dismiss();
                        }
                    }});
            }});
        emailDialog.show();
    }
    static boolean EmailCheck(String email) {
        return !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
