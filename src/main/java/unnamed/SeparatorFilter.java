package unnamed;

final class SeparatorFilter implements KeyMatcher {
    @Override
    public final boolean matches(int i) {
        return i == 62 || i == 32;
    }
}
