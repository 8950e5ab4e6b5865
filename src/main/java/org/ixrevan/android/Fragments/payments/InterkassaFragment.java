/*
 * Opens the Interkassa payment page in a WebView once the server hands out an order id.
 * onCreateView resets and configures the WebView, then posts the token to the order_id endpoint.
 * On success it loads the server's interkassa page, and when a page finishes loading it injects
 * the integer from data as the JavaScript global orderId and replaces the progress view with the
 * WebView. The menu button swaps in SelectPaymentSystemFragment, and back presses go to
 * RootWorkFragment.showPaymentsFragment.
 */
package org.ixrevan.android.Fragments.payments;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.ixrevan.android.Fragments.RootWorkFragment;
import org.ixrevan.android.Fragments.SelectPaymentSystemFragment;
import org.ixrevan.android.MainActivity;
import org.ixrevan.android.MyApplication;
import org.ixrevan.android.R;
import org.ixrevan.android.commons.JsonParser;
import org.ixrevan.android.listeners.OnBackPressedListener;
import org.json.JSONException;
import org.json.JSONObject;

public class InterkassaFragment extends Fragment implements OnBackPressedListener {

    private MainActivity activity;
    private RootWorkFragment rootWorkFragment;
    private FragmentManager currentFragmentManager;
    private RelativeLayout progressWrapper;
    private WebView webview;
    /**
     * Taken when the fragment object is constructed and used for the token and the request queue.
     */
    private MyApplication application = MyApplication.getInstance();

    public static final String TAG = "InterkassaFragment";

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_buy2, container, false);
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();
        currentFragmentManager = getActivity().getSupportFragmentManager();
        // Must already be added under this tag; onBackPressed calls into it.
        rootWorkFragment = (RootWorkFragment) currentFragmentManager.findFragmentByTag("RootWorkFragment");

        TextView title = view.findViewById(R.id.title);
        title.setText("Interkassa");

        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment paymentsFragment = new SelectPaymentSystemFragment();

                FragmentTransaction transaction = currentFragmentManager.beginTransaction();
                transaction.replace(R.id.root_frame, paymentsFragment, "SelectPaymentSystemFragment");
                // commitAllowingStateLoss lets the swap go through even after the activity has
                // saved its state, so that swap may be lost if the state is restored later.
                transaction.commitAllowingStateLoss();
            }
        });

        progressWrapper = view.findViewById(R.id.progressWrapper);
        webview = view.findViewById(R.id.webview);

        // Empties the WebView before use: clearView on API levels below 18, a blank page from 18
        // up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webview.clearView();
        } else {
            webview.loadUrl("about:blank");
        }

        WebSettings settings = webview.getSettings();
        // JavaScript must stay on, because the order id is handed to the page through a
        // javascript: URL.
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setDomStorageEnabled(false);
        settings.setLoadsImagesAutomatically(true);
        // With no cache, the payment page is fetched again from the server on every load.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setGeolocationEnabled(false);

        Map<String, String> postParam= new HashMap<String, String>();
        postParam.put("token", application.getToken());

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                MyApplication.SERVER_URL+"/api/mobile/v2/payments/order_id", new JSONObject(postParam),

                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        Log.d(TAG, "response: " + response.toString());

                        try {
                            if (!response.getBoolean("is_error")) {

                                webview.loadUrl(MyApplication.SERVER_URL+"/mobile/interkassa");
                                webview.setWebViewClient(new WebViewClient() {

                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        super.onPageFinished(view, url);

                                        progressWrapper.setVisibility(View.GONE);
                                        webview.setVisibility(View.VISIBLE);

                                        try {
                                            // data must be an integer; for example 1234 becomes
                                            // "javascript:var orderId = 1234;". If it is not, the
                                            // WebView is hidden again.
                                            int orderId = response.getInt("data");

                                            view.loadUrl("javascript:var orderId = "+orderId+";");

                                        } catch (JSONException e) {
                                            new Exception(e);
                                            webview.setVisibility(View.GONE);
                                        }
                                    }
                                });

                            } else {
                                // The message is pulled from the reply's string form through
                                // JsonParser, not read from the object.
                                Toast.makeText(activity, JsonParser.parseJsonItem(response.toString(), "message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A reply without is_error ends here with only a stack trace, so the
                            // progress view stays on screen.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activity, R.string.network_error_msg, Toast.LENGTH_LONG).show();
                    }
                });
        int socketTimeout = 5000;
        // Three retries with a multiplier of 1 give tries with 5, 10, 20 and 40 second timeouts
        // before the error listener runs.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        application.getRequestQueue().add(jsonObjReq);

        return view;
    }

    @Override
    public void onBackPressed() {
        // Back leaves the payment page through RootWorkFragment instead of the default back-stack
        // handling.
        rootWorkFragment.showPaymentsFragment();
    }
}
