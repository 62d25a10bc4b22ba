package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Closes, in a thread of its own, the connection ConnectionGuard found stuck, so that the blocked request fails.
 */
final class ConnectionCloser extends Thread {

    private final HttpConnection connection;

    ConnectionCloser(ConnectionGuard guard) {
        connection = ConnectionGuard.connectionOf(guard);
    }

    public final void run() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ex) {
            }
        }
    }
}
