/*
 * Tests the fines screen, a three-tab pager of fines received, fines issued and done tasks that
 * can still be fined, against the test server. openFines starts the app with a token, waits for
 * the user data and opens menu row 7. tab waits until a page has a list adapter or its empty-state
 * text, and swipe forces a refresh and waits for the spinner to stop. Balances are read straight
 * from the server's users array, where index 0 gets points back and index 2 loses them.
 */
package org.ixrevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FinesTest extends AppCase {
    private ViewPager pager;

    private void openFines(String token) {
        start(token);
        waitFor(() -> activity.getUserData() != null);
        menu(7);
        pager = shown().getView().findViewById(R.id.viewpager);
    }

    /** The tab's view once its list or its empty-state text shows. */
    private View tab(int i) {
        pager.setCurrentItem(i);
        shadowOf(Looper.getMainLooper()).idle();
        View page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(i).getView();
        // A tab counts as ready once its list has an adapter or its message shows, and either
        // outcome ends the wait.
        waitFor(() -> ((ListView) page.findViewById(R.id.listview)).getAdapter() != null
                || page.findViewById(R.id.message).getVisibility() == View.VISIBLE);
        return page;
    }

    private static JSONArray users() throws Exception {
        return server.state().getJSONArray("users");
    }

    @Test
    public void finingAPerformerMovesTheRewardBack() throws Exception {
        openFines("anna-token");
        assertEquals("Мне выписали\nЯ выписал\nВыписать\n", screen(shown().getView().findViewById(R.id.viewpagertab)));
        assertEquals("Поздравляем!\nУ вас нет штрафов.\n", screen(tab(0)));
        assertEquals("Вы еще не выписали ни одного штрафа.\n", screen(tab(1)));
        View writeOut = tab(2);
        assertEquals("http://vk.com/wall101_5\nlike\n", screen(writeOut));

        ((ListView) writeOut.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Выписано штрафов: 1", ShadowToast.getTextOfLatestToast());
        // One fine of 3 moves the reward back: the third user drops to 37 and the first rises to
        // 103.
        assertEquals(37, users().getJSONObject(2).getInt("balance"));
        assertEquals(103, users().getJSONObject(0).getInt("balance"));

        // Leaving and reopening the screen rebuilds the fines fragment, so the pager must be
        // fetched again before tab reads its pages.
        menu(0);
        menu(7);
        pager = shown().getView().findViewById(R.id.viewpager);
        assertTrue(screen(tab(1)).startsWith("http://vk.com/wall101_5\n3\n"));
    }

    @Test
    public void finedPerformerSeesTheFineAndOpensItsTask() throws Exception {
        // The fine is issued on the server before sign-in, so vera-token's user data already shows
        // the lowered balance of 37.
        post("fines/fine", "token", "anna-token", "type", "like", "task_id", "7");
        openFines("vera-token");
        assertEquals("37", activity.getUserData().getBalance());
        View me = tab(0);
        assertTrue(screen(me).startsWith("http://vk.com/wall101_5\n3\n"));
        ((ListView) me.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        // Tapping a received fine opens its task link.
        assertEquals("http://vk.com/wall101_5", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fineIsIssuedOnce() throws Exception {
        post("fines/fine", "token", "anna-token", "type", "like", "task_id", "7");
        openFines("anna-token");
        View writeOut = tab(2);
        ((ListView) writeOut.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A fine already issued for the same task counts as zero new fines and leaves the balance
        // at 37.
        assertEquals("Выписано штрафов: 0", ShadowToast.getTextOfLatestToast());
        assertEquals(37, users().getJSONObject(2).getInt("balance"));
    }

    /** Swipes the shown tab and waits until its spinner stops. */
    private void swipe(int i) {
        SwipeRefreshLayout refresh = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(i).getView().findViewById(R.id.refresh);
        // Turning the spinner on first, then calling onRefresh on the page fragment, which is the
        // swipe listener, lets the wait show that the fragment turns the spinner off itself.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(i)).onRefresh();
        waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void emptyWriteOutTabShowsWhatARefreshBrings() throws Exception {
        openFines("vera-token");
        View writeOut = tab(2);
        // Adding an entry to the second task's done array makes that task finable, so the refresh
        // brings the repost task into the tab that had been empty.
        server.state().getJSONArray("tasks").getJSONObject(1).getJSONArray("done").put(1);
        swipe(2);
        assertEquals("http://vk.com/wall-1_11\nrepost\n", screen(writeOut));
    }

    @Test
    public void failedRefreshStopsTheSpinner() {
        openFines("anna-token");
        for (int i = 0; i < 3; i++) {
            // Each tab loads while the server still works, so only the swipe meets the failure;
            // restoring SERVER_URL afterwards readies the next tab's load.
            tab(i);
            serverFails();
            swipe(i);
            MyApplication.SERVER_URL = server.url();
        }
    }

    @Test
    public void userWithoutDoneTasksHasNothingToFine() {
        openFines("boris-token");
        assertEquals("Нет заданий для выписки штрафов.\n", screen(tab(2)));
    }
}
