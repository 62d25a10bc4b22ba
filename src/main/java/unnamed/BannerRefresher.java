/*
 * Keeps the latest advertisement banner, pushes it to registered contact list canvases, and
 * decides when to ask the server for a new one. tickRefresh sends a PNG banner request at the size
 * given by setSize, but only when a refresh is pending, the interval has passed since
 * lastRefreshMs and the banner is visible. Answers arrive through setImageBanner or setTextBanner.
 * Each replaces the single stored AdModel under this object's lock and then hands it to every
 * listener through setAd.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerSession;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BannerRefresher {

    private final Vector listeners;

    private int refreshIntervalMs;

    /**
     * Starts one default interval in the past, so now minus this value exceeds the default
     * interval once Clock.getElapsed() returns any positive value.
     */
    private int lastRefreshMs = -300000;

    private int width;

    private int height;

    private int refreshCount;

    /**
     * One-slot holder for the current banner; the setters write the slot under this object's lock.
     */
    private AdModel[] currentBanner = new AdModel[1];

    /**
     * Gates tickRefresh and clampLastRefresh; requestRefresh and a positive setRefreshInterval set
     * it, and a non-positive interval clears it.
     */
    private boolean refreshPending = false;
    
    private boolean visible = false;

    public BannerRefresher() {
        refreshIntervalMs = 300000;
        refreshCount = 0;
        listeners = new Vector();
    }

    /**
     * Each registered canvas is told to show or hide its special row to match; tickRefresh sends
     * no request while this is false.
     */
    public final void setVisible(boolean value) {
        visible = value;
        
        Enumeration en = listeners.elements();

        while (en.hasMoreElements()) {
            ContactListCanvas canvas = (ContactListCanvas) en.nextElement();
            canvas.setSpecialRowShown(visible);
        }
    }
    
    /**
     * Only marks a refresh as pending; the request itself waits for a later tickRefresh after the
     * interval.
     */
    public final void requestRefresh(boolean forceRefresh) {
        refreshPending = true;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void addListener(ContactListCanvas listener) {
        // Duplicate registration is ignored, so each canvas gets one setAd call per update.
        if (!listeners.contains(listener))
            listeners.addElement(listener);
    }

    /**
     * A non-positive value stops periodic refresh but keeps the previous interval.
     */
    public final void setRefreshInterval(int interval) {
        if (interval > 0) {
            refreshIntervalMs = interval;
            refreshPending = true;
        } else
            refreshPending = false;
    }

    public final synchronized AdModel getBanner(int position) {
        return currentBanner[0];
    }

    /**
     * Pulls the next refresh forward to at most 15000 ms away. Example: interval 300000, last
     * 10000, now 20000 gives delta 290000, so lastRefreshMs becomes -265000 and the refresh is due
     * once now passes 35000.
     */
    public final void clampLastRefresh() {
        if (refreshPending) {
            int now = Clock.getElapsed();
            int delta = lastRefreshMs + refreshIntervalMs - now;

            if (delta > 15000) {
                lastRefreshMs = now - refreshIntervalMs + 15000;
            }
        }
    }

    public final void tickRefresh() {
        int refreshCheckMillis;

        if (refreshPending && ((refreshCheckMillis = Clock.getElapsed()) - lastRefreshMs) > refreshIntervalMs) {
            // The timestamp moves even when no request is sent, so a hidden or unsized banner
            // waits another full interval.
            lastRefreshMs = refreshCheckMillis;

            if (visible && width != 0 && height != 0) {
                ServerConnection connection = MessengerSession.getInstance().getConnection();
                if (connection != null)
                connection.requestBanner(width, height, "png", 0);
            }
        }
    }

    /**
     * The image is decoded before taking the lock; the "link" metadata becomes the ad URL and may
     * be null.
     */
    public final void setImageBanner(byte[] data, Hashtable metaData) {
        String url = (String) metaData.get("link");

        Image img = Image.createImage(data, 0, data.length);

        synchronized (this) {
            currentBanner[0] = new AdModel(url, img);
        }

        // Listeners are notified outside the lock.
        Enumeration en = listeners.elements();

        while (en.hasMoreElements()) {
            ContactListCanvas canvas = (ContactListCanvas) en.nextElement();
            canvas.setAd(currentBanner[0]);
        }
    }

    public final void setTextBanner(Hashtable metaData) {
        String url = (String) metaData.get("link");
        String text = (String) metaData.get("text");

        // Empty text keeps the previous banner and notifies no one.
        if (text.equals(""))
            return;

        synchronized (this) {
            currentBanner[0] = new AdModel(url, text);
        }

        Enumeration en = listeners.elements();

        while (en.hasMoreElements()) {
            ContactListCanvas canvas = (ContactListCanvas) en.nextElement();
            canvas.setAd(currentBanner[0]);
        }
    }

    /**
     * A null ad or URL does nothing, and any exception from the platform request is swallowed.
     */
    public static void openLink(AdModel ad) {
        if (ad != null && ad.getUrl() != null) {
            try {
                AppMIDlet.getInstance().platformRequest(ad.getUrl());
            } catch (Exception e) {
                // Can't handle..
            }
        }
    }
}
