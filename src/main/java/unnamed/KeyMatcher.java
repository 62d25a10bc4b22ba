package unnamed;

public interface KeyMatcher {

    boolean matches(int ch);

}
