/*
 * Decides, for each WebView request, whether to answer it locally or leave it to the network. Two
 * background threads fill the domain and TLD sets at construction. `shouldBlock` waits on the
 * `ready` latch until the local list is in. `intercept` runs the checks in a fixed order: own
 * player and proxy, then blocklist, then ad-loader paths, then iframe nesting depth, then script
 * injection, and last a full document rewrite with the cleanup script. The `topUrl` page decides
 * which of these stages apply. Per-host frame depths and player hosts are kept in concurrent maps,
 * shared across request threads for the blocker's whole lifetime.
 */
package com.cyrenia.app;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is held in concurrent collections or volatile fields, because WebView request
 * callbacks and the two loader threads read and write it at the same time.
 */
final class AdBlocker {
    static final String TAG = "CyreNia";
    static final String SITE_HOST = "media-site.example";
    static final String REMOTE_LIST = "https://media-site.example/anuncios.txt";
    static final String FLOW_PLAYER_PATH = "/__cyrenia/flow-player.html";
    static final String FLOW_SHAKA_PATH = "/__cyrenia/flow-shaka.js";
    static final String VIMEOS_POP_HEAD = "var xRds = false;\nvar cRAds = true;\n";
    static final String XADS_ORIGINAL = "if(typeof(MDCore)!=\"undefined\") MDCore.adblock=0;\n";

