package com.cyrenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// MainActivity iniciada por Robolectric, con los pedidos enviados a su propio WebViewClient
final class Web {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebViewClient client = shadowOf(activity.web).getWebViewClient();

    Web() throws InterruptedException {
        activity.blocker.ready.await(10, TimeUnit.SECONDS);
    }

    // La página raíz, como la avisa onPageStarted
    Web at(String top) {
        client.onPageStarted(activity.web, top, null);
        return this;
    }

    // Un subrecurso; headers va de a pares nombre, valor
    WebResourceResponse ask(String method, String url, String... headers) {
        Map<String, String> h = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) h.put(headers[i], headers[i + 1]);
        return client.shouldInterceptRequest(activity.web, new Req(method, url, h));
    }

    WebResourceResponse get(String url, String... headers) {
        return ask("GET", url, headers);
    }

    String asset(String name) throws IOException {
        return text(activity.getAssets().open(name));
    }

    static String body(WebResourceResponse r) throws IOException {
        return text(r.getData());
    }

    static String text(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    // Espera a que termine la descarga de la actualización y corre lo que dejó en el hilo principal
    // (fail apaga running antes de que el finally abandone la sesión: se espera al hilo entero)
    void settle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("cyrenia-update")) t.join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastJs() {
        return shadowOf(activity.web).getLastEvaluatedJavascript();
    }

    static final class Req implements WebResourceRequest {
        final String method;
        final Uri url;
        final Map<String, String> headers;

        Req(String method, String url, Map<String, String> headers) {
            this.method = method;
            this.url = Uri.parse(url);
            this.headers = headers;
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return false; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return method; }
        @Override public Map<String, String> getRequestHeaders() { return headers; }
    }
}
