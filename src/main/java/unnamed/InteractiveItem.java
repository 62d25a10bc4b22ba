/*
 * Contract for an item that exposes a value, paints itself, and takes pointer input either as an
 * absolute hit test or as a typed event.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface InteractiveItem {

    public abstract Object getValue();

    public abstract void paint(Graphics g);

    public abstract boolean handlePointer(int absoluteX, int absoluteY);

    public abstract void handlePointer(int x, int y, int type);
}
