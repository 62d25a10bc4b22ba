/*
 * A checked exception that carries no message or cause, so only its type has meaning.
 */
package unnamed;

public final class EndOfDocumentException extends Exception {
    public EndOfDocumentException() {
    }
}
