/*
 * Checks sign-in from MainAccountActivity and the start-up path for a stored user. signIn fills
 * and submits the form, latestMessage reads the alert that a failed attempt raises, and serverLog
 * reads the request log so tests can confirm the password never appeared in a URL. The tests cover
 * each account type's home screen, a wrong password, a stopped server, empty fields, stored users
 * the server accepts or refuses, and logout. The last test checks that repeated topic refreshes
 * don't keep adding threads.
 */
package com.telnezo.peele;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    private static MainAccountActivity signIn(String email, String password) throws Exception {
        // Each call builds a fresh screen, so repeated calls in one test share no field text or
        // errors.
        MainAccountActivity screen = Robolectric.buildActivity(MainAccountActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.signIn).performClick();
        return screen;
    }

    private static String latestMessage() throws Exception {
        // Only an AlertDialog is waited for, since the android.R.id.message view read next belongs
        // to it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** What the server stand-in logged: one line per request, with its URL. */
    static String serverLog() throws Exception {
        // The path is relative to the working directory, so these checks hold only when tests run
        // from the project root.
        return new String(Files.readAllBytes(Paths.get("target/server.log")), "UTF-8");
    }

    @Test
    public void firstStartOpensSignIn() throws Exception {
        assertTrue(startApp() instanceof MainAccountActivity);
    }

    @Test
    public void signInOpensTheHomeOfEachAccountType() throws Exception {
        // Each row pairs an email with the simple class name of the home screen that must follow
        // MainActivity.
        String[][] accounts = {{"peer@peele.test", "Peer"}, {"patient@peele.test", "Victim"},
                {"doctor@peele.test", "Doctor"}, {"admin@peele.test", "Admin"}};
        for (String[] account : accounts) {
            signIn(account[0], "secret");
            Activity main = nextActivity();
            assertTrue(main instanceof MainActivity);
            // MainActivity starts first and then starts the account's home, so two started
            // activities are consumed per account.
            assertEquals(account[1], nextActivity().getClass().getSimpleName());
            assertEquals(account[0], database().getUserEmail());
        }
        // The log holds request URLs, so this shows that none of the four sign-ins put the
        // password into one.
        assertFalse("the password went into a URL", serverLog().contains("secret"));
    }

    @Test
    public void wrongPasswordOrNoServerStaysWithAMessage() throws Exception {
        signIn("peer@peele.test", "wrong");
        assertTrue(latestMessage().contains("Wrong email or password"));
        // A refused sign-in must start no screen and store no user.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(database().checkUser());

        stopServer();
        // Clearing the earlier alert keeps latestMessage from reading the wrong-password message
        // again; the server is started again afterwards for the tests that follow.
        ShadowDialog.reset();
        signIn("peer@peele.test", "secret");
        assertTrue(latestMessage().contains("internet connection"));
        startServer();
    }

    @Test
    public void emptyFieldIsRefused() throws Exception {
        MainAccountActivity screen = signIn("", "secret");
        assertEquals("Enter your email", ((EditText) screen.findViewById(R.id.email)).getError().toString());
        screen = signIn("peer@peele.test", "");
        assertEquals("Enter your password", ((EditText) screen.findViewById(R.id.password)).getError().toString());
        // Empty fields are refused on the field itself, and no dialog is raised.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storedUserGoesStraightHome() throws Exception {
        storeUser("patient@peele.test", "secret", "Patient", "Patient", "");
        assertTrue(startApp() instanceof Victim);
        // Even when going straight home, the start-up check with the server must keep the password
        // out of URLs.
        assertFalse("the password went into a URL", serverLog().contains("secret"));
    }

    @Test
    public void storedUserThatTheServerRefusesIsSignedOut() throws Exception {
        // The stored password no longer matches, so start-up must fall back to sign-in and clear
        // the stored user.
        storeUser("peer@peele.test", "old password", "Peer", "peer", "");
        assertTrue(startApp() instanceof MainAccountActivity);
        assertFalse(database().checkUser());
    }

    @Test
    public void logoutClearsTheStoredUser() throws Exception {
        storeUser("peer@peele.test", "secret", "Peer", "peer", "");
        Peer peer = (Peer) startApp();
        SecurityManager keep = System.getSecurityManager();
        // Logout ends the process with System.exit; this manager turns that exit into an exception
        // carrying the status and allows every other permission, so the test keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            peer.onNavigationItemSelected(new RoboMenuItem(R.id.logout));
        } catch (SecurityException exited) {
            // Exit status 0 is expected; if no exit happens, the catch is skipped and only the
            // stored-user check below applies.
            assertEquals("exit 0", exited.getMessage());
        } finally {
            // The previous manager is restored even when the assertion fails, so later tests run
            // under the usual one.
            System.setSecurityManager(keep);
        }
        assertFalse(database().checkUser());
    }

    @Test
    public void patientTopicListsItsQuestions() throws Exception {
        storeUser("patient@peele.test", "secret", "Patient", "Patient", "");
        startApp().findViewById(R.id.vstd).performClick();
        final FrequenyQnsPatients topic = (FrequenyQnsPatients) nextActivity();
        assertEquals("STDs.", topic.getTitle());
        final ListView list = (ListView) topic.findViewById(R.id.pqnlist);
        waitFor(() -> list.getAdapter() != null);
        int count = list.getAdapter().getCount();
        assertTrue(count > 0);

        int threads = Thread.activeCount();
        for (int i = 0; i < 3; i++) {
            // Clearing the adapter first means the wait can only pass once the refresh sets a new
            // one.
            list.setAdapter(null);
            shadowOf(topic).clickMenuItem(R.id.action_refresh);
            waitFor(() -> list.getAdapter() != null);
            assertEquals(count, list.getAdapter().getCount());
        }
        // Allowing fewer than five extra threads across three refreshes catches code that builds
        // new request threads each time.
        assertTrue("each request started its own queue's threads", Thread.activeCount() < threads + 5);
    }
}
