/*
 * Login screen: tapping the logo spins it once around its centre, and the login button's handler
 * only shows a popup when there is no network connection. It reads the hosting MainActivity for
 * its base context and for showing that popup.
 */
package org.ixrevan.android.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import org.ixrevan.android.MainActivity;
import org.ixrevan.android.R;
import org.ixrevan.android.commons.Utils;

public class LoginFragment extends Fragment {
    public static final String TAG = "LoginFragment";

    private Context ctx;
    private MainActivity activity;

    Animation animationRotateCenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "create " + TAG);

        View v = inflater.inflate(R.layout.fragment_login, container, false);

        activity = (MainActivity) getActivity();
        ctx = activity.getBaseContext();

        // загрузим анимацию
        animationRotateCenter = AnimationUtils.loadAnimation(ctx, R.anim.rotate_center);

        // вращение логотипа по нажатию
        v.findViewById(R.id.login_logo).setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rotates 0 to 359 degrees about the view's centre (0.5, 0.5 of its own size).
                // This stops one degree short of a full turn, and the duration below is 1000 ms.
                RotateAnimation rotate = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(1000);

                view.startAnimation(rotate);
            }
        });

        // кнопка
        v.findViewById(R.id.vk_login_btn).setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a connection, this handler does nothing further.
                if(!Utils.isNetworkConnected(ctx)) {
                    Utils.showPopupMessage("Проверьте соединение с интернет!", activity);
                }
            }
        });

        return v;
    }
}
