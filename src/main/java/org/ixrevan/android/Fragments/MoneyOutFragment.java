/*
 * Screen for taking money out, whose actual action is handing off to a website. It shows the
 * balance from the activity's user data and opens the balance history on tap. The menu button
 * delegates to the RootWorkFragment looked up by tag. The site button opens a fixed web address in
 * whatever app handles ACTION_VIEW for it.
 */
package org.ixrevan.android.Fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.ixrevan.android.BalanceHistoryActivity;
import org.ixrevan.android.MainActivity;
import org.ixrevan.android.MyApplication;
import org.ixrevan.android.R;

public class MoneyOutFragment extends Fragment {
    public static final String TAG = "MoneyOutFragment";

    // activity
    private MainActivity activity;
    private Context ctx;

    private RootWorkFragment rootWorkFragment;

    private TextView bBalance;
    private Button bGoToSite;

    private MyApplication application;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_money_out, container, false);
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();
        // Taken from the activity. No code in this fragment reads it afterwards.
        application = activity.getMyApplication();
        // Requires the root fragment to have been added under the tag "RootWorkFragment".
        // Otherwise the menu tap dereferences null.
        rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");

        ctx = activity.getBaseContext();

        // balance
        bBalance = v.findViewById(R.id.balance);
        // Without loaded user data the balance keeps the layout's own text. Unlike the home
        // screen, nothing here refreshes it later.
        if (activity.getUserData() != null) {
            bBalance.setText(activity.getUserData().getBalance());
        }
        bBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, BalanceHistoryActivity.class);
                startActivity(intent);
            }
        });

        // menu button
        v.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            // The root fragment decides what the actions menu shows.
            public void onClick(View view) {
                rootWorkFragment.onActionsButtonClick();
            }
        });

        // go to site button
        bGoToSite = v.findViewById(R.id.openSite);
        bGoToSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://app.example";
                // An implicit VIEW intent with an https URI lets the system pick a browser. If no
                // app can handle it, startActivity throws ActivityNotFoundException.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        return v;
    }
}
