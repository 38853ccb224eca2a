/*
 * Checks the published build number and, if it is newer than the installed one, streams the APK
 * straight into a PackageInstaller session on a background thread and commits it. start() first
 * secures the install-sources permission, sending the user to Settings and resuming from onResume.
 * download() runs on the worker thread, and the installer's answer comes back as a broadcast to
 * ResultReceiver, which either keeps a confirmation intent or ends the flow. The volatile flags
 * are shared by the UI thread, the worker and the receiver, and each state change is posted to the
 * main looper and passed to the page's JavaScript by Notify.
 */
package com.cyrenia.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class AppUpdater { // baja la versión publicada de la app y la instala con PackageInstaller, informando a la web
  static final String TAG = "CyreNia";
  /**
   * Action of the PendingIntent built in download(); register() filters on this same string, so
   * the installer's result only reaches ResultReceiver while the two match.
   */
  static final String ACTION_RESULT = "com.cyrenia.app.UPDATE_RESULT";
  static final String VERSION_URL = "https://downloads.example/version.json";
  static final String APK_URL = "https://downloads.example/descargas/CyreNia.apk";

  final MainActivity activity;
  /**
   * Bound to the main looper so report() can be called from the worker thread or the receiver
   * while Notify still touches the WebView on the UI thread.
   */
  final Handler ui = new Handler(Looper.getMainLooper());

  volatile boolean foreground; // para mostrar la confirmación sólo con la app al frente
  volatile boolean running; // una actualización por vez
  volatile Intent confirm; // intent de confirmación del instalador, si el sistema lo pidió
  volatile boolean confirmShown; // la ventana de confirmación ya se mostró
  volatile boolean waitingPermission; // mandamos a Ajustes por el permiso de instalar; al volver, se retoma
  ResultReceiver receiver; // recibe el resultado del instalador; registrado como no exportado

  AppUpdater(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Must run before a session is committed, or the installer's result broadcast is never delivered
   * here. Errors are only logged, so a failed registration leaves the flow stuck after
   * "instalando".
   */
  void register() {
    try {
      receiver = new ResultReceiver(this);
      IntentFilter filter = new IntentFilter(ACTION_RESULT);
      if (Build.VERSION.SDK_INT >= 33) {
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        activity.registerReceiver(receiver, filter);
      }
    } catch (Throwable error) {
      Log.d(TAG, "[actualizacion] no se pudo registrar el receptor: " + error);
    }
  }

  /**
   * receiver is cleared even if unregisterReceiver throws, so a second call does nothing.
   */
  void unregister() {
    try {
      if (receiver != null) {
        activity.unregisterReceiver(receiver);
      }
    } catch (Throwable ignored) {
    }
    receiver = null;
  }

  /**
   * Two resumption paths: a pending permission request restarts start() once the permission is
   * granted (otherwise waitingPermission stays set), and a confirmation that arrived while in the
   * background, which onConfirm does not show, is shown now.
   */
  void onResume() {
    foreground = true;
    if (waitingPermission && canInstall()) {
      start();
    }
    if (confirm != null && !confirmShown) {
      showConfirm(confirm);
    }
  }

  void onPause() {
    foreground = false;
  }

  /**
   * Before API 26 there is no per-app permission to request, so installing counts as allowed.
   */
  boolean canInstall() {
    return Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls();
  }

  /**
   * The order matters: a stored confirmation is reopened first, then a running download blocks a
   * second one, then the permission is checked, and only then does a worker start. Returns true on
   * every path; failures are reported to the page, not returned.
   */
  boolean start() {
    try {
      if (confirm != null) { // si vuelve a tocarse, se reabre la misma confirmación en vez de bajar de nuevo
        if (showConfirm(confirm)) {
          return true;
        }
        confirm = null;
      }
      if (running) { // ya hay una descarga en curso
        return true;
      }

      if (!canInstall()) { // primero el permiso, antes de bajar nada
        waitingPermission = true;
        report("permiso", 0, "");
        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(settings); // al volver, onResume retoma
        return true;
      }

      waitingPermission = false;
      // Set before the thread starts so a repeated tap during start-up already hits the running
      // guard.
      running = true;
      report("descargando", 0, "");
      Thread worker = new Thread(new DownloadTask(this), "cyrenia-update");
      worker.setDaemon(true); // nunca frena el cierre de la app
      worker.start();
      return true;
    } catch (Throwable error) {
      running = false;
      Log.d(TAG, "[actualizacion] no se pudo iniciar: " + error);
      report("error", 0, "no se pudo iniciar la actualización");
      return true;
    }
  }

  /**
   * Runs on the worker thread. ApkStream.Problem is caught before Throwable because it is an
   * IOException; its message reaches the user as is, while any other error, JSON parse failures
   * from publishedBuild included, gets the generic connection message. The finally block abandons
   * only an uncommitted session, always closes it and the connection, and clears running.
   */
  void download() {
    PackageInstaller.Session session = null;
    HttpURLConnection http = null;
    boolean committed = false;
    try {
      // Equal builds also stop here: published 42 and local 42 end as an "error" report with the
      // "latest version" message.
      if (publishedBuild() <= UpdateChecker.localBuild(activity)) {
        throw new ApkStream.Problem("ya tenés la última versión");
      }

      http = (HttpURLConnection) new URL(APK_URL).openConnection();
      http.setConnectTimeout(10000);
      http.setReadTimeout(30000);
      http.setUseCaches(false);
      http.setRequestProperty("Accept-Encoding", "identity"); // el largo anunciado tiene que ser el archivo crudo
      String ua = activity.blocker.userAgent;
      if (ua != null) {
        http.setRequestProperty("User-Agent", ua);
      }

      int code = http.getResponseCode();
      if (code != 200) {
        throw new ApkStream.Problem("el servidor contestó " + code);
      }
      // getContentLengthLong gives -1 when the size is unknown; checkLength lets -1 through but
      // rejects 0 or an out-of-range size before any session is created.
      long length = http.getContentLengthLong();
      ApkStream.checkLength(length);

      PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(activity.getPackageName());
      if (length > 0) { // sólo si el servidor anunció el largo
        params.setSize(length);
      }

      int sessionId = installer.createSession(params);
      session = installer.openSession(sessionId);

      InputStream in = http.getInputStream();
      // -1 tells the session the length is unknown, matching the case where no size was announced.
      OutputStream out = session.openWrite("CyreNia.apk", 0, length > 0 ? length : -1);
      try {
        ApkStream.copy(in, out, length, new ProgressRelay(this));
        // fsync makes the written bytes durable before the stream is closed and the session
        // committed.
        session.fsync(out);
      } finally {
        try {
          out.close();
        } catch (IOException ignored) {
        }
        try {
          in.close();
        } catch (IOException ignored) {
        }
      }

      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= 31) {
        flags |= PendingIntent.FLAG_MUTABLE; // el sistema completa el estado y la confirmación
      }
      Intent result = new Intent(ACTION_RESULT).setPackage(activity.getPackageName());
      // Using the session id as request code keeps each session's PendingIntent separate, and
      // FLAG_UPDATE_CURRENT refreshes an existing one with the same id.
      PendingIntent pending = PendingIntent.getBroadcast(activity, sessionId, result, flags);

      report("instalando", 100, "");
      session.commit(pending.getIntentSender());
      committed = true;
    } catch (ApkStream.Problem problem) {
      Log.d(TAG, "[actualizacion] " + problem.getMessage());
      fail(problem.getMessage());
    } catch (Throwable error) {
      Log.d(TAG, "[actualizacion] fallo la descarga: " + error);
      fail("no se pudo descargar (revisá tu conexión)");
    } finally {
      if (session != null) {
        try {
          if (!committed) {
            try {
              session.abandon(); // sólo si no se llegó a confirmar la instalación
            } catch (Throwable ignored) {
            }
          }
          session.close();
        } catch (Throwable ignored) {
        }
      }
      if (http != null) {
        http.disconnect();
      }
      // Also cleared after a successful commit, so while a confirmation is pending, start() goes
      // through the stored confirm rather than the running guard.
      running = false;
    }
  }

  /**
   * The millisecond query string makes every request URL distinct, so no cached copy is reused.
   * The body must be a JSON object with an "android" object holding a numeric "build"; a missing
   * key throws.
   */
  long publishedBuild() throws Exception {
    HttpURLConnection http = (HttpURLConnection) new URL(VERSION_URL + "?t=" + System.currentTimeMillis()).openConnection();
    try {
      http.setConnectTimeout(8000);
      http.setReadTimeout(10000);
      http.setUseCaches(false);
      String ua = activity.blocker.userAgent;
      if (ua != null) {
        http.setRequestProperty("User-Agent", ua);
      }
      if (http.getResponseCode() != 200) {
        throw new ApkStream.Problem("no se pudo consultar la versión publicada");
      }
      InputStream in = http.getInputStream();
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1) { // un JSON chico: un techo evita leer de más
        raw.write(buffer, 0, n);
        // Checked after each write, so the read stops as soon as more than 64 KiB has arrived.
        if (raw.size() > 64 * 1024) {
          throw new ApkStream.Problem("respuesta inesperada del servidor");
        }
      }
      return new JSONObject(raw.toString("UTF-8")).getJSONObject("android").getLong("build");
    } finally {
      http.disconnect();
    }
  }

  /**
   * Kept so onResume or a later start() can reopen it; confirmShown is reset because this is a new
   * intent.
   */
  void onConfirm(Intent intent) {
    confirm = intent;
    confirmShown = false;
    report("confirmar", 100, "");
    if (foreground) {
      showConfirm(intent);
    }
  }

  /**
   * Returns false on failure so start() drops the stored intent and downloads again.
   */
  boolean showConfirm(Intent intent) {
    try {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(intent);
      confirmShown = true;
      report("confirmar", 100, "");
      return true;
    } catch (Throwable error) {
      Log.d(TAG, "[actualizacion] no se pudo mostrar la confirmacion: " + error);
      return false;
    }
  }

  /**
   * Clearing confirm makes the next start() begin a fresh download instead of reopening a dead
   * confirmation.
   */
  void fail(String message) {
    confirm = null;
    running = false;
    report("error", 0, message);
  }

  void report(String state, int percent, String message) {
    ui.post(new Notify(this, state, percent, message));
  }

  /**
   * Maps the installer's status to a page state. A missing EXTRA_STATUS defaults to
   * STATUS_FAILURE, which no case handles, so it ends in the message with the numeric code.
   */
  static final class ResultReceiver extends BroadcastReceiver {
    final AppUpdater updater;

    ResultReceiver(AppUpdater updater) {
      this.updater = updater;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Log.d(TAG, "[actualizacion] instalador: estado " + status + " " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        switch (status) {
          case PackageInstaller.STATUS_PENDING_USER_ACTION: {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) {
              updater.fail("Android no mostró la ventana de instalación");
            } else {
              updater.onConfirm(confirm);
            }
            return;
          }
          // Success and user cancellation clear the confirmation without calling fail();
          // cancellation reports "cancelado" instead of "error".
          case PackageInstaller.STATUS_SUCCESS:
            updater.confirm = null;
            updater.report("listo", 100, "");
            return;
          case PackageInstaller.STATUS_FAILURE_CONFLICT:
            updater.fail("la versión descargada no coincide con la app instalada");
            return;
          case PackageInstaller.STATUS_FAILURE_STORAGE:
            updater.fail("no hay espacio suficiente en el celular");
            return;
          case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
            updater.fail("la versión descargada no es compatible con este celular");
            return;
          case PackageInstaller.STATUS_FAILURE_BLOCKED:
            updater.fail("Android bloqueó la instalación");
            return;
          case PackageInstaller.STATUS_FAILURE_ABORTED:
            updater.confirm = null;
            updater.report("cancelado", 0, "cancelaste la instalación");
            return;
          case PackageInstaller.STATUS_FAILURE_INVALID:
            updater.fail("el archivo descargado no es válido");
            return;
          default:
            updater.fail("Android no pudo instalarla (código " + status + ")");
        }
      } catch (Throwable error) {
        Log.d(TAG, "[actualizacion] error en el receptor: " + error);
      }
    }
  }

  static final class DownloadTask implements Runnable {
    final AppUpdater updater;

    DownloadTask(AppUpdater updater) {
      this.updater = updater;
    }

    @Override
    public void run() {
      updater.download();
    }
  }

  /**
   * Throttles progress: a report needs a new percentage and at least 250 ms since the last one.
   * lastPct starts at -1 and lastAt at 0, so the first call with a known total always reports.
   */
  static final class ProgressRelay implements ApkStream.Listener {
    final AppUpdater updater;
    int lastPct = -1;
    long lastAt = 0L;

    ProgressRelay(AppUpdater updater) {
      this.updater = updater;
    }

    @Override
    public void onProgress(long written, long total) {
      if (total <= 0) {
        return; // sin total no hay porcentaje
      }
      // Example: 655,360 of 1,000,000 bytes gives 65,536,000 / 1,000,000 = 65 by integer division.
      int pct = (int) Math.min(99, written * 100 / total); // el 100 se informa al commit, no al escribir
      long now = System.currentTimeMillis();
      if (pct != lastPct && now - lastAt >= 250) { // como mucho cuatro avisos por segundo
        lastPct = pct;
        lastAt = now;
        updater.report("descargando", pct, "");
      }
    }
  }

  /**
   * Runs on the main thread and does nothing when there is no WebView or the top URL fails
   * MainActivity.isSiteUrl, so only the app's own site receives update states.
   */
  static final class Notify implements Runnable {
    final AppUpdater updater;
    final String state;
    final int pct;
    final String msg;

    Notify(AppUpdater updater, String state, int pct, String msg) {
      this.updater = updater;
      this.state = state;
      this.pct = pct;
      this.msg = msg;
    }

    @Override
    public void run() {
      try {
        WebView web = updater.activity.web;
        if (web == null || !MainActivity.isSiteUrl(updater.activity.blocker.topUrl)) {
          return;
        }
        // The call does nothing if the page has not defined __cyreniaUpdate. JSONObject.quote turns
        // each string into a valid JS literal.
        StringBuilder js = new StringBuilder("window.__cyreniaUpdate&&window.__cyreniaUpdate(");
        js.append(JSONObject.quote(state)).append(",").append(pct).append(",");
        js.append(JSONObject.quote(msg == null ? "" : msg)).append(")");
        web.evaluateJavascript(js.toString(), null);
      } catch (Throwable ignored) {
      }
    }
  }
}
