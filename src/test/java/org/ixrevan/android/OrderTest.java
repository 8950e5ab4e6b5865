/*
 * Tests ordering a task. openAddTask opens menu row 1 and keeps the views of its first two pager
 * pages: fast, a page of shortcut buttons, and byLink, the form with link, type, count and price
 * fields that those shortcuts prefill. text reads byLink fields, tap clicks a view and idles the
 * main looper, and fill sets the link, count and price fields together. The tests cover shortcut
 * routing, the avatar lookup, sending and listing an order, server refusals and the limits on
 * count and price.
 */
package org.ixrevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OrderTest extends AppCase {
    private ViewPager pager;
    private View fast;
    private View byLink;

    private void openAddTask(String token) {
        start(token);
        waitFor(() -> activity.getUserData() != null);
        menu(1);
        pager = shown().getView().findViewById(R.id.viewpager);
        // Both pages' views are read at once, which relies on the pager having created the page
        // next to the current one.
        fast = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(0).getView();
        byLink = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(1).getView();
    }

    private String text(int id) {
        return ((TextView) byLink.findViewById(id)).getText().toString();
    }

    private void tap(View parent, int id) {
        parent.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fill(String link, String count, String price) {
        ((EditText) byLink.findViewById(R.id.link)).setText(link);
        ((EditText) byLink.findViewById(R.id.count)).setText(count);
        ((EditText) byLink.findViewById(R.id.price)).setText(price);
    }

    @Test
    public void fastButtonsOpenByLinkWithTheirType() {
        openAddTask("anna-token");
        Spinner type = byLink.findViewById(R.id.type);
        // Each pair holds a shortcut button and the type spinner position it must select.
        int[][] buttons = {{R.id.groups, 3}, {R.id.reposts, 1}, {R.id.commens, 4}, {R.id.likes, 0}};
        for (int[] button : buttons) {
            pager.setCurrentItem(0);
            tap(fast, button[0]);
            assertEquals(1, pager.getCurrentItem());
            assertEquals(button[1], type.getSelectedItemPosition());
        }
        // The last shortcut chose likes, which cost 1 each; type 3 costs 2.
        assertEquals("1", text(R.id.price));
        type.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", text(R.id.price));

        // The avatar shortcut looks up the user's photo: the link, type 0, the caption and its 15
        // likes appear once the info block shows.
        tap(fast, R.id.avatar);
        waitFor(() -> byLink.findViewById(R.id.task_info).getVisibility() == View.VISIBLE);
        assertEquals("http://vk.com/photo101_1", text(R.id.link));
        assertEquals(0, type.getSelectedItemPosition());
        assertEquals("Аватар Анны", text(R.id.task_text));
        assertEquals("15", text(R.id.task_likes));

        // The friends shortcut links the profile and selects type 2.
        tap(fast, R.id.friends);
        assertEquals("http://vk.com/id101", text(R.id.link));
        assertEquals(2, type.getSelectedItemPosition());
    }

    @Test
    public void avatarReplyThatIsNoJsonSaysSo() {
        openAddTask("anna-token");
        // When the server answers with a page that is not JSON, the avatar lookup fails with a
        // parse-error toast.
        serverSendsPage();
        tap(fast, R.id.avatar);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ошибка при обработке ответа от сервера!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendCreatesTaskThatMyOrdersLists() {
        openAddTask("anna-token");
        tap(fast, R.id.likes);
        fill("http://vk.com/wall-1_12", "10", "3");
        tap(byLink, R.id.send);
        waitFor(() -> byLink.findViewById(R.id.successMessage).getVisibility() == View.VISIBLE);
        // The cost is count times price: 10 times 3 takes 30, moving the balance from 100 to 70
        // and clearing the form.
        assertEquals("Задание добавлено, списано 30 баллов", text(R.id.successMessage));
        assertEquals("", text(R.id.link) + text(R.id.count) + text(R.id.price));
        assertEquals("70", ((TextView) shown().getView().findViewById(R.id.balance)).getText().toString());

        menu(4);
        waitFor(() -> screen().contains("http://vk.com/wall101_5"));
        // The new order comes first with 0 of 10 done, ahead of the existing one with 1 of 10.
        assertTrue(screen(), screen().contains("Мои заказы\n70\nhttp://vk.com/wall-1_12\n+3\n0 / 10\nhttp://vk.com/wall101_5\n+3\n1 / 10\n"));
    }

    @Test
    public void refusedOrderShowsServerMessageAndKeepsForm() {
        openAddTask("boris-token");
        tap(fast, R.id.likes);
        fill("http://vk.com/club1", "10", "2");
        // Moving focus from the link to the count field runs the link check, which rejects a club
        // link for a like task.
        byLink.findViewById(R.id.link).requestFocus();
        byLink.findViewById(R.id.count).requestFocus();
        waitFor(() -> byLink.findViewById(R.id.errorMessage).getVisibility() == View.VISIBLE);
        assertEquals("Ссылка не подходит для этого типа задания", text(R.id.errorMessage));

        fill("http://vk.com/wall-1_12", "10", "2");
        tap(byLink, R.id.send);
        waitFor(() -> text(R.id.errorMessage).startsWith("Недостаточно"));
        // 10 at 2 points each needs 20, more than boris-token has, so the server refuses while the
        // form keeps its values and its send button.
        assertEquals("Недостаточно баллов: нужно 20", text(R.id.errorMessage));
        assertEquals("http://vk.com/wall-1_12" + "10" + "2", text(R.id.link) + text(R.id.count) + text(R.id.price));
        assertEquals(View.VISIBLE, byLink.findViewById(R.id.send).getVisibility());
    }

    @Test
    public void countAndPriceRefuseNumbersOutOfBounds() {
        openAddTask("anna-token");
        // Each pair is the typed text and what the count field keeps: 1 to 999 are accepted, while
        // 0 and 1000 leave the field empty.
        String[][] cases = {{"0", ""}, {"1", "1"}, {"999", "999"}, {"1000", ""}};
        for (String[] c : cases) {
            fill("", c[0], "");
            assertEquals(c[1], text(R.id.count));
        }
        EditText price = byLink.findViewById(R.id.price);
        price.setText("5");
        // Appending passes the same filter: 52 is refused so 5 stays, while 51 is accepted.
        price.append("2");
        assertEquals("5", text(R.id.price));
        price.append("1");
        assertEquals("51", text(R.id.price));
    }
}
