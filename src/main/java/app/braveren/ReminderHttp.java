/*
 * Performs a time-limited authenticated GET for JSON and returns the body text, or null on any
 * failure. The request runs on a small daemon pool while the caller waits; both sides check one
 * shared deadline. If the caller stops waiting first, the task is cancelled and the connection is
 * closed from a second pool.
 */
package app.braveren;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ReminderHttp {
    private static final ExecutorService NETWORK = pool("reminder-http");
    private static final ExecutorService CLEANUP = pool("reminder-http-close");
    private ReminderHttp() {}

    private static ThreadPoolExecutor pool(String name) {
        // No core threads plus a SynchronousQueue with AbortPolicy let at most two tasks run per
        // pool; a third submit throws RejectedExecutionException, which get turns into null.
        return new ThreadPoolExecutor(0, 2, 30L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                runnable -> {
                    Thread thread = new Thread(runnable, name);
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
    }

    public static String get(String url, String token, long timeoutMs) {
        // A budget outside 1 to 5000 ms throws, because this check sits before the try.
        if (timeoutMs <= 0 || timeoutMs > 5_000) throw new IllegalArgumentException("Invalid budget");
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        HttpURLConnection http = null;
        Future<String> task = null;
        try {
            http = (HttpURLConnection) new URL(url).openConnection();
            // Each socket phase is also capped at 1500 ms, apart from the overall deadline.
            http.setConnectTimeout((int) Math.min(timeoutMs, 1500));
            http.setReadTimeout((int) Math.min(timeoutMs, 1500));
            // A redirect is not followed, so any 3xx reply yields null.
            http.setInstanceFollowRedirects(false);
            http.setRequestProperty("Authorization", "Bearer " + token);
            http.setRequestProperty("Accept", "application/json");
            HttpURLConnection owned = http;
            task = NETWORK.submit(() -> {
                try {
                    if (owned.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                    try (InputStream in = owned.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            // Reading stops with null once the deadline passes, cancel interrupts
                            // the thread, or the body would pass 2,097,152 bytes.
                            if (System.nanoTime() >= deadline || Thread.currentThread().isInterrupted()
                                    || out.size() + read > 2_097_152) return null;
                            out.write(buffer, 0, read);
                        }
                        // A body that finishes after the deadline is still rejected.
                        return System.nanoTime() < deadline ? out.toString(StandardCharsets.UTF_8.name()) : null;
                    }
                } finally {
                    owned.disconnect();
                }
            });
            long remaining = deadline - System.nanoTime();
            // Waits only for the rest of the budget; a timeout throws TimeoutException, which
            // becomes null below.
            return remaining > 0 ? task.get(remaining, TimeUnit.NANOSECONDS) : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            // Runs only when the caller stopped waiting early; cancel(true) interrupts the reader,
            // and disconnecting on another thread ends a blocking read that interruption alone may
            // not stop.
            if (task != null && !task.isDone()) {
                task.cancel(true);
                try {
                    HttpURLConnection closing = Objects.requireNonNull(http);
                    CLEANUP.execute(() -> closing.disconnect());
                } catch (RejectedExecutionException ignored) {
                    // Cleanup pool is busy; the cancelled task still disconnects when it finishes.
                }
            }
        }
    }
}
