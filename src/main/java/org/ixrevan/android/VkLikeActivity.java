/*
 * Looks the task up in the shared cache instead of receiving it in the intent: taskType names a
 * TaskTypes constant, and position indexes that type's list. checkTask posts the token and task id
 * to tasks/check. On success the returned balance goes into the shared UserData and the same Task
 * object is removed from the cached list, so the caller can refresh on RESULT_OK. Error replies
 * show the server's message and leave the activity open for another try.
 */
package org.ixrevan.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixrevan.android.commons.Task;
import org.ixrevan.android.commons.TaskTypes;
import org.json.JSONObject;

/**
 * One earn task from MyApplication.vkTasks, chosen by the extras position and taskType. Open views
 * the task's link on VK; check asks the server to pay the reward, and on success the task leaves
 * the cache and the result is RESULT_OK.
 */
public class VkLikeActivity extends Activity {
    public static final String TAG = "VkLikeActivity";

    private final MyApplication application = MyApplication.getInstance();
    /**
     * This is the very list stored in MyApplication.vkTasks, so removing from it changes the cache
     * that other screens read.
     */
    private List<Task> tasks;
    private Task task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_like);

        Intent intent = getIntent();
        // valueOf throws when taskType is missing or names no constant, and the type's list must
        // already be cached.
        tasks = MyApplication.vkTasks.get(TaskTypes.valueOf(intent.getStringExtra("taskType")));
        // position defaults to 0 when absent and must be within the list's range.
        task = tasks.get(intent.getIntExtra("position", 0));

        ((TextView) findViewById(R.id.balance)).setText(intent.getStringExtra("balance"));
        ((TextView) findViewById(R.id.link)).setText(task.getLink());
        ((TextView) findViewById(R.id.reward)).setText("+" + task.getReward());

        findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the link does not complete the task; only a successful check reply does.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(task.getLink())));
            }
        });

        findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkTask();
            }
        });
    }

    private void checkTask() {
        Map<String, String> params = new HashMap<>();
        params.put("token", application.getToken());
        params.put("task_id", task.getId());

        application.doSendRequest("/api/mobile/v2/tasks/check", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    if (resp.getBoolean("is_error")) {
                        Toast.makeText(VkLikeActivity.this, resp.getString("message"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // This runs before the removal, so an exception here, such as a reply without
                    // data.balance, leaves the cached list unchanged.
                    application.getUserData().setBalance(resp.getJSONObject("data").getString("balance"));
                    // remove(Object) finds the entry through equals, so the removal does not
                    // depend on position still pointing at this task.
                    tasks.remove(task);
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    Toast.makeText(VkLikeActivity.this, R.string.parse_error_msg, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(VkLikeActivity.this, getString(R.string.network_error_msg), Toast.LENGTH_LONG).show();
            }
        }, params, TAG);
    }
}
