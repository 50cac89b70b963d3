package pl.renretra.mycar;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The modal "please wait" dialog that DataRequest shows while a request runs.
 */
public class CustomSpinner extends ProgressDialog
{
	public CustomSpinner(Context context)
	{
		super(context);
		setMessage(context.getString(R.string.main_text_please_wait));
		setIndeterminate(true);
		setCancelable(false);
	}
}
