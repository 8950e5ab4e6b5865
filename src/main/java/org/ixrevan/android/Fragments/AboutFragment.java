/*
 * Inflates the about screen, fills the version label from Utils.getSoftVersion, and passes menu
 * taps to onActionsButtonClick of the RootWorkFragment found under its TAG.
 */
package org.ixrevan.android.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.ixrevan.android.MainActivity;
import org.ixrevan.android.R;
import org.ixrevan.android.commons.Utils;

/**
 * The app's name and version.
 */
public class AboutFragment extends Fragment {
    public static final String TAG = "AboutFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        final MainActivity activity = (MainActivity) getActivity();

        ((TextView) v.findViewById(R.id.version)).setText(Utils.getSoftVersion(activity));
        // The click needs the host to be a MainActivity that has a RootWorkFragment added under
        // RootWorkFragment.TAG; otherwise the lookup gives null and the call throws.
        v.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RootWorkFragment) activity.getSupportFragmentManager().findFragmentByTag(RootWorkFragment.TAG)).onActionsButtonClick();
            }
        });
        return v;
    }
}
