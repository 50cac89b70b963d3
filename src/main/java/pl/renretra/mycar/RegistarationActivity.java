/*
 * Hosts the four-step registration wizard. One Registaration object is created with the activity
 * and shared by all four step fragments, which are built up front and swapped into a single
 * container. The Next and Previous arrows belong to the activity, but what they do is decided by
 * the OnStepClick listener that the current fragment registers, and ReplaceFragment clears that
 * listener on every switch. The registration data is saved in the instance state and read back on
 * recreation. The static REGISTARATION_COMPLETE flag hides the navigation and blocks Back once
 * set, and it is reset when the activity is really destroyed.
 */
package pl.renretra.mycar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import pl.renretra.mycar.objects.Registaration;

public class RegistarationActivity extends FragmentActivity implements View.OnClickListener
{
    public static final int REGISTARATION_RESULT = 4;
    /**
     * Static, so it is shared by every instance and outlives a single activity; onDestroy clears
     * it unless the destroy is a configuration change.
     */
    public static boolean REGISTARATION_COMPLETE = false;
    private ImageView BtnNext;
    private ImageView BtnPrev;
    private OnStepClick onStepClick;

    public Registaration RegisterInformation;

    /**
     * Indexed by step: 0 to 3 map to Registaration1Fragment through Registaration4Fragment, and
     * ReplaceFragment takes this index.
     */
    private Fragment[] RegistrationFragments;

    public void setOnStepClick(OnStepClick listner)
    {
        onStepClick = listner;
    }

    public RegistarationActivity()
    {
        RegisterInformation = new Registaration();
        // Every fragment receives the same object, so data typed in one step is visible in the
        // others.
        RegistrationFragments = new Fragment[]{new Registaration1Fragment(RegisterInformation), new Registaration2Fragment(RegisterInformation), new Registaration3Fragment(RegisterInformation), new Registaration4Fragment(RegisterInformation)};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registaration);
        BtnNext = (ImageView) findViewById(R.id.btn_reg_next_step);
        BtnNext.setOnClickListener(this);
        // Next starts disabled and Previous starts hidden; each step fragment changes them as it
        // needs.
        BtnNext.setEnabled(false);
        BtnPrev = (ImageView) findViewById(R.id.btn_reg_prev_step);
        BtnPrev.setOnClickListener(this);
        BtnPrev.setVisibility(View.INVISIBLE);

        if (findViewById(R.id.fragment_container) != null)
        {
            // After recreation the fragment manager restores the displayed step itself, so only
            // the data is restored and the first step is not added again.
            if (savedInstanceState != null)
            {
                // The restored object replaces the one made in the constructor; fragments pick it
                // up because they read this field in onCreateView.
                RegisterInformation = (Registaration) savedInstanceState.getSerializable("RegisterInformation");
                return;
            }

            // Add the first step to the fragment container
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, RegistrationFragments[0]).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("RegisterInformation", RegisterInformation);
    }

    public void SetNextBtnEnabled(boolean enable)
    {
        BtnNext.setEnabled(enable);
    }

    public void SetPrevBtnEnabled(boolean enable)
    {
        BtnPrev.setEnabled(enable);
    }

    /**
     * Focus here only swaps the arrow picture between the active and the greyed-out drawable.
     */
    public void SetNextBtnFocus(boolean focus)
    {
        if (focus)
            BtnNext.setImageResource(R.drawable.arrows_right);
        else
            BtnNext.setImageResource(R.drawable.arrows_right_dis);
    }

    public void SetPrevBtnFocus(boolean focus)
    {
        if (focus)
            BtnPrev.setImageResource(R.drawable.arrows_left);
        else
            BtnPrev.setImageResource(R.drawable.arrows_left_dis);
    }

    public void SetPrevBtnVisibility(int visibility)
    {
        BtnPrev.setVisibility(visibility);
    }

    public void SetNextBtnVisibility(int visibility)
    {
        BtnNext.setVisibility(visibility);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_reg_prev_step:
                BtnPrevClick();
                break;
            case R.id.btn_reg_next_step:
                BtnNextClick();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    @Override
    public void onBackPressed()
    {
        // Once registration is complete, Back does nothing. While it is incomplete, an empty back
        // stack means the first step is showing, so leaving needs confirmation; otherwise Back
        // pops to the previous step.
        if (!REGISTARATION_COMPLETE)
            if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(RegistarationActivity.this);
                alertDialog.setMessage(R.string.message_reg_abort);
                alertDialog.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Calls the base implementation directly so this override is not entered
                        // again.
                        RegistarationActivity.super.onBackPressed();
                    }
                });
                alertDialog.setNegativeButton(R.string.text_no, null);
                alertDialog.show();
            }
            else
                super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // The flag is checked before and after super.onDestroy; a rotation keeps the wizard's
        // completed state.
        if (!isChangingConfigurations())
            REGISTARATION_COMPLETE = false;
        super.onDestroy();
        if (!isChangingConfigurations())
            finish();
    }

    private void BtnNextClick()
    {

        // Without an active or connecting network the step listener is not called at all, and a
        // dialog is shown instead.
        if (isOnline())
        {
            if (onStepClick != null)
                this.onStepClick.OnNextStepClick();
        }
        else
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.text_no_connection);
            alertDialog.setNegativeButton("OK", null);
            alertDialog.show();
        }

    }

    private void BtnPrevClick()
    {
        // The current step stores its fields before onBackPressed pops it, so values survive going
        // back; on the first step this leads to the abort confirmation instead.
        if (onStepClick != null)
            this.onStepClick.OnPreviousStepClick();
        onBackPressed();
    }

    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public void ReplaceFragment(int fragmentNum, boolean addToBackstack, boolean clearBackstack)
    {
        // Cleared so the outgoing step cannot handle clicks; the incoming step registers its own
        // listener in onResume.
        onStepClick = null;
        Fragment newFragment = RegistrationFragments[fragmentNum];

        if (REGISTARATION_COMPLETE)
        {
            findViewById(R.id.navigation_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.title).setVisibility(View.INVISIBLE);
        }
        FragmentManager fManager = getSupportFragmentManager();
        FragmentTransaction transaction = fManager.beginTransaction();

        // Four animations: enter and exit for this change, then enter and exit used when it is
        // popped.
        transaction.setCustomAnimations(R.anim.move_right_in_activity, R.anim.move_left_out_activity, R.anim.move_left_in_activity, R.anim.move_right_out_activity);

        // Pops every entry recorded so far, including the first, before the new transaction is
        // added.
        if (clearBackstack)
            fManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Replace whatever is in the fragment_container view with this fragment,
        // optionally adding the transaction to the back stack so the user can navigate back
        if (addToBackstack && transaction.isAddToBackStackAllowed())
            transaction.addToBackStack(null);

        // replace removes the fragment now in the container; because the fragments are kept in the
        // array, the same instance is shown again when the user returns.
        transaction.replace(R.id.fragment_container, newFragment);
        // Commit the transaction
        transaction.commit();
    }

    /**
     * Callbacks a step fragment registers to handle the shared arrows; Next reaches them only
     * while online.
     */
    public interface OnStepClick
    {
        public void OnNextStepClick();

        public void OnPreviousStepClick();
    }

    public enum RegistrationStep
    {
        Step1, Step2, Step3, Complete
    }
}
