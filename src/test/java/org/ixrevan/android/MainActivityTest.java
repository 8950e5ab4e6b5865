/*
 * Checks which root screen MainActivity shows: login without a token, otherwise the work screen
 * with its side menu and the home fragment.
 */
package org.ixrevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import org.ixrevan.android.Fragments.HomeFragment;
import org.ixrevan.android.Fragments.LoginFragment;
import org.ixrevan.android.Fragments.RootWorkFragment;
import org.junit.Test;

public class MainActivityTest extends AppCase {
    @Test
    public void withoutTokenShowsLogin() {
        start(null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG) instanceof LoginFragment);
        // The login screen carries the sign-in button.
        assertNotNull(view(R.id.vk_login_btn));
    }

    @Test
    public void withTokenShowsMenuAndChat() {
        start("anna-token");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("RootWorkFragment") instanceof RootWorkFragment);
        // Ten groups, from home at row 0 to exit at row 9.
        assertEquals(10, ((ExpandableListView) view(R.id.left_menu)).getExpandableListAdapter().getGroupCount());
        assertTrue(shown() instanceof HomeFragment);
    }
}
