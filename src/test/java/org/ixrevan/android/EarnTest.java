/*
 * Tests the earning screen against the test server. openEarn starts the app with a token, waits
 * for the user data and opens menu row 2. tab waits for a task-type page to settle, openTask
 * replays the intent a list click queues into its own VkLikeActivity, and check presses that
 * activity's check button. The tests compare three things: the list adapters, the shared
 * MyApplication.vkTasks cache for each TaskTypes key, and the balance in both the activity's user
 * data and the server state. They cover paying a reward, refetching an emptied type, reload and
 * swipe after empty or failed loads, and refused repeat checks.
 */
package org.ixrevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.ixrevan.android.commons.TaskTypes;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EarnTest extends AppCase {
    private ViewPager pager;

    private void openEarn(String token) {
        openEarn(token, false);
    }

    /**
     * With failing set, the server breaks only after the user data has arrived, so sign-in works
     * and only the earning screen's task fetches fail.
     */
    private void openEarn(String token, boolean failing) {
        start(token);
        waitFor(() -> activity.getUserData() != null);
        if (failing) {
            serverFails();
        }
        menu(2);
        pager = shown().getView().findViewById(R.id.viewpager);
    }

    /** The tab's list once the tab has shown its tasks or its reload prompt. */
    private ListView tab(int i) {
        pager.setCurrentItem(i);
        // Idling the main looper lets the pager attach the selected page before its views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(i);
        // The wait ends on either outcome, so callers must assert for themselves whether the list
        // or the reload prompt showed.
        waitFor(() -> page.getView().findViewById(R.id.loading).getVisibility() == View.GONE
                || page.getView().findViewById(R.id.reload).getVisibility() == View.VISIBLE);
        return page.getView().findViewById(R.id.listview);
    }

    private VkLikeActivity openTask(ListView list, int position) {
        list.performItemClick(null, position, position);
        // The click does not show the task screen itself; the intent it queued on the main
        // activity is replayed into a VkLikeActivity built here. Each call takes one queued
        // intent, so two clicks give two separate activities for the same task.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(VkLikeActivity.class, intent).setup().get();
    }

    private void check(VkLikeActivity like) {
        like.findViewById(R.id.check).performClick();
        // A successful check finishes the task activity, while a refused one leaves it open and
        // shows a toast; the wait accepts both.
        waitFor(() -> like.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
    }

    private void returnToApp() {
        // The tests below only see the lists shrink or refill after this pause and resume cycle.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doingATaskPaysItsReward() {
        openEarn("anna-token");
        // There are five task-type tabs: index 0 holds likes and index 4 comments.
        assertEquals(5, pager.getAdapter().getCount());
        ListView likes = tab(0);
        assertEquals(2, likes.getAdapter().getCount());
        assertEquals(2, MyApplication.vkTasks.get(TaskTypes.LIKES).size());

        VkLikeActivity like = openTask(likes, 0);
        assertEquals("LIKES", like.getIntent().getStringExtra("taskType"));
        // The task screen opens with its title, the balance 100, the task link and its reward of
        // +2.
        assertTrue(screen(like.getWindow().getDecorView()).startsWith("Задание\n100\nhttp://vk.com/wall-1_10\n+2\n"));
        like.findViewById(R.id.open).performClick();
        assertEquals("http://vk.com/wall-1_10", shadowOf(like).getNextStartedActivity().getDataString());

        check(like);
        assertEquals(Activity.RESULT_OK, shadowOf(like).getResultCode());
        // The reward is credited at once: 100 plus 2 gives 102 in the user data, before the main
        // screen resumes.
        assertEquals("102", activity.getUserData().getBalance());
        returnToApp();
        // After the resume the done task drops out, so two likes become one.
        assertEquals(1, likes.getAdapter().getCount());
        assertEquals("102", ((TextView) shown().getView().findViewById(R.id.balance)).getText().toString());
    }

    @Test
    public void lastTaskDoneFetchesTheTypeAgain() throws Exception {
        openEarn("anna-token");
        ListView comments = tab(4);
        assertEquals(1, comments.getAdapter().getCount());
        check(openTask(comments, 0));
        // Checking the only comment task empties its cache entry, and the task added on the server
        // afterwards is picked up on resume with no manual reload.
        assertTrue(MyApplication.vkTasks.get(TaskTypes.COMMENTS).isEmpty());
        post("tasks/add", "token", "vera-token", "type", "comment", "reward", "1", "all_count", "2", "object", "http://vk.com/wall-1_12");
        returnToApp();
        waitFor(() -> MyApplication.vkTasks.get(TaskTypes.COMMENTS).size() == 1);
    }

    @Test
    public void emptyTypeShowsReloadWhichFetchesOnTapAndSwipe() throws Exception {
        openEarn("boris-token");
        ListView comments = tab(4);
        Fragment page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(4);
        View reload = page.getView().findViewById(R.id.reload);
        assertEquals(View.VISIBLE, reload.getVisibility());
        // boris-token gets no comment tasks, so the reload prompt takes the list's place.
        assertEquals(View.GONE, comments.getVisibility());

        post("tasks/add", "token", "vera-token", "type", "comment", "reward", "1", "all_count", "2", "object", "http://vk.com/wall-1_11");
        reload.performClick();
        waitFor(() -> comments.getVisibility() == View.VISIBLE && comments.getAdapter().getCount() == 1);
        assertEquals(View.GONE, reload.getVisibility());

        // The page fragment is itself the swipe listener, so calling its onRefresh runs the fetch
        // a swipe would and brings the second task in.
        post("tasks/add", "token", "vera-token", "type", "comment", "reward", "1", "all_count", "2", "object", "http://vk.com/wall-1_10");
        ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
        waitFor(() -> comments.getAdapter().getCount() == 2);
    }

    @Test
    public void failedLoadOffersReloadAndStopsTheSpinner() {
        openEarn("anna-token", true);
        ListView likes = tab(0);
        Fragment page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(0);
        View reload = page.getView().findViewById(R.id.reload);
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(View.GONE, page.getView().findViewById(R.id.loading).getVisibility());

        SwipeRefreshLayout refresh = page.getView().findViewById(R.id.refresh);
        // Turning the spinner on first lets the wait below show that a failed refresh turns it off
        // again.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
        waitFor(() -> !refresh.isRefreshing());

        // Pointing SERVER_URL back at the test server lets the next reload succeed.
        MyApplication.SERVER_URL = server.url();
        reload.performClick();
        waitFor(() -> likes.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, reload.getVisibility());
    }

    @Test
    public void taskDoneTwiceOrGoneShowsErrorAndPaysNothing() throws Exception {
        openEarn("anna-token");
        ListView likes = tab(0);
        VkLikeActivity first = openTask(likes, 0);
        // Both activities are opened before either one checks, so only the server can refuse the
        // second check.
        VkLikeActivity second = openTask(likes, 0);
        check(first);
        check(second);
        assertEquals("Вы уже выполнили это задание", ShadowToast.getTextOfLatestToast());
        assertFalse(second.isFinishing());

        // With this task entry deleted from the server state, the next check at the same list
        // position meets a missing task.
        server.state().getJSONArray("tasks").remove(5);
        ShadowToast.reset();
        check(openTask(likes, 0));
        assertEquals("Задание не найдено", ShadowToast.getTextOfLatestToast());
        // Only the first check paid out, so the first user's balance stays at 102.
        assertEquals(102, server.state().getJSONArray("users").getJSONObject(0).getInt("balance"));
    }
}
