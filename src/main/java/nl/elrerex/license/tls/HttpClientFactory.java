package nl.elrerex.license.tls;

import android.content.Context;

import okhttp3.OkHttpClient;

import java.io.IOException;

public class HttpClientFactory {

    /**
     * This method creates an HTTP client that trusts the certificates from the asset
     * "ca/ca.pem". If that asset can't be opened, the bundled certificates are used instead.
     *
     * @param context Context needed to open the certificate asset.
     * @return A configured HTTP client.
     */
    public static OkHttpClient create(Context context) {
        try {
            // The stream is stored on the shared instance and read there by createClient, so it
            // must be set first. Only failing to open the asset falls through to the bundled
            // certificates below.
            TlsClientConfig.getInstance().setCertificateStream(context.getAssets().open("ca/ca.pem"));
            return TlsClientConfig.getInstance().createClient();
        } catch (IOException e) {
            // Unable to load certificates, use bundled ones instead
            e.printStackTrace();
        }

        // Reached only when the asset could not be opened.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.sslSocketFactory(
                new TlsSocketFactory(),
                new BundledCertificates().bundledTrustManager()
        );

        return builder.build();
    }
}
