package com.ralnerex.messenger;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import unnamed.AppHarness;

/** The JAD's AppServer names a port where nothing listens (its HTTPS first hop goes to port 443, where nothing listens either). */
class ServerGoneTest {

    @Test
    void aServerThatIsGoneIsTriedOverHttpThenReported() throws Exception {
        int gone;
        // The socket is bound and closed at once, giving a port that was free and has no listener
        // now.
        try (ServerSocket free = new ServerSocket(0)) {
            gone = free.getLocalPort();
        }
        AppHarness app = AppHarness.start("s-connector:" + gone);
        MessengerSession session = app.session;
        app.toSignIn();
        app.signIn("alice", "secret1");
        // socket refused: the handler moves to HTTP (mode 1), which is refused too: ct_failed
        assertTrue(app.waitFor(() -> session.getConnection() == null || session.getConnection().getMode() == 1));
        assertTrue(app.waitFor(() -> app.canvas.getCurrentScreenIndex() == 20));
        assertNull(session.getConnection());
    }
}
