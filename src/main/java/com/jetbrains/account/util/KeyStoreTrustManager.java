/*
 * Validates server certificate chains against a keystore file that is reloaded whenever the file's
 * modification time changes. checkServerTrusted and getAcceptedIssuers both go through
 * loadManagers, which rebuilds the X509 trust managers from the file using the stored password. A
 * chain is accepted as soon as any loaded manager accepts it. If loading fails, the manager list
 * stays empty and every chain is rejected until the file's timestamp changes again.
 */
package com.jetbrains.account.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;

class KeyStoreTrustManager implements X509TrustManager {
    private static final X509TrustManager[] EMPTY_MANAGERS = new X509TrustManager[0];
    private static final X509Certificate[] EMPTY_CERTIFICATES = new X509Certificate[0];
    @NotNull
    private final File trustStoreFile;
    @NotNull
    private final char[] password;
    @NotNull
    private volatile X509TrustManager[] managers = EMPTY_MANAGERS;
    /**
     * File.lastModified returns 0 for a missing file and a real timestamp otherwise, so -1 never
     * matches and the first call always attempts a load.
     */
    private volatile long lastModified = -1;

    public KeyStoreTrustManager(@NotNull String trustStoreFile, @NotNull String password) {
        this.trustStoreFile = new File(trustStoreFile);
        this.password = password.toCharArray();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Takes one snapshot of the array, so a concurrent reload does not change the set being
        // iterated.
        X509TrustManager[] managers = loadManagers();

        for (X509TrustManager manager : managers) {
            try {
                manager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException ignored) {
            }
        }

        // Reached when no managers are loaded or when every manager rejected the chain.
        throw new CertificateException();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        X509TrustManager[] managers = loadManagers();
        if (managers.length == 0) {
            return EMPTY_CERTIFICATES;
        }

        // A single manager's array is returned directly. With several managers, their arrays are
        // concatenated and null arrays are skipped.
        if (managers.length == 1) {
            return managers[0].getAcceptedIssuers();
        }
        List<X509Certificate> certificates = new ArrayList<>();
        for (X509TrustManager manager : managers) {
            X509Certificate[] acceptedIssuers = manager.getAcceptedIssuers();
            if (acceptedIssuers != null) {
                certificates.addAll(Arrays.asList(acceptedIssuers));
            }
        }
        return certificates.toArray(EMPTY_CERTIFICATES);
    }

    @NotNull
    private X509TrustManager[] loadManagers() {
        long lastModified = trustStoreFile.lastModified();
        if (this.lastModified != lastModified) {
            // The timestamp is recorded and the managers are cleared before loading. A failed load
            // is therefore not retried until the file changes, and other threads calling in during
            // a reload see the empty array.
            this.lastModified = lastModified;
            this.managers = EMPTY_MANAGERS;
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

                InputStream trustStoreFileStream = new BufferedInputStream(new FileInputStream(trustStoreFile));
                try {
                    ks.load(trustStoreFileStream, password);
                } finally {
                    // The stream is closed even when the keystore load throws.
                    trustStoreFileStream.close();
                }

                tmf.init(ks);
                TrustManager[] trustManagers = tmf.getTrustManagers();
                if (trustManagers != null) {
                    List<X509TrustManager> managers = new ArrayList<>();

                    for (TrustManager tm : trustManagers) {
                        // Trust managers that are not X509 are dropped.
                        if (tm instanceof X509TrustManager) {
                            managers.add((X509TrustManager) tm);
                        }
                    }

                    this.managers = managers.toArray(EMPTY_MANAGERS);
                }
            } catch (Throwable ignored) {
            }
        }

        // Any failure, such as a missing file, a wrong password or an unreadable keystore, ends
        // here with the empty array.
        return managers;
    }
}
