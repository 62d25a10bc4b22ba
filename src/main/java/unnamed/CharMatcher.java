/*
 * Tests one character code; ConfigReader uses it to find where a token ends.
 */
package unnamed;

public interface CharMatcher {

    boolean matches(int ch);

}
