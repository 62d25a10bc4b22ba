package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Percentage bar. Without a label the fill covers the whole panel height; with a label it is a
 * 3-pixel strip below the label.
 */
public final class ProgressBar extends StyledPanel {
    private int progress;
    private WrappedTextItem label;

    /*
     * Creates a new progress bar without a label.
     * 
     * @param name Component name.
     * @param listener Event listener.
     */
    public ProgressBar(String name, EventListener listener) {
        super(name, listener);

        // Readonly
        setEnabled(false);
        setMode(2);

        // Set layout mode
        setLayoutMode(1);

        // No scrolling
        this.scrollable = false;

        // Together with setWidth subtracting 12, this leaves a 6-pixel margin on each side.
        this.x = 6;
    }

    /*
     * Creates a new progress bar with a label.
     * 
     * @param name Component name.
     * @param title Label text.
     * @param listener Event listener.
     */
    public ProgressBar(String name, String title, EventListener listener) {
        this(name, listener);

        // Replaces the mode and layout mode set by the delegated constructor, so the label stacks
        // from the top.
        setMode(0);

        // Set layout mode
        setLayoutMode(0);

        // Create the label
        createLabel(title);
    }
    
    /*
    * Sets the progress bar's text.
    * 
    * @param text Text.
    */
    public final void setText(String text) {
        if (label == null) {
            // Calling setText on a bar built without a label adds one, but keeps the mode and
            // layout mode of the unlabeled constructor.
            createLabel(text);
            
        } else {
            label.setText(text);
        }
    }
    
    /*
    * Method for creating the labels.
    * 
    * @param text Text.
    */
    private void createLabel(String text) {
        // Create a label for the text field
        label = new WrappedTextItem("", text, null);

        // Readonly
        label.setEnabled(false);

        label.originX = 0;
        
        // Set black color
        label.setTextColor(0x000000);

        // Always selected
        label.setSelected(true);

        // Add as child component
        addChild(label);
    }
    
    public final void setWidth(int width) {
        super.setWidth(width - 12);
        
        if (label != null) {
            layoutChildren();
            // Height comes from the label: its bottom edge plus 3, then 4 more pixels for the bar
            // below it.
            availableHeight = label.y + label.height + 3;
            height = availableHeight + 4;
        }
    }
    
    /*
     * Method for painting.
     * 
     * @param g Canvas to paint to.
     */
    public final void paint(Graphics g) {
        super.paint(g);

        // Multiplies before dividing so precision is kept; e.g. progress 50 with availableWidth
        // 103 and a label fills 50 * 100 / 100 = 50 pixels. progress is not clamped to 0..100.
        int filledWidth = progress * (availableWidth - (label == null ? 2 : 3)) / 100;
        // Without a label the bar starts at the panel's top; with one it starts 4 pixels below the
        // label.
        int barY = label == null ? (this.y + originY) : (this.y + label.y + label.height + 4);

        // Frame
        if (label != null) {
            g.setColor(0xd6d3dc);
            g.drawRect(x + originX, barY - 2, availableWidth, 6);
            g.setColor(0xffffff);
            g.fillRect(x + originX + 1, barY - 1, availableWidth - 1, 5);
        }

        g.setColor(0x03A2EF);

        g.fillRect(x + originX + (label == null ? 1 : 2), barY, filledWidth, label == null ? availableHeight : 3);
    }

    /** Sets the progress value in percent.
    */
    public final void setProgress(int progress) {
        this.progress = progress;
    }
    
    public final void notifyFinished() {
        // Type 1 signals finished and type 2 below signals cancelled; both carry no data.
        listener.dispatch(new ComponentEvent(this, 1, null));
    }
    
    public final void notifyCancelled() {
        listener.dispatch(new ComponentEvent(this, 2, null));
    }

}
