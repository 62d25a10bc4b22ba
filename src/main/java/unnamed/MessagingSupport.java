/*
 * Reports whether the wireless messaging API class can be loaded, and sends an SMS by creating an
 * SmsSender from the caller's arguments and calling its start().
 */
package unnamed;

public final class MessagingSupport {
    private MessagingSupport() {
    }

    public static boolean isMessagingSupported() {
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void sendSms(String phoneNumber, String message, UiContainer parent, EventListener listener, Object data) {
        SmsSender sender = new SmsSender(phoneNumber, message, listener, parent, data);
        sender.start();
    }
}
