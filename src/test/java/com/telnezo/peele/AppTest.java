package com.telnezo.peele;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against a fresh server stand-in (stubs/server.py) for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private Process server;
    private static final List<ActivityController<?>> launched = new ArrayList<>();
    private HttpServer fake;

    @Before
    public void startServer() throws Exception {
        URI uri = URI.create(Utilities.host);
        server = new ProcessBuilder("python3", new File("stubs/server.py").getAbsolutePath(), String.valueOf(uri.getPort()))
                .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
                return;
            } catch (Exception notYet) {
                if (System.currentTimeMillis() > end) throw notYet;
                Thread.sleep(50);
            }
        }
    }

    @After
    public void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
        if (fake != null) {
            fake.stop(0);
            fake = null;
        }
    }

    /**
     * The app's one request queue and the screens' timers and polls outlive the test: the screens it
     * launched are destroyed, and what the queue still holds is cancelled, so none reaches the next test.
     */
    @After
    public void endScreens() {
        for (ActivityController<?> controller : launched) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyEnded) {
            }
        }
        launched.clear();
        Utilities.requestQueue(RuntimeEnvironment.getApplication()).cancelAll(request -> true);
    }

    /** Stands in for the server stand-in until the test ends: answers the action with the reply, any other action with "true", files with 404. */
    protected void serve(String action, String reply) throws Exception {
        stopServer();
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(Utilities.host).getPort()), 0);
        fake.createContext("/api.php", exchange -> {
            byte[] body = (String.valueOf(exchange.getRequestURI().getQuery()).contains("action=" + action) ? reply : "true").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
    }

    /** Lets the main looper run until the condition holds, for Volley's answers and the app's threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("waited too long");
            Thread.sleep(20);
        }
    }

    /** Stores a signed-in user the way the sign-in screen does. */
    protected static void storeUser(String email, String password, String name, String type, String organization) {
        database().addUser(email, password, name, type, organization);
    }

    /** The app's store of the signed-in user. */
    protected static DatabaseManager database() {
        return new DatabaseManager(RuntimeEnvironment.getApplication(), "db.db", 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS CURENT_USER (EMAIL TEXT,  PASSWORD TEXT,  NAME TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS ACCOUNT_TYPE (TYPE TEXT,  ORGANIZATION TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The next intent that the app started an activity with, once it has started one. */
    protected static Intent startedIntent() throws Exception {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next activity that the app started, once it has started one, created and shown. */
    protected static Activity nextActivity() throws Exception {
        return launch(startedIntent());
    }

    /** What the server stand-in answers to a URL, e.g. Utilities.img_url + a file name. */
    protected static String read(String url) throws Exception {
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    /** What the server stand-in answers to an action, e.g. "action=topicsAll". */
    protected static String server(String query) throws Exception {
        return read(Utilities.addr + query);
    }

    protected static void toast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @SuppressWarnings("unchecked")
    protected static Activity launch(Intent intent) throws Exception {
        assertNotNull(intent.getComponent());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    /** Starts the app as a person does, from MainActivity, and returns the screen it routes to. */
    protected static Activity startApp() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        return nextActivity();
    }
}
