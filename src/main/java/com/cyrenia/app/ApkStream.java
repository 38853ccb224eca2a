package com.cyrenia.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copia el archivo de la app descargado, revisando su firma y su tamaño mientras se baja.
 */
final class ApkStream {
  static final long MIN_BYTES = 200L * 1024L; // menos que esto no puede ser la app entera
  static final long MAX_BYTES = 150L * 1024L * 1024L; // tope de tamaño aceptado

  interface Listener { // lo que se informa de la bajada; el copiado no sabe de pantallas
    void onProgress(long bytes, long total); // bytes: cuánto hay hasta ahora; total: lo anunciado, o -1
  }

  static final class Problem extends IOException { // motivo legible para el usuario, no una falla de disco ni de red
    private static final long serialVersionUID = 1L;
    Problem(String message) {
      super(message);
    }
  }

  private ApkStream() {
  }

  static void checkLength(long contentLength) throws Problem { // el largo anunciado alcanza para rechazar el archivo sin bajarlo
    // A length of -1 means none was announced and passes here; copy then enforces the limits on
    // the bytes actually read. Zero is rejected outright.
    if (contentLength == 0 || (contentLength > 0 && (contentLength < MIN_BYTES || contentLength > MAX_BYTES))) {
      throw new Problem("el archivo de la app tiene un tamaño inesperado");
    }
  }

  /**
   * Returns the bytes written. Signature, MAX_BYTES and the announced length are checked on every
   * chunk, so a bad file stops before all of it is written.
   */
  static long copy(InputStream in, OutputStream out, long expected, Listener listener) throws IOException {
    byte[] buffer = new byte[64 * 1024];
    long written = 0L;
    int first = -1;
    int n;

    while ((n = in.read(buffer)) != -1) {
      // Skipping empty reads keeps buffer[0] from being checked against stale data.
      if (n == 0) {
        continue;
      }

      if (written == 0) {
        first = buffer[0] & 0xff;
        if (first != 'P' || (n >= 2 && (buffer[1] & 0xff) != 'K')) { // una app es un ZIP: empieza con "PK"
          throw new Problem("lo que se descargó no es una app");
        }
      } else if (written == 1 && first == 'P' && (buffer[0] & 0xff) != 'K') {
        throw new Problem("lo que se descargó no es una app");
      }

      out.write(buffer, 0, n);
      written += n;

      if (written > MAX_BYTES || (expected > 0 && written > expected)) { // hay más datos de los anunciados
        throw new Problem("la descarga trajo más datos de los esperados");
      }
      if (listener != null) {
        listener.onProgress(written, expected);
      }
    }

    if (written < MIN_BYTES || (expected > 0 && written != expected)) { // cortada: por quedarse corta o por no llegar a lo anunciado
      throw new Problem("la descarga quedó incompleta");
    }

    return written;
  }
}
