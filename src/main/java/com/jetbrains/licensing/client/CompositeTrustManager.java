/*
 * Combines several X509 trust managers so that a server certificate chain is accepted as soon as
 * any one of them accepts it. The managers come from suppliers. One is a memoized set built from
 * the JVM's default trust store. The other, which is optional, is a key store file that is
 * reloaded whenever its modification time changes. The constructor wraps the suppliers in an
 * Iterable that flattens them lazily, so each iteration calls every supplier again and picks up a
 * reloaded key store. Accepted issuers from all managers are merged into one array.
 */
package com.jetbrains.licensing.client;

import com.jetbrains.account.util.IteratorUtils;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;

class CompositeTrustManager implements X509TrustManager {
  private static final X509Certificate[] EMPTY_CERTIFICATES = new X509Certificate[0];

  @NotNull
  private final Iterable<X509TrustManager> trustManagers;

  /**
   * The default trust store is tried first, then the key store; url is used directly as a file
   * path, not parsed as a URL.
   */
  public CompositeTrustManager(@NotNull String url, @NotNull String password) {
    this(Arrays.asList(
        memoize(() -> loadTrustManagers(null)),
        new KeyStoreTrustSupplier(url, password)
    ));
  }

  public CompositeTrustManager() {
    this(Collections.singleton(
        memoize(() -> loadTrustManagers(null))
    ));
  }

  /**
   * Each call to iterator() on the field walks the suppliers again in order, so the key store
   * supplier can reload on every check.
   */
  private CompositeTrustManager(Iterable<Supplier<Iterable<X509TrustManager>>> trustManagers) {
    this.trustManagers =
        () -> IteratorUtils.flatten(IteratorUtils.map(
            trustManagers.iterator(),
            supplier -> supplier.get().iterator()
        ));
  }

  @Override
  public void checkClientTrusted(
      X509Certificate[] x509Certificates,
      String authType
  ) throws CertificateException {
  }

  @Override
  public void checkServerTrusted(
      X509Certificate[] x509Certificates,
      String authType
  ) throws CertificateException {
    // Managers are tried in supplier order, and the first one that does not throw accepts the
    // chain. If none accepts, or there are no managers at all, a CertificateException with no
    // message is thrown.
    for (X509TrustManager trustManager : trustManagers) {
      try {
        trustManager.checkServerTrusted(x509Certificates, authType);
        return;
      } catch (CertificateException ignored) {
      }
    }
    throw new CertificateException();
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    if (IteratorUtils.isNullOrEmpty(trustManagers)) return EMPTY_CERTIFICATES;

    List<X509Certificate> result = new ArrayList<>();
    for (X509TrustManager trustManager : trustManagers) {
      X509Certificate[] acceptedIssuers = trustManager.getAcceptedIssuers();
      // A manager that returns null is skipped rather than breaking the merge.
      if (acceptedIssuers != null) {
        result.addAll(Arrays.asList(acceptedIssuers));
      }
    }
    return result.toArray(EMPTY_CERTIFICATES);
  }

  /**
   * Only a non-null result is cached; a null result lets the wrapped supplier run again on the
   * next call. get is synchronized, so concurrent first callers trigger one load.
   */
  private static <T> Supplier<T> memoize(Supplier<T> supplier) {
    return new Supplier<T>() {
      private T value = null;

      @Override
      public synchronized T get() {
        if (value != null) return value;
        value = supplier.get();
        return value;
      }
    };
  }

  /**
   * With a null key store the factory falls back to the platform's default trust material. Any
   * failure returns an empty list instead of throwing, so a broken source simply contributes no
   * managers.
   */
  static Iterable<X509TrustManager> loadTrustManagers(KeyStore keyStore) {
    try {
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
      trustManagerFactory.init(keyStore);
      TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
      if (trustManagers == null || trustManagers.length == 0) {
        return Collections.emptyList();
      } else {
        // Managers from the factory that are not X509TrustManager map to null and are filtered
        // out.
        return () -> IteratorUtils.filter(IteratorUtils.map(
            Arrays.asList(trustManagers).iterator(),
            trustManager -> trustManager instanceof X509TrustManager ? (X509TrustManager) trustManager : null
        ), Objects::nonNull);
      }
    } catch (Throwable t) {
      return Collections.emptyList();
    }
  }

  /**
   * get compares the file's modification time with the last one seen and reloads only when they
   * differ. A missing file reports 0, which differs from the initial -1, so one load attempt is
   * made.
   */
  private static class KeyStoreTrustSupplier implements Supplier<Iterable<X509TrustManager>> {
    @NotNull
    private final File keyStoreFile;

    @NotNull
    private final char[] password;

    @NotNull
    private Iterable<X509TrustManager> trustManagers = Collections.emptyList();

    private long lastModified = -1;

    public KeyStoreTrustSupplier(@NotNull String url, @NotNull String password) {
      keyStoreFile = new File(url);
      this.password = password.toCharArray();
    }

    @Override
    public synchronized Iterable<X509TrustManager> get() {
      long lastModified = keyStoreFile.lastModified();
      if (this.lastModified != lastModified) {
        // The new time is recorded before loading, so if loading fails the previous managers stay
        // in use and that file version is not retried.
        this.lastModified = lastModified;
        try {
          KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
          try (InputStream inputStream = new BufferedInputStream(new FileInputStream(keyStoreFile))) {
            keyStore.load(inputStream, password);
          }
          trustManagers = loadTrustManagers(keyStore);
        } catch (Throwable ignored) {
        }
      }
      return trustManagers;
    }
  }
}
