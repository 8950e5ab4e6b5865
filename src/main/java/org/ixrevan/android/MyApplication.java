package org.ixrevan.android;

import android.app.Application;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixrevan.android.commons.Task;
import org.ixrevan.android.commons.TaskTypes;

/**
 * Application state shared by all screens: the server address, the request queue, the session
 * token, the user's data and the cache of earn tasks.
 */
public class MyApplication extends Application {
    /**
     * Address of the app's server. The system property server.url replaces it when set.
     */
    public static String SERVER_URL = "http://app.example";

    /**
     * Earn tasks by type. No entry means the type was never fetched.
     */
    public static Map<TaskTypes, List<Task>> vkTasks = new HashMap<>();

    /**
     * Set in onCreate; null before the application is created.
     */
    private static MyApplication instance;

    private RequestQueue requestQueue;
    private UserData userData;
    private boolean showNeedUpdateDialog = true;
    private boolean spm;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Read once at start; later changes to the property have no effect.
        SERVER_URL = System.getProperty("server.url", SERVER_URL);
        // Emptied so every type counts as never fetched after start.
        vkTasks.clear();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        // Created on the first request and reused after. It is not synchronized, so callers must
        // be on one thread.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /**
     * The session token saved at sign-in, or null when there is none.
     */
    public String getToken() {
        // Read from preferences on every call, so a removed token shows at once.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("token", null);
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public boolean isShowNeedUpdateDialog() {
        return showNeedUpdateDialog;
    }

    public void setShowNeedUpdateDialog(boolean showNeedUpdateDialog) {
        this.showNeedUpdateDialog = showNeedUpdateDialog;
    }

    public boolean isSpm() {
        return spm;
    }

    public void setSpm(boolean spm) {
        this.spm = spm;
    }

    /**
     * Posts params form-encoded to SERVER_URL + path.
     */
    public void doSendRequest(String path, Response.Listener<String> listener, Response.ErrorListener errorListener,
                              final Map<String, String> params, String tag) {
        StringRequest request = new StringRequest(Request.Method.POST, SERVER_URL + path, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes the returned map as the POST body.
                return params;
            }
        };
        // Requests sharing a tag can be cancelled together with RequestQueue.cancelAll(tag).
        request.setTag(tag);
        getRequestQueue().add(request);
    }
}
