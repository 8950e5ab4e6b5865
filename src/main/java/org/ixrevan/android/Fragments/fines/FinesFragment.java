/*
 * Sets up the fines screen: a title, the stored balance that opens BalanceHistoryActivity, the
 * menu button forwarding to RootWorkFragment, and a ViewPager of three child fragments joined to a
 * SmartTabLayout strip. The pager adapter is built on the child fragment manager, so the tab
 * fragments are nested under this fragment rather than the activity. onResume rewrites the balance
 * from the shared UserData, so a balance changed on another screen while this one was paused shows
 * on return.
 */
package org.ixrevan.android.Fragments.fines;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import org.ixrevan.android.BalanceHistoryActivity;
import org.ixrevan.android.Fragments.RootWorkFragment;
import org.ixrevan.android.MainActivity;
import org.ixrevan.android.R;

/**
 * The balance header and three tabs: fines charged to the user, fines the user issued, and the
 * user's tasks whose performers can be fined.
 */
public class FinesFragment extends Fragment {
    public static final String TAG = "FinesFragment";
    private TextView bBalance;
    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.newtest, container, false);
        activity = (MainActivity) getActivity();

        ((TextView) view.findViewById(R.id.title)).setText(R.string.menu_fines);
        bBalance = view.findViewById(R.id.balance);
        // Needs user data to be held: getUserData must not return null when this view is created
        // or resumed.
        bBalance.setText(activity.getUserData().getBalance());
        bBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, BalanceHistoryActivity.class));
            }
        });

        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RootWorkFragment) activity.getSupportFragmentManager().findFragmentByTag(RootWorkFragment.TAG)).onActionsButtonClick();
            }
        });

        // Tabs appear in the order of the add calls, MeFinesFragment, then MyFinesFragment, then
        // WriteOutFinesFragment; the first argument of each is its tab label.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getChildFragmentManager(), FragmentPagerItems.with(activity)
                .add(FragmentPagerItem.of("Мне выписали", MeFinesFragment.class))
                .add(FragmentPagerItem.of("Я выписал", MyFinesFragment.class))
                .add(FragmentPagerItem.of("Выписать", WriteOutFinesFragment.class))
                .create());
        ViewPager viewpager = view.findViewById(R.id.viewpager);
        viewpager.setAdapter(adapter);
        ((SmartTabLayout) view.findViewById(R.id.viewpagertab)).setViewPager(viewpager);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // bBalance and activity were set in onCreateView, which runs before onResume.
        bBalance.setText(activity.getUserData().getBalance());
    }
}
