/*
 * Opens a payment page in a WebView for one of three payment kinds and passes order details into
 * it. newInstance stores the chosen Type in the arguments. onCreateView turns it into a title and
 * a two-letter code, then posts the token to the full_order endpoint. On success it loads the
 * server's yandexkassa page, and after each page load it sets orderId, userId, email and pt as
 * JavaScript globals and shows the WebView in place of the progress view. Menu and back navigation
 * match the other payment fragment: menu swaps in SelectPaymentSystemFragment, back goes to
 * RootWorkFragment.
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

public class YandexKassaFragment extends Fragment implements OnBackPressedListener {

    private MainActivity activity;
    private RootWorkFragment rootWorkFragment;
    private FragmentManager currentFragmentManager;
    private RelativeLayout progressWrapper;
    private WebView webview;
    private MyApplication application = MyApplication.getInstance();
    /**
     * Holds the Type name read from the arguments until onCreateView replaces it with the
     * two-letter code injected as pt.
     */
    String paymentType;

    public static final String TAG = "YandexKassaFragment";
    /**
     * The page is only told the two-letter code picked for each value in onCreateView, never the
     * enum name.
     */
    public enum Type {CARD, YANDEXMONEY, WEBMONEY};

    /**
     * The fragment must be created here. A plain constructor leaves the arguments null, and
     * onCreateView then fails on getArguments().getString.
     */
    public static YandexKassaFragment newInstance(Type type) {

        YandexKassaFragment frag = new YandexKassaFragment();

        Bundle bundle = new Bundle();
        // Stores name(), such as "CARD", which onCreateView compares back without regard to case.
        bundle.putString("type", type.name());

        frag.setArguments(bundle);

        return frag;
    }

    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_buy2, container, false);
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();
        currentFragmentManager = getActivity().getSupportFragmentManager();
        rootWorkFragment = (RootWorkFragment) currentFragmentManager.findFragmentByTag("RootWorkFragment");
        paymentType = getArguments().getString("type");
        TextView title = view.findViewById(R.id.title);
        // YANDEXMONEY and WEBMONEY get their own branches; CARD and any other stored value fall
        // through to the card title and the "AC" code.
        if (paymentType.equalsIgnoreCase(Type.YANDEXMONEY.name())) {
            paymentType = "PC";
            title.setText("Yandex Money");
        } else if (paymentType.equalsIgnoreCase(Type.WEBMONEY.name())) {
            paymentType = "WM";
            title.setText("WEBMONEY");
        } else {
            paymentType = "AC";
            title.setText("VISA/MASTERCARD");
        }

        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment paymentsFragment = new SelectPaymentSystemFragment();

                FragmentTransaction transaction = currentFragmentManager.beginTransaction();
                // commitAllowingStateLoss lets the swap go through even after state was saved, so
                // that swap may be lost if the state is restored.
                transaction.replace(R.id.root_frame, paymentsFragment, "SelectPaymentSystemFragment");
                transaction.commitAllowingStateLoss();
            }
        });

        progressWrapper = view.findViewById(R.id.progressWrapper);
        webview = view.findViewById(R.id.webview);

        // Empties the WebView before use: clearView below API level 18, a blank page from 18 up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webview.clearView();
        } else {
            webview.loadUrl("about:blank");
        }

        WebSettings settings = webview.getSettings();
        // JavaScript must stay on, because all four order values reach the page through
        // javascript: URLs.
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setDomStorageEnabled(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setGeolocationEnabled(false);

        Map<String, String> postParam= new HashMap<String, String>();
        postParam.put("token", application.getToken());

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                MyApplication.SERVER_URL+"/api/mobile/v2/payments/full_order", new JSONObject(postParam),

                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        Log.d(TAG, "response: " + response.toString());

                        try {

                            // A reply without is_error throws out of this check to the outer
                            // catch, where only a stack trace is printed and the progress view
                            // stays.
                            if (!response.getBoolean("is_error")) {

                                webview.loadUrl(MyApplication.SERVER_URL+"/mobile/yandexkassa");
                                // onPageFinished runs after every finished load in this WebView,
                                // so the four globals are set again after any later navigation.
                                webview.setWebViewClient(new WebViewClient() {

                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        super.onPageFinished(view, url);

                                        progressWrapper.setVisibility(View.GONE);
                                        webview.setVisibility(View.VISIBLE);

                                        try {
                                            // data must be an object with order_id, user_id and
                                            // email; if any is missing, the WebView is hidden
                                            // again and nothing is injected.
                                            JSONObject data = response.getJSONObject("data");
                                            String orderId = data.getString("order_id");
                                            String userId = data.getString("user_id");
                                            String email = data.getString("email");
                                            Log.d(TAG, "orderId: "+orderId);
                                            Log.d(TAG, "paymentType: "+paymentType);

                                            // orderId and userId go in without quotes, so the page
                                            // reads them as JavaScript expressions: an order_id of
                                            // "42" becomes the number 42.
                                            view.loadUrl("javascript:var orderId = "+orderId+";");
                                            view.loadUrl("javascript:var userId = "+userId+";");
                                            // quote() escapes the value as a JS string literal
                                            view.loadUrl("javascript:var email = "+JSONObject.quote(email)+";");
                                            // The code is wrapped in double quotes; for WEBMONEY
                                            // the page gets var pt = "WM".
                                            view.loadUrl("javascript:var pt = \""+paymentType+"\";");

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
        // before the error toast.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        application.getRequestQueue().add(jsonObjReq);

        return view;
    }

    @Override
    public void onBackPressed() {
        // Back returns to the payments screen through RootWorkFragment rather than the fragment
        // back stack.
        rootWorkFragment.showPaymentsFragment();
    }
}
