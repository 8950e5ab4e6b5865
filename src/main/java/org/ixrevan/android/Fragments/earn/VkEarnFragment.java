/*
 * Builds the earning screen: a balance header, a menu button and a tabbed pager with one task list
 * per task type. Each tab is a VkEarnTasksFragment created from a Bundle whose "type" entry holds
 * a TaskTypes name, which that fragment turns back into the enum. The balance text comes from the
 * hosting MainActivity's user data and is set again on each resume.
 */
package org.ixrevan.android.Fragments.earn;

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
import org.ixrevan.android.commons.TaskTypes;

public class VkEarnFragment extends Fragment {

    public static final String TAG = "VkEarnFragment";
    private RootWorkFragment rootWorkFragment;
    private TextView bBalance;
    private MainActivity activity;

    public VkEarnFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.newtest, container, false);

        bBalance = view.findViewById(R.id.balance);
        // The host must be a MainActivity; any other activity makes this cast throw.
        activity = (MainActivity) getActivity();

        bBalance.setText(activity.getUserData().getBalance());
        // Found by tag, so the menu button works only when that fragment is in the activity's
        // fragment manager; otherwise the click throws on null.
        rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");

        bBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BalanceHistoryActivity.class);
                startActivity(intent);
            }
        });

        View menuBtn = view.findViewById(R.id.menu);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootWorkFragment.onActionsButtonClick();
            }
        });

        final FragmentPagerItems.Creator creator = FragmentPagerItems.with(getActivity());
        creator.add(createFragmentPagerItem("Мне нравится", TaskTypes.LIKES, VkEarnTasksFragment.class));
        creator.add(createFragmentPagerItem("Репосты", TaskTypes.REPOSTS, VkEarnTasksFragment.class));
        creator.add(createFragmentPagerItem("Добавить в друзья", TaskTypes.FRIENDS, VkEarnTasksFragment.class));
        creator.add(createFragmentPagerItem("Группы", TaskTypes.COMMUNITIES, VkEarnTasksFragment.class));
        creator.add(createFragmentPagerItem("Комментарии", TaskTypes.COMMENTS, VkEarnTasksFragment.class));
        // Using the child fragment manager makes each tab a child of this fragment, so a tab's
        // getParentFragment returns this one.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getChildFragmentManager(), creator.create());
        ViewPager viewpager = view.findViewById(R.id.viewpager);
        viewpager.setAdapter(adapter);
        SmartTabLayout viewPagerTab = view.findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(viewpager);
        return view;

    }

    /**
     * Stores type.name() rather than the server code from getType, because the tab fragment
     * rebuilds the enum with TaskTypes.valueOf.
     */
    private FragmentPagerItem createFragmentPagerItem(String title, TaskTypes type, Class<? extends Fragment> fragment) {
        Bundle args = new Bundle();
        args.putString("type", type.name());
        return FragmentPagerItem.of(title, fragment, args);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Reads the balance again so that a value changed while another activity was on top is
        // shown on return.
        bBalance.setText(activity.getUserData().getBalance());
    }
}
