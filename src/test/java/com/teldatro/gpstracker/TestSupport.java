package com.teldatro.gpstracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import tracker.TrackerServer;

// The tracking server stand-in, started once per test JVM on a free port, and the tracking setting pointed at it
final class TestSupport {
    private TestSupport() {
    }

    static synchronized void startServer() throws IOException {
        if (System.getProperty("tracker.server") == null) {
            int port = new TrackerServer(Paths.get("stubs/server")).start(0);
            System.setProperty("tracker.server", "http://127.0.0.1:" + port + "/");
        }
    }

    // Runs the main looper until the condition holds (the app's HTTP answers arrive on other threads)
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    // A device's position report, as a tracker sends it
    static void report(String deviceId, double latitude, double longitude, int speed) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("tracker.server") + "report").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("device_id=" + deviceId + "&latitude=" + latitude + "&longitude=" + longitude
                    + "&speed=" + speed + "&course=90").getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(connection.getResponseCode() == 200);
    }
}
