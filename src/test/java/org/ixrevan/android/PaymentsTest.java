/*
 * Drives the payment screens under Robolectric: each test signs in with a seeded token, opens the
 * buy screen and taps a payment system. loadPage replays the page-finished callback against a
 * recording WebView, so the javascript: declarations the screen makes come back as strings to
 * compare. The other tests cover a user who is sent to the site, a refused order and a failed one.
 */
package org.ixrevan.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixrevan.android.Fragments.AddFundsFragment;
import org.ixrevan.android.Fragments.SelectPaymentSystemFragment;
import org.ixrevan.android.Fragments.payments.InterkassaFragment;
import org.ixrevan.android.Fragments.payments.YandexKassaFragment;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PaymentsTest extends AppCase {
    /**
     * The user data must be loaded first, because this menu entry leads to a screen that differs
     * by user: the payment system list for anna-token, the add-funds screen for boris-token.
     */
    private void openBuy(String token) {
        start(token);
        waitFor(() -> activity.getUserData() != null);
        menu(6);
    }

    private void tap(int id) {
        view(id).performClick();
        // Idling the main looper runs what the click posted, such as a fragment change, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the payment page, plays its load, and returns what the screen declared in it. */
    private List<String> loadPage(String page) {
        WebView web = view(R.id.webview);
        // Replaying the load only means something once the WebView has actually been asked for
        // this server page.
        waitFor(() -> (MyApplication.SERVER_URL + page).equals(shadowOf(web).getLastLoadedUrl()));
        List<String> declared = new ArrayList<>();
        // Its loadUrl only records, so each javascript: URL the page client sends is captured
        // instead of run.
        WebView recorder = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                declared.add(url);
            }
        };
        shadowOf(web).getWebViewClient().onPageFinished(recorder, MyApplication.SERVER_URL + page);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, view(R.id.progressWrapper).getVisibility());
        return declared;
    }

    @Test
    public void paymentSystemsDeclareTheOrderInTheirPage() {
        openBuy("anna-token");
        assertEquals(SelectPaymentSystemFragment.class, shown().getClass());
        Object[][] systems = {{R.id.yandex_kassa, "VISA/MASTERCARD", "AC"}, {R.id.yandex_money, "Yandex Money", "PC"},
                {R.id.yandex_webmoney, "WEBMONEY", "WM"}};
        // Each opening asks for a new order, so the expected ids rise by one: 101, 102 and 103 for
        // the three Yandex systems, then 104 for Interkassa after the loop.
        int order = 101;
        for (Object[] system : systems) {
            tap((Integer) system[0]);
            assertEquals(YandexKassaFragment.class, shown().getClass());
            assertEquals(system[1], ((TextView) view(R.id.title)).getText().toString());
            assertEquals(Arrays.asList("javascript:var orderId = " + order++ + ";", "javascript:var userId = 1;",
                    "javascript:var email = \"anna@example.org\";", "javascript:var pt = \"" + system[2] + "\";"),
                    loadPage("/mobile/yandexkassa"));
            // Back plus an idle looper returns to the system list before the next tap.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SelectPaymentSystemFragment.class, shown().getClass());
        }

        tap(R.id.interkassa);
        assertEquals(InterkassaFragment.class, shown().getClass());
        // Interkassa is expected to get only the order id, with no user, email or pt.
        assertEquals(Arrays.asList("javascript:var orderId = " + order + ";"), loadPage("/mobile/interkassa"));
        tap(R.id.menu);
        assertEquals(SelectPaymentSystemFragment.class, shown().getClass());
    }

    @Test
    public void siteUserAddsFundsOnTheSite() {
        openBuy("boris-token");
        assertEquals(AddFundsFragment.class, shown().getClass());
        assertEquals("3", ((TextView) view(R.id.balance)).getText().toString());
        tap(R.id.openSite);
        // The link is expected to leave the app as an intent for another activity, not to load in
        // the WebView.
        assertEquals("https://app.example/pay", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void refusedOrderShowsServerMessage() throws Exception {
        openBuy("anna-token");
        // Changing the first seeded user's token in the server state leaves the app holding a
        // token that no longer matches, so the order request is refused.
        server.state().getJSONArray("users").getJSONObject(0).put("token", "renewed-token");
        tap(R.id.interkassa);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Вы не авторизованы. Войдите снова.", ShadowToast.getTextOfLatestToast());
        // about:blank shows the payment page was never loaded after the refusal.
        assertEquals("about:blank", shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void failedOrderSaysSo() {
        openBuy("anna-token");
        serverFails();
        for (int system : new int[]{R.id.interkassa, R.id.yandex_kassa}) {
            // Clearing the last toast keeps the wait from passing on the previous system's
            // message.
            ShadowToast.reset();
            tap(system);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Ошибка сети. Повторите позже.", ShadowToast.getTextOfLatestToast());
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
