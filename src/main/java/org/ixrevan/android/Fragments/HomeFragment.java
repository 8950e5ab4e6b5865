/*
 * Shows a polled chat together with the user's balance, and lets the user send messages. onResume
 * creates a Timer and starts a chain of UpdateChatTask polls, each sending the last known message
 * id, and onPause cancels that Timer. The chat adapter is built from the first successful poll;
 * later polls and sendMessage append to its list. The balance is shown from the activity's user
 * data and replaced when the activity reports back through the handler. A one-time version check
 * can offer an update dialog.
 */
package org.ixrevan.android.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.ixrevan.android.BalanceHistoryActivity;
import org.ixrevan.android.MainActivity;
import org.ixrevan.android.MyApplication;
import org.ixrevan.android.R;
import org.ixrevan.android.adapters.ChatListViewAdapter;
import org.ixrevan.android.commons.ChatMessage;
import org.ixrevan.android.commons.ChatMessagesJSONParser;
import org.ixrevan.android.commons.JsonParser;
import org.ixrevan.android.commons.Utils;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    private static final long ONE_SECOND = 1000;
    public static final String TAG = "HomeFragment";

    /**
     * Replaced in each onResume and cancelled in onPause. Tasks compare their captured owner
     * against it from response callbacks, so the current value must be visible across threads.
     */
    private volatile Timer timer;

    /**
     * Stays null until the first successful poll. The item click, the down button and sendMessage
     * all read its list without a null check.
     */
    private ChatListViewAdapter adapter;
    private RootWorkFragment rootWorkFragment;

    private Context ctx;
    private MyApplication myApplication = MyApplication.getInstance();
    private MainActivity activity;

    private TextView bBalance;
    private LinearLayout down;
    private RelativeLayout progressWrapper;
    private RelativeLayout sendMessageWrapper;
    private ListView chatListView;
    private EditText message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();
        // Depends on the root fragment having been added under the tag "RootWorkFragment".
        // Otherwise this is null and the menu tap fails.
        rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");

        ctx = activity.getBaseContext();

        // balance
        bBalance = v.findViewById(R.id.balance);
        // Without loaded user data the layout's own text stays until the handler delivers a
        // balance.
        if (activity.getUserData() != null) {
            bBalance.setText(activity.getUserData().getBalance());
        }
        bBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, BalanceHistoryActivity.class);
                startActivity(intent);
            }
        });

        // menu button
        v.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                rootWorkFragment.onActionsButtonClick();
            }
        });

        // go down button
        down = v.findViewById(R.id.down);
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is posted so that it runs after the list has processed any pending
                // data change. Otherwise the last row index could refer to a stale count.
                down.setVisibility(View.GONE);

                chatListView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Select the last row
                        chatListView.setSelection(adapter.getCount() - 1);
                    }
                });
            }
        });

        // chat list view
        chatListView = v.findViewById(R.id.chatListView);

        chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This hides the button once the last row is on screen. For example, first 10,
                // visible 5 and total 15 give 10 + 5 == 15.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    down.setVisibility(View.GONE);
                }
            }
        });

        // progress wrapper
        progressWrapper = v.findViewById(R.id.progressWrapper);

        // send message wrapper
        sendMessageWrapper = v.findViewById(R.id.sendMessageWrapper);

        // message
        message = v.findViewById(R.id.message);

        // send button
        v.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = message.getText().toString().trim();

                // Trimmed text needs at least two characters: " a " becomes "a" and is ignored,
                // while "ok" is sent.
                if (msg.length() > 1) {
                    // The field is cleared before the request is made. The network error listener
                    // in sendMessage restores the text.
                    message.setText("");
                    message.clearFocus();

                    MainActivity.hideSoftKeyboard(activity);

                    // send message
                    sendMessage(msg);
                }
            }
        });

        // message list click
        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int i, long l) {
                // The clicked position is used directly as an index into the adapter's list.
                ChatMessage cm = adapter.getItems().get(i);
                // Pre-fills a reply addressed to the author as "name, " and puts the cursor after
                // the comma.
                message.setText(cm.getUserName() + ", ");
                message.setSelection(message.getText().length());

                // The keyboard is forced open only if the field actually took focus.
                if (message.requestFocus()) {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.toggleSoftInputFromWindow(message.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });

        // check need update
        checkNeedUpdate();

        // update balance
        activity.updateBalance(handler);

        return v;
    }

    private void checkNeedUpdate() {
        // The check runs only while the application-wide flag is set.
        if (myApplication.isShowNeedUpdateDialog()) {
            Map<String, String> params = new HashMap<>();
            params.put("version", Utils.getSoftVersion(ctx));
            Log.d(TAG, new JSONObject(params).toString());

            // request start
            JsonObjectRequest jr = new JsonObjectRequest(MyApplication.SERVER_URL + "/api/mobile/v2/misc/version", new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject sub = response.getJSONObject("data");
                            // A missing "data" or "need_upgrade" key throws. The catch below
                            // swallows it, so no dialog appears.
                            boolean needUpdate = sub.getBoolean("need_upgrade");

                            if (needUpdate) {
                                AlertDialog.Builder bld = new AlertDialog.Builder(activity);

                                bld.setMessage("Есть более свежая версия приложения! Обновимся?");
                                bld.setCancelable(true);

                                bld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int id){
                                        // The update itself is delegated to the activity.
                                        activity.updateApplication();
                                    }

                                });
                                bld.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int id){
                                        // ничего не делаем если ответ нет
                                    }

                                });

                                bld.create();
                                bld.show();
                            }
                        } catch (Exception e) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // не смогли проверить новую версию приложения
                    }
                });
            // request end

            jr.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            jr.addMarker(TAG);
            // Queued with a 5000 ms timeout and up to 3 retries. A multiplier of 1.0 doubles each
            // retry's timeout: 5, 10, 20 and 40 s, so about 75 s before the error listener
            // runs.
            myApplication.getRequestQueue().add(jr);

            // The flag is cleared as soon as the request is queued, not when it answers. A failed
            // or slow check is therefore not repeated by later onCreateView calls.
            myApplication.setShowNeedUpdateDialog(false);
        }
    }

    /**
     * Sets the balance text from the message's data bundle. If the key is absent, getString yields
     * null.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            Bundle b = m.getData();
            String balanceString = b.getString("balance");
            bBalance.setText(balanceString);
        }
    };

    // id of the last message that has one, searching backwards from position i
    private String getLastId(int i) {
        // Searches backwards recursively until it finds a non-empty id or reaches index 0. For ids
        // "41", "", "" it goes getLastId(2) → getLastId(1) → "41". If every id is empty, item 0's
        // empty or null id is returned.
        String id = adapter.getItems().get(i).getId();
        if ((id == null || id.isEmpty()) && i > 0) {
            return getLastId(i - 1);
        }

        return id;
    }

    /**
     * Runs on the Timer's thread and only builds and queues the request. Each successful reply,
     * and each network error, schedules exactly one new task 3000 ms later, so one Timer never
     * carries more than one chain. A reply that arrives after onResume has replaced this task's Timer is
     * dropped, so it neither appends nor starts a second chain on the new Timer.
     */
    class UpdateChatTask extends TimerTask {
        /**
         * Captures the Timer current when the task is constructed. Its callbacks use it to tell
         * whether onResume has since replaced the Timer.
         */
        private final Timer owner = timer;

        @Override
        public void run() {
            Map<String, String> params = new HashMap<>();
            params.put("token", myApplication.getToken());
            // Until the adapter holds a message, no last_id is sent and the request carries only
            // the token.
            if (adapter != null && !adapter.getItems().isEmpty()) {
                // The last_id comes from the end of the list, so messages appended by sendMessage
                // also move it forward.
                params.put("last_id", getLastId(adapter.getItems().size() - 1));
            }

            myApplication.doSendRequest("/api/mobile/v2/misc/list_chat", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "response: " + response);
                            // A stale reply is dropped before it can touch the adapter or schedule
                            // on the new Timer.
                            if (owner != timer) {
                                return;
                            }

                            /* parse response */
                            try {
                                JSONObject resp = new JSONObject(response);

                                // This branch and a network error schedule the next poll. An error
                                // reply or a parse exception ends the chain until the next
                                // onResume creates a new Timer.
                                if (!resp.getBoolean("is_error")) {
                                    ChatMessagesJSONParser parser = new ChatMessagesJSONParser();
                                    List<ChatMessage> chatMessages = parser.parse(resp);

                                    // The first successful reply creates the adapter, even with an
                                    // empty list, and attaches it to the list view. Later replies
                                    // only append to it.
                                    if (adapter == null) {
                                        adapter = new ChatListViewAdapter(myApplication, R.layout.chat_list_item, chatMessages);
                                        adapter.registerDataSetObserver(new DataSetObserver() {
                                            @Override
                                            public void onChanged() {
                                                super.onChanged();
                                            }
                                        });

                                        adapter.setListView(chatListView);
                                        chatListView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                        // Asks for a position past the end to land on the newest
                                        // messages.
                                        chatListView.setSelection(adapter.getItems().size() + 1);
                                    } else {
                                        // An empty reply changes nothing: no notify and no down
                                        // button.
                                        if (chatMessages != null && !chatMessages.isEmpty()) {
                                            adapter.getItems().addAll(chatMessages);

                                            adapter.notifyDataSetChanged();
                                            // show go down
                                            down.setVisibility(View.VISIBLE);

                                            Log.d(TAG, "adapter.getCount " + adapter.getItems().size());
                                        }
                                    }

                                    // hide progress and show listview
                                    progressWrapper.setVisibility(View.GONE);
                                    chatListView.setVisibility(View.VISIBLE);
                                    // show send message wrapper
                                    sendMessageWrapper.setVisibility(View.VISIBLE);

                                    // next timer tick
                                    timer.schedule(new UpdateChatTask(), 3000);
                                } else {
                                    // ошибка
                                    String errorMessage = JsonParser.parseJsonItem(response, "message");
                                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                // do nothing
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // не смогли получить список сообщений: the next tick tries again
                            try {
                                // Retries go to the captured Timer, never to a newer one created
                                // by onResume.
                                owner.schedule(new UpdateChatTask(), 3000);
                            } catch (IllegalStateException e) {
                                // onPause cancelled this Timer; onResume polls again
                            }
                        }
                    }, params, "");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling stops future ticks. Replies already in flight then see a cancelled Timer, and
        // scheduling on it throws IllegalStateException.
        timer.cancel();
        // Drops the cancelled tasks from the Timer's queue.
        timer.purge();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh Timer is needed because a cancelled one cannot be reused. Delay 0 makes the
        // first poll immediate.
        timer = new Timer();
        timer.schedule(new UpdateChatTask(), 0);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Closes any keyboard opened by the reply shortcut or the input field.
        MainActivity.hideSoftKeyboard(activity);
    }

    // вызов для отсылки сообщения в чат
    private void sendMessage(final String msg) {
        // The reply carries the stored messages. They are appended to the same list the polls
        // extend.
        Map<String, String> params = new HashMap<>();
        params.put("token", myApplication.getToken());
        params.put("text", msg);

        myApplication.doSendRequest("/api/mobile/v2/misc/send_chat", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        /* parse response */
                        try {
                            JSONObject resp = new JSONObject(response);

                            if (!resp.getBoolean("is_error")) {
                                ChatMessagesJSONParser parser = new ChatMessagesJSONParser();
                                List<ChatMessage> chatMessages = parser.parse(resp);
                                // Assumes the adapter already exists, which is true only after a
                                // successful poll. A null adapter lands in the catch as a parse
                                // error toast.
                                adapter.getItems().addAll(chatMessages);

                                adapter.notifyDataSetChanged();

                                // go bottom
                                down.performClick();
                            } else {
                                // ошибка
                                String errorMessage = JsonParser.parseJsonItem(response, "message");
                                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // Any exception from parsing or updating the list is reported as a
                            // parse error.
                            Toast.makeText(activity, R.string.parse_error_msg, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // не смогли отправить сообщение: the text goes back into the field
                        message.setText(msg);
                        Toast.makeText(activity, R.string.network_error_msg, Toast.LENGTH_LONG).show();
                    }
                }, params, "");
    }
}
