/*
 * Shows the stored balance and a bonus button; each press posts the token to account/bonus through
 * MyApplication.doSendRequest. On success the returned balance is written both to the shared
 * UserData, so screens that read it later see the new value, and to this fragment's label. The
 * server's message appears in the message view whether or not the server reported an error, while
 * unparseable replies and network failures show toasts. The activity and views are fields because
 * getBonus and its listeners use them outside onCreateView.
 */
package org.ixrevan.android.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.ixrevan.android.BalanceHistoryActivity;
import org.ixrevan.android.MainActivity;
import org.ixrevan.android.MyApplication;
import org.ixrevan.android.R;
import org.json.JSONObject;

/**
 * The daily bonus: the button asks account/bonus for it, then the server's message and the new
 * balance show.
 */
public class GetBonusFragment extends Fragment {
    public static final String TAG = "GetBonusFragment";

    /**
     * Read at construction, before onCreateView, so the application instance must already be set.
     */
    private final MyApplication application = MyApplication.getInstance();
    private MainActivity activity;
    private TextView bBalance;
    private TextView message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_get_bonus, container, false);
        activity = (MainActivity) getActivity();

        bBalance = v.findViewById(R.id.balance);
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

        message = v.findViewById(R.id.message);
        v.findViewById(R.id.getBonus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBonus();
            }
        });
        return v;
    }

    /**
     * Each click queues its own request; whether a repeated press grants anything is decided by
     * the server's reply.
     */
    private void getBonus() {
        Map<String, String> params = new HashMap<>();
        params.put("token", application.getToken());
        application.doSendRequest("/api/mobile/v2/account/bonus", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    // Only a success reply is read for data.balance. For example, is_error false
                    // with data.balance "120" sets both the stored UserData and the label to
                    // "120".
                    if (!resp.getBoolean("is_error")) {
                        String balance = resp.getJSONObject("data").getString("balance");
                        // Skipped when no user data is held; the label is still updated.
                        if (activity.getUserData() != null) {
                            activity.getUserData().setBalance(balance);
                        }
                        bBalance.setText(balance);
                    }
                    // Runs for both outcomes, so an error reply also shows its text in place. A
                    // reply without message goes to the parse-error toast, after any balance
                    // update above has already happened.
                    message.setText(resp.getString("message"));
                    message.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Toast.makeText(activity, R.string.parse_error_msg, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity, getString(R.string.network_error_msg), Toast.LENGTH_LONG).show();
            }
        }, params, TAG);
    }
}
