/*
 * Robolectric tests of the chat screen that MainActivity shows: each test starts the app with a
 * token, idles the main looper until replies land, then checks the screen text, the chat adapter's
 * count, toasts, dialogs or started intents. Some tests post to the server as another client, so
 * new messages can only appear through the app's next poll. Others swap MyApplication.SERVER_URL
 * so requests fail or get a page instead of JSON. AppCase resets the server's state before every
 * test.
 */
package org.ixrevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppCase {
    private ListView chat() {
        return view(R.id.chatListView);
    }

    private void startChat(String token) {
        start(token);
        // Waits until the list is visible and the balance holds more than one character, so both
        // the messages and the balance have arrived before a test looks.
        waitFor(() -> chat().getVisibility() == View.VISIBLE && ((TextView) view(R.id.balance)).getText().length() > 1);
    }

    @Test
    public void showsMessagesAndBalance() {
        startChat("anna-token");
        String screen = screen();
        // screen() joins texts with newlines, so this checks that author, date and text sit next
        // to each other in that order within one row.
        assertTrue(screen, screen.contains("Борис\n12.12.2026 18:00\nВсем привет!"));
        assertEquals("100", ((TextView) view(R.id.balance)).getText().toString());
    }

    @Test
    public void anotherUsersMessageArrivesWithNextPoll() throws Exception {
        startChat("anna-token");
        post("misc/send_chat", "token", "vera-token", "text", "Привет от Веры");
        // The three seeded messages plus the one posted with another token make 4; the count rises
        // only when a poll fetches it.
        waitFor(() -> chat().getAdapter().getCount() == 4);
        assertTrue(screen().contains("Привет от Веры"));
    }

    @Test
    public void sendStoresAndShowsMessage() throws Exception {
        startChat("anna-token");
        EditText message = view(R.id.message);
        // The spaces around the text test sending padded input; afterwards the field must be
        // empty.
        message.setText("  Новое сообщение ");
        view(R.id.send).performClick();
        waitFor(() -> chat().getAdapter().getCount() == 4);
        assertEquals("", message.getText().toString());
        assertTrue(screen().contains("Анна"));
        // Asking with last_id "3" returns only messages after the seeded three, so this shows the
        // new message reached the server.
        assertTrue(post("misc/list_chat", "token", "vera-token", "last_id", "3").toString().contains("Новое сообщение"));
    }

    @Test
    public void sendThatFailsKeepsTheTextAndSaysSo() {
        startChat("anna-token");
        EditText message = view(R.id.message);
        // With every call failing, a toast reports the error and the typed text stays in the field
        // for another try.
        serverFails();
        message.setText("Не дошло");
        view(R.id.send).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ошибка сети. Повторите позже.", ShadowToast.getTextOfLatestToast());
        assertEquals("Не дошло", message.getText().toString());

        serverSendsPage();
        // Clearing the last toast makes the next wait see only the toast for the unparsable page,
        // not the earlier one.
        ShadowToast.reset();
        view(R.id.send).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ошибка при обработке ответа от сервера!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyChatKeepsPolling() throws Exception {
        // An empty chat makes the first poll return nothing; a message posted afterwards must
        // still show, so an empty reply does not stop polling.
        server.state().put("chat", new JSONArray());
        startChat("anna-token");
        post("misc/send_chat", "token", "vera-token", "text", "Первое сообщение");
        waitFor(() -> chat().getAdapter().getCount() == 1);
    }

    @Test
    public void failedPollIsRetried() throws Exception {
        startChat("anna-token");
        serverFails();
        // Polls run against the failing address during the sleep; after SERVER_URL is restored a
        // later poll must still pick up the new message.
        Thread.sleep(3500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MyApplication.SERVER_URL = server.url();
        post("misc/send_chat", "token", "vera-token", "text", "Привет от Веры");
        waitFor(() -> chat().getAdapter().getCount() == 4);
    }

    @Test
    public void pollReplyAfterPauseAndResumeStartsNoSecondChain() throws Exception {
        // Start, pause and resume and a short sleep all run while the test holds the server
        // object's lock.
        synchronized (server) {
            start("anna-token");
            controller.pause().resume();
            Thread.sleep(300);
        }
        waitFor(() -> chat().getAdapter() != null);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the extra resume the list must hold only the three seeded rows, not a second copy.
        assertEquals(3, chat().getAdapter().getCount());
    }

    @Test
    public void shortMessageIsNotSent() throws Exception {
        startChat("anna-token");
        EditText message = view(R.id.message);
        message.setText(" a ");
        view(R.id.send).performClick();
        // The sleep and idle give a send time to run; the text remaining and the server having no
        // new message show " a " was not sent.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(" a ", message.getText().toString());
        assertEquals(0, post("misc/list_chat", "token", "vera-token", "last_id", "3").getJSONArray("data").length());
    }

    @Test
    public void tapOnMessagePutsNameIntoField() {
        startChat("anna-token");
        // Tapping the second row puts that row's author into the field, followed by a comma and a
        // space.
        chat().performItemClick(null, 1, 1);
        assertEquals("Вера, ", ((EditText) view(R.id.message)).getText().toString());
    }

    @Test
    public void goDownSelectsLastRow() {
        startChat("anna-token");
        chat().setSelection(0);
        // The test does not scroll, so it makes the button visible by hand; a click must hide it
        // and select index 2, the last of three rows.
        view(R.id.down).setVisibility(View.VISIBLE);
        view(R.id.down).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.down).getVisibility());
        assertEquals(2, chat().getSelectedItemPosition());
    }

    @Test
    public void balanceOpensHistory() {
        startChat("vera-token");
        view(R.id.balance).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BalanceHistoryActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started activities, so the test builds the history screen from
        // the captured intent itself.
        BalanceHistoryActivity history = Robolectric.buildActivity(BalanceHistoryActivity.class, intent).setup().get();
        waitFor(() -> ((ListView) history.findViewById(R.id.history)).getAdapter() != null);
        String screen = screen(history.getWindow().getDecorView());
        assertTrue(screen, screen.contains("40\n02.12.2026 12:00\n+3\nВыполнение задания #7\n01.12.2026 10:00\n+37\nНачальный баланс"));
    }

    @Test
    public void historyErrorShowsServerMessage() throws Exception {
        startChat("vera-token");
        // Changing the token of the user at index 2 leaves the token in use unknown to the server,
        // so the history request gets the not-signed-in message, which appears as a toast.
        server.state().getJSONArray("users").getJSONObject(2).put("token", "renewed-token");
        view(R.id.balance).performClick();
        controller.pause();
        Robolectric.buildActivity(BalanceHistoryActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Вы не авторизованы. Войдите снова.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void olderVersionOffersUpdate() throws Exception {
        // The server reports version "1.2", which the app answers with an update dialog; its
        // positive button opens the store page for this package through a market URI.
        server.state().put("version", "1.2");
        startChat("anna-token");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Есть более свежая версия приложения! Обновимся?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("market://details?id=org.ixrevan.android", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void currentVersionShowsNoDialog() throws Exception {
        startChat("anna-token");
        // With the server's default version no dialog may appear, even after the replies have been
        // handled.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unknownTokenShowsServerMessage() {
        start("lost-token");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Вы не авторизованы. Войдите снова.", ShadowToast.getTextOfLatestToast());
        // For a token the server doesn't know, the toast shows the server's message and the chat
        // list never becomes visible.
        assertFalse(chat().getVisibility() == View.VISIBLE);
    }
}
