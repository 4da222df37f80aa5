/*
 * Robolectric tests for the Semesterheadings screen, run against a page served from a local HTTP
 * server. The screen is opened with a "semesterlinkAddress" extra, and shownPage waits for the
 * WebView to receive that page with the link as its base URL. tap hands a URL to the screen's
 * WebViewClient and returns the next started activity. The tests expect PDF links to go to
 * SaveFile and section links to open another Semesterheadings, and expect an earlier fetch to be
 * shown again once the server is gone.
 */
package pelsavex.deled.btc.up;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SemesterheadingsTest {
    /**
     * The page has one link of each kind the screen routes: a ".pdf" file and a section path.
     */
    static final String PAGE = "<h1>Semester 1</h1><a href='/notes/unit-1.pdf'>Unit 1</a><a href='/semester-1/hindi/'>Hindi</a>";

    /** A page served on this machine, for every path, as the content site would. */
    static HttpServer serve(String html) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = html.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Idles the main looper until a background task is done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // This waits at most about ten seconds (1000 rounds of 10 ms). It idles the main looper on
        // each round so that results posted by background work reach the UI.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This fails the test if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    static Semesterheadings open(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Semesterheadings.class);
        intent.putExtra("semesterlinkAddress", link);
        return Robolectric.buildActivity(Semesterheadings.class, intent).setup().get();
    }

    static String shownPage(Semesterheadings screen) throws InterruptedException {
        ShadowWebView webView = shadowOf((WebView) screen.findViewById(R.id.webView));
        waitFor(() -> webView.getLastLoadDataWithBaseURL() != null);
        // The page must be loaded with the requested link as its base, so relative hrefs such as
        // "/notes/unit-1.pdf" resolve against the site.
        assertEquals(screen.semesterlinkAddress, webView.getLastLoadDataWithBaseURL().baseUrl);
        return webView.getLastLoadDataWithBaseURL().data;
    }

    static Intent tap(Activity screen, String url) {
        WebView webView = (WebView) screen.findViewById(R.id.webView);
        // A true result means the screen handles the link itself instead of letting the WebView
        // navigate.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void showsTheSectionPageAndFollowsItsLinks() throws Exception {
        HttpServer site = serve(PAGE);
        String base = "http://127.0.0.1:" + site.getAddress().getPort();
        try {
            Semesterheadings screen = open(base + "/semester-1/");
            assertTrue(shownPage(screen).contains("<h1>Semester 1</h1>"));

            Intent document = tap(screen, base + "/notes/unit-1.pdf");
            assertEquals(SaveFile.class.getName(), document.getComponent().getClassName());
            assertEquals(base + "/notes/unit-1.pdf", document.getStringExtra("pdfLink"));
            Intent deeper = tap(screen, base + "/semester-1/hindi/");
            assertEquals(Semesterheadings.class.getName(), deeper.getComponent().getClassName());
            assertEquals(base + "/semester-1/hindi/", deeper.getStringExtra("semesterlinkAddress"));
        } finally {
            site.stop(0);
        }
    }

    @Test
    public void offlineShowsTheCachedPageOrTheConnectionError() throws Exception {
        HttpServer site = serve(PAGE);
        String base = "http://127.0.0.1:" + site.getAddress().getPort();
        shownPage(open(base + "/semester-1/"));
        // Once the server stops, only a page fetched before this point can be shown.
        site.stop(0);

        assertTrue(shownPage(open(base + "/semester-1/")).contains("<h1>Semester 1</h1>"));
        // "/semester-2/" was never fetched, so the error text is expected in place of content.
        assertTrue(shownPage(open(base + "/semester-2/")).contains("Internet Connection Error"));
    }
}
