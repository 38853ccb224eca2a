/*
 * The app's start: one WebView that shows the site, with every request answered through AdBlocker
 * and the page able to start the in-app update through the `CyreNia` JavaScript interface.
 */
package com.cyrenia.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class MainActivity extends Activity {
    WebView web;
    AdBlocker blocker;
    AppUpdater updater;

    // ¿La URL es de nuestro sitio o de uno de sus subdominios?
    static boolean isSiteUrl(String url) {
        String host = AdBlocker.hostOf(url);
        return host != null && AdBlocker.hostIs(host.toLowerCase(Locale.ROOT), AdBlocker.SITE_HOST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        // Las páginas del sitio y los scripts inyectados necesitan JavaScript y almacenamiento DOM
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        blocker = new AdBlocker(this);
        blocker.userAgent = settings.getUserAgentString();
        updater = new AppUpdater(this);
        updater.register();
        web.setWebViewClient(new Client(this));
        web.addJavascriptInterface(new Bridge(this), "CyreNia");
        setContentView(web);
        web.loadUrl("https://" + AdBlocker.SITE_HOST + "/");
    }

    @Override
    protected void onResume() {
        super.onResume();
        updater.onResume();
    }

    @Override
    protected void onPause() {
        updater.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updater.unregister();
        super.onDestroy();
    }

    // Pasa cada pedido por el bloqueador y le avisa qué página raíz se está cargando
    static final class Client extends WebViewClient {
        final MainActivity activity;

        Client(MainActivity activity) { this.activity = activity; }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return activity.blocker.intercept(request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            activity.blocker.topUrl = url;
        }
    }

    // Lo que la página del sitio puede llamar como window.CyreNia
    static final class Bridge {
        final MainActivity activity;

        Bridge(MainActivity activity) { this.activity = activity; }

        @JavascriptInterface
        public boolean actualizar() { return activity.updater.start(); }

        @JavascriptInterface
        public int bloqueados() { return activity.blocker.blockedCount(); }
    }
}
