/*
 * Shows the tasks of one type in a pull-to-refresh list and opens a task screen when a row is
 * tapped. The type arrives as an argument from a pager tab. onCreateView shows the cached list
 * from MyApplication.vkTasks or calls loadTasks, which posts to the server and on success replaces
 * both the cache entry and the adapter. The cache is static: a null entry means never fetched, an
 * empty one means fetched with nothing, and tabs of the same type share it. onResume, onRefresh
 * and the reload button all go through loadTasks.
 */
package org.ixrevan.android.Fragments.earn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import org.ixrevan.android.VkLikeActivity;
import org.ixrevan.android.adapters.TasksListViewAdapter;
import org.ixrevan.android.commons.Task;
import org.ixrevan.android.commons.TaskTypes;
import org.ixrevan.android.commons.TasksJSONParser;
import org.ixrevan.android.listeners.UpdateBalanceListener;
import org.json.JSONException;
import org.json.JSONObject;

public class VkEarnTasksFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, UpdateBalanceListener {

    public static final String TAG = "VkEarnTasksFragment";
    private final MyApplication application = MyApplication.getInstance();
    /**
     * Static, so every successful response from any instance overwrites it, whatever the type and
     * even when the list is empty.
     */
    public static List<Task> taskList;
    private ListView mListView;
    private TaskTypes taskType;
    private RelativeLayout reload, loading;
    private ImageView refreshImg;
    private Animation animationRotateCenter;
    private Context ctx;
    private SwipeRefreshLayout refresh;

    public VkEarnTasksFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vk_earn_task_list, container, false);
        Bundle args = getArguments();
        String typeName = args.getString("type");
        mListView = view.findViewById(R.id.listview);
        reload = view.findViewById(R.id.reload);
        refreshImg = view.findViewById(R.id.refresh_img);
        loading = view.findViewById(R.id.loading);
        ctx = view.getContext();
        animationRotateCenter = AnimationUtils.loadAnimation(ctx, R.anim.rotate_center);
        refresh = view.findViewById(R.id.refresh);
        refresh.setOnRefreshListener(this);
        // Expects an enum constant name under "type", as VkEarnFragment puts there. A missing
        // bundle or an unknown name throws before any view is built.
        taskType = TaskTypes.valueOf(typeName);
        // A request is sent here only when the cache has no entry for the type. Example: a cached
        // list of 3 tasks is bound at once and the loading view hidden. A cached empty list shows
        // the reload prompt and waits for the user.
        List<Task> tasks = MyApplication.vkTasks.get(taskType);
        if (tasks == null) {
            loadTasks(taskType);
        } else {
            if (!tasks.isEmpty()) {
                TasksListViewAdapter adapter = new TasksListViewAdapter(ctx, R.layout.task_list_item_new, tasks);
                adapter.setListView(mListView);
                mListView.setAdapter(adapter);
                loading.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            } else {
                mListView.setVisibility(View.GONE);
                reload.setVisibility(View.VISIBLE);
            }
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), VkLikeActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("taskType", taskType.name());
                intent.putExtra("balance", application.getUserData().getBalance());
                // Request code 511 identifies this launch in the onActivityResult of whichever
                // fragment starts it.
                getActivityStarterFragment().startActivityForResult(intent, 511);
            }
        });
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshImg.startAnimation(animationRotateCenter);
                loadTasks(taskType);
            }
        });

        return view;

    }


    /**
     * Posts a JSON body of the session token and the type's server code to the v2 list endpoint.
     * Volley runs both callbacks on the main thread, so they update views directly.
     */
    private void loadTasks(final TaskTypes type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", application.getToken());
        params.put("type", type.getType());
        Log.e(TAG, "type=" + type.getType());
        JsonObjectRequest taskRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "/api/mobile/v2/tasks/list", new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, " response.toString: " + response.toString());
                try {
                    // If is_error is absent, JSONException is thrown and the catch shows the parse
                    // error toast.
                    boolean is_error = response.getBoolean("is_error");
                    // Runs only when the body parses. The catch and the error listener stop the
                    // swipe indicator too.
                    refresh.setRefreshing(false);
                    // When the server reports an error, only its message is shown, and any list
                    // already on screen is kept.
                    if (!is_error) {
                        loading.setVisibility(View.GONE);
                        TasksJSONParser parser = new TasksJSONParser();
                        List<Task> tasksList = parser.parse(response);
                        taskList = tasksList;
                        if (tasksList.isEmpty()) {
                            mListView.setVisibility(View.GONE);
                            reload.setVisibility(View.VISIBLE);
                            if (MyApplication.vkTasks.get(type) != null) {
                                reload.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mListView.setVisibility(View.VISIBLE);
                            reload.setVisibility(View.GONE);
                        }
                        // The entry is stored even when empty, so a later onCreateView shows the
                        // reload prompt instead of fetching.
                        MyApplication.vkTasks.put(type, tasksList);
                        TasksListViewAdapter taskListAdapter = new TasksListViewAdapter(ctx, R.layout.task_list_item_new, tasksList);
                        taskListAdapter.setListView(mListView);
                        mListView.setAdapter(taskListAdapter);
                    } else {
                        Toast.makeText(application, response.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    refresh.setRefreshing(false);
                    Toast.makeText(application, R.string.parse_error_msg, Toast.LENGTH_LONG).show();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                Log.e(TAG, err.toString());
                Toast.makeText(application, application.getString(R.string.network_error_msg), Toast.LENGTH_LONG).show();
                refresh.setRefreshing(false);
                // Without a list on screen, the reload prompt replaces the loading view so the
                // user can try again.
                if (mListView.getVisibility() != View.VISIBLE) {
                    loading.setVisibility(View.GONE);
                    reload.setVisibility(View.VISIBLE);
                }
            }

        });

        // Each attempt has a 5000 ms timeout, with up to 3 retries. The default multiplier of 1
        // doubles the timeout on each retry (5000, 10000, 20000, 40000 ms) before the error
        // listener is called.
        taskRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        application.getRequestQueue().add(taskRequest);
    }


    private Fragment getActivityStarterFragment() {
        // When nested, as inside the pager's child fragment manager, the parent starts the
        // activity, so Fragment.startActivityForResult routes the result to that parent; otherwise
        // it comes back here.
        return getParentFragment() != null ? getParentFragment() : this;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Does nothing until a list has been bound; before that, the first request from
        // onCreateView is still in charge of the screen.
        if (mListView == null || mListView.getAdapter() == null) return;
        List<Task> newTaskList = MyApplication.vkTasks.get(taskType);
        ((TasksListViewAdapter) mListView.getAdapter()).notifyDataSetChanged();

        // If the cached entry was dropped or emptied while paused, the reload prompt shows and a
        // new fetch starts. Otherwise the current adapter just redraws.
        if (newTaskList == null || newTaskList.isEmpty()) {
            mListView.setVisibility(View.GONE);
            reload.setVisibility(View.VISIBLE);
            loadTasks(taskType);
        }
    }


    @Override
    public void onRefresh() {
        // The spinner started by the swipe is cleared in the response and error handlers.
        loadTasks(taskType);
    }


    @Override
    public void onUpdateBalance(String balance) {

    }

}
