/*
 * Checks the channel page's own video player: AdBlocker serves the player page and its scripts,
 * then proxies the player's requests to streams.example through FlowProxy. Each step is checked
 * against the server's request log to see which requests reached the network.
 */
package com.cyrenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HostServer;

// El reproductor propio de las páginas de canal y el proxy de sus pedidos
@RunWith(RobolectricTestRunner.class)
public class FlowTest {
    static final String CHANNEL = "https://media-site.example/canales/uno";
    static final String PLAYER = "https://embed.example.org" + AdBlocker.FLOW_PLAYER_PATH;
    /**
     * FlowProxy.withoutMarker strips the marker before fetching, so ?v=2&__emyh=1 goes out as
     * ?v=2.
     */
    static final String STREAM = "https://streams.example/live/index.m3u8?v=2&__emyh=1";

    @Before
    public void setUp() throws Exception {
        HostServer.start();
        // Only the playlist is on the server, and every other stream path gets a 404.
        HostServer.put("streams.example", "/live/index.m3u8", "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void servesThePlayerAndProxiesItsStream() throws Exception {
        Web w = new Web().at(CHANNEL);
        assertNull(w.get(STREAM, "Referer", PLAYER)); // aún no se sirvió el reproductor

        // The pinned unpkg script URL is answered with the flow-shim.js asset.
        assertEquals(w.asset("flow-shim.js"),
            Web.body(w.get("https://unpkg.com/videoplayer-extension@1.0.0/dist/index.min.js")));
        WebResourceResponse player = w.get(PLAYER);
        assertEquals("text/html", player.getMimeType());
        assertEquals(w.asset("flow-player.html"), Web.body(player));
        WebResourceResponse shaka = w.get("https://embed.example.org" + AdBlocker.FLOW_SHAKA_PATH);
        assertEquals("application/javascript", shaka.getMimeType());
        // The size shows the full Shaka library came back rather than an empty answer.
        assertTrue(Web.body(shaka).length() > 100000);

        WebResourceResponse r = w.get(STREAM, "Referer", PLAYER);
        assertEquals(200, r.getStatusCode());
        assertEquals("application/vnd.apple.mpegurl", r.getMimeType());
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("#EXTM3U\n", Web.body(r));
        // The last logged request has the marker removed and v=2 kept.
        assertEquals("GET /streams.example/live/index.m3u8?v=2", HostServer.requests.get(HostServer.requests.size() - 1));

        // With Origin instead of Referer, the upstream 404 is still proxied, keeping its status
        // and body.
        WebResourceResponse missing = w.get("https://streams.example/live/falta.ts?__emyh=1", "Origin", "https://embed.example.org");
        assertEquals(404, missing.getStatusCode());
        assertEquals("no encontrado", Web.body(missing));

        int fetched = HostServer.requests.size();
        // The OPTIONS preflight is answered locally: the request count doesn't change, and the
        // asked header is echoed back.
        WebResourceResponse preflight = w.ask("OPTIONS", STREAM, "Referer", PLAYER, "Access-Control-Request-Headers", "range");
        assertEquals(200, preflight.getStatusCode());
        assertEquals("range", preflight.getResponseHeaders().get("Access-Control-Allow-Headers"));
        assertEquals(fetched, HostServer.requests.size());

        assertNull(w.get(STREAM, "Referer", "https://other.example.org/")); // otro origen
        // Once the top page is the site root rather than a channel, stream requests are no longer
        // proxied.
        w.at("https://media-site.example/");
        assertNull(w.get(STREAM, "Referer", PLAYER));
        // None of the refused requests reached the server.
        assertEquals(fetched, HostServer.requests.size());
    }
}
