/*
 * Drives MainActivity's side menu and navigation. The indices passed to menu follow the menu's
 * visible rows: 0 to 2 are home, gaining and earning, and 3 is a group whose only child, at 4, is
 * the lottery. While that group is closed, rows 4 to 9 are orders, bonus, payment systems, fines,
 * support and exit. Opening the group shifts the later rows by one, and the next pick closes it
 * again. Other tests cover exit, the login screen's connection check, back navigation and start-up
 * through an intent extra.
 */
package org.ixrevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;

import org.ixrevan.android.Fragments.GetBonusFragment;
import org.ixrevan.android.Fragments.HomeFragment;
import org.ixrevan.android.Fragments.LoginFragment;
import org.ixrevan.android.Fragments.MyOrdersFragment;
import org.ixrevan.android.Fragments.SelectPaymentSystemFragment;
import org.ixrevan.android.Fragments.earn.VkEarnFragment;
import org.ixrevan.android.Fragments.fines.FinesFragment;
import org.ixrevan.android.Fragments.gain.VkGainFragment;
import org.ixrevan.android.Fragments.games.RandomFragment;
import org.ixrevan.android.Fragments.support.SupportCreateTicketFragment;
import org.ixrevan.android.Fragments.support.SupportListFragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends AppCase {
    private void startSignedIn() {
        start("anna-token");
        waitFor(() -> activity.getUserData() != null);
    }

    @Test
    public void menuButtonOpensAndClosesPanel() {
        startSignedIn();
        View menu = shown().getView().findViewById(R.id.menu);
        menu.performClick();
        assertEquals(View.VISIBLE, view(R.id.left_menu).getVisibility());
        menu.performClick();
        assertEquals(View.GONE, view(R.id.left_menu).getVisibility());
    }

    @Test
    public void eachItemOpensItsScreen() {
        startSignedIn();
        // The first three rows lead straight to screens, and each pick closes the panel.
        Class<?>[] screens = {HomeFragment.class, VkGainFragment.class, VkEarnFragment.class};
        for (int i = 0; i < screens.length; i++) {
            menu(i);
            assertEquals(screens[i], shown().getClass());
            assertEquals(View.GONE, view(R.id.left_menu).getVisibility());
        }
        menu(3);
        menu(4);
        assertEquals(RandomFragment.class, shown().getClass());
        // Picking the lottery child collapses its group, so the rows from 4 on are back in their
        // closed positions.
        assertFalse(((ExpandableListView) view(R.id.left_menu)).isGroupExpanded(3));
        Class<?>[] rest = {MyOrdersFragment.class, GetBonusFragment.class, SelectPaymentSystemFragment.class,
                FinesFragment.class, SupportListFragment.class};
        for (int i = 0; i < rest.length; i++) {
            // These are rows 4 to 8 with the group closed.
            menu(4 + i);
            assertEquals(rest[i], shown().getClass());
        }
    }

    @Test
    public void openingGroupClosesTheOpenOne() {
        startSignedIn();
        ExpandableListView list = view(R.id.left_menu);
        menu(3);
        assertTrue(list.isGroupExpanded(3));
        // With group 3 open, row 5 is the orders entry, and choosing it closes the group.
        menu(5);
        assertFalse(list.isGroupExpanded(3));
        assertEquals(MyOrdersFragment.class, shown().getClass());
    }

    @Test
    public void exitForgetsTokenAndNextStartShowsLogin() {
        startSignedIn();
        // Row 9 is exit.
        menu(9);
        assertTrue(activity.isFinishing());
        // Exit removes the stored token and the cached user data, so a fresh MainActivity falls
        // back to the login screen.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("token", null));
        assertNull(activity.getUserData());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG));
    }

    @Test
    public void loginLogoSpinsAndButtonChecksConnection() {
        start(null);
        view(R.id.login_logo).performClick();
        assertNotNull(view(R.id.login_logo).getAnimation());
        // With the default network available, the button raises no dialog.
        view(R.id.vk_login_btn).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the same tap warn that there is no internet
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        view(R.id.vk_login_btn).performClick();
        assertEquals("Проверьте соединение с интернет!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backGoesWhereTheScreenSays() {
        startSignedIn();
        menu(8);
        // The create button appears only once the support list has built its view.
        waitFor(() -> view(R.id.create) != null);
        view(R.id.create).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SupportCreateTicketFragment.class, shown().getClass());
        // Back from the ticket form returns to the support list instead of closing the app; back
        // from the list finishes the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SupportListFragment.class, shown().getClass());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bonusExtraOpensBonusScreen() {
        // The token is written straight into the default preferences because this test builds
        // MainActivity itself, with a fragment extra, instead of using start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", "anna-token").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fragment", "GetBonusFragment");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // controller and activity are the inherited fields the helpers read, so they must point at
        // this instance.
        activity = controller.get();
        assertEquals(GetBonusFragment.class, shown().getClass());

        menu(4);
        // After a recreate, the orders screen chosen later is still shown, so the start-up extra
        // does not override the restored state.
        activity = controller.recreate().get();
        assertEquals(MyOrdersFragment.class, shown().getClass());
    }
}
