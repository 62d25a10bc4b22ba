package unnamed;

final class SeparatorFilter implements KeyMatcher {
    @Override
    public final boolean matches(int ch) {
        return ch == 62 || ch == 32;
    }
}
