/*
 * Apache HttpClient SSLSocketFactory that uses its own TLS SSLContext. The context trusts servers
 * through a ServerTrustManager built for this factory. It offers client certificates only when a
 * client key store is given. Both createSocket overrides go through this context's socket factory,
 * so the sockets they return use these managers rather than those the superclass set up from the
 * same stores. The factory must be fully built before any socket is created.
 */
package com.belletor.pttlib.service;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
	    private SSLContext	sslContext = null;

    public TlsSocketFactory(KeyStore clientKeyStore, KeyStore trustStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, 
		                                                                            UnrecoverableKeyException,NoSuchProviderException
	    {
	        // The superclass constructor call is required, and it passes a null key password.
	        super(clientKeyStore, null, trustStore);

	        sslContext = SSLContext.getInstance("TLS");

	        ServerTrustManager tm = new ServerTrustManager(this);
	        KeyManager[] km = null;

	        // With no client key store, km stays null, and SSLContext.init then falls back to its
	        // default key managers.
	        if (clientKeyStore != null) {
	            Log.i("pttlib", "Loaded " + clientKeyStore.size()  + " client certificate(s).");
	            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	            // The key store is opened with a null password, so its private keys must be
	            // readable without one.
	            kmf.init(clientKeyStore, null);
	            km = kmf.getKeyManagers();
	        }

	        sslContext.init(km, new TrustManager[] { tm }, new SecureRandom());
	    }

	    @Override
	    public Socket createSocket() throws IOException 
	    {
	        // Returns an unconnected socket from this factory's context.
	        return sslContext.getSocketFactory().createSocket();
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	        // Layers TLS over an already open socket. When autoClose is true, closing the TLS
	        // socket also closes the underlying socket.
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }
}
