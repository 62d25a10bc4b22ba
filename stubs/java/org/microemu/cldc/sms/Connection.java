/*
 * Stand-in for the phone's JSR-120 SMS sender, which MicroEmulator 2.0.4 lacks. MicroEmulator's Connector opens
 * "sms://<number>" with this class (it looks for org.microemu.cldc.<protocol>.Connection); send() writes the number
 * and the text to System.out instead of sending a text message. Like a phone, it refuses a message without a number.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        number = name.substring(name.indexOf("://") + 3);
        return this;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (number.length() == 0) {
            throw new IllegalArgumentException("no destination address");
        }
        System.out.println("SMS to " + number + ": " + ((Text) message).text);
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
