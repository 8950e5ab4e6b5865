/*
 * Lists fine-writing tasks for the signed-in user, and a tap on a task issues a fine for it.
 * onCreateView binds the list, message and refresh views and calls load(). load posts the token to
 * the fines/tasks endpoint and fills the list through WriteOutJsonParser and WriteOutFinesAdapter,
 * or shows a no-tasks message or a toast. A row tap passes that task's type and id to send(),
 * which posts them with the token to the fines/fine endpoint and toasts the server's reply. send
 * leaves the list as it is, and only load, run on view creation or a swipe, replaces it.
 */
package org.ixrevan.android.Fragments.fines;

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
import org.ixrevan.android.adapters.WriteOutFinesAdapter;
import org.ixrevan.android.commons.WriteOutFinesItem;
import org.ixrevan.android.parsers.WriteOutJsonParser;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteOutFinesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener  {

    public static final String TAG = "WriteOutFinesFragment";
    /**
     * Application singleton supplying the token, the request queue and strings, and serving as the
     * Toast context for both requests.
     */
    private final MyApplication application = MyApplication.getInstance();

    /**
     * Set in onCreateView. load's callbacks use all three, while send uses none of them.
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
                // Safe to cast because the only adapter placed on this list is a
                // WriteOutFinesAdapter built from WriteOutFinesItem objects.
                WriteOutFinesItem item = (WriteOutFinesItem) mListView.getAdapter().getItem(i);
                // Each tap queues its own request, so tapping the same row twice sends two fine
                // requests for that task.
                send(item.getType(), item.getId());
            }
        });

        // The task list is fetched every time the view is created.
        load();

        return view;
    }


    private void load() {
        Map<String, String> params = new HashMap<>();
        params.put("token", application.getToken());

        // Non-null JSON body, so Volley sends a POST, with only the token in it.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                MyApplication.SERVER_URL + "/api/mobile/v2/fines/tasks",
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Cleared before any key is read, so the spinner stops even if
                            // is_error or the parse throws.
                            refresh.setRefreshing(false);

                            if (!response.getBoolean("is_error")) {
                                Log.d(TAG, " response.toString: " + response.toString());
                                List<WriteOutFinesItem> finesItemList = new WriteOutJsonParser().parse(response);
                                // With no tasks the list is hidden and a no-tasks message takes
                                // its place.
                                if (!finesItemList.isEmpty()) {
                                    WriteOutFinesAdapter adapter = new WriteOutFinesAdapter(application, R.layout.list_item_write_out_fines, finesItemList);
                                    mListView.setAdapter(adapter);
                                    mListView.setVisibility(View.VISIBLE);
                                    tvMessage.setVisibility(View.GONE);
                                } else {
                                    tvMessage.setText("Нет заданий для выписки штрафов.");
                                    tvMessage.setVisibility(View.VISIBLE);
                                    mListView.setVisibility(View.GONE);
                                }
                            } else {
                                // An is_error reply leaves the current list on screen and toasts
                                // the server's message.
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

        // 5000 ms first timeout, 3 retries, multiplier 1: attempts wait 5000, 10000, 20000 and
        // 40000 ms, up to four tries in all.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        application.getRequestQueue().add(jsonObjectRequest);

    }


    /**
     * Builds a body with the token, the task type and the task id, and queues one POST per call.
     * The only visible result is a toast.
     */
    private void send(String type, String taskId) {
        Map<String, String> params = new HashMap<>();
        params.put("token", application.getToken());
        params.put("type", type);
        params.put("task_id", taskId);

        // the token stays out of the log
        Log.d(TAG, "================= type=" + type + ", task_id=" + taskId);

        // The body is non-null, so Volley sends this as a POST to the fine endpoint.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                MyApplication.SERVER_URL + "/api/mobile/v2/fines/fine",
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A response without "message" throws JSONException. It is caught
                            // below, which says the reply could not be read.
                            String text = response.getString("message");
                            // The server's message is shown as it is, whether the fine was
                            // accepted or not, because is_error is not read here.
                            Toast.makeText(application, text, Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            Toast.makeText(application, R.string.parse_error_msg, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The refresh spinner is left alone because send never starts it.
                        Toast.makeText(application, application.getString(R.string.network_error_msg), Toast.LENGTH_LONG).show();
                    }
                });

        // The same first timeout as load(), but no retry: a resent fine could be recorded twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        application.getRequestQueue().add(jsonObjectRequest);


    }



    /**
     * A swipe reloads the task list only. It never resends a fine. The spinner is cleared in the
     * response and error handlers.
     */
    @Override
    public void onRefresh() {
        load();
    }
}
