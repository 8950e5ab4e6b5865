/*
 * Builds the add-funds screen from three controls. The balance label shows the balance held in the
 * user data and opens BalanceHistoryActivity when tapped. The menu button forwards to
 * RootWorkFragment.onActionsButtonClick, and a third button hands the payment page address to
 * whichever app handles ACTION_VIEW. No request is made here, so the balance is whatever the last
 * account/info read or balance update left in memory.
 */
package org.ixrevan.android.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.ixrevan.android.BalanceHistoryActivity;
import org.ixrevan.android.MainActivity;
import org.ixrevan.android.R;

/**
 * Adding funds for users whose payments go through the website: the balance, the menu, and a
 * button that opens the site's page for adding funds.
 */
public class AddFundsFragment extends Fragment {
    public static final String TAG = "AddFundsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_funds, container, false);
        // The cast assumes a MainActivity host; the final local is what the click listeners
        // capture.
        final MainActivity activity = (MainActivity) getActivity();

        TextView bBalance = v.findViewById(R.id.balance);
        // With no user data yet, the label keeps its layout default and is still clickable.
        if (activity.getUserData() != null) {
            bBalance.setText(activity.getUserData().getBalance());
        }
        bBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, BalanceHistoryActivity.class));
            }
        });

        v.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RootWorkFragment) activity.getSupportFragmentManager().findFragmentByTag(RootWorkFragment.TAG)).onActionsButtonClick();
            }
        });

        v.findViewById(R.id.openSite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is an implicit intent, so the system chooses the app that opens the
                // address.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/pay")));
            }
        });
        return v;
    }
}
