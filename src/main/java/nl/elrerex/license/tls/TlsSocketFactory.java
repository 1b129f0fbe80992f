/*
 * An SSLSocketFactory that wraps the factory of a TLS SSLContext and limits each SSLSocket it
 * creates to TLSv1.1 and TLSv1.2. Each createSocket overload null-checks its object parameters
 * through Kotlin Intrinsics, delegates to the inner factory, and passes the result through
 * enableTls. The cipher-suite queries go straight to the delegate. A trust manager given to the
 * constructor becomes the context's only one. Null, including through the no-argument constructor,
 * lets the context use its default trust managers.
 */
package nl.elrerex.license.tls;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public final class TlsSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    /**
     * Only SSLSocket instances are changed; other sockets and null are returned as they are. The
     * list replaces the enabled protocols, so TLSv1 and TLSv1.3 end up disabled.
     * setEnabledProtocols throws IllegalArgumentException if the platform does not support a
     * listed protocol.
     */
    private final Socket enableTls(Socket socket) {
        if (socket != null && socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }

        return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Fails before delegating if s or host is null.
        Intrinsics.checkNotNullParameter(s, "s");
        Intrinsics.checkNotNullParameter(host, "host");
        // Layers TLS over the already connected socket s. autoClose decides whether closing the
        // TLS socket also closes s.
        Socket socket = this.delegate.createSocket(s, host, port, autoClose);
        return this.enableTls(socket);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        String[] defaultCipherSuites = this.delegate.getDefaultCipherSuites();
        // Fails if the delegate returned null, so callers never get a null array.
        Intrinsics.checkNotNullExpressionValue(defaultCipherSuites, "delegate.defaultCipherSuites");
        return defaultCipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        String[] supportedCipherSuites = this.delegate.getSupportedCipherSuites();
        Intrinsics.checkNotNullExpressionValue(supportedCipherSuites, "delegate.supportedCipherSuites");
        return supportedCipherSuites;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(localAddress, "localAddress");
        Socket socket = this.delegate.createSocket(address, port, localAddress, localPort);
        return this.enableTls(socket);
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is not yet connected. Protocols are set now, before any handshake takes
        // place.
        Socket socket = this.delegate.createSocket();
        return this.enableTls(socket);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(localHost, "localHost");
        Socket socket = this.delegate.createSocket(host, port, localHost, localPort);
        return this.enableTls(socket);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        Socket socket = this.delegate.createSocket(host, port);
        return this.enableTls(socket);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        Socket socket = this.delegate.createSocket(host, port);
        return this.enableTls(socket);
    }

    public TlsSocketFactory(X509TrustManager manager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. A null trust-manager array
            // and a null SecureRandom make the context use its defaults.
            context.init(null, manager != null ? new X509TrustManager[]{manager} : null, null);
            Intrinsics.checkNotNullExpressionValue(context, "context");
            SSLSocketFactory socketFactory = context.getSocketFactory();
            Intrinsics.checkNotNullExpressionValue(socketFactory, "context.socketFactory");
            this.delegate = socketFactory;
        } catch (Throwable e) {
            // Passes on failures from getInstance or init, such as NoSuchAlgorithmException or
            // KeyManagementException, without declaring them.
            throw sneakyThrow(e);
        }
    }

    // Default-argument constructor: bit 0 of the mask means no trust manager was given.
    public TlsSocketFactory(X509TrustManager manager, int mask, DefaultConstructorMarker marker) {
        // Bit 0 of mask replaces manager with null. For example, the no-argument constructor
        // passes mask 1, and 1 & 1 = 1, so null is used. With mask 0, the given manager is kept.
        this((mask & 1) != 0 ? null : manager);
    }

    public TlsSocketFactory() {
        this(null, 1, null);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op, so the original throwable is rethrown while the compiler
        // sees no checked exception.
        throw (T) thrown;
    }
}
