package org.ixrevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.ixrevan.server.StubServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric against the stand-in server, which each test class starts on a
 * free port of this machine and names in the system property server.url before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected static StubServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 takes any free port; the system property port fixes it instead.
        server = StubServer.start(Integer.getInteger("port", 0), StubServer.SEED);
        System.setProperty("server.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetServer() throws Exception {
        // Clears what the previous test changed, such as state().put, so tests don't see each
        // other's data.
        server.reset();
    }

    @After
    public void closeApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Stops the app-wide request queue so requests still in flight don't deliver into the next
        // test.
        MyApplication.getInstance().getRequestQueue().stop();
    }

    /** Saves token as the VK sign-in would, then starts MainActivity as the launcher does. */
    protected MainActivity start(String token) {
        // commit() writes at once, so the token is stored before MainActivity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", token).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Idles the main looper, where replies arrive, until cond holds. */
    public static void waitFor(BooleanSupplier cond) {
        // Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first lets cond see replies already posted; the 10 ms sleep gives network
            // threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the screen");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Posts form fields to the stand-in as another client would, and returns its reply. */
    protected static JSONObject post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // fields alternate name and value, so an odd count throws. Only values are encoded:
        // "token","x","text","a b" gives token=x&text=a+b.
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/mobile/v2/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Points the app at a path the stand-in doesn't serve, so every call fails as with a server that is down. */
    protected static void serverFails() {
        // The trailing '?' turns whatever path the app appends into a query, so every call lands
        // on /down.
        MyApplication.SERVER_URL = server.url() + "/down?";
    }

    /** Points the app at the stand-in's payment page, so every call gets an HTML page instead of JSON. */
    protected static void serverSendsPage() {
        MyApplication.SERVER_URL = server.url() + "/mobile/interkassa?";
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_frame);
    }

    /** The text of every shown view below v, list rows included, one line each. */
    public static String screen(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // A hidden view adds nothing, and neither do its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        // Rows come from the adapter with no recycled view, so all of them are included, not only
        // the laid-out ones. An ExpandableListView is walked by its children instead.
        if (v instanceof AdapterView && !(v instanceof ExpandableListView)) {
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                collect(adapter.getView(i, null, (ViewGroup) v), out);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    protected String screen() {
        return screen(activity.getWindow().getDecorView());
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Opens the side menu from the shown screen and taps the item at flat position pos. */
    protected void menu(int pos) {
        shown().getView().findViewById(R.id.menu).performClick();
        ExpandableListView list = view(R.id.left_menu);
        // pos counts group and child rows as the list lays them out; idling lets the screen switch
        // happen.
        list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
