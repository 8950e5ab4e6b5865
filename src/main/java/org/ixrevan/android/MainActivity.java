/*
 * Hosts the app's fragments and serves them as a shared helper. onCreate places LoginFragment or
 * RootWorkFragment in the content area, depending on whether a token is saved, and skips this on
 * re-creation. Back presses go to the fragment in R.id.root_frame when it implements
 * OnBackPressedListener. Fragments reach application state through getMyApplication and
 * getUserData. updateBalance fills UserData and the spm flag from account/info and reports the
 * balance through a Handler; exit signs out.
 */
package org.ixrevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.ixrevan.android.Fragments.LoginFragment;
import org.ixrevan.android.Fragments.RootWorkFragment;
import org.ixrevan.android.listeners.OnBackPressedListener;
import org.json.JSONObject;

/**
 * Shows the login screen when no token is saved, otherwise RootWorkFragment with the side menu.
 * The intent extra "fragment" names a screen to open on start.
 */
public class MainActivity extends FragmentActivity {
    public static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the earlier fragments itself; adding
        // another here would place a second one over them.
        if (savedInstanceState != null) {
            return;
        }

        Fragment fragment;
        String tag;
        if (getMyApplication().getToken() == null) {
            fragment = new LoginFragment();
            tag = LoginFragment.TAG;
        } else {
            // The extra lets the launching intent choose the start screen; without it
            // RootWorkFragment is built with its no-argument constructor.
            String name = getIntent().getStringExtra("fragment");
            fragment = name != null ? RootWorkFragment.newInstance(name) : new RootWorkFragment();
            tag = RootWorkFragment.TAG;
        }
        // Adding under a tag is what lets the fragments find the root with
        // findFragmentByTag(RootWorkFragment.TAG).
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, tag).commit();
    }

    @Override
    public void onBackPressed() {
        // When the fragment found does not implement the listener, or none is found, the default
        // back handling runs.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.root_frame);
        if (shown instanceof OnBackPressedListener) {
            ((OnBackPressedListener) shown).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    public MyApplication getMyApplication() {
        // The cast holds only while the manifest names MyApplication as the application class.
        return (MyApplication) getApplication();
    }

    public UserData getUserData() {
        return getMyApplication().getUserData();
    }

    /**
     * Reads the balance, VK address and payment flag from account/info, keeps them in the
     * application and sends the balance to h under the key "balance".
     */
    public void updateBalance(final Handler h) {
        final MyApplication application = getMyApplication();
        Map<String, String> params = new HashMap<>();
        params.put("token", application.getToken());

        application.doSendRequest("/api/mobile/v2/account/info", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    // An error reply leaves UserData and spm unchanged and sends nothing to h.
                    if (resp.getBoolean("is_error")) {
                        Toast.makeText(MainActivity.this, resp.getString("message"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    JSONObject data = resp.getJSONObject("data");
                    String balance = data.getString("balance");
                    // A new UserData object replaces the old one, so code still holding the
                    // previous instance keeps its old values.
                    application.setUserData(new UserData(balance, data.getString("vk_url")));
                    application.setSpm(data.getBoolean("spm"));

                    // h gets a message only on success. Its Bundle holds the balance as a string,
                    // so a balance of "42.50" arrives as getData().getString("balance") equal to
                    // "42.50".
                    Message m = h.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("balance", balance);
                    m.setData(b);
                    h.sendMessage(m);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, R.string.parse_error_msg, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, getString(R.string.network_error_msg), Toast.LENGTH_LONG).show();
            }
        }, params, TAG);
    }

    /**
     * Opens the app's page in the store.
     */
    public void updateApplication() {
        // The package name is read at runtime, so the link follows the installed application id.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    /**
     * Forgets the saved token and the user's data, and closes the app.
     */
    public void exit() {
        // getToken reads the same default preferences, so afterwards it returns null and the next
        // start shows LoginFragment.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("token").apply();
        getMyApplication().setUserData(null);
        finish();
    }

    /**
     * Static so fragments can pass any activity. It does nothing when no view has focus, since
     * hideSoftInputFromWindow needs that view's window token.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
