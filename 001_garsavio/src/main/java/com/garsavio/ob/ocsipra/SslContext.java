/*
 * Decides certificate revocation against a CRL loaded from a configured URL and refreshed on the
 * transport scheduler. The constructor loads it once when a CRL file is configured. Each refresh
 * fetches the CRL, verifies its signature against truststore issuers, and schedules the next
 * refresh from the CRL's next update time. All state is guarded by this object's lock, and the
 * private helpers assert that their caller holds it.
 */
package com.garsavio.ob.ocsipra;

import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.slee.facilities.Tracer;

public class SslContext {

    private final boolean enabled;

    private X509CRL crl;

    private final TlsTransportLayer context;

    private final SslConfiguration config;

    private final Tracer tracer;
    /**
     * The pending scheduled refresh, if any; it is cleared when a refresh starts or is cancelled.
     */
    private ScheduledFuture refreshTask;
    /**
     * Set at the start of each fetch attempt, including attempts that fail.
     */
    private Date lastFetchTime;
    /**
     * Compared with lastFetchTime so that the out-of-date warning is logged at most once per fetch
     * attempt.
     */
    private Date outOfDateWarnedAt;

    public SslContext(TlsTransportLayer context, SslConfiguration config) {
        this.context = context;
        this.tracer = context.getTimer().getTracer("transport.ssl.crlmanager");
        this.config = config;
        // A null or empty CRL file disables checking, and isRevoked then returns false for every
        // certificate.
        if (config.getCrlFile() == null || config.getCrlFile().length() == 0) {
            crl = null;
            enabled = false;
        } else {
            enabled = true;
            refreshCrl();
        }
    }

    public boolean isRevoked(Certificate[] certs) {
        for (int i = 0; i < certs.length; i++) {
            if (isRevoked(certs[i]))
                return true;
        }
        return false;
    }

    public boolean isRevoked(X509Certificate[] certs) {
        for (int i = 0; i < certs.length; i++) {
            if (isRevoked(certs[i]))
                return true;
        }
        return false;
    }

    public boolean isRevoked(Certificate cert) {
        try {
            // Certificates that are not X.509 fail the cast and count as not revoked.
            return isRevoked((X509Certificate)cert);
        } catch (ClassCastException e) {}
        return false;
    }

    public synchronized boolean isRevoked(X509Certificate cert) {
        if (!enabled)
            return false;

        Date now = new Date();
        // A missing or expired CRL makes every certificate count as revoked. For example, if a
        // fetch happened and no warning has followed it, the first check warns, and later checks
        // stay silent until another fetch.
        if (crl == null || (crl.getNextUpdate() != null && crl.getNextUpdate().before(now))) {
            if (lastFetchTime != null && (outOfDateWarnedAt == null || lastFetchTime.after(outOfDateWarnedAt))) {
                tracer.warning("CRL out of date, considering all certificates invalid until CRL has been refreshed.");
                outOfDateWarnedAt = now;
            }
            return true;
        }

        if (crl.getRevokedCertificate(cert.getSerialNumber()) != null)
            return true;
        else
            return false;
    }

    public synchronized void setCrl(X509CRL crl) {
        // Cancelling the pending refresh keeps the scheduled fetch from replacing the CRL set
        // here.
        cancelRefresh();
        this.crl = crl;
    }

    public synchronized X509CRL getCrl() {
        return crl;
    }

    private void cancelRefresh() {
        assert Thread.holdsLock(this);
        if (refreshTask != null) {
            refreshTask.cancel(false);
            refreshTask = null;
        }
    }
    
    private void scheduleRefresh(int delay) {
        assert Thread.holdsLock(this);
        cancelRefresh();
        if (tracer.isFinestEnabled()) {
            tracer.finest("Scheduling a refresh of the CRL in " + delay + " seconds");
        }
        // The task runs refreshCrl on the scheduler thread, which takes this object's lock.
        refreshTask = context.getScheduler().schedule(new Runnable() {
            public void run() {
                refreshCrl();
            }
        }, delay, TimeUnit.SECONDS);
    }
    
    private synchronized void refreshCrl() {
        refreshTask = null;
        if (tracer.isFinestEnabled()) {
            tracer.finest("Refreshing the CRL from " + config.getCrlFile());
        }
        X509CRL newCrl = null;
        try {
            newCrl = fetchCrl();
        } catch (Exception e) {
            tracer.warning("Failed to load CRL.  All certificates will be considered revoked until a valid CRL can be successfully loaded.", e);
            // The current CRL stays in place on failure. If it has no next update or its next
            // update has passed, the retry comes after the failure-retry delay; with no CRL or a
            // still-current one, it waits the CRL timeout instead.
            if (crl != null && (crl.getNextUpdate() == null || !crl.getNextUpdate().after(new Date())))
                scheduleRefresh(config.getFailureRetrySeconds());
            else 
                scheduleRefresh(config.getCrlTimeoutSeconds());
            return;
        } 
        crl = newCrl;
        scheduleNextRefresh();
    }
    
    private void scheduleNextRefresh() {
        assert Thread.holdsLock(this);
        int delay = 0;
        if (crl != null && crl.getNextUpdate() != null) {
            if (crl.getNextUpdate().before(new Date())) {
                scheduleRefresh(config.getCrlTimeoutSeconds());
                return;
            } else {
                // Seconds until the CRL's next update. With a next update 7200 seconds away and a
                // 3600-second lifetime, the check below caps the delay at 3600.
                delay = (int)((crl.getNextUpdate().getTime() - System.currentTimeMillis()) / 1000);
            }
        }
        // A CRL without a next update leaves the delay at 0, so the configured lifetime is used.
        if (delay <= 0 || config.getCrlLifetimeSeconds() < delay) {
            delay = config.getCrlLifetimeSeconds();
            
        }
        scheduleRefresh(delay);
    }
    
    private X509CRL fetchCrl() throws Exception {
        assert Thread.holdsLock(this);
        lastFetchTime = new Date();
        // The CRL file setting is read as a URL, so it needs a scheme such as file:.
        InputStream in = new URL(config.getCrlFile()).openStream();
        X509CRL crl;
        try {
            crl = (X509CRL)CertificateFactory.getInstance("X.509").generateCRL(in);
        } finally {
            in.close();
        }
        // Taken only when a certificate of the truststore with the CRL's issuer name signed it.
        Exception refused = new CRLException("no certificate of the truststore issued the CRL of "
                + crl.getIssuerX500Principal());
        for (X509Certificate issuer : new ReloadingTrustManager(config).getAcceptedIssuers()) {
            if (issuer.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
                try {
                    crl.verify(issuer.getPublicKey());
                    return crl;
                } catch (GeneralSecurityException e) {
                    refused = e;
                }
            }
        }
        throw refused;
    }
    

}
