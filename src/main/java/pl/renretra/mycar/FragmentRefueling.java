/*
 * Inflates the fragment_refueling layout and returns it, attaching no listeners, data or state.
 */
package pl.renretra.mycar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentRefueling extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_refueling, container, false);
    }
}
