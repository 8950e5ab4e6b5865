/*
 * Builds the main screen: a sliding side panel whose left menu is an expandable list, plus a
 * content frame (R.id.root_frame) that shows one section fragment at a time. fillSidebarMenu fills
 * the shared groups list, the adapter displays it, and the click listeners read that same list by
 * position to get a fragment tag. A section opens by looking up its tag in the activity's fragment
 * manager. It replaces root_frame only when no fragment with that tag exists, then slides the
 * panel back to the content. The public show methods let other fragments switch sections through
 * this one.
 */
package org.ixrevan.android.Fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.ixrevan.android.Fragments.earn.VkEarnFragment;
import org.ixrevan.android.Fragments.fines.FinesFragment;
import org.ixrevan.android.Fragments.gain.VkGainFragment;
import org.ixrevan.android.Fragments.games.RandomFragment;
import org.ixrevan.android.Fragments.support.SupportListFragment;
import org.ixrevan.android.MainActivity;
import org.ixrevan.android.MyApplication;
import org.ixrevan.android.R;
import org.ixrevan.android.adapters.ExpListAdapter;
import org.ixrevan.android.commons.LeftMenuItem;

import shared.ui.actionscontentview.ActionsContentView;

/**
 * View with sidebar menu and root fragment
 */
public class RootWorkFragment extends Fragment
{
	/**
	 * SelectPaymentSystemFragment looks this fragment up by TAG in the activity's fragment
	 * manager, so it is found only when it was added under this exact tag.
	 */
	public static final String TAG = "RootWorkFragment";

	private ActionsContentView viewActionsContentView; //Панель с механизмом вытягивания левого меню
	private ExpandableListView expandableList = null; //Объект левого меню в подкатегориями
	/**
	 * Set in onCreateView; the cast requires the host to be a MainActivity, which supplies exit(),
	 * the fragment manager and keyboard hiding.
	 */
	private MainActivity activity;
	private List<LeftMenuItem> groups = null; 	//Оглавление разделов
	/**
	 * This is the activity's manager, not this fragment's child manager, so every section tag used
	 * here shares one namespace with RootWorkFragment's own tag and with the tags used by
	 * SelectPaymentSystemFragment.
	 */
	private FragmentManager currentFragmentManager; 	//Менеджер фрагментов

	/**
	 * Passes the name of the section to open first; onCreateView reads it back from the "fragment"
	 * argument, but only on a fresh start.
	 */
	public static RootWorkFragment newInstance(String fragmentName)
	{
		RootWorkFragment f = new RootWorkFragment();

		// Name of the fragment to open on start
		Bundle args = new Bundle();
		args.putString("fragment", fragmentName);
		f.setArguments(args);

		return f;
	}

