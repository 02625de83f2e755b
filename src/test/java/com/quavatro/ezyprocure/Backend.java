package com.quavatro.ezyprocure;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quavatro.ezyprocure.backend.BackendDispatcher;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.rules.ExternalResource;

/**
 * The backend stand-in on 127.0.0.1, with the app's backend.url setting pointed at it.
 */
public class Backend extends ExternalResource {

    public final MockWebServer server = new MockWebServer();

    @Override
    protected void before() throws IOException {
        server.setDispatcher(new BackendDispatcher());
        // Port 0 lets the system pick a free port; server.url gives the one chosen.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("backend.url", server.url("/api/").toString());
    }

    @Override
    protected void after() {
        // Cleared, so that no later test sees the address of a stopped server.
        System.clearProperty("backend.url");
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    /**
     * Runs the main looper, 100 ms of its clock a step, until the condition holds or 30 s of its
     * clock have passed; replies come in on other threads meanwhile.
     */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 300 steps of 100 ms make the 30 s limit; the 30 ms real sleep gives other threads time
        // to deliver replies.
        for (int step = 0; step < 300 && !condition.getAsBoolean(); step++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked again, because the last step may have met the condition.
        return condition.getAsBoolean();
    }
}
