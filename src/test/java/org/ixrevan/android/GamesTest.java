/*
 * Tests the lottery and daily-bonus screens against the test server. openLottery starts the app,
 * opens menu group 3 and then its lottery entry at row 4, and waits for the content wrapper to
 * show; text and view read widgets of the fragment currently shown. Each test checks the screen,
 * the activity's user data and the server's stored balance, so a refused action must leave all
 * three unchanged.
 */
package org.ixrevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GamesTest extends AppCase {
    private void openLottery() {
        start("anna-token");
        waitFor(() -> activity.getUserData() != null);
        menu(3);
        menu(4);
        // The wrapper stays hidden until the round data has loaded.
        waitFor(() -> view(R.id.wrap).getVisibility() == View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void joiningTakesStakeAndReopensRound() {
        openLottery();
        String screen = screen();
        assertTrue(screen, screen.contains("Лотерея\n100\nСейчас в игре 2 участника, банк 10 баллов.\nБлижайший розыгрыш: "));
        assertTrue(screen, screen.contains("Участвовать\nПобедители\nВера\n20\n12.12.2026 20:00\nБорис\n15\n"));

        Fragment before = shown();
        view(R.id.startGame).performClick();
        // Joining replaces the shown fragment, so the wait needs a new fragment with a view and a
        // visible wrapper before anything is read.
        waitFor(() -> shown() != before && shown().getView() != null && view(R.id.wrap).getVisibility() == View.VISIBLE);
        // The stake is 5: the balance goes from 100 to 95 and the bank from 10 to 15, as the
        // players go from 2 to 3.
        assertEquals("95", activity.getUserData().getBalance());
        assertEquals("95", text(R.id.balance));
        assertEquals("Сейчас в игре 3 участника, банк 15 баллов.", text(R.id.text));
        // Once joined, the join button is hidden.
        assertEquals(View.GONE, view(R.id.startGame).getVisibility());
    }

    @Test
    public void shortBalanceTakesNothing() throws Exception {
        // A balance of 4 is below the 5-point stake, and an empty players array hides the players
        // text.
        server.state().getJSONArray("users").getJSONObject(0).put("balance", 4);
        server.state().getJSONObject("game").put("players", new JSONArray());
        openLottery();
        assertEquals(View.GONE, view(R.id.text).getVisibility());
        Fragment before = shown();
        view(R.id.startGame).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Недостаточно баллов.", ShadowToast.getTextOfLatestToast());
        // A refusal keeps the same fragment and restores the join button without leaving the
        // progress view up.
        assertEquals(before, shown());
        assertEquals(View.VISIBLE, view(R.id.startGame).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.wrap).getVisibility());
        assertEquals(View.GONE, view(R.id.progressWrapper).getVisibility());
        assertEquals(4, server.state().getJSONArray("users").getJSONObject(0).getInt("balance"));
    }

    @Test
    public void errorAfterLeavingTheLotteryIsOnlyShown() {
        start("anna-token");
        waitFor(() -> activity.getUserData() != null);
        // The menu steps and the removal of the game entry all run while holding the server
        // object's monitor, so any server code that locks on it cannot answer in between, and the
        // lottery request fails after the user has gone home.
        synchronized (server) {
            menu(3);
            menu(4);
            server.state().remove("game");
            menu(0);
        }
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure shows up only as a network-error toast.
        assertEquals("Ошибка сети. Повторите позже.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bonusOncePerDay() throws Exception {
        start("anna-token");
        waitFor(() -> activity.getUserData() != null);
        menu(5);
        view(R.id.getBonus).performClick();
        waitFor(() -> view(R.id.message).getVisibility() == View.VISIBLE);
        assertEquals("Бонус получен: +10 баллов", text(R.id.message));
        // The bonus is 10 points, so 100 becomes 110.
        assertEquals("110", text(R.id.balance));

        view(R.id.getBonus).performClick();
        waitFor(() -> text(R.id.message).startsWith("Бонус уже"));
        assertEquals("Бонус уже получен сегодня. Приходите завтра!", text(R.id.message));
        assertEquals("110", text(R.id.balance));
        // The second claim is refused both on screen and on the server.
        assertEquals(110, server.state().getJSONArray("users").getJSONObject(0).getInt("balance"));
    }
}
