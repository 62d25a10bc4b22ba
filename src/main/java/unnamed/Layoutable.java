package unnamed;

public interface Layoutable {

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void setLayout(int targetX, int targetY, int targetMinimumWidth);

    public abstract int measure(int availableWidth);

    public abstract int adjust(int delta);
}
