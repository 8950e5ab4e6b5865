/*
 * Shows one support ticket's message thread and lets the user reply to it. newInstance stores the
 * ticket id in the arguments, and onCreateView reads it back to load the thread from support_show
 * into the title and the list. The send button checks the trimmed text and posts it to
 * support_reply. After a successful reply the same fillList fetches the whole thread again, and
 * the input is cleared. The menu view and the back key both ask the RootWorkFragment found by tag
 * to show the ticket list.
 */
package org.ixrevan.android.Fragments.support;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixrevan.android.Fragments.RootWorkFragment;
import org.ixrevan.android.MainActivity;
import org.ixrevan.android.MyApplication;
import org.ixrevan.android.R;
import org.ixrevan.android.adapters.SupportTicketAdapter;
import org.ixrevan.android.commons.SupportItem;
import org.ixrevan.android.commons.SupportTicketJSONParser;
import org.ixrevan.android.commons.Utils;
import org.ixrevan.android.listeners.OnBackPressedListener;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportShowTicketFragment extends Fragment implements OnBackPressedListener {

    public static final String TAG = "SupportShowTicketFragment";
    private MainActivity activity;
    private MyApplication application = MyApplication.getInstance();
    private ListView lvSupport;
    private Context ctx;
    private RelativeLayout progressWrapper;
    private TextView title;
    private Button bSend;
    private EditText etMessage;
    private FragmentManager currentFragmentManager;
    private RootWorkFragment rootWorkFragment;

    /**
     * The id goes into the argument bundle rather than a constructor, because the framework
     * restores arguments when it recreates the fragment.
     */
    public static SupportShowTicketFragment newInstance(final int id) {

        final SupportShowTicketFragment myFragment = new SupportShowTicketFragment();

        final Bundle args = new Bundle();
        args.putInt("id", id);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_support_ticket, container, false);
        activity = (MainActivity) getActivity();
        ctx = activity.getBaseContext();
        progressWrapper = view.findViewById(R.id.progressWrapper);
        title = view.findViewById(R.id.title);
        etMessage = view.findViewById(R.id.message);
        currentFragmentManager = getActivity().getSupportFragmentManager();
        rootWorkFragment = (RootWorkFragment) currentFragmentManager.findFragmentByTag("RootWorkFragment");

        // Falls back to 0 when no id argument exists, for example when the fragment was created
        // without newInstance; 0 is then sent to the server as is.
        final int id = getArguments().getInt("id", 0);
        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The menu view here returns to the list instead of opening a side menu.
                rootWorkFragment.showSupportListFragment();
            }
        });

        bSend = view.findViewById(R.id.send);
        bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Surrounding whitespace is trimmed before the check, and both bounds are
                // exclusive, so 6 to 1999 characters pass. For example, "  hello  " trims to 5
                // characters and is rejected.
                final String message = etMessage.getText().toString().trim();
                if (message.length() > 5 && message.length() < 2000) {
                    // The id captured from the arguments is also reused by send for reloading the
                    // thread.
                    send(id, message);
                } else {
                    Utils.showPopupMessage("Ошибка. Сообщение не менее 5 и не более 2000 символов", activity);
                }
            }
        });

        lvSupport = view.findViewById(R.id.supportListView);
        lvSupport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

            }
        });

        // The first load runs while the view is built; later calls come only from a successful
        // reply.
        fillList(id);
        return view;
    }

    private void fillList(final int id) {
        final Map<String, String> params = new HashMap<>();
        params.put("token", application.getToken());
        // The id is sent as a string, like every other value in this body.
        params.put("id", String.valueOf(id));
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "/api/mobile/v2/misc/support_show", new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // Clears the progress views on any parsed reply. A network error leaves
                        // them in place.
                        progressWrapper.removeAllViews();

                        try {

                            // getBoolean throws when is_error is absent, so that case reaches the
                            // parse-error popup.
                            if (!response.getBoolean("is_error")) {
                                final JSONObject data = response.getJSONObject("data");
                                // The reply must hold data.theme for the title and data.messages
                                // for the thread; either one missing aborts the whole update.
                                title.setText(data.getString("theme"));
                                final List<SupportItem> parsed = new SupportTicketJSONParser().parse(data.getJSONArray("messages"));
                                // A new adapter replaces the old one on each call, so a reload
                                // after a reply rebuilds the full thread.
                                final SupportTicketAdapter adapter = new SupportTicketAdapter(ctx, R.layout.list_item_support_ticket, parsed);
                                lvSupport.setAdapter(adapter);
                                lvSupport.setVisibility(View.VISIBLE);

                            } else {
                                Utils.showPopupMessage(response.getString("message"), activity);
                            }
                        } catch (JSONException e) {
                            Utils.showPopupMessage("Ошибка при обработке ответа от сервера!", activity);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Utils.showPopupMessage("Ошибка. Повторите позже.", activity);
            }
        }
        );
        application.getRequestQueue().add(jsObjRequest);
    }

    private void send(final int ticketId, final String message) {
        // The keyboard is hidden before the request so that the popup or the refreshed thread is
        // not covered.
        hideKeyboard();
        // Disabling the button blocks duplicate replies while the request is pending. Each of the
        // three outcomes enables it again.
        bSend.setEnabled(false);

        final Map<String, String> params = new HashMap<>();
        params.put("token", application.getToken());
        params.put("message", message);
        params.put("id", String.valueOf(ticketId));
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "/api/mobile/v2/misc/support_reply", new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // Reloads the whole thread so the new reply appears. The input is cleared
                        // only here, so text is kept after a failure for a retry. An error reply
                        // shows its message.
                        if (response.optBoolean("is_error")) {
                            Utils.showPopupMessage(response.optString("message"), activity);
                            bSend.setEnabled(true);
                            return;
                        }
                        // optBoolean treats a missing is_error as false, so such a reply takes
                        // this success path.
                        fillList(ticketId);
                        etMessage.setText("");
                        bSend.setEnabled(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // The typed message stays in the field, so tapping send again retries with the
                // same text.
                Utils.showPopupMessage("Ошибка. Повторите позже.", activity);
                bSend.setEnabled(true);
            }
        }
        );
        application.getRequestQueue().add(jsObjRequest);
    }

    private void hideKeyboard() {
        // Uses the activity's currently focused view for the window token; with no focused view
        // nothing happens.
        final View view = getActivity().getCurrentFocus();
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does the same as the menu view: it returns to the ticket list through the root
        // fragment.
        rootWorkFragment.showSupportListFragment();
    }
}
