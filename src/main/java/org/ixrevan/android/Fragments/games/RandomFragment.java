/*
 * Runs a game screen backed by two server calls. When the view is created it posts the session
 * token to the list_random endpoint, and the reply fills the entry list, two status texts and the
 * start button, then swaps the progress view for the content. Tapping start posts to the random
 * endpoint. On success the new balance goes into the shared UserData and the balance view, and
 * RootWorkFragment is told to show this screen again. On any failure showStart restores the hidden
 * views. RootWorkFragment is found by its tag, so it must already be added before this view is
 * built.
 */
package org.ixrevan.android.Fragments.games;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixrevan.android.BalanceHistoryActivity;
import org.ixrevan.android.Fragments.RootWorkFragment;
import org.ixrevan.android.MainActivity;
import org.ixrevan.android.MyApplication;
import org.ixrevan.android.R;
import org.ixrevan.android.UserData;
import org.ixrevan.android.adapters.RandomGameVinnerListViewAdapter;
import org.ixrevan.android.commons.RandomGameVinner;
import org.ixrevan.android.commons.RandomGameVinnersJSONParser;
import org.json.JSONException;
import org.json.JSONObject;

public class RandomFragment extends Fragment implements View.OnClickListener {

    /**
     * Cast from getActivity(), so the fragment must be hosted by MainActivity or onCreateView
     * throws ClassCastException; the listeners use this field for toasts and UserData.
     */
    private MainActivity activity;
    private Context ctx;
    private RandomGameVinnerListViewAdapter adapter;
    private TextView bBalance;
    private UserData userData;
    private ListView lvVinners;
    private Button startGame;
    private LinearLayout contentWrap;
    private RelativeLayout progressWrap;
    /**
     * Looked up once in onCreateView; the menu tap and a successful start both call into it, so it
     * must be present under that tag.
     */
    private RootWorkFragment rootWorkFragment;
    private LinearLayout menu;
    private TextView tvText;
    private TextView tvText1;

