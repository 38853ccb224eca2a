/*
 * Runs the in-page update through window.CyreNia.actualizar against version.json and the APK on
 * downloads.example. It checks what AppUpdater reports back to the page through
 * window.__cyreniaUpdate. The download runs on a thread named cyrenia-update, so each step calls
 * settle() to join that thread and run the main looper before checking the request log, the
 * installer sessions or the last evaluated JavaScript. ApkStream's length and signature checks and
 * ProgressRelay are also called directly.
 */
package com.cyrenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HostServer;

// La actualización desde la página: versión publicada, descarga, sesión del instalador y avisos a la web
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * This log entry appears only once the APK itself has been fetched.
     */
    static final String APK_REQUEST = "GET /downloads.example/descargas/CyreNia.apk";

    @Before
    public void setUp() throws Exception {
        HostServer.start();
    }

    /**
     * The published build number sits under android.build in version.json.
     */
    static void publish(long build, byte[] apk) throws IOException {
        HostServer.put("downloads.example", "/version.json",
            ("{\"android\":{\"build\":" + build + "}}").getBytes(StandardCharsets.UTF_8));
        HostServer.put("downloads.example", "/descargas/CyreNia.apk", apk);
    }

    // Un ZIP de más de MIN_BYTES, como el archivo de una app
    static byte[] apk() throws IOException {
        // Random bytes from a fixed seed don't compress, so with the ZIP headers the result is
        // larger than MIN_BYTES.
        byte[] content = new byte[(int) ApkStream.MIN_BYTES];
        new Random(1).nextBytes(content);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(content);
        }
        return bytes.toByteArray();
    }

    static Web page(boolean canInstall) throws Exception {
        Web w = new Web().at("https://media-site.example/");
        // This sets whether the package manager reports that the app may request installs.
        shadowOf(w.activity.getPackageManager()).setCanRequestPackageInstalls(canInstall);
        return w;
    }

    static boolean actualizar(Web w) {
        return ((MainActivity.Bridge) shadowOf(w.activity.web).getJavascriptInterface("CyreNia")).actualizar();
    }

    static PackageInstaller installer(Web w) {
        return w.activity.getPackageManager().getPackageInstaller();
    }

    @Test
    public void downloadsInstallsAndTellsThePage() throws Exception {
        // Build 2 counts as newer here, while the next test's build 1 does not.
        publish(2, apk());
        Web w = page(true);
        assertTrue(actualizar(w));
        w.settle();
        assertTrue(HostServer.requests.contains(APK_REQUEST));
        PackageInstaller.SessionInfo session = installer(w).getAllSessions().get(0);

        // El instalador del sistema completa el resultado en el PendingIntent de la sesión
        Intent result = new Intent(AppUpdater.ACTION_RESULT).setPackage(w.activity.getPackageName());
        // FLAG_NO_CREATE returns the PendingIntent the app already made for this session id and
        // action, and FLAG_MUTABLE lets send fill in the status extra.
        PendingIntent pending = PendingIntent.getBroadcast(w.activity, session.getSessionId(), result,
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        pending.send(w.activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        w.settle();
        // A successful install is reported as state listo at 100 with an empty message.
        assertEquals("window.__cyreniaUpdate&&window.__cyreniaUpdate(\"listo\",100,\"\")", w.lastJs());
    }

    @Test
    public void stopsWhenThePublishedBuildIsNotNewer() throws Exception {
        publish(1, apk());
        Web w = page(true);
        actualizar(w);
        w.settle();
        assertTrue(w.lastJs().contains("(\"error\",0,\"ya tenés la última versión\")"));
        // The APK isn't fetched when the published build isn't newer.
        assertFalse(HostServer.requests.contains(APK_REQUEST));
    }

    @Test
    public void asksForTheInstallPermissionAndResumesOnReturn() throws Exception {
        publish(2, apk());
        Web w = page(false);
        actualizar(w);
        w.settle();
        assertTrue(w.lastJs().contains("(\"permiso\",0,\"\")"));
        Intent settings = shadowOf(w.activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen opens for this app's own package, before anything is downloaded.
        assertEquals("package:com.cyrenia.app", settings.getDataString());
        assertFalse(HostServer.requests.contains(APK_REQUEST));

        shadowOf(w.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming calls AppUpdater.onResume, which picks the update back up now that
        // installs are allowed.
        w.controller.pause().resume();
        w.settle();
        assertTrue(HostServer.requests.contains(APK_REQUEST));
    }

    @Test
    public void abandonsTheSessionWhenTheDownloadIsNoApp() throws Exception {
        byte[] notZip = new byte[(int) ApkStream.MIN_BYTES];
        // At MIN_BYTES the length check passes, but a P followed by a zero byte is not the ZIP
        // "PK" signature.
        notZip[0] = 'P';
        publish(2, notZip);
        Web w = page(true);
        actualizar(w);
        w.settle();
        assertTrue(w.lastJs().contains("(\"error\",0,\"lo que se descargó no es una app\")"));
        // The session opened for the download is abandoned, so none remain.
        assertTrue(installer(w).getAllSessions().isEmpty());
    }

    static void assertProblem(String message, byte[] data, long expected) throws IOException {
        try {
            // OneByteAtATime makes every read return one byte, so the checks have to hold when the
            // data comes in pieces.
            ApkStream.copy(new OneByteAtATime(data), new ByteArrayOutputStream(), expected, null);
            fail(message);
        } catch (ApkStream.Problem problem) {
            assertEquals(message, problem.getMessage());
        }
    }

    @Test
    public void checksTheLengthAndSignatureOfTheDownload() throws Exception {
        // -1 stands for an unknown length and passes, and MIN_BYTES is the smallest length
        // accepted.
        ApkStream.checkLength(-1);
        ApkStream.checkLength(ApkStream.MIN_BYTES);
        // Zero, one byte under the minimum and one byte over the maximum are each rejected.
        for (long length : new long[] {0, ApkStream.MIN_BYTES - 1, ApkStream.MAX_BYTES + 1}) {
            try {
                ApkStream.checkLength(length);
                fail("largo " + length);
            } catch (ApkStream.Problem expected) {
            }
        }
        byte[] zip = apk();
        // copy returns the number of bytes it copied, here the whole ZIP.
        assertEquals(zip.length, ApkStream.copy(new OneByteAtATime(zip), new ByteArrayOutputStream(), zip.length, null));
        assertProblem("lo que se descargó no es una app", "PX".getBytes(StandardCharsets.UTF_8), -1);
        // An expected length one byte short reports extra data, and one byte long reports an
        // incomplete download.
        assertProblem("la descarga trajo más datos de los esperados", zip, zip.length - 1);
        assertProblem("la descarga quedó incompleta", zip, zip.length + 1);
        // "PK" passes the signature but ends after two bytes, and is reported as incomplete even
        // with an unknown length.
        assertProblem("la descarga quedó incompleta", "PK".getBytes(StandardCharsets.UTF_8), -1);
    }

    @Test
    public void relaysProgressAsPercentBelowOneHundred() throws Exception {
        Web w = page(true);
        // 2,500,000 of 10,000,000 bytes gives 25 percent.
        new AppUpdater.ProgressRelay(w.activity.updater).onProgress(2_500_000, 10_000_000);
        w.settle();
        assertTrue(w.lastJs().contains("(\"descargando\",25,\"\")"));
        // Even the full download reports 99, so 100 only ever comes with the installed result.
        new AppUpdater.ProgressRelay(w.activity.updater).onProgress(10_000_000, 10_000_000);
        w.settle();
        assertTrue(w.lastJs().contains("(\"descargando\",99,\"\")"));
    }

    // Entrega los datos de a un byte, como una red lenta
    static final class OneByteAtATime extends InputStream {
        final ByteArrayInputStream in;

        OneByteAtATime(byte[] data) { in = new ByteArrayInputStream(data); }

        @Override public int read() { return in.read(); }

        /**
         * read(byte[]) also goes through this override, so every bulk read delivers at most one
         * byte.
         */
        @Override public int read(byte[] b, int off, int len) { return in.read(b, off, Math.min(len, 1)); }
    }
}
