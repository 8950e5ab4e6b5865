/*
 * Hosts the task-creation screen: a header with the user's balance and a menu button above a
 * two-page pager. The balance is read from the activity's user data when the view is built and
 * again on each resume. Child pages push new values through setBalance after a task is created.
 * openByType and openByLink pass a type position, and optionally a link, to the by-link page, then
 * scroll the pager to it. onActivityResult reuses openByLink to open a link that comes back under
 * request code 1 as a group task.
 */
package org.ixrevan.android.Fragments.gain;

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
 * Container with the balance header and two tabs. VkGainFastFragment reaches page 1,
 * VkGainByLinkFragment, through openByType and openByLink by its index.
 */
public class VkGainFragment extends Fragment {
    private MainActivity activity;
    private TextView title;
    private TextView bBalance;

    /**
     * Kept as a field so openByType and openByLink can reach the created by-link page through
     * getPage.
     */
    FragmentPagerItemAdapter adapter;

    ViewPager viewPager;

    public static final String TAG = "VkGainFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.newtest,container,false);

        bBalance = v.findViewById(R.id.balance);
        title = v.findViewById(R.id.title);
        title.setText(R.string.add_task);

        activity = (MainActivity) getActivity();
        // The balance string is shown exactly as stored in the user data.
        bBalance.setText(activity.getUserData().getBalance());

        bBalance.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, BalanceHistoryActivity.class);
                        startActivity(intent);
                    }
                }
        );

        // The menu button delegates to the fragment registered under the tag "RootWorkFragment",
        // so that fragment must exist under that tag.
        v.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RootWorkFragment f = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");
                f.onActionsButtonClick();
            }
        });

        // Page order is fixed: index 0 is VkGainFastFragment, index 1 is VkGainByLinkFragment.
        // Changing it breaks the casts in openByType and openByLink.
        adapter = new FragmentPagerItemAdapter(
                getChildFragmentManager(), FragmentPagerItems.with(getActivity())
                .add(FragmentPagerItem.of(activity.getString(R.string.filter), VkGainFastFragment.class))
                .add(FragmentPagerItem.of(activity.getString(R.string.by_link), VkGainByLinkFragment.class))
                .create());

        viewPager = v.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        SmartTabLayout viewPagerTab = v.findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(viewPager);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the balance so changes made while this fragment was paused show when it returns.
        bBalance.setText(activity.getUserData().getBalance());
    }

    public void openByType(int position) {
        // The page's data is set before the pager scrolls, so the page already shows the chosen
        // type when it appears.
        VkGainByLinkFragment p = (VkGainByLinkFragment) adapter.getPage(1);
        p.setData(position);
        viewPager.setCurrentItem(1, true);
    }

    public void openByLink(int position, String link) {
        VkGainByLinkFragment p = (VkGainByLinkFragment) adapter.getPage(1);
        p.setData(position, link);
        viewPager.setCurrentItem(1, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled. A null result is ignored, and the link extra is prefixed
        // with the VK site address and opened as position 3, the group type.
        if (requestCode == 1) {
            if (data == null) {
                return;
            }
            openByLink(3, "http://vk.com/" + data.getStringExtra("link"));
        }
    }

    /**
     * Called by VkGainByLinkFragment with the balance from a successful task reply.
     */
    public void setBalance(String balance) {
        bBalance.setText(balance);
    }
}
