/*
 * Loads the balance history for the saved token into a list, after showing the balance kept in the
 * shared application state. One POST to account/balance_history goes out through
 * MyApplication.doSendRequest under this class's TAG. Its success listener turns each element of
 * the data array into a row map keyed by KEYS, and SimpleAdapter binds those keys, in order, to
 * the date, sum and comment views of each row. A server-reported error shows the server's message;
 * a malformed reply or a network failure shows a fixed error text.
 */
package org.ixrevan.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the balance and every change of it from account/balance_history, newest first.
 */
public class BalanceHistoryActivity extends Activity {
    public static final String TAG = "BalanceHistoryActivity";
    /**
     * These names are read from each JSON entry and are also the SimpleAdapter source keys, so
     * their order must match the view ids passed with them: the first key fills R.id.date, the
     * second R.id.sum, the third R.id.comment.
     */
    private static final String[] KEYS = {"date", "sum", "comment"};

    /**
     * Read when the activity object is constructed, which relies on MyApplication.onCreate having
     * already set the instance.
     */
    private final MyApplication application = MyApplication.getInstance();
    private ListView history;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_history);

        history = findViewById(R.id.history);
        // User data is null until account/info has been read, or after exit clears it; in that
        // case the balance view keeps its layout text.
        if (application.getUserData() != null) {
            ((TextView) findViewById(R.id.balance)).setText(application.getUserData().getBalance());
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", application.getToken());
        application.doSendRequest("/api/mobile/v2/account/balance_history", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    // An error reply ends the handler here, and the list stays empty.
                    if (resp.getBoolean("is_error")) {
                        Toast.makeText(BalanceHistoryActivity.this, resp.getString("message"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    JSONArray data = resp.getJSONArray("data");
                    List<Map<String, String>> rows = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        Map<String, String> row = new HashMap<>();
                        for (String key : KEYS) {
                            // getString throws when an entry lacks any of the three keys, so a
                            // single incomplete entry sends the whole reply to the parse-error
                            // toast and no rows are shown.
                            row.put(key, item.getString(key));
                        }
                        rows.add(row);
                    }
                    // Each reply sets a new adapter, which replaces any earlier one; an empty data
                    // array gives an empty list.
                    history.setAdapter(new SimpleAdapter(BalanceHistoryActivity.this, rows, R.layout.list_item_balance_history,
                            KEYS, new int[]{R.id.date, R.id.sum, R.id.comment}));
                } catch (Exception e) {
                    Toast.makeText(BalanceHistoryActivity.this, R.string.parse_error_msg, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(BalanceHistoryActivity.this, getString(R.string.network_error_msg), Toast.LENGTH_LONG).show();
            }
        }, params, TAG);
    }
}
