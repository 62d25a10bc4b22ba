/*
 * Stand-in for JSR-120 javax.wireless.messaging.TextMessage, which MicroEmulator 2.0.4 lacks: compile-only API,
 * the member unnamed.SmsSender calls. The phone supplies the real one.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
