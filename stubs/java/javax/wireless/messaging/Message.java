/*
 * Stand-in for JSR-120 javax.wireless.messaging.Message, which MicroEmulator 2.0.4 lacks: compile-only API type
 * used by unnamed.SmsSender. The phone supplies the real one.
 */
package javax.wireless.messaging;

public interface Message {
}
