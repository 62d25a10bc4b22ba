package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Model for a mobile ad banner.
 */
public final class AdModel {
    /**
     * Stays -1 only until the private constructor runs; both public constructors set it to 0 for
     * text or 1 for image.
     */
    private int type = -1;
    private String url;
    private String text;
    private Image image;
    
    /**
     * Constructs a text ad data model.
     * 
     * @param url Ad URL.
     * @param text Ad text.
     */
    public AdModel(String url, String text) {
        // Delegating first means a null url is rejected before the text is checked.
        this(0, url);
        
        if (text == null) {
            throw new NullPointerException("AdModel text cannot be null");
        }
        
        // Stored trimmed, so an ad given " Sale " returns "Sale" from getText.
        this.text = text.trim();
    }

    /**
     * Constructs an image ad data model.
     * 
     * @param url Ad URL.
     * @param image Ad image.
     */
    public AdModel(String url, Image image) {
        this(1, url);
        
        if (image == null) {
            throw new NullPointerException("AdModel image cannot be null");
        }
        
        this.image = image;
    }
    
    /**
     * Creates an ad data model.
     * 
     * @param type Ad type, either image or text.  
     * @param url Ad URL.
     */
    private AdModel(int type, String url) {
        // This check covers both kinds of ad, so getUrl never returns null.
        if (url == null) {
            throw new NullPointerException("AdModel url cannot be null");
        }
        
        this.type = type;
        this.url = url;
    }

    /**
     * Retrieves the ad type.
     * 
     * @return 0 for a text ad, 1 for an image ad.
     */
    public final int getType() {
        return type;
    }
    
    /**
     * Retrieves the ad URL.
     * 
     * @return Ad URL.
     */
    public final String getUrl() {
        return url;
    }
    
    /**
     * Retrieves the ad image, if any.
     * 
     * @return Ad image if type is image, otherwise null.
     */
    public final Image getImage() {
        return image;
    }
    
    /**
     * Retrieves the text contained in the ad, if any.
     * 
     * @return Ad text if type is text, otherwise null.
     */
    public final String getText() {
        return text;
    }

}
