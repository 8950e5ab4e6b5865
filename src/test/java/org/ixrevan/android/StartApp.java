package org.ixrevan.android;

import org.ixrevan.android.Fragments.HomeFragment;
import org.junit.Test;

/**
 * Starts the app: the stand-in server on this machine (port from -Dport, else a free one) and
 * MainActivity signed in as a seeded user (-Dtoken, else anna-token), then prints the first screen.
 * Run with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppCase {
    @Test
    public void start() {
        start(System.getProperty("token", "anna-token"));
        // Waits for the home chat list and the user data so the printed screen is complete.
        waitFor(() -> shown() instanceof HomeFragment && view(R.id.chatListView).getVisibility() == android.view.View.VISIBLE
                && activity.getUserData() != null);
        System.out.println("Stand-in server: " + server.url() + "\n--- screen ---\n" + screen());
    }
}
