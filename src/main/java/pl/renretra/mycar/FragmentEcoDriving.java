/*
 * Shows the eco-driving screen by inflating its layout, which is not attached to the container
 * here.
 */
package pl.renretra.mycar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentEcoDriving extends Fragment 
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {        
        return inflater.inflate(R.layout.fragment_eco_driving, container, false);
    }	
}
