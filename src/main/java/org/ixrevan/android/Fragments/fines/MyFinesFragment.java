/*
 * Lists the fines the signed-in user has written out, going by the empty-list text, and supports
 * pull-to-refresh. onCreateView binds the list, message and refresh views into fields and calls
 * load(). load posts the session token to the fines/my endpoint, and its main-thread callbacks
 * stop the spinner. They then fill the list through MyFinesJsonParser and MyFinesAdapter, show a
 * message, or toast an error. onRefresh repeats load, and tapping a row opens that item's task
 * string as a URI through ACTION_VIEW.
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
import org.ixrevan.android.adapters.MyFinesAdapter;
import org.ixrevan.android.commons.MyFinesItem;
import org.ixrevan.android.parsers.MyFinesJsonParser;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFinesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener  {

    public static final String TAG = "MyFinesFragment";
    /**
     * Shared application singleton used for the token, the request queue and string lookups. It is
     * also the context for every Toast here.
     */
    private final MyApplication application = MyApplication.getInstance();

    /**
     * Filled in onCreateView. The asynchronous callbacks in load dereference them, so load is only
     * called after they are set.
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
                // Position i indexes the current adapter, which is only ever a MyFinesAdapter over
                // MyFinesItem objects, so the cast holds.
                MyFinesItem item = (MyFinesItem) mListView.getAdapter().getItem(i);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getTask()));
                startActivity(intent);
            }
        });

        // The first fetch happens as soon as the view exists, with no cached data shown before it.
        load();

        return view;
    }


    private void load() {
        // The token is the only field in the JSON body, and Volley sends a non-null body as a
        // POST.
        Map<String, String> params = new HashMap<>();
        params.put("token", application.getToken());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                MyApplication.SERVER_URL + "/api/mobile/v2/fines/my",
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // is_error is read before the spinner is stopped. A response without
                            // that key therefore throws here, and the catch stops the spinner.
                            boolean isError = response.getBoolean("is_error");
                            refresh.setRefreshing(false);

                            // A false is_error is the success case. Only then is the reply logged
                            // and parsed into items.
                            if (!isError) {
                                Log.d(TAG, " response.toString: " + response.toString());
                                List<MyFinesItem> finesItemList = new MyFinesJsonParser().parse(response);
                                // Zero items hides the list and shows a note that no fines have
                                // been written yet.
                                if (!finesItemList.isEmpty()) {
                                    MyFinesAdapter adapter = new MyFinesAdapter(application, R.layout.list_item_my_fines, finesItemList);
                                    mListView.setAdapter(adapter);
                                    mListView.setVisibility(View.VISIBLE);
                                    tvMessage.setVisibility(View.GONE);
                                } else {
                                    tvMessage.setText("Вы еще не выписали ни одного штрафа.");
                                    tvMessage.setVisibility(View.VISIBLE);
                                    mListView.setVisibility(View.GONE);
                                }
                            } else {
                                // On a server-side error the list and message views keep whatever
                                // they showed before, and only the server's message is toasted.
                                Toast.makeText(application, response.getString("message"), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            refresh.setRefreshing(false);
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

        // A 5000 ms first timeout with 3 retries at the default multiplier 1 gives waits of 5000,
        // 10000, 20000 and 40000 ms before the error listener fires.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        application.getRequestQueue().add(jsonObjectRequest);

    }


    /**
     * A swipe resends the same request. onResponse or onErrorResponse turns the spinner off.
     */
    @Override
    public void onRefresh() {
        load();
    }
}
