/*
 * Serves as the base for the app's Robolectric tests. One StandInServer runs per test class, and
 * every test starts with that server's reply state reset and its recorded requests cleared. The
 * helpers let a test point traffic at a dead port, pick out a recorded request, and wait on the
 * main looper while network work runs on other threads.
 */
package com.teltalor.striam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.teltalor.striam.apps.OnlineApp;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import server.StandInServer;

// The app under Robolectric with its servers replaced by the stand-in
public abstract class AppTestCase {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Resets lastVersion, release and the request log before each test, so what one test changes
     * or records never reaches the next, and proxy() runs only after that reset.
     */
    @Before
    public void pointAtServer() {
        server.lastVersion = "1.0";
        server.release = null;
        server.requests.clear();
        server.proxy();
    }

    // points the app's traffic at a port where nothing listens, as if no server answered
    protected static void proxyToClosedPort() throws IOException {
        // Port 0 asks the system for a free port, and the socket closes when the try block ends,
        // so both the http and https proxy ports point at a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            for (String scheme : new String[]{"http", "https"}) {
                System.setProperty(scheme + ".proxyPort", String.valueOf(socket.getLocalPort()));
            }
        }
    }

    protected static OnlineApp app() {
        return (OnlineApp) RuntimeEnvironment.getApplication();
    }

    // the first request to the stand-in whose URI holds the text, split into URI and header
    protected static String[] request(String part) {
        // The search holds the list's lock. get() throws when no recorded request holds the text,
        // which fails the test, and the entry is split on spaces so that index 0 is the URI and
        // index 1 the header.
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> r.contains(part)).findFirst().get().split(" ");
        }
    }

    // runs the main looper until the condition holds, while background tasks go on
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 20 ms each, about ten seconds, and idles the main looper each
        // time so callbacks posted by background work get to run. The last assertion fails the
        // test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    // waits for the activity to start another screen and returns that intent
    protected static Intent waitForStarted(Activity activity) throws InterruptedException {
        // peek leaves the intent queued so the following get can take it and return it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
