/*
 * Callback interface through which components deliver ComponentEvent objects.
 */
package unnamed;

public interface EventListener {
   void dispatch(ComponentEvent event);
}
