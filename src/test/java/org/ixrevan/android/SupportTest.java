/*
 * Drives the support screens under Robolectric as the seeded anna-token user: listing tickets,
 * opening one, creating one and replying. openForm and openTicket both start from openSupport. The
 * tests read the server's state to check what was stored, or change it so that a request is
 * refused.
 */
package org.ixrevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.ixrevan.android.Fragments.support.SupportCreateTicketFragment;
import org.ixrevan.android.Fragments.support.SupportListFragment;
import org.ixrevan.android.Fragments.support.SupportShowTicketFragment;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SupportTest extends AppCase {
    /**
     * Looked up on each call because the ticket list and the opened thread both use this id, and
     * the view changes with the shown fragment.
     */
    private ListView list() {
        return view(R.id.supportListView);
    }

    private void openSupport() {
        start("anna-token");
        waitFor(() -> activity.getUserData() != null);
        menu(8);
        // The list may not exist yet right after the menu tap, so null is checked before
        // visibility.
        waitFor(() -> list() != null && list().getVisibility() == View.VISIBLE);
    }

    private void openTicket() {
        openSupport();
        list().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The thread screen shows its messages in a list with the same id, so this waits for the
        // thread to load.
        waitFor(() -> list() != null && list().getVisibility() == View.VISIBLE);
    }

    private void openForm(String theme, String message) {
        openSupport();
        // The same create id serves both as the list's button that opens the form and as the
        // form's send button, as createdTicketShowsInList shows.
        view(R.id.create).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SupportCreateTicketFragment.class, shown().getClass());
        ((EditText) view(R.id.theme)).setText(theme);
        ((EditText) view(R.id.message)).setText(message);
    }

    /**
     * Reads the message of the most recent alert dialog, which is where these tests expect the
     * app's errors to appear.
     */
    private String popup() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void listsTicketsAndOpensOne() {
        openSupport();
        assertTrue(screen(), screen().contains("Новое обращение\nНе пришли баллы\n10.12.2026 09:00\n"));
        list().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SupportShowTicketFragment.class, shown().getClass());
        waitFor(() -> list().getVisibility() == View.VISIBLE);
        assertTrue(screen(), screen().contains("Не пришли баллы\nАнна\n10.12.2026 09:00\nНе пришли баллы за задание\n"
                + "Поддержка\n10.12.2026 11:30\nПроверили, баллы начислены.\n"));
    }

    @Test
    public void createdTicketShowsInList() throws Exception {
        openForm("Вывод баллов", "Когда придёт платёж?");
        ((Spinner) view(R.id.type)).setSelection(2);
        view(R.id.create).performClick();
        waitFor(() -> shown() instanceof SupportListFragment && list() != null && list().getAdapter() != null);
        assertTrue(screen(), screen().contains("Новое обращение\nВывод баллов\n"));
        // Index 1 is the ticket just created, placed after the single ticket the support list held
        // before.
        assertEquals(3, server.state().getJSONArray("support").getJSONObject(1).getInt("category"));
    }

    @Test
    public void refusedTicketKeepsTheForm() throws Exception {
        openForm("Вывод баллов", "Когда придёт платёж?");
        server.state().getJSONArray("users").getJSONObject(0).put("token", "renewed-token");
        view(R.id.create).performClick();
        // The refusal comes back as an alert, after which the form is expected to keep its screen,
        // its button and the typed text.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Вы не авторизованы. Войдите снова.", popup());
        assertEquals(SupportCreateTicketFragment.class, shown().getClass());
        assertEquals(View.VISIBLE, view(R.id.create).getVisibility());
        assertEquals("Когда придёт платёж?", ((EditText) view(R.id.message)).getText().toString());
    }

    @Test
    public void shortThemeOrMessageIsNotSent() throws Exception {
        openForm("abc", "Длинное сообщение");
        view(R.id.create).performClick();
        // Asserted right after the click with no wait or idle, so this popup is expected at once,
        // from the form's own check.
        assertEquals("Ошибка. Все поля заполнены?", popup());
        ((EditText) view(R.id.theme)).setText("abcd");
        ((EditText) view(R.id.message)).setText("12345");
        view(R.id.create).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SupportCreateTicketFragment.class, shown().getClass());
        // A four-letter theme with a five-character message is still not sent: the form stays open
        // and the server holds a single ticket.
        assertEquals(1, server.state().getJSONArray("support").length());
    }

    @Test
    public void replyShowsInThread() {
        openTicket();
        ((EditText) view(R.id.message)).setText("  Спасибо!  ");
        view(R.id.send).performClick();
        // The two seeded messages plus the reply make three rows.
        waitFor(() -> list().getAdapter().getCount() == 3);
        assertTrue(screen().contains("Анна"));
        assertTrue(screen().contains("Спасибо!"));
        assertEquals("", ((EditText) view(R.id.message)).getText().toString());
    }

    @Test
    public void refusedReplyKeepsTheText() throws Exception {
        openTicket();
        ((EditText) view(R.id.message)).setText("Спасибо!");
        server.state().getJSONArray("users").getJSONObject(0).put("token", "renewed-token");
        view(R.id.send).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Вы не авторизованы. Войдите снова.", popup());
        assertEquals("Спасибо!", ((EditText) view(R.id.message)).getText().toString());
        // After the refusal the text stays and send is enabled, so the reply can be sent again.
        assertTrue(view(R.id.send).isEnabled());
    }

    @Test
    public void shortReplyIsNotSent() throws Exception {
        openTicket();
        ((EditText) view(R.id.message)).setText("  12345  ");
        view(R.id.send).performClick();
        // Even trimmed to "12345", the reply gets this length popup, and the thread keeps its two
        // seeded messages.
        assertEquals("Ошибка. Сообщение не менее 5 и не более 2000 символов", popup());
        assertEquals(2, server.state().getJSONArray("support").getJSONObject(0).getJSONArray("messages").length());
    }
}
