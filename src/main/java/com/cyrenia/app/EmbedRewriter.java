/*
 * Fetches an HTML page with HttpURLConnection, inserts a script into it and returns the re-encoded
 * body and filtered response headers in a Result, or null for a non-200 status, a non-HTML type, a
 * body over the cap or any exception. Caller headers pass through applyRequestHeaders, which drops
 * transport, range and conditional headers and Cookie, sent separately from the cookie argument.
 * fetchScript shares that header handling and the readAll size cap for JavaScript resources.
 */
package com.cyrenia.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EmbedRewriter {

  static Result fetchAndInject(String url, Map<String, String> reqHeaders, String cookie, String userAgent, String script) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      // Redirects are not followed, so any 3xx fails the 200 check and returns null.
      conn.setInstanceFollowRedirects(false);
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(15000);
      conn.setUseCaches(false);
      applyRequestHeaders(conn, reqHeaders, userAgent);

      if (cookie != null && cookie.length() > 0) {
        conn.setRequestProperty("Cookie", cookie);
      }

      int status = conn.getResponseCode();
      if (status != 200) {
        return null;
      }

      String ct = conn.getContentType();
      if (ct == null || !lower(ct).contains("text/html")) {
        return null;
      }

      String charset = "UTF-8";
      // The charset is taken from Content-Type, else from a <meta> in the page's first 1024 bytes,
      // with UTF-8 as the default. An unknown charset name throws and ends in null.
      Matcher m = CHARSET.matcher(ct);
      boolean fromHeader = m.find();
      if (fromHeader) {
        charset = m.group(1);
      }

      byte[] raw = readAll(conn.getInputStream());
      if (raw == null) {
        return null;
      }
      if (!fromHeader) {
        // ISO-8859-1 maps every byte to one char, so the meta tag can be found before the real
        // encoding is known.
        m = META_CHARSET.matcher(new String(raw, 0, Math.min(raw.length, 1024), "ISO-8859-1"));
        if (m.find()) {
          charset = m.group(1);
        }
      }

      String html = new String(raw, charset);
      Result result = new Result();
      result.status = 200;
      result.mime = "text/html";
      result.charset = charset;
      // The body is re-encoded in the charset it was read with; Content-Type is dropped from
      // headers below, so the caller gets mime and charset separately.
      result.body = inject(html, script).getBytes(charset);

      // Si la CSP trae frame-ancestors, X-Frame-Options tampoco se reenvía
      boolean denied = false;
      // Matching by prefix also catches content-security-policy-report-only.
      for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
        String k = e.getKey();
        if (k == null || e.getValue() == null) continue;
        if (!lower(k).startsWith("content-security-policy")) continue;
        for (String v : e.getValue()) {
          if (v != null && lower(v).contains("frame-ancestors")) denied = true;
        }
      }

      for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
        String k = e.getKey();
        if (k == null || e.getValue() == null) {
          continue;
        }

        String key = lower(k);
        // Set-Cookie values are kept as separate entries rather than comma-joined like other
        // headers, since a cookie value can itself contain commas.
        if (key.equals("set-cookie")) {
          result.setCookies.addAll(e.getValue());
          continue;
        }

        // Length and encoding no longer describe the rewritten body, Content-Type is replaced by
        // mime and charset, and every CSP header is dropped.
        if (key.equals("content-length")
            || key.equals("content-encoding")
            || key.equals("transfer-encoding")
            || key.equals("connection")
            || key.equals("keep-alive")
            || key.equals("content-type")
            || key.startsWith("content-security-policy")
            || (denied && key.equals("x-frame-options"))) {
          continue;
        }

        StringBuilder joined = new StringBuilder();
        for (String v : e.getValue()) {
          if (joined.length() > 0) {
            joined.append(", ");
          }

          joined.append(v);
        }

        // Other multi-valued headers become one comma-separated value, kept in the server's order
        // by the LinkedHashMap.
        result.headers.put(k, joined.toString());
      }

      return result;
    } catch (Exception ignored) {
      return null;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * Case-insensitive filter. Dropping Range and the If-None-Match and If-Modified-Since headers
   * makes the server answer with a full 200 body, the only status accepted. A caller-supplied
   * User-Agent wins; the userAgent argument fills in only when none was given.
   */
  static void applyRequestHeaders(HttpURLConnection conn, Map<String, String> reqHeaders, String userAgent) {
    boolean sentUa = false;
    if (reqHeaders != null) {
      for (Map.Entry<String, String> e : reqHeaders.entrySet()) {
        String k = e.getKey();
        if (k == null || e.getValue() == null) continue;
        String lk = lower(k);
        if (lk.equals("accept-encoding")
            || lk.equals("host")
            || lk.equals("content-length")
            || lk.equals("connection")
            || lk.equals("range")
            || lk.equals("if-none-match")
            || lk.equals("if-modified-since")
            || lk.equals("cookie")) continue;
        if (lk.equals("user-agent")) sentUa = true;
        conn.setRequestProperty(k, e.getValue());
      }
    }
    if (!sentUa && userAgent != null) {
      conn.setRequestProperty("User-Agent", userAgent);
    }
  }

  // Baja un script con las mismas cabeceras de pedido que el HTML.
  static String fetchScript(String url, Map<String, String> reqHeaders, String userAgent) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setInstanceFollowRedirects(false);
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(15000);
      conn.setUseCaches(false);
      applyRequestHeaders(conn, reqHeaders, userAgent);
      int status = conn.getResponseCode();
      if (status != 200) {
        return null;
      }
      String ct = conn.getContentType();
      String ctl = ct == null ? "" : lower(ct);
      // Accepts any type naming JavaScript, such as "application/javascript; charset=utf-8"; the
      // charset comes only from this header, with UTF-8 as the default.
      if (!ctl.contains("javascript") && !ctl.contains("ecmascript")) {
        return null; // lo que no es JS no se devuelve
      }
      String charset = "UTF-8";
      Matcher m = CHARSET.matcher(ct);
      if (m.find()) {
        charset = m.group(1);
      }
      byte[] raw = readAll(conn.getInputStream());
      return raw == null ? null : new String(raw, charset);
    } catch (Exception ignored) {
      return null;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * The total is checked before writing, so the buffer never exceeds MAX_BYTES: exactly 4,194,304
   * bytes pass, one more returns null. The stream is closed on every path.
   */
  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      byte[] buf = new byte[16384];
      int total = 0;
      int n;
      while ((n = in.read(buf)) > 0) {
        total += n;
        if (total > MAX_BYTES) { // demasiado grande: no se procesa
          return null;
        }
        out.write(buf, 0, n);
      }
    } finally {
      in.close();
    }
    return out.toByteArray();
  }

  /**
   * The escape keeps the letter case: "</SCRIPT>" becomes "<\/SCRIPT>".
   */
  static String inject(String html, String script) {
    // Escaping "</script", in any case, keeps the injected text from closing its own tag early.
    String safeScript = script.replaceAll("(?i)</(script)", "<\\\\/$1");
    String tag = "<script>" + safeScript + "</script>";
    // The tag goes right after the opening head tag, else after the html tag, else at the very
    // start. Example: "<html><head lang=es><title>" gets it after "<head lang=es>"; the \b keeps
    // "<header>" from matching.
    Matcher m = HEAD.matcher(html);
    if (m.find()) {
      return html.substring(0, m.end()) + tag + html.substring(m.end());
    }
    m = HTML.matcher(html);
    if (m.find()) {
      return html.substring(0, m.end()) + tag + html.substring(m.end());
    }
    return tag + html;
  }

  static String lower(String s) {
    // Locale.ROOT keeps header-name comparisons independent of the device locale.
    return s.toLowerCase(Locale.ROOT);
  }

  /**
   * Shared cap for pages and scripts read by readAll.
   */
  static final int MAX_BYTES = 4 * 1024 * 1024;
  static final Pattern HEAD = Pattern.compile("<head\\b[^>]*>", Pattern.CASE_INSENSITIVE);
  static final Pattern HTML = Pattern.compile("<html[^>]*>", Pattern.CASE_INSENSITIVE);
  /**
   * Takes an unquoted value: "text/html; charset=windows-1252" gives "windows-1252".
   */
  static final Pattern CHARSET = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE);
  /**
   * Also matches http-equiv tags, since the text before charset= can contain content="text/html;
   * and an optional quote is allowed.
   */
  static final Pattern META_CHARSET = Pattern.compile("<meta[^>]+charset=[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE);

  /**
   * Always has status 200 and mime "text/html" when returned by fetchAndInject.
   */
  static final class Result {
    int status;
    String mime;
    String charset;
    byte[] body;
    Map<String, String> headers = new LinkedHashMap<>();
    List<String> setCookies = new ArrayList<>();
  }
}
