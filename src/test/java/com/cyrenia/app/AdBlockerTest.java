/*
 * Sends requests through MainActivity's own WebViewClient with the Web helper, against a loopback
 * HTTP server, and checks what AdBlocker.intercept answers for each kind of request. A null
 * response means the WebView loads the request itself, and a non-null one is a blocked or
 * rewritten answer. Each test sets the top page first with at(), because some answers differ
 * between the site root and a channel page.
 */
package com.cyrenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HostServer;

// Cada etapa de AdBlocker.intercept, por el WebViewClient de MainActivity
@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {
    /**
     * CHANNEL is a page under the site root, and pop scripts are only swapped while it is the top
     * page.
     */
    static final String SITE = "https://media-site.example/";
    static final String CHANNEL = "https://media-site.example/canales/uno";

    @Before
    public void setUp() throws Exception {
        // Each call gives a fresh empty folder and clears the request log, so files put by one
        // test never reach the next.
        HostServer.start();
    }

    /**
     * ISO-8859-1 maps each byte to one char, so binary bodies such as PIXEL compare byte for byte.
     */
    static void assertEmpty(String mime, byte[] body, WebResourceResponse r) throws Exception {
        assertEquals(mime, r.getMimeType());
        assertEquals(200, r.getStatusCode());
        assertEquals(new String(body, StandardCharsets.ISO_8859_1),
            new String(r.getData().readAllBytes(), StandardCharsets.ISO_8859_1));
    }

    /**
     * Frame depth is traced through these Referer headers, with each request looking like an
     * iframe load from the referer page.
     */
    WebResourceResponse frame(Web w, String url, String referer) {
        return w.get(url, "Sec-Fetch-Dest", "iframe", "Referer", referer);
    }

    @Test
    public void blocksListedHostsWithAnEmptyAnswerOfTheAskedType() throws Exception {
        Web w = new Web().at(SITE);
        // Accept text/html outweighs the .png ending, so an empty HTML body is expected, while the
        // next request has no Accept and gets the GIF pixel.
        assertEmpty("text/html", AdBlocker.EMPTY, w.get("https://doubleclick.net/p.png", "Accept", "text/html"));
        // A subdomain of a listed host is blocked like the host itself.
        assertEmpty("image/gif", AdBlocker.PIXEL, w.get("https://ad.doubleclick.net/p.png"));
        // Accept image/webp is enough to choose the pixel for a path with no extension.
        assertEmpty("image/gif", AdBlocker.PIXEL, w.get("https://popads.net/x", "Accept", "image/webp"));
        // The .css and .js endings choose between an empty stylesheet and a no-op script.
        assertEmpty("text/css", AdBlocker.EMPTY, w.get("https://cdn.popunder.top/s.css"));
        assertEmpty("application/javascript", AdBlocker.NOOP_JS, w.get("https://popunder.top/s.js"));
        // filelions.top está en la lista de permitidos, que gana sobre "*.top"
        assertNull(w.get("https://filelions.top/s.js"));
        assertNull(w.get("https://example.org/s.js"));
        // Five of the seven requests were blocked, and the allowed and unlisted hosts don't count.
        assertEquals(5, w.activity.blocker.blockedCount());
    }

    @Test
    public void blocksAdLoaderPathsButNeverOnTheSite() throws Exception {
        Web w = new Web().at(SITE);
        // xeve.min.js is blocked but eve.min.js is not, so a shared ending of the file name isn't
        // enough to match.
        assertEmpty("application/javascript", AdBlocker.NOOP_JS, w.get("https://cdn.example.org/static/xeve.min.js"));
        assertEmpty("text/css", AdBlocker.EMPTY, w.get("https://cdn.example.org/qalgebra.min.css"));
        assertNull(w.get("https://cdn.example.org/eve.min.js"));
        // The same loader path on the site host itself passes.
        assertNull(w.get("https://media-site.example/static/xeve.min.js"));
    }

    @Test
    public void cutsFrameChainsPastTheirDepth() throws Exception {
        Web w = new Web().at(SITE);
        // Counting the site as the start, a sits at depth 1 and b at depth 2 and both pass, while
        // c at depth 3 gets an empty HTML page.
        assertNull(frame(w, "https://a.example.org/", SITE));
        assertNull(frame(w, "https://b.example.org/", "https://a.example.org/"));
        assertEmpty("text/html", AdBlocker.EMPTY, frame(w, "https://c.example.org/", "https://b.example.org/"));
        // Una cadena que empieza en un host de DEEP_CHAIN_HOSTS llega hasta 4
        assertNull(frame(w, "https://sawlivenow.com/", SITE));
        assertNull(frame(w, "https://d2.example.net/", "https://sawlivenow.com/"));
        assertNull(frame(w, "https://d3.example.net/", "https://d2.example.net/"));
        assertNull(frame(w, "https://d4.example.net/", "https://d3.example.net/"));
        // d5 is the fifth frame from the site, one past the deeper limit.
        assertEmpty("text/html", AdBlocker.EMPTY, frame(w, "https://d5.example.net/", "https://d4.example.net/"));
    }

    @Test
    public void servesTheCleanupScriptInPlaceOfPopScripts() throws Exception {
        Web w = new Web().at(CHANNEL);
        String cleanup = w.asset("frame-cleanup.js");
        WebResourceResponse pop = w.get("https://embed.example.org/js/pop.js");
        // no-store keeps the WebView from caching the swapped script.
        assertEquals("no-store", pop.getResponseHeaders().get("Cache-Control"));
        assertEquals(cleanup, Web.body(pop));
        // xads.js keeps AdBlocker.XADS_ORIGINAL ahead of the cleanup script instead of being
        // replaced outright.
        assertEquals(AdBlocker.XADS_ORIGINAL + cleanup, Web.body(w.get("https://embed.example.org/xads.js")));

        w.at(SITE);
        assertNull(w.get("https://embed.example.org/js/pop.js"));
        // The vimeos pop.js is rewritten even on the root, and the request log shows it never
        // reached the network.
        assertEquals(AdBlocker.VIMEOS_POP_HEAD + cleanup, Web.body(w.get("https://cdn.vimeos.net/js/pop.js")));
        assertFalse(HostServer.requests.toString().contains("vimeos"));
    }

    @Test
    public void rewritesEmbedDocumentsWithTheCleanupScript() throws Exception {
        HostServer.put("streamxhd.com", "/embed/1.html", "<html><head><title>x</title></head></html>".getBytes(StandardCharsets.UTF_8));
        // The .headers file makes the server send Set-Cookie with the embed page, to check that
        // the cookie reaches CookieManager.
        HostServer.put("streamxhd.com", "/embed/1.html.headers", "Set-Cookie: sesion=abc; Path=/".getBytes(StandardCharsets.UTF_8));
        Web w = new Web().at(CHANNEL);
        String cleanup = w.asset("frame-cleanup.js");
        WebResourceResponse r = frame(w, "https://streamxhd.com/embed/1.html", CHANNEL);
        assertEquals("text/html", r.getMimeType());
        // The cleanup script is placed right after the opening head tag.
        assertEquals("<html><head><script>" + cleanup + "</script><title>x</title></head></html>", Web.body(r));
        assertEquals("sesion=abc", CookieManager.getInstance().getCookie("https://streamxhd.com/embed/1.html"));

        // Sin charset en Content-Type vale el del <meta> de la página
        HostServer.put("streamxhd.com", "/embed/2.htm", "<meta charset=\"windows-1252\"><p>canción</p>".getBytes("windows-1252"));
        r = frame(w, "https://streamxhd.com/embed/2.htm", CHANNEL);
        // The rewritten body is encoded in the page's own charset, so "canción" survives the round
        // trip.
        assertEquals("windows-1252", r.getEncoding());
        // With no head tag, the script goes at the very start of the document.
        assertEquals("<script>" + cleanup + "</script><meta charset=\"windows-1252\"><p>canción</p>",
            new String(r.getData().readAllBytes(), "windows-1252"));
    }

    @Test
    public void takesNewHostsFromTheRemoteListAndKeepsThem() throws Exception {
        // The remote list is read from the site host, and lines that start with # are skipped.
        HostServer.put("media-site.example", "/anuncios.txt", "# remota\nremoto-anuncios.example\n".getBytes(StandardCharsets.UTF_8));
        Web w = new Web().at(SITE);
        File cache = new File(w.activity.getFilesDir(), "anuncios-remoto.txt");
        // The list loads in the background, so this polls up to 200 × 50 ms = 10 s until the saved
        // copy has content.
        for (int i = 0; i < 200 && cache.length() == 0; i++) Thread.sleep(50);
        assertEmpty("application/javascript", AdBlocker.NOOP_JS, w.get("https://x.remoto-anuncios.example/a.js"));

        HostServer.start(); // la lista remota ya no está: sólo queda la copia guardada
        // A new Web builds a new activity and blocker, so this block can only come from the copy
        // saved in the files folder.
        assertEmpty("application/javascript", AdBlocker.NOOP_JS, new Web().at(SITE).get("https://remoto-anuncios.example/a.js"));
    }
}