	//создание объекта управления самого фрагмента в первичном методе класса
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.activity_main, container, false);
		super.onCreate(savedInstanceState);

		activity = (MainActivity) getActivity();

		Log.d(TAG, "onCreateView");

		// All later lookups and transactions go through this manager, so it must be set before any
		// listener below can fire.
		currentFragmentManager = activity.getSupportFragmentManager();

		//привязка к области на которой будет открываться боковое меню
		viewActionsContentView = view.findViewById(R.id.actionsContentView);
		expandableList = view.findViewById(R.id.left_menu);

		//вывод в многодорядный список
		groups = new ArrayList<LeftMenuItem>(6);
		fillSidebarMenu(groups);
		ExpListAdapter adapter = new ExpListAdapter(activity, groups);
		expandableList.setAdapter(adapter);

		//слушатель раскрытия функции списка для полей с группами
		expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
		{
			// Remembers the last expanded group so only one group stays open at a time; -1 means
			// no group has been expanded yet.
			int previousGroup = -1;

			public void onGroupExpand(int groupPosition)
			{
				if (groupPosition != previousGroup)
					expandableList.collapseGroup(previousGroup);
				previousGroup = groupPosition;
			}
		});
		//слушатель нажатия для полей с группами
		expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				// groupPosition is used directly as an index into groups, which relies on the
				// adapter showing the groups in list order.
				LeftMenuItem selectedItem = groups.get(groupPosition);

				// Only leaf groups open a section; a group with children (Games) skips to the
				// final return, so the list expands it instead.
				if (selectedItem.getChieldMenuItems().isEmpty())
				{
					String fragmentTag = selectedItem.getFragmentTag();

					// The Exit entry is the only one created with a null tag.
					if (fragmentTag == null)
						activity.exit();
					else if (fragmentTag.equals("HomeFragment"))
					{
						HomeFragment fr = (HomeFragment) currentFragmentManager.findFragmentByTag("HomeFragment");
						// An existing HomeFragment is kept rather than recreated, so choosing the
						// section already shown only closes the panel; every branch below follows
						// this find-or-create pattern.
						if (fr == null)
						{
							HomeFragment newFragment = new HomeFragment();
							FragmentTransaction transaction = currentFragmentManager.beginTransaction();
							transaction.replace(R.id.root_frame, newFragment, "HomeFragment");
							// commitAllowingStateLoss does not throw when the activity has already
							// saved its state, but a change committed then may be lost when the
							// activity is restored.
							transaction.commitAllowingStateLoss();
						}
						viewActionsContentView.showContent();
					}
					else if (fragmentTag.equals("MyOrdersFragment"))
					{
						MyOrdersFragment fr = (MyOrdersFragment) currentFragmentManager.findFragmentByTag("MyOrdersFragment");
						if (fr == null)
						{
							MyOrdersFragment newFragment = new MyOrdersFragment();
							FragmentTransaction transaction = currentFragmentManager.beginTransaction();
							transaction.replace(R.id.root_frame, newFragment, "MyOrdersFragment");
							transaction.commitAllowingStateLoss();
						}
						viewActionsContentView.showContent();
					}
					else if (fragmentTag.equals("GetBonusFragment"))
					{
						GetBonusFragment fr = (GetBonusFragment) currentFragmentManager.findFragmentByTag("GetBonusFragment");
						if (fr == null)
						{
							GetBonusFragment newFragment = new GetBonusFragment();
							FragmentTransaction transaction = currentFragmentManager.beginTransaction();
							transaction.replace(R.id.root_frame, newFragment, "GetBonusFragment");
							transaction.commitAllowingStateLoss();
						}
						viewActionsContentView.showContent();
					}
					else if (fragmentTag.equals("MoneyOutFragment"))
					{
						MoneyOutFragment fr = (MoneyOutFragment) currentFragmentManager.findFragmentByTag("MoneyOutFragment");
						if (fr == null)
						{
							MoneyOutFragment newFragment = new MoneyOutFragment();
							FragmentTransaction transaction = currentFragmentManager.beginTransaction();
							transaction.replace(R.id.root_frame, newFragment, "MoneyOutFragment");
							transaction.commitAllowingStateLoss();
						}
						viewActionsContentView.showContent();
					}
					else if (fragmentTag.equals("SupportListFragment"))
					{
						showSupportListFragment();
					}
					else if (fragmentTag.equals("AboutFragment"))
					{
						AboutFragment fr = (AboutFragment) currentFragmentManager.findFragmentByTag("AboutFragment");
						if (fr == null)
						{
							AboutFragment newFragment = new AboutFragment();
							FragmentTransaction transaction = currentFragmentManager.beginTransaction();
							transaction.replace(R.id.root_frame, newFragment, "AboutFragment");
							transaction.commitAllowingStateLoss();
						}
						viewActionsContentView.showContent();
					}
					else if (fragmentTag.equals(SelectPaymentSystemFragment.TAG))
					{
						if (MyApplication.getInstance().isSpm()) {
							showPaymentsFragment();
						} else {
							AddFundsFragment fr = (AddFundsFragment) currentFragmentManager.findFragmentByTag("AddFundsFragment");
							if (fr == null)
							{
								AddFundsFragment newFragment = new AddFundsFragment();
								FragmentTransaction transaction = currentFragmentManager.beginTransaction();
								transaction.replace(R.id.root_frame, newFragment, "AddFundsFragment");
								transaction.commitAllowingStateLoss();
							}
							viewActionsContentView.showContent();
						}
					}
					else if (fragmentTag.equals("VkEarnFragment"))
					{
						VkEarnFragment fr = (VkEarnFragment) currentFragmentManager.findFragmentByTag("VkEarnFragment");
						if (fr == null)
						{
							VkEarnFragment newFragment = new VkEarnFragment();
							FragmentTransaction transaction = currentFragmentManager.beginTransaction();
							transaction.replace(R.id.root_frame, newFragment, "VkEarnFragment");
							transaction.commitAllowingStateLoss();
						}
						viewActionsContentView.showContent();
					}
					else if (fragmentTag.equals("FinesFragment"))
					{
						FinesFragment fr = (FinesFragment) currentFragmentManager.findFragmentByTag("FinesFragment");
						if (fr == null)
						{
							FinesFragment newFragment = new FinesFragment();
							FragmentTransaction transaction = currentFragmentManager.beginTransaction();
							transaction.replace(R.id.root_frame, newFragment, "FinesFragment");
							transaction.commitAllowingStateLoss();
						}
						viewActionsContentView.showContent();
					}
					else if (fragmentTag.equals("VkGainFragment"))
					{
						VkGainFragment fr = (VkGainFragment) currentFragmentManager.findFragmentByTag("VkGainFragment");
						if (fr == null)
						{
							VkGainFragment newFragment = new VkGainFragment();
							FragmentTransaction transaction = currentFragmentManager.beginTransaction();
							transaction.replace(R.id.root_frame, newFragment, "VkGainFragment");
							transaction.commitAllowingStateLoss();
						}
						viewActionsContentView.showContent();
					}

				}


				// Returning false leaves the click to the list's default handling, which toggles
				// expansion for groups that have children.
				return false;
			}
		});
		//слушатель нажатия для дочерних полей
		expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				LeftMenuItem parentItem = groups.get(groupPosition);
				LeftMenuItem selectedItem = parentItem.getChieldMenuItems().get(childPosition);
				String fragmentTag = selectedItem.getFragmentTag();

				// Only a RandomFragment tag opens anything; any other child still closes the panel
				// and collapses the groups below.
				if (fragmentTag.equals("RandomFragment"))
				{

					RandomFragment fr = (RandomFragment) currentFragmentManager.findFragmentByTag("RandomFragment");
					if (fr == null) {
						RandomFragment newFragment = new RandomFragment();
						FragmentTransaction transaction = currentFragmentManager.beginTransaction();
						transaction.replace(R.id.root_frame, newFragment, "RandomFragment");
						transaction.commitAllowingStateLoss();
					}
				}

				viewActionsContentView.showContent();

				// Collapsing every group after a child pick means the menu opens fully collapsed
				// the next time the panel is shown.
				int count = expandableList.getCount();

				for (int i = 0; i < count; i++)
				{
					expandableList.collapseGroup(i);
				}

				return false;
			}
		});

		Bundle args = getArguments();

		// With arguments, only a "GetBonusFragment" name (any case) opens something. Otherwise
		// HomeFragment is added. Either happens only on a fresh start, because on recreation the
		// manager restores the previous content itself.
		if (args != null)
		{
			String fragment = args.getString("fragment");

			if (fragment!=null && savedInstanceState == null)
			{
				if (fragment.equalsIgnoreCase("GetBonusFragment"))
					showGetBonusFragment();
			}
		}
		else if (savedInstanceState == null)
		{
			HomeFragment fr = new HomeFragment();
			FragmentTransaction transaction = currentFragmentManager.beginTransaction();
			transaction.replace(R.id.root_frame, fr, "HomeFragment");
			transaction.commitAllowingStateLoss();
		}

		return view;
	}

	/**
	 * Opens the support list in root_frame unless one is already there under its tag, then slides
	 * back to the content; the group listener calls this for the support entry.
	 */
	public void showSupportListFragment()
	{
		SupportListFragment fr = (SupportListFragment) currentFragmentManager.findFragmentByTag("SupportListFragment");

		if (fr == null) {
			SupportListFragment newFragment = new SupportListFragment();
			FragmentTransaction transaction = currentFragmentManager.beginTransaction();
			transaction.replace(R.id.root_frame, newFragment, "SupportListFragment");
			transaction.commitAllowingStateLoss();
		}
		viewActionsContentView.showContent();
	}

	/**
	 * startNow forces a new RandomFragment even when one exists. For example, true with a
	 * RandomFragment already in root_frame replaces it with a fresh instance, while false keeps
	 * the existing one. Unlike the menu handlers, it does not close the side panel.
	 */
	public void showRandomFragment(boolean startNow)
	{

		RandomFragment fr = (RandomFragment) currentFragmentManager.findFragmentByTag("RandomFragment");
		if (fr == null || startNow)
		{
			RandomFragment newFragment = new RandomFragment();
			FragmentTransaction transaction = currentFragmentManager.beginTransaction();
			transaction.replace(R.id.root_frame, newFragment, "RandomFragment");
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Always replaces root_frame with a new GetBonusFragment, with no tag lookup and no panel
	 * change; onCreateView uses it for the "GetBonusFragment" start argument.
	 */
	public void showGetBonusFragment()
	{
		GetBonusFragment fr = new GetBonusFragment();
		FragmentTransaction transaction = currentFragmentManager.beginTransaction();
		transaction.replace(R.id.root_frame, fr, "GetBonusFragment");
		transaction.commitAllowingStateLoss();
	}

	//заполнение пунктов левого меню
	private void fillSidebarMenu(List<LeftMenuItem> groups)
	{
		groups.add(new LeftMenuItem(getString(R.string.menu_home), R.drawable.ic_menu_home, "HomeFragment"));
		groups.add(new LeftMenuItem(getString(R.string.menu_add_task), R.drawable.ic_menu_add_task, "VkGainFragment"));
		groups.add(new LeftMenuItem(getString(R.string.menu_earn), R.drawable.ic_menu_earn, "VkEarnFragment"));

		LeftMenuItem menuGame = new LeftMenuItem(getString(R.string.menu_games), R.drawable.ic_menu_game);
		menuGame.getChieldMenuItems().add(new LeftMenuItem(getString(R.string.menu_game_random), null, "RandomFragment"));
		groups.add(menuGame);

		groups.add(new LeftMenuItem(getString(R.string.menu_my_orders), R.drawable.ic_menu_my_orders, "MyOrdersFragment"));
		groups.add(new LeftMenuItem(getString(R.string.menu_bonus), R.drawable.ic_menu_bonus, "GetBonusFragment"));
		groups.add(new LeftMenuItem(getString(R.string.menu_buy), R.drawable.ic_menu_buy, SelectPaymentSystemFragment.TAG));
		groups.add(new LeftMenuItem(getString(R.string.menu_fines), R.drawable.ic_menu_fines, "FinesFragment"));
		groups.add(new LeftMenuItem(getString(R.string.menu_support), R.drawable.ic_menu_support, "SupportListFragment"));
		groups.add(new LeftMenuItem(getString(R.string.menu_exit), R.drawable.ic_menu_exit, null));
	}

	//изменение состояния боковой панели при нажатии на кнопку ее сокрытия-раскрытия
	public void onActionsButtonClick()
	{
		MainActivity.hideSoftKeyboard(activity);
		if (viewActionsContentView.isActionsShown())
			viewActionsContentView.showContent();
		else
			viewActionsContentView.showActions();
	}

	/**
	 * Uses the same find-or-create pattern under SelectPaymentSystemFragment.TAG; the buy entry
	 * reaches it only when isSpm is true.
	 */
	public void showPaymentsFragment()
	{
		SelectPaymentSystemFragment fr = (SelectPaymentSystemFragment) currentFragmentManager.findFragmentByTag(SelectPaymentSystemFragment.TAG);
		if (fr == null)
		{
			SelectPaymentSystemFragment newFragment = new SelectPaymentSystemFragment();
			FragmentTransaction transaction = currentFragmentManager.beginTransaction();
			transaction.replace(R.id.root_frame, newFragment, SelectPaymentSystemFragment.TAG);
			transaction.commitAllowingStateLoss();
		}
		viewActionsContentView.showContent();
	}
}
