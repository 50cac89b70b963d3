/*
 * Empty Fragment subclass offering only a public no-argument constructor.
 */
package pl.renretra.mycar;

import android.support.v4.app.Fragment;

public class RegistarationBaseFragment extends Fragment
{
	public RegistarationBaseFragment()
	{
	}
}
