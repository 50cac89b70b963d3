package pl.renretra.mycar;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The dialog FragmentCurrentParameters shows until the first status of the car is cached. Back
 * closes it, so the user is not held on a car that does not answer.
 */
public class SyncSpinner extends ProgressDialog
{
	public SyncSpinner(Context context)
	{
		super(context);
		setMessage(context.getString(R.string.main_text_sync));
		setIndeterminate(true);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}
}
