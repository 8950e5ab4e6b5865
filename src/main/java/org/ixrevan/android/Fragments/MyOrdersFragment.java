/*
 * Lists the signed-in user's own tasks. onCreateView sets up the header, with the stored balance
 * opening BalanceHistoryActivity and the menu forwarding to RootWorkFragment, then calls load.
 * load posts the token to tasks/my. A success reply is turned into a list by TasksJSONParser and
 * shown through TasksListViewAdapter with the my-orders row layout, while an error reply shows its
 * message as a toast. The fetch happens once per view creation, so a recreated view fetches again.
 */
package org.ixrevan.android.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import org.ixrevan.android.adapters.TasksListViewAdapter;
import org.ixrevan.android.commons.TasksJSONParser;
import org.json.JSONObject;

/**
 * The user's own tasks from tasks/my, with how many of the ordered count are done.
 */
public class MyOrdersFragment extends Fragment {
    public static final String TAG = "MyOrdersFragment";

    private final MyApplication application = MyApplication.getInstance();
    private MainActivity activity;
    /**
     * A field because load's listener sets its adapter after onCreateView has returned.
     */
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_orders, container, false);
        activity = (MainActivity) getActivity();

        TextView bBalance = v.findViewById(R.id.balance);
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

        listView = v.findViewById(R.id.listview);
        // Called only after listView is assigned, since the reply handler writes to it.
        load();
        return v;
    }

    private void load() {
        Map<String, String> params = new HashMap<>();
        params.put("token", application.getToken());
        application.doSendRequest("/api/mobile/v2/tasks/my", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    if (!resp.getBoolean("is_error")) {
                        // Parsing and adapter creation run inside the try, so any exception they
                        // throw also ends in the parse-error toast rather than crashing the
                        // screen.
                        listView.setAdapter(new TasksListViewAdapter(activity, R.layout.list_item_my_orders, new TasksJSONParser().parse(resp)));
                    } else {
                        Toast.makeText(activity, resp.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(activity, R.string.parse_error_msg, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley routes failures such as no connection, a timeout or an error HTTP status
                // here, all with the same generic message.
                Toast.makeText(activity, getString(R.string.network_error_msg), Toast.LENGTH_LONG).show();
            }
        }, params, TAG);
    }
}
