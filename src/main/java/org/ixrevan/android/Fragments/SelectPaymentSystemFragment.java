/*
 * Shows a screen of payment-method buttons. Each button replaces root_frame, through the
 * activity's fragment manager, with the matching payment fragment, which removes this chooser from
 * the frame. One YandexKassaFragment class serves three of the buttons, told apart only by the
 * Type passed to newInstance. The menu button delegates to the RootWorkFragment found by its tag,
 * which toggles the side panel.
 */
package org.ixrevan.android.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.ixrevan.android.Fragments.payments.InterkassaFragment;
import org.ixrevan.android.Fragments.payments.YandexKassaFragment;
import org.ixrevan.android.MyApplication;
import org.ixrevan.android.R;

/**
 * выбор платежной системы
 */
public class SelectPaymentSystemFragment extends Fragment
{
	public static final String TAG = "SelectPaymentSystemFragment";
	private MyApplication application = MyApplication.getInstance();
	private RootWorkFragment rootWorkFragment; 	//Зависимый фрагмент, в котором создаем
	private FragmentManager currentFragmentManager; 	//Менеджер фрагментов

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View fragmentRootView = inflater.inflate(R.layout.fragment_select_payment_systems, container, false);

		currentFragmentManager = getActivity().getSupportFragmentManager();
		// Found through the activity's manager by RootWorkFragment.TAG; the menu click below
		// dereferences it, so RootWorkFragment must be registered there under that tag.
		rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag(RootWorkFragment.TAG);

		fragmentRootView.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rootWorkFragment.onActionsButtonClick();
			}
		});

		fragmentRootView.findViewById(R.id.yandex_kassa).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Card payment; the card, Yandex Money and WebMoney buttons differ only in this
				// Type value.
				YandexKassaFragment selectionReg = YandexKassaFragment.newInstance(YandexKassaFragment.Type.CARD);
				FragmentTransaction transaction = currentFragmentManager.beginTransaction();
				// All three Yandex buttons use one tag, so a lookup by "YandexKassaFragment" finds
				// whichever type was opened last.
				transaction.replace(R.id.root_frame, selectionReg, "YandexKassaFragment");
				transaction.commitAllowingStateLoss();
			}
		});

		fragmentRootView.findViewById(R.id.yandex_money).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				YandexKassaFragment selectionReg = YandexKassaFragment.newInstance(YandexKassaFragment.Type.YANDEXMONEY);
				FragmentTransaction transaction = currentFragmentManager.beginTransaction();
				transaction.replace(R.id.root_frame, selectionReg, "YandexKassaFragment");
				transaction.commitAllowingStateLoss();
			}
		});

		fragmentRootView.findViewById(R.id.yandex_webmoney).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				YandexKassaFragment selectionReg = YandexKassaFragment.newInstance(YandexKassaFragment.Type.WEBMONEY);
				FragmentTransaction transaction = currentFragmentManager.beginTransaction();
				transaction.replace(R.id.root_frame, selectionReg, "YandexKassaFragment");
				transaction.commitAllowingStateLoss();
			}
		});

		fragmentRootView.findViewById(R.id.interkassa).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Interkassa is created with no arguments, unlike the Yandex options.
				InterkassaFragment selectionReg = new InterkassaFragment();
				FragmentTransaction transaction = currentFragmentManager.beginTransaction();
				transaction.replace(R.id.root_frame, selectionReg, "InterkassaFragment");
				transaction.commitAllowingStateLoss();
			}
		});

		return fragmentRootView;
	}
}
