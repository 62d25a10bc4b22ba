package unnamed;

public interface Layoutable {

    public abstract int getOriginX();

    public abstract int getOriginY();

    public abstract void handlePointer(int targetX, int targetY, int targetMinimumWidth);

    public abstract int measure(int availableWidth);

    public abstract int adjust(int delta);
}
