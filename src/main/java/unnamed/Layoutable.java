/*
 * Contract for an element with a screen origin that maps screen coordinates to local ones and
 * receives pointer events.
 */
package unnamed;

public interface Layoutable {

    public abstract int getOriginX();

    public abstract int getOriginY();

    public abstract void handlePointer(int x, int y, int type);

    public abstract int toLocalX(int screenX);

    public abstract int toLocalY(int screenY);
}
