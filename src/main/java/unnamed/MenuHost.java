/*
 * Marker type extending Layoutable with no members of its own; SoftKeyBar implements it.
 */
package unnamed;

public interface MenuHost extends Layoutable {
}
