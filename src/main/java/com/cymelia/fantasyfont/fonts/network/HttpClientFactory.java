/*
 * Builds Apache HttpClient instances for HTTPS calls. createClient puts RsaCheckingSocketFactory,
 * with a host name verifier, into a scheme registry. It then wraps a thread-safe connection
 * manager with fixed timeouts in a DefaultHttpClient. The factory's trust manager accepts a server
 * chain only when the key exchange names RSA and the leaf key is RSA, and then lets the platform's
 * default trust manager validate the chain.
 */
package com.cymelia.fantasyfont.fonts.network;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * <p>
 * 模拟获取连接
 */
public class HttpClientFactory {
    /**
     * Builds a new client and connection pool on every call; nothing is cached between calls.
     */
    public static HttpClient createClient() {
        SSLSocketFactory sslFactory = null;
        try {
            sslFactory = new RsaCheckingSocketFactory(null);
            // Each of the four overloads delegates unchanged to the browser-compatible verifier,
            // so host matching follows that verifier's rules.
            X509HostnameVerifier verifier = new X509HostnameVerifier() {
                @Override
                public void verify(String host, SSLSocket ssl) throws IOException {
                    SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, ssl);
                }

                @Override
                public void verify(String host, X509Certificate cert) throws SSLException {
                    SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cert);
                }

                @Override
                public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
                    SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cns, subjectAlts);
                }

                @Override
                public boolean verify(String host, SSLSession session) {
                    return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, session);
                }
            };
            sslFactory.setHostnameVerifier(verifier);
        }catch (Exception e) {
            Log.e("tra_font", e.toString());
        }
        SchemeRegistry registry = new SchemeRegistry();
        // Only https on port 443 is registered, so a request to an http URL finds no scheme and
        // fails.
        registry.register(new Scheme("https", sslFactory, 443));
        BasicHttpParams httpParams = new BasicHttpParams();
        // The 10000 ms limit applies both to opening the connection and to waiting for data on it.
        int timeout = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        // The thread-safe manager lets one returned client serve requests from several threads.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, registry);
        return new DefaultHttpClient(manager, httpParams);
    }

    /**
     * Apache SSLSocketFactory whose sockets come from its own TLS context instead of the one the
     * base class builds from the keystore argument.
     */
    public static class RsaCheckingSocketFactory extends SSLSocketFactory {
        SSLContext sslcontext;

        public RsaCheckingSocketFactory(KeyStore keystore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            super(keystore);
            // Platform trust store used to validate the server chain
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // The first entry of the platform factory's managers is cast to X509TrustManager and
            // kept for the server check.
            final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            TrustManager tm = new X509TrustManager() {
                // Applied when a peer client's chain is checked: a null or empty chain throws
                // IllegalArgumentException, an authType without RSA throws CertificateException,
                // and a non-RSA leaf key fails the cast with ClassCastException.
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (chain == null) {
                        throw new IllegalArgumentException("checkServerTrusted:x509Certificate array isnull");
                    } else if (chain.length <= 0) {
                        throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
                    } else if (!TextUtils.isEmpty(authType) && authType.toUpperCase().contains("RSA")) {
                        X509Certificate x509Certificate = chain[0];
                        RSAPublicKey publicKey = (RSAPublicKey) x509Certificate.getPublicKey();
                    } else {
                        throw new CertificateException("checkServerTrusted: AuthType is not RSA");
                    }
                }

                // authType is matched case-insensitively on the substring RSA. "ECDHE_RSA" goes on
                // to the leaf-key cast and then to full validation by the default manager, while
                // "ECDHE_ECDSA" or an empty authType is rejected before any chain check.
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (chain == null) {
                        throw new IllegalArgumentException("checkServerTrusted:x509Certificate array isnull");
                    } else if (chain.length <= 0) {
                        throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
                    } else if (!TextUtils.isEmpty(authType) && authType.toUpperCase().contains("RSA")) {
                        X509Certificate x509Certificate = chain[0];
                        RSAPublicKey publicKey = (RSAPublicKey) x509Certificate.getPublicKey();
                        defaultTrustManager.checkServerTrusted(chain, authType);
                    } else {
                        throw new CertificateException("checkServerTrusted: AuthType is not RSA");
                    }
                }

                // An empty array names no acceptable issuers to the peer.
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                // The TLS context trusts only through tm; key managers are left to the provider
                // default, and a fresh SecureRandom seeds it.
                this.sslcontext = SSLContext.getInstance("TLS");
                this.sslcontext.init(null, new TrustManager[]{tm}, new SecureRandom());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Both socket overrides go through sslcontext, so the custom trust manager applies to
         * layered and plain connects alike. The layered connect checks the host name here, as the
         * base class does for it.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // autoClose decides whether closing the TLS socket also closes the wrapped socket it
            // was layered on.
            SSLSocket sslSocket = (SSLSocket) this.sslcontext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return this.sslcontext.getSocketFactory().createSocket();
        }
    }
}