    /**
     * Exact host names to block; the initial capacity of 131072 leaves room for a large list
     * without rehashing during load.
     */
    final Set<String> blocked = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>(131072));
    /**
     * Last labels of host names; any host ending in one of these is blocked whatever its other
     * labels.
     */
    final Set<String> tlds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    volatile String topUrl = "";       // página raíz actual, para decidir si hay que limpiar iframes
    volatile String userAgent = null;  // UA del WebView, que se pasa a las descargas propias
    volatile String cleanupJs = null;  // script de limpieza que se inyecta en las páginas de embed
    // profundidad de anidamiento de cada host de iframe y host raíz de su cadena
    final Map<String, Integer> frameDepths = new ConcurrentHashMap<>();
    final Map<String, String> frameRoots = new ConcurrentHashMap<>();
    /**
     * Released once by Loader, whether its load succeeds or fails, so `shouldBlock` never waits
     * more than its 8-second timeout.
     */
    final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Running total of requests answered with a substitute or empty body; read by `blockedCount`.
     */
    final AtomicInteger count = new AtomicInteger();
    // contenido de los assets ya leídos
    final Map<String, byte[]> assetCache = new ConcurrentHashMap<>();
    // hosts en los que se ha servido el reproductor propio
    final Set<String> flowPlayerHosts = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    final Context appCtx;

    /**
     * Both loaders start here, so the sets begin empty and fill concurrently with request
     * handling; only the local load gates `shouldBlock` through `ready`.
     */
    AdBlocker(Context ctx) {
        appCtx = ctx.getApplicationContext();
        Thread local = new Thread(new Loader(this, appCtx), "adblock-load");
        local.setPriority(2);
        local.start();
        Thread remote = new Thread(new RemoteLoader(this, appCtx), "adblock-remote");
        remote.setPriority(Thread.MIN_PRIORITY);
        remote.start();
    }

    int blockedCount() { return count.get(); }

    /**
     * A `*.` line registers its remainder as a TLD only if it is a single label of `[a-z0-9-]`;
     * any other line must match DOMAIN. Returns true only when the entry was valid and not already
     * present, so duplicates count as not added.
     */
    boolean addLine(String line) {
        if (line.startsWith("*.")) {
            String tld = line.substring(2);
            return tld.matches("[a-z0-9-]+") && tlds.add(tld);
        }
        return DOMAIN.matcher(line).matches() && blocked.add(line);
    }

    /**
     * Strips `#` comments from each line, then trims and lowercases it. Returns how many new
     * entries went in; RemoteLoader relies on this count to decide whether to rewrite its cache
     * file.
     */
    int addDomains(String text) {
        int added = 0;
        for (String raw : text.split("\\r?\\n")) {
            int hash = raw.indexOf('#');
            String line = (hash >= 0 ? raw.substring(0, hash) : raw).trim().toLowerCase(Locale.ROOT);
            if (!line.isEmpty() && addLine(line)) added++;
        }
        return added;
    }

    /**
     * The loop checks the cap only before each read, so reading stops once at least 1 MiB has been
     * buffered and any later text is dropped. The stream is always closed here.
     */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        int total = 0;
        try {
            while ((n = in.read(buf)) > 0 && total < 1024 * 1024) {
                out.write(buf, 0, n);
                total += n;
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * Matches the exact domain or any subdomain of it. For example `a.gstatic.com` is allowed,
     * while `evilgstatic.com` is not, because of the leading dot.
     */
    boolean isAllowed(String host) {
        for (final String a : ALLOW) {
            if (host.equals(a) || host.endsWith("." + a)) return true;
        }
        return false;
    }

    /**
     * Entries on the allow list win over both the TLD set and the exact-host set.
     */
    boolean shouldBlock(String host) {
        if (host == null || host.isEmpty()) return false;
        // If interrupted or timed out, the check continues with whatever the sets hold so far.
        try { ready.await(8, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        host = host.toLowerCase(Locale.ROOT);
        if (isAllowed(host)) return false;
        int dot = host.lastIndexOf('.');
        // TLD test. For example, with `xyz` in `tlds`, `foo.xyz` is blocked here before the suffix
        // walk.
        if (dot > 0 && tlds.contains(host.substring(dot + 1))) return true;
        // Suffix walk. For `a.b.ads.com` it checks `a.b.ads.com`, then `b.ads.com`, then
        // `ads.com`, and stops before the bare label `com`, so a lone TLD in `blocked` never
        // matches.
        while (true) {
            if (blocked.contains(host)) return true;
            dot = host.indexOf('.');
            if (dot < 0) return false;
            host = host.substring(dot + 1);
            if (host.indexOf('.') < 0) return false;
        }
    }

    /**
     * Normal nesting limit: a frame at depth 3 or more is blocked unless its chain root is in
     * DEEP_CHAIN_HOSTS, which allows up to 4.
     */
    static final int MAX_FRAME_DEPTH = 2;
    static final int MAX_DEEP_CHAIN_DEPTH = 4;

    // Raíces cuyas cadenas de iframes pueden anidarse más que el resto
    static final String[] DEEP_CHAIN_HOSTS = {
        "sportspatrika.com",
        "sawlivenow.com",
    };

    // Un iframe cuyo padre es nuestro sitio tiene profundidad 1 y es la raíz de su cadena
    int frameDepthFor(WebResourceRequest req, String host) {
        // Depth comes only from the Referer. Without one, or with an unparsable one, the result is
        // -1, which never exceeds a limit, so the frame is not blocked.
        String referer = header(req, "Referer");
        if (referer == null) return -1;
        String refHost = hostOf(referer);
        if (refHost == null) return -1;
        refHost = refHost.toLowerCase(Locale.ROOT);
        int depth;
        String root;
        if (refHost.equals(SITE_HOST) || refHost.endsWith("." + SITE_HOST)) {
            depth = 1;
            root = host;
        } else if (refHost.equals(host)) {
            Integer known = frameDepths.get(host);
            return known != null ? known : -1;
        } else {
            // A parent that has not been seen yet gives -1, so chains that do not start from our
            // site are never depth-limited.
            Integer parent = frameDepths.get(refHost);
            if (parent == null) return -1;
            depth = parent + 1;
            String parentRoot = frameRoots.get(refHost);
            root = parentRoot != null ? parentRoot : refHost;
        }
        // Only a smaller depth replaces the stored one. Example: the site embeds A (depth 1, root
        // A), A embeds B (depth 2, root A), and B embeds C (depth 3, blocked). If C is later also
        // embedded directly by the site, it keeps depth 1.
        Integer known = frameDepths.get(host);
        if (known == null || depth < known) {
            frameDepths.put(host, depth);
            frameRoots.put(host, root);
        }
        return depth;
    }

    /**
     * The limit depends on the root recorded by `frameDepthFor`, so that method must run first for
     * the host; a host with no root gets MAX_FRAME_DEPTH.
     */
    int maxDepthFor(String host) {
        final String root = frameRoots.get(host);
        if (root != null) {
            for (String deep : DEEP_CHAIN_HOSTS) if (hostIs(root, deep)) return MAX_DEEP_CHAIN_DEPTH;
        }
        return MAX_FRAME_DEPTH;
    }

    /**
     * A null return means no substitute response, and the request goes out unchanged. Non-HTTP
     * schemes and URLs without a host are always passed through.
     */
    WebResourceResponse intercept(WebResourceRequest req) {
        Uri url = req.getUrl();
        String scheme = url.getScheme();
        if (scheme == null || !(scheme.equals("http") || scheme.equals("https"))) return null;
        String host = url.getHost();
        if (host == null) return null;
        // The player and proxy come first, so on channel pages their requests are served even when
        // the host would otherwise be blocked.
        WebResourceResponse flow = flowIntercept(req, url, host);
        if (flow != null) return flow;
        if (shouldBlock(host)) {
            count.incrementAndGet();
            Log.d(TAG, "[bloqueado] " + url);
            return emptyFor(req, url);
        }
        String h = host.toLowerCase(Locale.ROOT);
        // Path-based blocking never applies to our own site or its subdomains.
        if (!host.equalsIgnoreCase(SITE_HOST) && !h.endsWith("." + SITE_HOST) && isAdLoaderPath(url.getPath())) {
            count.incrementAndGet();
            Log.d(TAG, "[bloqueado por ruta] " + url);
            return emptyFor(req, url);
        }
        if (isFrameDocument(req) && !isAllowed(h)) {
            int depth = frameDepthFor(req, h);
            if (depth > maxDepthFor(h)) {
                count.incrementAndGet();
                Log.d(TAG, "[iframe profundo bloqueado] d=" + depth + " " + url);
                // An over-deep frame gets an empty HTML page with status 200, rather than an
                // error.
                return new WebResourceResponse("text/html", "utf-8", 200, "OK", new HashMap<String, String>(),
                    new ByteArrayInputStream(EMPTY));
            }
        }
        // Injection is tried before the document rewrites. It returns null for frame documents, so
        // the two never compete for the same request.
        WebResourceResponse injected = injectionScript(req, url, h);
        if (injected != null) return injected;
        // A buffsports embed loaded into a frame is refetched with a desktop identity. This branch
        // must stay ahead of the generic rewrite below.
        if (cleanupJs != null && isFrameDocument(req) && needsCleanup() && isBuffsportsEmbed(req, url)) {
            return rewriteAsDesktop(req, url);
        }
        if (cleanupJs != null && isFrameDocument(req) && needsCleanup()
                && (isRewriteHost(host) || isRewriteLoader(req))) {
            return rewrite(req, url);
        }
        return null;
    }

    // Sirve el script pedido con el script de limpieza delante
    WebResourceResponse injectionScript(WebResourceRequest req, Uri uri, String host) {
        // Serves only subresource requests: the main frame, frame documents and our own site are
        // excluded. There must also be a reason to act: the current top page needs cleanup, the
        // host is `vimeos.net`, or it is a family script.
        boolean cleanup = needsCleanup();
        boolean vimeos = hostIs(host, "vimeos.net");
        boolean family = !req.isForMainFrame() && isFamilyScript(req, uri.getPath(), host);
        if (cleanupJs == null || req.isForMainFrame() || isFrameDocument(req) || !(cleanup || vimeos || family)
                || host.equals(SITE_HOST) || host.endsWith("." + SITE_HOST)) {
            return null;
        }
        String rawPath = uri.getPath();
        if (rawPath == null) return null;
        String path = rawPath.toLowerCase(Locale.ROOT);
        String body;
        // For `vimeos.net`, `/js/pop.js` is replaced even when the top page needs no cleanup. Its
        // body is VIMEOS_POP_HEAD followed by the cleanup script; the original file is not
        // fetched.
        if (vimeos && path.equals("/js/pop.js")) {
            body = VIMEOS_POP_HEAD + cleanupJs;
        } else if (family) {
            // Family and fetched cases prepend the cleanup script to the original text. The
            // `\n;\n` separator ends any unterminated statement in the cleanup script. A failed
            // fetch returns null, so the original request is loaded instead.
            String original = EmbedRewriter.fetchScript(uri.toString(), req.getRequestHeaders(), userAgent);
            if (original == null) return null;
            body = cleanupJs + "\n;\n" + original;
        } else {
            // The remaining replacements apply only on pages where `needsCleanup` is true.
            if (!cleanup) return null;
            if (path.equals("/js/pop.js")) {
                body = cleanupJs;
            } else if (path.equals("/xads.js")) {
                body = XADS_ORIGINAL + cleanupJs;
            } else if (hostIs(host, "embedcenter.st") && path.equals("/lib.js")) {
                body = cleanupJs;
            } else if (hostIs(host, "matchli.st") && path.equals("/assets/embed-player-modern.js")) {
                String original = EmbedRewriter.fetchScript(uri.toString(), req.getRequestHeaders(), userAgent);
                if (original == null) return null;
                body = cleanupJs + "\n;\n" + original;
            } else {
                if (!hostIs(host, "buffsports.sk") || !BUFFSPORTS_SITE_JS.matcher(path).matches()) return null;
                String original = EmbedRewriter.fetchScript(uri.toString(), req.getRequestHeaders(), userAgent);
                if (original == null) return null;
                body = cleanupJs + "\n;\n" + original;
            }
        }
        // `no-store` keeps the WebView from caching the modified script under the original URL.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Cache-Control", "no-store");
        Log.d(TAG, "[limpieza inyectada en] " + uri);
        return new WebResourceResponse("application/javascript", "utf-8", 200, "OK", headers,
            new ByteArrayInputStream(body.getBytes(Charset.forName("UTF-8"))));
    }

    // En las páginas de canal sirve el reproductor propio y hace de proxy de sus peticiones
    WebResourceResponse flowIntercept(WebResourceRequest req, Uri uri, String host) {
        // Active only while the top page is under `/canales/`; requests to our own site are never
        // touched.
        if (!isChannelPage()) return null;
        String h = host.toLowerCase(Locale.ROOT);
        if (h.equals(SITE_HOST) || h.endsWith("." + SITE_HOST)) return null;
        String rawPath = uri.getPath() == null ? "" : uri.getPath();
        String path = rawPath.toLowerCase(Locale.ROOT);
        if (h.equals("unpkg.com") && path.startsWith("/videoplayer-extension") && path.endsWith("/index.min.js")) {
            return localAsset("flow-shim.js", "application/javascript; charset=utf-8");
        }
        // The player and Shaka paths are answered on any non-site host. Each host that serves them
        // is recorded as a player origin for the proxy check below.
        if (path.equals(FLOW_PLAYER_PATH)) {
            flowPlayerHosts.add(h);
            return localAsset("flow-player.html", "text/html; charset=utf-8");
        }
        if (path.equals(FLOW_SHAKA_PATH)) {
            flowPlayerHosts.add(h);
            return localAsset("shaka-player.compiled.js", "application/javascript; charset=utf-8");
        }
        if (!FlowProxy.isFlowHost(h)) return null;
        // Only flow-host requests that carry the `__emyh` query parameter are proxied.
        if (uri.getQueryParameter("__emyh") == null) return null;
        String referer = header(req, "Referer");
        if (referer == null) referer = header(req, "Origin");
        String refHost = referer == null ? null : hostOf(referer);
        // The request must come from a recorded player host. When neither Referer nor Origin gives
        // a host, it is accepted as long as any player host has been recorded.
        if (refHost != null ? !flowPlayerHosts.contains(refHost.toLowerCase(Locale.ROOT)) : flowPlayerHosts.isEmpty()) {
            return null;
        }
        String method = req.getMethod();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
        String reqHeaders = header(req, "Access-Control-Request-Headers");
        headers.put("Access-Control-Allow-Headers", reqHeaders == null ? "*" : reqHeaders);
        headers.put("Access-Control-Expose-Headers", "*");
        // CORS preflight is answered locally with the allow headers above, and nothing is fetched.
        if ("OPTIONS".equals(method)) {
            return new WebResourceResponse("text/plain", "utf-8", 200, "OK", headers,
                new ByteArrayInputStream(EMPTY));
        }
        FlowProxy.Result r = FlowProxy.fetch(uri.toString(), method, req.getRequestHeaders(), userAgent);
        // A null fetch result returns null, so the WebView makes the request itself.
        if (r == null) return null;
        // Headers from the fetched response are added last, so they override the CORS values set
        // above on any name clash.
        headers.putAll(r.headers);
        if (r.status >= 400) Log.d(TAG, "[flow] " + r.status + " " + uri.getHost() + rawPath);
        return new WebResourceResponse(r.mime, r.charset, r.status, r.reason, headers, r.body);
    }

    /**
     * The response constructor takes MIME type and charset separately, so `text/html;
     * charset=utf-8` becomes `text/html` with charset `utf-8`. A MIME type without `;` gets a null
     * charset.
     */
    WebResourceResponse localAsset(String name, String mime) {
        byte[] body = assetBytes(name);
        String charset = null;
        if (body == null) return null;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Cache-Control", "no-store");
        int semi = mime.indexOf(';');
        if (semi > 0) {
            mime = mime.substring(0, semi);
            charset = "utf-8";
        }
        Log.d(TAG, "[flow] asset " + name);
        return new WebResourceResponse(mime, charset, 200, "OK", headers, new ByteArrayInputStream(body));
    }

    /**
     * A successful read is cached for the blocker's lifetime. A failed read is not cached, so it
     * is retried on the next request.
     */
    byte[] assetBytes(String name) {
        byte[] cached = assetCache.get(name);
        if (cached != null) return cached;
        try {
            InputStream in = appCtx.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            byte[] bytes = out.toByteArray();
            assetCache.put(name, bytes);
            return bytes;
        } catch (Exception e) {
            Log.w(TAG, "No se pudo leer el asset " + name + ": " + e);
            return null;
        }
    }

    /**
     * `topUrl` is copied into a local once, so a concurrent update cannot change it between the
     * checks.
     */
    boolean isChannelPage() {
        String top = topUrl;
        if (top == null || top.isEmpty()) return false;
        String path = Uri.parse(top).getPath();
        return path != null && path.startsWith("/canales/");
    }

    /**
     * Broader than `isChannelPage`: it also covers `/peliculas/`.
     */
    boolean needsCleanup() {
        String top = topUrl;
        if (top == null || top.isEmpty()) return false;
        String path = Uri.parse(top).getPath();
        return path != null && (path.startsWith("/canales/") || path.startsWith("/peliculas/"));
    }

    /**
     * Requires at least one dot and lowercase labels. For example `ads.example.com` matches, while
     * `localhost` and `-x.com` do not.
     */
    static final Pattern DOMAIN = Pattern.compile("^[a-z0-9]([a-z0-9.-]*[a-z0-9])?\\.[a-z0-9-]+$");

    // Dominios que nunca se bloquean
    static final String[] ALLOW = {
            "media-site.example", "byselapuix.com", "gupload.site", "zilla-networks.com", "savefiles.com",
            "filelions.top", "bestleague.pl", "bestleague.life",
            "googleapis.com", "gstatic.com", "cdnjs.cloudflare.com", "jsdelivr.net", "unpkg.com", "imgur.com",
            "challenges.cloudflare.com",
    };

    static final String DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36";

    // Devuelve la cabecera de la petición sin distinguir mayúsculas
    static String header(WebResourceRequest req, String name) {
        // Names are compared ignoring case, because the header map can hold any capitalization;
        // the first matching key wins.
        Map<String, String> h = req.getRequestHeaders();
        if (h == null) return null;
        for (Map.Entry<String, String> e : h.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    static String hostOf(String url) {
        try { return Uri.parse(url).getHost(); } catch (Exception e) { return null; }
    }

    // ¿Es un documento HTML cargado en un iframe (no el marco raíz)?
    static boolean isFrameDocument(WebResourceRequest req) {
        if (req.isForMainFrame()) return false;
        String dest = header(req, "Sec-Fetch-Dest");
        if (dest != null) return dest.equals("iframe") || dest.equals("frame");
        String accept = header(req, "Accept");
        return accept != null && accept.contains("text/html");
    }

    // Hosts cuyos documentos de iframe se reescriben con el script de limpieza
    static final String[] REWRITE_HOSTS = {
        "streamtp99a.sbs", "la18hd.su", "streamxhd.com", "streamxhd.sbs", "stream-xhd.com",
        "welivesportz.cfd", "dynmeadow.net", "playnixes.com", "nupload.my", "embed.sportspatrika.com",
    };

    // Loaders cuyos iframes hijos se reescriben atendiendo al Referer
    static final String[] REWRITE_LOADERS = {
        "streamwish.to",
    };

    /**
     * The file name must follow a single letter right after a slash. For example
     * `/static/xeve.min.js` matches, but `/eve.min.js` does not.
     */
    static final Pattern AD_LOADER_PATH = Pattern.compile(
        "^.*/[a-zA-Z](algebra\\.min\\.css|decimal\\.min\\.css|FastActive\\.min\\.css|datalib\\.min\\.js|eve\\.min\\.js|seamless-immutable\\.production\\.min\\.js)$");

    static boolean isAdLoaderPath(String path) {
        return path != null && AD_LOADER_PATH.matcher(path).matches();
    }

    /**
     * True when the Referer is an embed URL, as in FAMILY_EMBED, on the same host as the request.
     * The captured group can include a port, which would then not equal a bare host.
     */
    static boolean isFamilyReferer(String referer, String host) {
        if (referer == null || host == null) return false;
        Matcher m = FAMILY_EMBED.matcher(referer);
        return m.matches() && m.group(1).equalsIgnoreCase(host);
    }

    static boolean isFamilyScript(WebResourceRequest req, String path, String host) {
        if (path == null || !path.equalsIgnoreCase("/js/localstorage-slim.js")) return false;
        return isFamilyReferer(header(req, "Referer"), host);
    }

    static boolean isRewriteLoader(WebResourceRequest req) {
        String referer = header(req, "Referer");
        String host = referer == null ? null : hostOf(referer);
        if (host == null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        for (String d : REWRITE_LOADERS) if (h.equals(d) || h.endsWith("." + d)) return true;
        return false;
    }

    static boolean isRewriteHost(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        for (String d : REWRITE_HOSTS) if (h.equals(d) || h.endsWith("." + d)) return true;
        return false;
    }

    // URL de un embed concreto: /e/{id} o /embed/{id}
    static final Pattern FAMILY_EMBED = Pattern.compile(
        "^https?://([^/?#]+)/(?:e|embed)/[a-zA-Z0-9]{10,14}/?(?:[?#].*)?$");

    static final Pattern BUFFSPORTS_SITE_JS = Pattern.compile("^/scripts/site\\.[a-z]{2,3}\\.min\\.js$");

    /**
     * Case-sensitive, so callers lowercase the host first.
     */
    static boolean hostIs(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Needs both a `/sd0embed/` path, checked ignoring case, and a Referer on `buffsports.sk` or
     * one of its subdomains.
     */
    boolean isBuffsportsEmbed(WebResourceRequest req, Uri uri) {
        String path = uri.getPath();
        if (path == null || !path.toLowerCase(Locale.ROOT).startsWith("/sd0embed/")) return false;
        String referer = header(req, "Referer");
        String host = referer == null ? null : hostOf(referer);
        return host != null && hostIs(host.toLowerCase(Locale.ROOT), "buffsports.sk");
    }

    /**
     * For locale `es-ES` it gives `es-ES,es;q=0.9,en;q=0.8`, and for a bare `es` it gives
     * `es,en;q=0.8`. An undetermined or empty locale, or any exception, falls back to
     * `en-US,en;q=0.9`.
     */
    static String acceptLanguage() {
        try {
            Locale loc = Locale.getDefault();
            String tag = loc.toLanguageTag();
            String lang = loc.getLanguage();
            if (tag == null || tag.length() == 0 || tag.equals("und") || lang == null || lang.length() == 0) {
                return "en-US,en;q=0.9";
            }
            if (tag.equals(lang)) return tag + ",en;q=0.8";
            return tag + "," + lang + ";q=0.9,en;q=0.8";
        } catch (Exception e) {
            return "en-US,en;q=0.9";
        }
    }

    // Pide el embed con UA de escritorio y sin las cabeceras de cliente móvil
    WebResourceResponse rewriteAsDesktop(WebResourceRequest req, Uri uri) {
        // Copies the original headers except the user agent, the `sec-ch-ua*` client hints and
        // `X-Requested-With`, and skips null keys or values.
        HashMap<String, String> headers = new HashMap<String, String>();
        Map<String, String> orig = req.getRequestHeaders();
        if (orig != null) {
            for (Map.Entry<String, String> e : orig.entrySet()) {
                String k = e.getKey();
                if (k == null || e.getValue() == null) continue;
                String kl = k.toLowerCase(Locale.ROOT);
                if (kl.equals("user-agent") || kl.startsWith("sec-ch-ua") || kl.equals("x-requested-with")) continue;
                headers.put(k, e.getValue());
            }
        }
        headers.put("User-Agent", DESKTOP_UA);
        boolean hasLang = false;
        // The key scan ignores case, so an existing `accept-language` in any capitalization is
        // kept and not duplicated.
        for (String k : headers.keySet()) if (k.equalsIgnoreCase("Accept-Language")) hasLang = true;
        if (!hasLang) headers.put("Accept-Language", acceptLanguage());
        return rewrite(req, uri, headers);
    }

    // Rescate genérico: descargamos la página/documento, inyectamos el <script> de limpieza y lo servimos.
    WebResourceResponse rewrite(WebResourceRequest req, Uri uri) {
        return rewrite(req, uri, req.getRequestHeaders());
    }

    /**
     * Cookies are read from the WebView's store for this URL and sent with the fetch. Any
     * `Set-Cookie` values in the result are written back, so the session stays shared with the
     * WebView. Cookie errors are ignored and the rewrite still goes ahead.
     */
    WebResourceResponse rewrite(WebResourceRequest req, Uri uri, Map<String, String> headers) {
        String url = uri.toString();
        String cookies = null;
        CookieManager cm = null;
        try {
            cm = CookieManager.getInstance();
            cookies = cm.getCookie(url);
        } catch (Exception ignored) {}
        final EmbedRewriter.Result r = EmbedRewriter.fetchAndInject(url, headers, cookies, userAgent, cleanupJs);
        if (r == null) return null;           // no pudimos descargar → dejamos pasar la original
        if (cm != null) {
            try { for (String sc : r.setCookies) cm.setCookie(url, sc); } catch (Exception ignored) {}
        }
        Log.d(TAG, "[limpieza inyectada] " + uri);
        // The reason phrase is always `OK`, whatever status the fetch returned.
        return new WebResourceResponse(r.mime, r.charset, r.status, "OK", r.headers,
            new ByteArrayInputStream(r.body));
    }

    /**
     * The choice is made in order. An HTML Accept wins even for an image path, so `x.png`
     * requested with `Accept: text/html` gets an empty page. Otherwise image Accept types or image
     * extensions get PIXEL, `.css` gets an empty stylesheet, and everything else gets the no-op
     * script.
     */
    WebResourceResponse emptyFor(WebResourceRequest req, Uri uri) {
        final String accept = header(req, "Accept");
        final String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        final byte[] body;
        final String mime;
        if (accept != null && accept.contains("text/html")) {
            body = EMPTY; mime = "text/html";
        } else if ((accept != null && accept.startsWith("image/"))
                || path.matches(".*\\.(gif|png|jpe?g|webp|svg|ico)$")) {
            body = PIXEL; mime = "image/gif";
        } else if (path.endsWith(".css")) {
            body = EMPTY; mime = "text/css";
        } else {
            body = NOOP_JS; mime = "application/javascript";
        }
        return new WebResourceResponse(mime, "utf-8", 200, "OK", new HashMap<String, String>(),
            new ByteArrayInputStream(body));
    }

    static final byte[] EMPTY = new byte[0];
    /**
     * Encoded with the platform default charset; the text is plain ASCII.
     */
    static final byte[] NOOP_JS = "/* blocked */".getBytes();
    static final byte[] PIXEL = new byte[]{
        71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1, 33, -7, 4, 1, 0, 0, 0, 0, 44, 0,
        0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};

    /**
     * Loads the bundled list, then the cleanup script, then the cached remote list. It counts down
     * `ready` in `finally`, so waiters are released even if any step throws.
     */
    static final class Loader implements Runnable {
        final AdBlocker owner;
        final Context ctx;

        Loader(AdBlocker owner, Context ctx) { this.owner = owner; this.ctx = ctx; }

        @Override public void run() {
            try {
                BufferedReader r = new BufferedReader(
                    new InputStreamReader(ctx.getAssets().open("blocklist.txt"), "UTF-8"), 65536);
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.charAt(0) == '#') continue;
                    // Entries other than `*.` lines go into `blocked` as they appear after
                    // trimming, without the DOMAIN check or lowercasing that `addLine` applies.
                    if (line.startsWith("*.")) owner.addLine(line);
                    else owner.blocked.add(line);
                }
                r.close();
                try {
                    // A missing cleanup script leaves `cleanupJs` null, which disables all
                    // injection and rewriting while blocking keeps working.
                    owner.cleanupJs = readAll(ctx.getAssets().open("frame-cleanup.js"));
                } catch (Exception e) {
                    Log.w(TAG, "Sin frame-cleanup.js: " + e);
                }
                // La lista remota descargada en ejecuciones anteriores, si la hay, complementa la base
                File cache = new File(ctx.getFilesDir(), "anuncios-remoto.txt");
                if (cache.exists()) owner.addDomains(readAll(new FileInputStream(cache)));
                Log.i(TAG, "Bloqueador activo: " + owner.blocked.size() + " dominios");
            } catch (Exception e) {
                Log.e(TAG, "No se pudo cargar la lista de bloqueo", e);
            } finally {
                owner.ready.countDown();
            }
        }
    }

    /**
     * Fetches the remote list once, with 4-second connect and read timeouts. It does not touch
     * `ready`, so blocking never waits on the network.
     */
    static final class RemoteLoader implements Runnable {
        final AdBlocker owner;
        final Context ctx;

        RemoteLoader(AdBlocker owner, Context ctx) { this.owner = owner; this.ctx = ctx; }

        @Override public void run() {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(REMOTE_LIST).openConnection();
                c.setConnectTimeout(4000);
                c.setReadTimeout(4000);
                c.setUseCaches(false);
                // Any status other than 200 ends the attempt quietly, and the previous cache file
                // is kept.
                if (c.getResponseCode() != 200) { c.disconnect(); return; }
                String text;
                try { text = readAll(c.getInputStream()); } finally { c.disconnect(); }
                int added = owner.addDomains(text);
                // The whole text is saved only when it added something new, so Loader picks it up
                // on the next start.
                if (added > 0) {
                    try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "anuncios-remoto.txt"))) {
                        out.write(text.getBytes("UTF-8"));
                    }
                }
                Log.i(TAG, "Lista remota: +" + added + " dominios");
            } catch (Exception e) {
                Log.d(TAG, "Lista remota no disponible: " + e);
            }
        }
    }
}
