/*
 * Builds a form for a new support ticket with a theme field, a message field and a four-entry
 * category spinner, checks the field lengths, and posts the ticket through the application's
 * shared Volley queue. A reply without an error flag, or a tap on the menu view, swaps this
 * fragment in root_frame for a fresh SupportListFragment. The back key instead asks the
 * RootWorkFragment found by tag to show the list. When the fragment is destroyed, the soft
 * keyboard is hidden if some view still has focus.
 */
package org.ixrevan.android.Fragments.support;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.ixrevan.android.Fragments.RootWorkFragment;
import org.ixrevan.android.MainActivity;
import org.ixrevan.android.MyApplication;
import org.ixrevan.android.R;
import org.ixrevan.android.commons.Utils;
import org.ixrevan.android.listeners.OnBackPressedListener;
import org.json.JSONObject;

public class SupportCreateTicketFragment extends Fragment implements OnBackPressedListener {

    public static final String TAG = "SupportCreateTicketFragment";
    private MainActivity activity;
    private MyApplication application = MyApplication.getInstance();
    private Button bSend;
    private Spinner type;
    private EditText etTheme;
    private EditText etMessage;
    private ScrollView scrollWrap;
    private FragmentManager currentFragmentManager;
    /**
     * Looked up by tag in onCreateView; findFragmentByTag gives null if no fragment carries that
     * tag, and onBackPressed calls through it.
     */
    private RootWorkFragment rootWorkFragment;

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_support_create_ticket, container, false);
        activity = (MainActivity) getActivity();
        currentFragmentManager = getActivity().getSupportFragmentManager();
        // The lookup uses the activity's fragment manager, so it finds the root fragment wherever
        // it sits in that manager.
        rootWorkFragment = (RootWorkFragment) currentFragmentManager.findFragmentByTag("RootWorkFragment");

        // The menu view here replaces the form with the list directly instead of going through
        // RootWorkFragment.
        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showList();
            }
        });

        scrollWrap = view.findViewById(R.id.scrollWrap);
        etTheme = view.findViewById(R.id.theme);
        etMessage = view.findViewById(R.id.message);
        etMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Posting defers the scroll until after the pending layout pass. It runs both when
                // focus is gained and when it is lost, because hasFocus is not checked.
                scrollWrap.post(new Runnable() {
                    public void run() {
                        scrollWrap.scrollTo(0, scrollWrap.getBottom());
                    }
                });
            }
        });

        bSend = view.findViewById(R.id.create);
        bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String theme = etTheme.getText().toString();
                final String message = etMessage.getText().toString();
                // Both bounds are exclusive and the text is not trimmed, so the theme needs 4 to
                // 499 characters and the message 6 to 1999, spaces included. For example, a theme
                // of "Help" (4) passes, but "Hi!" (3) shows the popup.
                if (theme.length() > 3 && theme.length() < 500 && message.length() > 5 && message.length() < 2000) {
                    // Hiding the button stops a second tap from sending a duplicate ticket while
                    // the request is pending. Only the error paths show it again.
                    bSend.setVisibility(View.GONE);
                    // The spinner position is zero-based, so the +1 sends categories 1 to 4. The
                    // last entry, at index 3, goes out as 4.
                    create(etTheme.getText().toString(), etMessage.getText().toString(), type.getSelectedItemPosition() + 1);
                } else {
                    // The button is not hidden on this path, so the user can correct the fields
                    // and tap again.
                    Utils.showPopupMessage("Ошибка. Все поля заполнены?", activity);
                }
            }
        });

        type = view.findViewById(R.id.type);
        // The order of these entries fixes the category number sent, so reordering or inserting
        // entries changes what the server receives.
        String[] categories = {
                "Общие вопросы по работе системы",
                "Заблокирован вывод баллов",
                "Не поступил платеж",
                "Другое"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, categories);
        type.setAdapter(adapter);
        return view;
    }

    /**
     * Sends token, theme, message and category as string values in a JSON body. A reply whose
     * is_error is false leads to the list; an error reply shows its message and keeps the form.
     */
    private void create(final String theme, final String message, final int type) {
        final Map<String, String> params = new HashMap<>();
        params.put("token", application.getToken());
        params.put("theme", theme);
        params.put("message", message);
        params.put("category", String.valueOf(type));
        // Because a JSON body is passed, Volley sends this request as a POST.
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "/api/mobile/v2/misc/support_create", new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        Log.d(TAG, response.toString());
                        // optBoolean returns false when is_error is missing or not a boolean, so
                        // such a reply counts as success and leads to the list.
                        if (response.optBoolean("is_error")) {
                            Utils.showPopupMessage(response.optString("message"), activity);
                            bSend.setVisibility(View.VISIBLE);
                            return;
                        }
                        showList();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Network failures, HTTP errors and unparseable replies all arrive here and get
                // the same generic popup.
                Utils.showPopupMessage("Ошибка. Повторите позже.", activity);
                bSend.setVisibility(View.VISIBLE);
            }
        }
        );
        // Volley delivers both listeners on the main thread, which is why they can touch the views
        // and the button directly.
        application.getRequestQueue().add(jsObjRequest);
    }

    /**
     * A new list fragment replaces whatever is in root_frame. commitAllowingStateLoss lets the
     * swap go through even after the activity has saved its state, for example when the reply
     * arrives in the background, but then the change can be lost on restore.
     */
    private void showList() {
        final SupportListFragment fragment = new SupportListFragment();
        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.root_frame, fragment, SupportListFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses whichever view in the activity currently has focus, so nothing is hidden when no
        // view is focused.
        final View view = getActivity().getCurrentFocus();
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        rootWorkFragment.showSupportListFragment();
    }
}
