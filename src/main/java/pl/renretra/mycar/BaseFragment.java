/*
 * Base for fragments that report a name through GetName.
 */
package pl.renretra.mycar;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
	public abstract String GetName();
}
