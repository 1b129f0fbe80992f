/*
 * Keeps a process-wide, optional certificate stream and uses it to build OkHttp clients.
 * getInstance returns one shared instance, so a stream set by any caller is the one createClient
 * reads. When a stream is set, trust is limited to the certificates parsed from it, and sockets
 * come from TlsSocketFactory built with that trust manager. When no stream is set, the client uses
 * default TLS settings. Both paths apply the same four timeouts. createClient reads the stored
 * stream to its end, so it must be set again before each call that should use it.
 */
package nl.elrerex.license.tls;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TlsClientConfig {
    private static TlsClientConfig instance;

    /**
     * The instance is created on first call; every later call returns the same object.
     */
    public static TlsClientConfig getInstance() {
        if (instance == null) {
            instance = new TlsClientConfig();
        }

        return instance;
    }

    /**
     * Stays null until it is set, and null selects the default-trust branch in createClient.
     */
    private InputStream certificateStream;

    public void setCertificateStream(InputStream certificateStream) {
        this.certificateStream = certificateStream;
    }

    public OkHttpClient createClient() {
        OkHttpClient httpClient;

        if (getCertificateStream() != null) {
            X509TrustManager trustManager;

            try {
                // Checked security failures are wrapped in RuntimeException. The
                // IllegalArgumentException for an empty certificate set passes through as is.
                trustManager = createTrustManager(getCertificateStream());
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // OkHttp takes the socket factory together with its trust manager. Passing the same
            // object to both keeps them consistent.
            builder.sslSocketFactory(
                    new TlsSocketFactory(trustManager),
                    trustManager
            );
            // The whole call is capped at 20 s, which includes a connect of up to 15 s. Each read
            // or write may wait up to 10 s.
            builder.callTimeout(20L, TimeUnit.SECONDS);
            builder.connectTimeout(15L, TimeUnit.SECONDS);
            builder.readTimeout(10L, TimeUnit.SECONDS);
            builder.writeTimeout(10L, TimeUnit.SECONDS);

            httpClient = builder.build();
        } else {
            // No sslSocketFactory is set here, so OkHttp uses the platform's default TLS setup and
            // trust.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.callTimeout(20L, TimeUnit.SECONDS);
            builder.connectTimeout(15L, TimeUnit.SECONDS);
            builder.readTimeout(10L, TimeUnit.SECONDS);
            builder.writeTimeout(10L, TimeUnit.SECONDS);

            httpClient = builder.build();
        }

        return httpClient;
    }

    /**
     * load with a null stream gives an empty store of the default type. The IOException it
     * declares is turned into AssertionError instead of being passed on.
     */
    private KeyStore createKeyStore(char[] password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore;
        InputStream inputStream;

        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            inputStream = null; // By convention, 'null' creates an empty key store.
            keyStore.load(inputStream, password);
        } catch (IOException e) {
            throw new AssertionError(e);
        }

        return keyStore;
    }

    /**
     * Parses all X.509 certificates from the stream and requires at least one. It stores them in a
     * new key store and returns the single X509TrustManager built from it. Checked exceptions are
     * declared, and createClient wraps them.
     */
    private X509TrustManager createTrustManager(InputStream certificateStream) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        Collection<? extends Certificate> client_certificates;
        String keystore_password;
        KeyStore key_store;
        KeyManagerFactory key_manager_factory;
        TrustManagerFactory trust_manager_factory;
        X509TrustManager trust_manager;

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        client_certificates = factory.generateCertificates(certificateStream);
        if (client_certificates.isEmpty()) {
            throw new IllegalArgumentException("expected non-empty set of trusted certificates");
        }

        // Put the certificates in a key store.
        keystore_password = "password";
        char[] password = keystore_password.toCharArray();
        key_store = createKeyStore(password);
        int index = 0;
        // Numeric aliases "0", "1", … keep every certificate as its own entry.
        for (Certificate certificate : client_certificates) {
            String certificateAlias = Integer.toString(index++);
            key_store.setCertificateEntry(certificateAlias, certificate);
        }

        // Build a trust manager from the key store.
        key_manager_factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        key_manager_factory.init(key_store, password);
        trust_manager_factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust_manager_factory.init(key_store);
        TrustManager[] trustManagers = trust_manager_factory.getTrustManagers();
        // The code depends on the factory returning exactly one X509TrustManager. Any other result
        // fails with IllegalStateException.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }

        trust_manager = (X509TrustManager) trustManagers[0];
        return trust_manager;
    }

    /**
     * @return Stream to read the certificate from to trust when connecting to the server with TLS.
     */
    public InputStream getCertificateStream() {
        // Returns null when no stream has been set.
        return this.certificateStream;
    }
}
