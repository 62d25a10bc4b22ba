package unnamed;

/**
 * Immutable event handed to EventListener.dispatch. The sender picks the type code: DropDown sends
 * 11 for a text change, and ProgressBar sends 1 for finished and 2 for cancelled.
 */
public final class ComponentEvent {
    private final UiContainer target;
    private final int type;
    private final Object data;
    private final Object extra;
    
    /**
     * Constructs a component event.
     * 
     * @param target Component being targeted.
     * @param type Event type.
     * @param data Optional label or object.
     */
    public ComponentEvent(UiContainer target, int type, Object data) {
        this.target = target;
        this.type = type;
        this.data = data;
        // Events built without extra carry null here, so callers of getExtra must handle null.
        this.extra = null;
    }
    
    /**
     * Constructs a component event.
     * 
     * @param target Component being targeted.
     * @param type Event type.
     * @param data Optional label or object.
     * @param extra Extra object.
     */
    public ComponentEvent(UiContainer target, int type, Object data, Object extra) {
        this.target = target;
        this.type = type;
        this.data = data;
        this.extra = extra;
    }
    
    /**
     * Retrieves the current component being targeted.
     * 
     * @return Component being targeted.
     */
    public final UiContainer getTarget() {
        return target;
    }
    
    /**
     * Retrieves the type of the event.
     * 
     * @return Event type.
     */
    public final int getType() {
        return type;
    }
    
    /**
     * Retrieves the data associated with the event.
     * 
     * @return Data associated with the event.
     */
    public final Object getData() {
        return data;
    }
     /**
     * Retrieves the extra data associated with the event.
     * 
     * @return Data associated with the event.
     */
    public final Object getExtra() {
        return extra;
    }
    
}
