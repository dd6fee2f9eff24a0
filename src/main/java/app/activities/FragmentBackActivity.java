/*
 * Activity base that locks non-large screens to portrait and lets BaseFragment instances intercept
 * the back action before the default handling runs.
 */
package app.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import app.fragments.BaseFragment;

import com.almabper.radioLithuania.R;

import bratania.android.fad7.ActivityWithFragments;

import java.util.List;

/**
 * Activity that can use some specific fragment types to "consume" the "back" action.
 */
public class FragmentBackActivity extends ActivityWithFragments {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // large_screen is a resource boolean; when it is false the orientation is fixed to
        // portrait, and large screens keep their default.
        if (!getResources().getBoolean(R.bool.large_screen))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }//onCreate()

    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        final List<Fragment> fs = fm != null ? fm.getFragments() : null;
        // Fragments are asked in list order, and the first BaseFragment that returns true consumes
        // the press, so the rest are not asked. Only this activity's own fragments are asked, not
        // their children.
        if (fs != null)
            for (Fragment f : fs)
                if (f instanceof BaseFragment && ((BaseFragment) f).onBackPressed())
                    return;

        super.onBackPressed();
    }//onBackPressed()

}//FragmentBackActivity
