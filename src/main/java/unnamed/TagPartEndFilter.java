/*
 * Matches only '>' (code 62) and the space character (code 32).
 */
package unnamed;

final class TagPartEndFilter implements CharMatcher {
    @Override
    public final boolean matches(int ch) {
        return ch == 62 || ch == 32;
    }
}
