package com.cyrenia.app;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Fetches the own player's stream requests for AdBlocker.flowIntercept and hands the response back
 * streamed, so large segments never sit in memory.
 */
final class FlowProxy {

  // Hosts de video cuyos pedidos del reproductor propio pasan por el proxy
  static final String[] FLOW_HOSTS = {
    "streams.example",
  };

  private FlowProxy() {
  }

  static boolean isFlowHost(String host) {
    String h = EmbedRewriter.lower(host);
    for (String d : FLOW_HOSTS) if (AdBlocker.hostIs(h, d)) return true;
    return false;
  }

  /**
   * Returns null when the connection fails, or when a redirect is left that the connection did not
   * follow, so the WebView makes the request itself.
   */
  static Result fetch(String url, String method, Map<String, String> headers, String userAgent) {
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(withoutMarker(url)).openConnection();
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(15000);
      conn.setUseCaches(false);
      conn.setRequestMethod(method == null ? "GET" : method);
      EmbedRewriter.applyRequestHeaders(conn, headers, userAgent);

      int status = conn.getResponseCode();
      // WebResourceResponse no acepta un estado 3xx
      if (status >= 300 && status < 400) {
        conn.disconnect();
        return null;
      }

      Result result = new Result();
      result.status = status;
      String reason = conn.getResponseMessage();
      result.reason = reason == null || reason.isEmpty() ? "OK" : reason; // tampoco acepta un motivo vacío
      String ct = conn.getContentType();
      if (ct != null) {
        int semi = ct.indexOf(';');
        result.mime = (semi > 0 ? ct.substring(0, semi) : ct).trim();
        Matcher m = EmbedRewriter.CHARSET.matcher(ct);
        if (m.find()) {
          result.charset = m.group(1);
        }
      }

      for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
        String k = e.getKey();
        if (k == null) continue;
        String key = EmbedRewriter.lower(k);
        // Describen la conexión con el servidor, no el cuerpo que se entrega
        if (key.equals("connection") || key.equals("keep-alive") || key.equals("transfer-encoding")) continue;
        result.headers.put(k, conn.getHeaderField(k));
      }

      InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
      result.body = body != null ? body : new ByteArrayInputStream(new byte[0]);
      return result;
    } catch (Exception ignored) {
      return null;
    }
  }

  // Quita la marca __emyh que el reproductor agrega a cada pedido
  static String withoutMarker(String url) {
    return url.replaceAll("([?&])__emyh(=[^&#]*)?(&|(?=#)|$)", "$1").replaceAll("[?&](#|$)", "$1");
  }

  static final class Result {
    int status;
    String reason;
    String mime;
    String charset;
    Map<String, String> headers = new LinkedHashMap<>();
    InputStream body;
  }
}
