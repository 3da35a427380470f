/*
 * Wraps the platform default X509 trust manager, looked up once at construction; the factory
 * argument is not used. Client checks go only to that manager and fail when there is none. Server
 * checks try it first and fall back to a self-signed check for a single-certificate chain, or for
 * any chain when no system manager was found.
 */
package com.belletor.pttlib.service;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the system trusts, and besides that a server that shows a single valid self-signed
 * certificate, as a talk server with a key of its own does.
 */
public class ServerTrustManager implements X509TrustManager {
    private final X509TrustManager systemTrust;

    public ServerTrustManager(TlsSocketFactory factory) {
        systemTrust = findSystemTrust();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (systemTrust == null) {
            throw new CertificateException("No system trust store");
        }
        systemTrust.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Empty server certificate chain");
        }
        if (systemTrust != null) {
            try {
                systemTrust.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                // A longer chain that the system rejects keeps the system's exception.
                if (chain.length != 1) {
                    throw e;
                }
            }
        }
        X509Certificate certificate = chain[0];
        // Self-signed here means subject equals issuer; the certificate must then be within its
        // validity dates, and its signature must verify with its own public key.
        if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            throw new CertificateException("Server certificate is not trusted");
        }
        certificate.checkValidity();
        try {
            certificate.verify(certificate.getPublicKey());
        } catch (GeneralSecurityException e) {
            throw new CertificateException("Server certificate signature is invalid", e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Without a system manager no issuers are offered.
        return systemTrust != null ? systemTrust.getAcceptedIssuers() : new X509Certificate[0];
    }

    /**
     * A null KeyStore makes the factory load the platform's default CA set; the first X509 manager
     * found is used, and null means none could be set up.
     */
    private static X509TrustManager findSystemTrust() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            return null;
        }
        return null;
    }
}
