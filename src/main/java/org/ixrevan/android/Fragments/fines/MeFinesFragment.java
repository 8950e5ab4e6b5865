/*
 * Shows the signed-in user's own fines in a list that can be pulled to refresh. onCreateView
 * inflates the layout, keeps the list, message and refresh views in fields, and then calls load().
 * load posts the session token to the fines/me endpoint, and its callbacks run later on the main
 * thread. They stop the spinner and then do one of three things: fill the list through
 * MeFinesJsonParser and MeFinesAdapter, show an empty-list message, or toast an error. A swipe
 * calls load again through onRefresh, and tapping a row opens that fine's task string as a URI.
 */
package org.ixrevan.android.Fragments.fines;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixrevan.android.MyApplication;
import org.ixrevan.android.R;
import org.ixrevan.android.adapters.MeFinesAdapter;
import org.ixrevan.android.commons.MeFinesItem;
import org.ixrevan.android.parsers.MeFinesJsonParser;
import org.json.JSONException;
import org.json.JSONObject;

public class MeFinesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "MyFinesFragment";
    /**
     * Process-wide singleton that supplies the token, the request queue and the strings. It is
     * also the Toast context, so toasts do not need a live activity.
     */
    private final MyApplication application = MyApplication.getInstance();

    /**
     * Set in onCreateView and read by load's callbacks, so load must only run after these three
     * are assigned.
     */
    private ListView mListView;
    private TextView tvMessage;
    private SwipeRefreshLayout refresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_fines_list, container, false);

        mListView = view.findViewById(R.id.listview);
        tvMessage = view.findViewById(R.id.message);
        refresh = view.findViewById(R.id.refresh);
        refresh.setOnRefreshListener(this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The cast holds because the only adapter this list ever gets is built from
                // MeFinesItem objects in onResponse.
                MeFinesItem item = (MeFinesItem) mListView.getAdapter().getItem(i);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getTask()));
                startActivity(intent);
            }
        });

        // Runs on every view creation, so coming back to the fragment always fetches again.
        load();

        return view;
    }


    private void load() {
        Map<String, String> params = new HashMap<>();
        params.put("token", application.getToken());

        // With a non-null JSON body this Volley constructor sends a POST, and the body here
        // carries only the token.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                MyApplication.SERVER_URL + "/api/mobile/v2/fines/me",
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Stopped first, so the spinner ends even when the later getBoolean,
                            // getString or parse call throws.
                            refresh.setRefreshing(false);

                            if (!response.getBoolean("is_error")) {
                                Log.d(TAG, " response.toString: " + response.toString());
                                List<MeFinesItem> finesItemList = new MeFinesJsonParser().parse(response);
                                // An empty result hides the list and shows a congratulation text
                                // instead of an empty list.
                                if (!finesItemList.isEmpty()) {
                                    MeFinesAdapter adapter = new MeFinesAdapter(application, R.layout.list_item_my_fines, finesItemList);
                                    mListView.setAdapter(adapter);
                                    mListView.setVisibility(View.VISIBLE);
                                    tvMessage.setVisibility(View.GONE);
                                } else {
                                    tvMessage.setText("Поздравляем!\n" +
                                            "У вас нет штрафов.");
                                    tvMessage.setVisibility(View.VISIBLE);
                                    mListView.setVisibility(View.GONE);
                                }
                            } else {
                                // When is_error is true, the server's own message text is shown as
                                // it came.
                                Toast.makeText(application, response.getString("message"), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            Toast.makeText(application, R.string.parse_error_msg, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(application, application.getString(R.string.network_error_msg), Toast.LENGTH_LONG).show();
                        refresh.setRefreshing(false);
                    }
                });

        // First timeout 5000 ms, 3 retries, default multiplier 1. The attempts wait 5000, 10000,
        // 20000 and 40000 ms, so there are up to four tries before onErrorResponse runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        application.getRequestQueue().add(jsonObjectRequest);

    }


    /**
     * A swipe repeats the same request. The spinner is cleared in onResponse or onErrorResponse.
     */
    @Override
    public void onRefresh() {
        load();
    }
}
