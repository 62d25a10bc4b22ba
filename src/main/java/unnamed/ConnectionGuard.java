/*
 * Singleton that records one HTTP connection, its owner and when it was registered, so a stalled
 * connection can be dropped. register stamps the time and owner. When more than 20000 ms have
 * passed, checkTimeout starts a ConnectionCloser on this guard and clears the record. After that,
 * release and verify throw ProtocolException for the former owner, because ownership is checked by
 * identity.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class ConnectionGuard {
    private static ConnectionGuard instance = new ConnectionGuard();

    /**
     * -1 means nothing is registered, and checkTimeout then does nothing.
     */
    private int lastConnectedMs = -1;

    private Object owner;

    private HttpConnection connection;

    private ConnectionGuard() {
        // no public instantiation, use singleton instead
    }

    public static ConnectionGuard getInstance() {
        return instance;
    }

    public final synchronized void checkTimeout() {
        if (lastConnectedMs != -1) {
            int now = Clock.getElapsed();

            if (now - lastConnectedMs > 20000) {
                // The closer is started before reset() clears the fields.
                new ConnectionCloser(this)
                        .start();

                reset();
            }
        }
    }

    private void reset() {
        lastConnectedMs = -1;
        owner = null;
        connection = null;
    }

    public final synchronized void register(Object newOwner, HttpConnection newConnection) {
        lastConnectedMs = Clock.getElapsed();
        owner = newOwner;
        connection = newConnection;
    }

    public final synchronized void release(Object prevOwner) throws ProtocolException {
        if (owner == prevOwner)
            reset();
        else
            throw new ProtocolException();
    }

    public final synchronized void verify(Object prevOwner) throws ProtocolException {
        if (owner != prevOwner)
            throw new ProtocolException();
    }

    /**
     * Package-level read of the guarded connection; it is null after a reset.
     */
    static HttpConnection connectionOf(ConnectionGuard guard) {
        return guard.connection;
    }
}
