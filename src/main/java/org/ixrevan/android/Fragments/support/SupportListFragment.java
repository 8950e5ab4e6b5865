/*
 * Shows the support tickets the server returns for the stored token. As soon as the view is built,
 * it posts the token to support_list, parses data.questions into SupportItem objects and binds
 * them to the list view. Tapping a row opens SupportShowTicketFragment for that item's id. The
 * create view opens SupportCreateTicketFragment. Both of these replace the content of root_frame.
 * The menu view defers to the RootWorkFragment found by tag.
 */
package org.ixrevan.android.Fragments.support;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
import org.ixrevan.android.adapters.SupportListAdapter;
import org.ixrevan.android.commons.SupportItem;
import org.ixrevan.android.commons.SupportListJSONParser;
import org.ixrevan.android.commons.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportListFragment extends Fragment {

    public static final String TAG = "SupportListFragment";
    private MainActivity activity;
    private MyApplication application = MyApplication.getInstance();
    private ListView lvSupport;
    /**
     * Assigned only by a successful fillList reply. The row click reads items from it, so the
     * position always indexes the same list the rows were drawn from.
     */
    private SupportListAdapter adapter;
    private Context ctx;
    private RelativeLayout progressWrapper;
    private RootWorkFragment rootWorkFragment;

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_support_list, container, false);
        activity = (MainActivity) getActivity();
        rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");
        // The base context is what the adapter receives for inflating its rows.
        ctx = activity.getBaseContext();
        progressWrapper = view.findViewById(R.id.progressWrapper);
        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                rootWorkFragment.onActionsButtonClick();
            }
        });

        view.findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each tap builds a new create form, so no text from an earlier visit carries
                // over.
                final SupportCreateTicketFragment fragment = new SupportCreateTicketFragment();
                final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.root_frame, fragment, SupportCreateTicketFragment.TAG);
                transaction.commitAllowingStateLoss();
            }
        });

        lvSupport = view.findViewById(R.id.supportListView);
        lvSupport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The position is used directly as an index into the adapter's items; the list
                // view adds no header rows that would shift it.
                Log.d(TAG, adapter.getItems().get(position).toString());
                openTicket(adapter.getItems().get(position).getId());
            }
        });
        // Loading starts while the view is still being built. The results bind later, from the
        // response callback.
        fillList();
        return view;
    }

    private void fillList() {
        final Map<String, String> params = new HashMap<>();
        params.put("token", application.getToken());

        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(MyApplication.SERVER_URL + "/api/mobile/v2/misc/support_list", new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // The progress wrapper is emptied on every parsed reply, whether or not it
                        // carries an error flag. On a network error it stays.
                        progressWrapper.removeAllViews();

                        try {
                            // getBoolean throws when is_error is missing, unlike optBoolean in the
                            // create form. A reply of {} therefore ends in the parse-error popup
                            // below.
                            if (!response.getBoolean("is_error")) {
                                // Expects the reply shape {data: {questions: [...]}}. A missing
                                // level also throws JSONException.
                                final JSONArray arr = response.getJSONObject("data").getJSONArray("questions");
                                final List<SupportItem> parsed = new SupportListJSONParser().parse(arr);
                                // Each successful load builds a fresh adapter and replaces the one
                                // on the list view.
                                adapter = new SupportListAdapter(ctx, R.layout.list_item_support_list, parsed);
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
                // Only a popup is shown; the list stays hidden and the progress views stay in
                // place.
                Utils.showPopupMessage("Ошибка. Повторите позже.", activity);
            }
        }
        );
        application.getRequestQueue().add(jsObjRequest);
    }

    /**
     * The id travels through newInstance's argument bundle, so the ticket fragment can read it
     * again after being recreated.
     */
    public void openTicket(final int id) {
        final SupportShowTicketFragment fragment = SupportShowTicketFragment.newInstance(id);
        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.root_frame, fragment, SupportShowTicketFragment.TAG);
        transaction.commitAllowingStateLoss();
    }
}
