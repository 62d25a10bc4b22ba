/*
 * Thread that sends one text message through the Wireless Messaging API and reports the result to
 * a listener. Success dispatches event 99 and any exception dispatches event 100, both with the
 * owner and cookie. An opened connection is always closed, and close errors are ignored.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender extends Thread {

    private final String number;
    private final String message;
    private final EventListener handler;
    private final UiContainer owner;
    private final Object cookie;

    SmsSender(String number, String message, EventListener handler, UiContainer owner, Object cookie) {
        this.number = number;
        this.message = message;
        this.handler = handler;
        this.owner = owner;
        this.cookie = cookie;
    }

    public final void run() {
        String url = new StringBuffer().append("sms://").append(number.trim()).toString();
        MessageConnection connection = null;

        try {
            connection = (MessageConnection) Connector.open(url);
            TextMessage text = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            text.setPayloadText(message);
            connection.send(text);
            // The listener runs on this sender thread, before the connection is closed.
            handler.dispatch(new ComponentEvent(owner, 99, cookie));
        } catch (Exception e) {
            handler.dispatch(new ComponentEvent(owner, 100, cookie));
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
