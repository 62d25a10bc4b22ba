/*
 * Matches only '<' (code 60), ending a text run where the next tag begins.
 */
package unnamed;

final class TextEndFilter implements CharMatcher {

    public final boolean matches(int ch) {
        if (ch == 60) {
            return true;
        }
        return false;
    }

}
