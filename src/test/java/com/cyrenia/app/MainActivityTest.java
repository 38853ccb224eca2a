/*
 * Checks that MainActivity loads the site root, reports it to AdBlocker as the top page and
 * answers requests through the blocker. It also checks that isSiteUrl accepts only the site host
 * and its subdomains.
 */
package com.cyrenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.HostServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        HostServer.start();
    }

    @Test
    public void startsOnTheSiteAndAnswersThroughTheBlocker() throws Exception {
        Web w = new Web();
        ShadowWebView web = shadowOf(w.activity.web);
        assertEquals("https://media-site.example/", web.getLastLoadedUrl());
        // Robolectric's WebView fetches nothing, so onPageStarted is fired by hand with the loaded
        // URL.
        w.at(web.getLastLoadedUrl());
        assertEquals("https://media-site.example/", w.activity.blocker.topUrl);

        WebResourceResponse r = w.get("https://ads.doubleclick.net/tag.js");
        assertEquals("application/javascript", r.getMimeType());
        assertEquals("/* blocked */", Web.body(r));
        // The count the page reads through window.CyreNia matches the single block just made.
        assertEquals(1, ((MainActivity.Bridge) web.getJavascriptInterface("CyreNia")).bloqueados());
    }

    @Test
    public void isSiteUrl() {
        assertTrue(MainActivity.isSiteUrl("https://media-site.example/canales/uno"));
        // isSiteUrl lowercases with Locale.ROOT, so the host matches whatever its case.
        assertTrue(MainActivity.isSiteUrl("https://WWW.Media-Site.example/"));
        // Hosts that share text with the site host, but don't end in it on a dot boundary, are
        // rejected.
        assertFalse(MainActivity.isSiteUrl("https://evilmedia-site.example/"));
        assertFalse(MainActivity.isSiteUrl("https://media-site.example.evil.com/"));
        assertFalse(MainActivity.isSiteUrl("about:blank"));
        assertFalse(MainActivity.isSiteUrl(""));
        // Empty and null input give false rather than throwing.
        assertFalse(MainActivity.isSiteUrl(null));
    }
}
