/*
 * Wraps the platform's default X.509 trust manager, built from a truststore file, and adds a
 * revocation check after each trust decision. load builds the delegate from the file. reload
 * rebuilds it only when the file's modification time differs from the time recorded at the last
 * load, and keeps the old delegate if the new file cannot be read.
 */
package com.garsavio.ob.ocsipra;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates of the configured truststore, and refuses a chain that the
 * configuration's CRL context reports revoked. reload() reads the truststore again when the file
 * has changed.
 */
class ReloadingTrustManager implements X509TrustManager {

    private final SslConfiguration config;
    /**
     * Volatile because the check methods read it without the lock while reload may swap it.
     */
    private volatile X509TrustManager delegate;
    private long loadedModified;

    ReloadingTrustManager(SslConfiguration config) throws IOException, GeneralSecurityException {
        this.config = config;
        load();
    }

    /**
     * @throws IOException if the changed truststore cannot be read; the old one stays in use
     */
    synchronized void reload() throws IOException {
        // An unchanged time skips the rebuild, so each call to reload costs one file stat.
        if (new File(config.getTruststoreFile()).lastModified() == loadedModified) {
            return;
        }
        try {
            load();
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load truststore " + config.getTruststoreFile(), e);
        }
    }

    private synchronized void load() throws IOException, GeneralSecurityException {
        // The time is taken before the file is read, so a change made during reading leaves a
        // newer time on disk and the next reload picks it up.
        long modified = new File(config.getTruststoreFile()).lastModified();
        KeyStore store = KeyStore.getInstance(config.getTruststoreType());
        try (InputStream in = new FileInputStream(config.getTruststoreFile())) {
            store.load(in, config.getTruststorePassword().toCharArray());
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                // The delegate and the time are set together and only on success, so a failed load
                // leaves both as they were.
                delegate = (X509TrustManager) manager;
                loadedModified = modified;
                return;
            }
        }
        throw new GeneralSecurityException("no X.509 trust manager for " + config.getTruststoreFile());
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The delegate decides first; the revocation check runs only on a chain it has accepted.
        delegate.checkClientTrusted(chain, authType);
        checkNotRevoked(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
        checkNotRevoked(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }

    private void checkNotRevoked(X509Certificate[] chain) throws CertificateException {
        // A new context is requested on every check; a null context skips the revocation check.
        SslContext crls = config.createSslContext();
        if (crls != null && crls.isRevoked(chain)) {
            throw new CertificateException("certificate revoked");
        }
    }
}
