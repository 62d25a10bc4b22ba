/*
 * Stand-in for JSR-120 javax.wireless.messaging.MessageConnection, which MicroEmulator 2.0.4 lacks: compile-only
 * API, the members unnamed.SmsSender calls. The phone supplies the real one.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