    public static final String TAG = "RandomFragment";

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_random, container, false);

        activity = (MainActivity) getActivity();
        ctx = activity.getApplicationContext();
        userData = activity.getUserData();

        rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");

        contentWrap = view.findViewById(R.id.wrap);
        progressWrap = view.findViewById(R.id.progressWrapper);
        tvText = view.findViewById(R.id.text);
        tvText1 = view.findViewById(R.id.text1);
        bBalance = view.findViewById(R.id.balance);
        // Shows the cached balance right away, before any reply; onResume refreshes it again from
        // UserData.
        bBalance.setText(userData.getBalance());
        bBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity, BalanceHistoryActivity.class);
                startActivity(i);
            }
        });
        startGame = view.findViewById(R.id.startGame);
        startGame.setOnClickListener(this);
        lvVinners = view.findViewById(R.id.vinners) ;
        menu = view.findViewById(R.id.menu);
        menu.setOnClickListener(this);

        // Logs only whether a token exists, never the token itself.
        Log.d(TAG, "token set: "+(MyApplication.getInstance().getToken() != null));

        Map<String, String> postParam= new HashMap<String, String>();
        postParam.put("token", MyApplication.getInstance().getToken());

        // Volley sends a JsonObjectRequest with a non-null body as POST; the reply is delivered to
        // these listeners on the main thread.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                MyApplication.SERVER_URL+"/api/mobile/v2/games/list_random", new JSONObject(postParam),

                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // When is_error is true only the server's message is toasted; the
                            // content stays hidden. A missing key anywhere in this block jumps to
                            // the catch, which also leaves the content hidden.
                            if(!response.getBoolean("is_error")){

                                JSONObject dataJson = response.getJSONObject("data");

                                // The parser gets the whole data object, not just an array, so it
                                // reads its own key from it.
                                List<RandomGameVinner> vinners = new RandomGameVinnersJSONParser().parse(dataJson);

                                // The start button is only ever made visible here, when the user
                                // is not already in a game; otherwise it keeps its layout state.
                                if (!dataJson.getBoolean("in_game")) {
                                    startGame.setVisibility(View.VISIBLE);
                                }

                                JSONObject indicatorsJson = dataJson.getJSONObject("indicators");
                                String nearest = indicatorsJson.getString("nearest");
                                int count = indicatorsJson.getInt("count");
                                String bank = indicatorsJson.getString("bank");
                                String countText = indicatorsJson.getString("count_text");

                                Resources res = activity.getResources();

                                // For example, count 3 with count_text and bank fills the
                                // game_random_text template, while count 0 hides this line
                                // entirely; the nearest text below is shown in both cases.
                                if (count > 0) {
                                    String text = String.format(res.getString(R.string.game_random_text), countText, bank);
                                    tvText.setText(text);
                                } else {
                                    tvText.setVisibility(View.GONE);
                                }

                                String text1 = String.format(res.getString(R.string.game_random_text1), nearest);
                                tvText1.setText(text1);

                                // Built with the application context held in ctx, not the
                                // activity.
                                adapter = new RandomGameVinnerListViewAdapter(ctx, R.layout.list_item_random_game, vinners);
                                lvVinners.setAdapter(adapter);

                                // Reached only after every field above parsed, so a partial reply
                                // never shows half-filled content.
                                contentWrap.setVisibility(View.VISIBLE);
                                progressWrap.setVisibility(View.GONE);
                            }else{
                                Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(activity, R.string.parse_error_msg, Toast.LENGTH_LONG).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The activity field, not getActivity(), which is null once the user has left.
                        Toast.makeText(activity, activity.getText(R.string.network_error_msg), Toast.LENGTH_LONG).show();
                    }
                });
        int socketTimeout = 5000;
        // With Volley's retry rules, the timeout grows by itself times the backoff multiplier on
        // each retry, so the default multiplier of 1 and one retry give a 5 s first try and a 10 s
        // second try.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        MyApplication.getInstance().getRequestQueue().add(jsonObjReq);
        return view;
    }

    /**
     * Rewrites the balance on each return to this screen, so a value stored in UserData elsewhere,
     * such as by a start, shows up.
     */
    public void onResume() {
        super.onResume();
        bBalance.setText(userData.getBalance());
    }

    @Override
    public void onClick(View view) {
        // Both the menu and the start button use this same listener, told apart by view id.
        switch (view.getId()) {
            case R.id.menu:
                rootWorkFragment.onActionsButtonClick();
                break;
            case R.id.startGame:
                // The button and content are hidden before the request goes out, so the button
                // cannot be tapped again while a round is being started. A start that does not go
                // through shows them again.
                startGame.setVisibility(View.GONE);
                contentWrap.setVisibility(View.GONE);
                progressWrap.setVisibility(View.VISIBLE);

                // No retry policy is set on this request, so it keeps Volley's default timeout and
                // retry count rather than the 5 s policy used for the list.
                JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                        MyApplication.SERVER_URL+"/api/mobile/v2/games/random", new JSONObject(new HashMap<String, String>() {
                            {
                                // The double-brace form builds an anonymous HashMap subclass
                                // holding just the token.
                                put( "token", MyApplication.getInstance().getToken());
                            }
                        }),

                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {

                                Log.d(TAG, "response: "+response.toString());

                                try {

                                    if(!response.getBoolean("is_error")){
                                        JSONObject dataJson = response.getJSONObject("data");
                                        // A false status with no error flag gets a fixed toast and
                                        // showStart, the same recovery as the error and parse
                                        // paths.
                                        if(dataJson.getBoolean("status")){

                                            String newBalance = dataJson.getString("balance");
                                            // UserData is updated before the view, so onResume and
                                            // other screens read the new balance too.
                                            activity.getUserData().setBalance(newBalance);
                                            bBalance.setText(newBalance);

                                            // Success does not call showStart; the screen is
                                            // rebuilt through RootWorkFragment instead.
                                            rootWorkFragment.showRandomFragment(true);

                                        }else{
                                            Toast.makeText(activity, "Недостаточно баллов.", Toast.LENGTH_LONG).show();
                                            showStart();
                                        }
                                    }else{
                                        Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
                                        showStart();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(activity, R.string.parse_error_msg, Toast.LENGTH_LONG).show();
                                    showStart();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(activity, activity.getText(R.string.network_error_msg), Toast.LENGTH_LONG).show();
                                showStart();
                            }
                        });

                MyApplication.getInstance().getRequestQueue().add(jsonObjReq);
                break;
        }
    }

    /** Brings back the start button and the round after a start that did not go through. */
    private void showStart() {
        // Undoes exactly the three visibility changes made before the start request.
        startGame.setVisibility(View.VISIBLE);
        contentWrap.setVisibility(View.VISIBLE);
        progressWrap.setVisibility(View.GONE);
    }
}
