/*
 * Checked exception carrying no message or data; its type alone signals the failure.
 */
package unnamed;

public final class ProtocolException extends Exception {
    public ProtocolException() {
    }
}
