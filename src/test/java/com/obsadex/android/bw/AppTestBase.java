package com.obsadex.android.bw;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Serves stubs/feed on the loopback port that rss_feed_url names, as the feed server would, and
 * clears the app's process-wide statics before each test, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The path is relative to the directory the tests run from.
     */
    protected static final File FEED_DIR = new File("stubs/feed");
    /**
     * Requests are added on the server's threads while tests read the list, hence the synchronized
     * list.
     */
    protected static final List<String> sRequests = Collections.synchronizedList(new ArrayList<String>());
    /** Served as /rss.xml in place of the sample feed when set. */
    protected static volatile String sFeed;
    private static HttpServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // The app's feed URLs point at this port, so it must be free when the class starts.
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        sServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String referer = exchange.getRequestHeaders().getFirst("referer");
            String cookie = exchange.getRequestHeaders().getFirst("cookie");
            // Each entry is the URI, then " referer=..." and " cookie=..." when those headers are
            // present. Tests match against this exact format.
            sRequests.add(exchange.getRequestURI() + (referer == null ? "" : " referer=" + referer)
                    + (cookie == null ? "" : " cookie=" + cookie));
            // The tracking server hands out a new cookie on each ping.
            if (path.startsWith("/track/")) {
                // The cookie value is the log size after this request is added. The third request
                // logged gets trk=3, which is the index of its entry plus one.
                exchange.getResponseHeaders().add("Set-Cookie", "trk=" + sRequests.size() + "; Path=/");
            }
            // Under /cut/ a file comes short of the length announced, as when the connection drops.
            boolean cut = path.startsWith("/cut/");
            // Dropping the first four characters strips "/cut", so "/cut/audio/episode1.wav" reads
            // the file audio/episode1.wav.
            File file = new File(FEED_DIR, cut ? path.substring(4) : path);
            // The override applies only to /rss.xml. Any other path without a matching file gets
            // no body.
            byte[] body = path.equals("/rss.xml") && sFeed != null ? sFeed.getBytes(StandardCharsets.UTF_8)
                    : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // A length of -1 tells HttpServer that no body follows. A cut response promises 1000
            // bytes more than it sends, so the client hits an early end of stream.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length + (cut ? 1000 : 0));
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop(0);
    }

    @Before
    public void resetProcessState() throws Exception {
        // Off Wi-Fi, a refresh prefetches no images in the background behind the test's back.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // The connection info is set back into the shadow, so the app reads the disconnected
        // state.
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf(wifi).setConnectionInfo(info);
        sFeed = null;
        sRequests.clear();
        // These statics would survive between tests in one JVM. Setting them back to null, -1 or
        // true makes the next access start over as in a new process.
        setStatic(ContentUtils.class, "mContentUtils", null);
        setStatic(ContentUtils.class, "mArticles", null);
        setStatic(ImageDownloader.class, "mInstance", null);
        setStatic(Article.class, "mImageDownloader", null);
        setStatic(WidgetDroid.class, "SCREEN_WIDTH", -1);
        setStatic(WidgetDroid.class, "SCREEN_HEIGHT", -1);
        setStatic(WidgetDroid.class, "mWidgetActive", true);
        setStatic(HttpUtils.class, "trackCookie", null);
        setStatic(TrackingUtils.class, "mGAT", null);
        setStatic(GoogleAnalyticsTracker.class, "sInstance", null);
        // Ads are switched off unless a test loads a feed that turns them on.
        ArticleListAdapter.mShowAds = false;
        ArticleListActivity.mShowAds = false;
    }

    protected static String sampleFeed() throws Exception {
        return new String(Files.readAllBytes(new File(FEED_DIR, "rss.xml").toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds, as the device's main thread would. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The wait gives up after 20 seconds and fails the test naming what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling the looper runs callbacks that background threads posted, so their results
            // reach the views before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The short sleep lets background threads make progress between polls.
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reflection reaches private statics that the app exposes no way to reset.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
