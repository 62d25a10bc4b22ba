/*
 * Camera viewfinder panel that shows live video through the MMAPI VideoControl and keeps a still
 * snapshot as encoded bytes and as a scaled Image. chooseEncoding runs at construction and on
 * setSize and reads the video.snapshot.encodings system property to choose a JPEG snapshot format.
 * startPlayer opens a capture player, sizes and centres the video overlay on the session canvas,
 * and pauses that canvas; stopPlayer closes the player and resumes it. startCapture launches a
 * SendMessageTask. The static captureSnapshot, snapshotImageOf and clearCapturing give package
 * code access to the snapshot and the capturing flag. Snapshot fields are read and written under
 * this object's lock.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.ThemeLoader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class VideoCapture extends StyledPanel {

    /**
     * Requested snapshot size in pixels, 96 by 96 by default; the panel is 20 pixels taller than
     * the height.
     */
    private int snapWidth = 96;

    private int snapHeight = 96;

    private Player player;

    private VideoControl videoControl;

    /**
     * Null when no JPEG encoding matched.
     */
    private String snapshotEncoding;

    /**
     * Set only when the second pass of chooseEncoding picks an encoding by size; 0 otherwise.
     */
    private int pickedWidth;

    private int pickedHeight;

    private Image snapshot;

    private byte[] snapshotBytes;

    private Object tag;

    /**
     * Volatile because startCapture sets it and clearCapturing resets it, possibly from different
     * code paths.
     */
    private volatile boolean capturing;

    public VideoCapture(String signature, EventListener handler) {
        super(signature, handler);
        setHeight(snapHeight + 20);

        chooseEncoding();
    }

    public final void setSize(int width, int height) {
        snapWidth = width;
        snapHeight = height;
        setHeight(height + 20);
        // The choice is reset so chooseEncoding starts fresh for the new size.
        snapshotEncoding = null;
        pickedWidth = 0;
        pickedHeight = 0;
        chooseEncoding();
    }

    private void chooseEncoding() {
        String encodings = System.getProperty("video.snapshot.encodings");

        // A value of three characters or fewer is treated as absent, leaving no encoding chosen.
        if (encodings != null && encodings.length() > 3) {
            Vector arr = new Vector();
            int start = 0;
            int end = encodings.indexOf(" ");

            // Splits on single spaces. For example, "encoding=png
            // encoding=jpeg&width=160&height=120" yields two tokens, and the last token is added
            // after the loop without trimming.
            while (end != -1) {
                arr.addElement(encodings.substring(start, end).trim());
                start = end + 1;

                if (start < encodings.length())
                    end = encodings.indexOf(" ", start);
                else
                    end = -1;
            }

            arr.addElement(encodings.substring(start));
            // S60 series and lg devices get the requested dimensions appended to an exact JPEG
            // match, e.g. "encoding=jpeg&width=96&height=96".
            boolean specifyDimensions = ThemeLoader.getInstance().getSetting("series").startsWith("S60")
                    || ThemeLoader.getInstance().getSetting("device").startsWith("lg");
            Enumeration en = arr.elements();

            while (en.hasMoreElements()) {
                String encoding = (String) en.nextElement();

                // First pass: only a parameterless JPEG encoding counts, and the first one listed
                // wins.
                if (encoding.equals("encoding=jpeg") || encoding.equals("encoding=jpg")
                        || encoding.equals("encoding=image/jpeg") || encoding.equals("encoding=image/jpg")) {
                    snapshotEncoding = encoding;
                    if (specifyDimensions) {
                        snapshotEncoding = new StringBuffer().append(encoding).append("&width=").append(snapWidth)
                                .append("&height=").append(snapHeight).toString();
                    }
                    break;
                }
            }

            // Second pass: among JPEG encodings with parsable width and height, keeps the smallest
            // that is at least the requested size in both directions. For a 96x96 request with
            // 320x240 and 160x120 on offer, 160x120 wins. A new candidate must be strictly smaller
            // in both width and height than the current best.
            if (snapshotEncoding == null) {
                int lowestWidth = 100000;
                int lowestHeight = 100000;
                int width;
                int height;
                en = arr.elements();

                while (en.hasMoreElements()) {
                    String encoding = (String) en.nextElement();

                    if (encoding.startsWith("encoding=jpeg") || encoding.startsWith("encoding=jpg")
                            || encoding.startsWith("encoding=image/jpeg") || encoding.startsWith("encoding=image/jpg")) {
                        width = parseParam(encoding, "width=");
                        height = parseParam(encoding, "height=");

                        if (width != -1 && height != -1 && width < lowestWidth && height < lowestHeight
                                && width >= snapWidth && height >= snapHeight) {
                            lowestWidth = width;
                            lowestHeight = height;
                            snapshotEncoding = encoding;
                            pickedWidth = lowestWidth;
                            pickedHeight = lowestHeight;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the digits that directly follow needle, e.g. 160 for "width=" in
     * "encoding=jpeg&width=160&height=120". Returns -1 when needle is absent or not followed by a
     * digit.
     */
    private static int parseParam(String haystack, String needle) {
        int indexOf = haystack.indexOf(needle);

        if (indexOf != -1) {
            String value = "";
            int i = 0;

            while (indexOf + needle.length() + i < haystack.length()) {
                char c = haystack.charAt(indexOf + needle.length() + i++);

                if (Character.isDigit(c))
                    value = value + c;
                else
                    break;
            }

            if (value.length() > 0)
                return Integer.parseInt(value);
        }

        return -1;
    }

    /**
     * Returns true without starting anything while a snapshot is held, a capture is running or no
     * player exists. Otherwise it marks capturing, starts the task with data and returns false.
     */
    public final boolean startCapture(String data) {
        if (snapshotBytes != null || capturing || this.player == null) {
            return true;
        } else {
            capturing = true;

            SendMessageTask task = new SendMessageTask(this, data);
            task.start();
            return false;
        }
    }

    /**
     * Fits the snapshot into half the screen width, keeping the aspect ratio. With a 240-pixel
     * screen, a 160x120 snapshot becomes 120x90. The snapshot must be non-null.
     */
    public final Image getScaledImage() {
        Image img = snapshot;
        int maxWidth = Clock.getScreenWidth() / 2;

        if (snapshot.getWidth() > maxWidth)
            img = ThemeLoader.scaleImage(snapshot, maxWidth, (maxWidth * snapshot.getHeight()) / snapshot.getWidth());

        return img;
    }

    protected final void paint(Graphics gfx) {
        super.paint(gfx);

        synchronized (this) {
            if (snapshot != null) {
                // Centred in the panel; the vertical offset adds the panel's top within the
                // canvas.
                int top = y + originY;
                gfx.drawImage(snapshot, (getWidth() - snapshot.getWidth()) / 2, top
                        + (getHeight() - snapshot.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void startPlayer() {
        synchronized (this) {
            // Any earlier snapshot is dropped before the viewfinder restarts.
            snapshot = null;
            snapshotBytes = null;
        }

        try {
            String series = ThemeLoader.getInstance().getSetting("series");
            String url = "capture://image";

            if (!series.startsWith("S40"))
                url = "capture://video";

            player = Manager.createPlayer(url);
            player.realize();
            Clock canvas = MessengerSession.getInstance().getCanvas();
            videoControl = (VideoControl) player.getControl("VideoControl");

            if (videoControl != null) {
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
                int deltaX = snapWidth;
                int deltaY = snapHeight;

                // Clamped to the panel, leaving 10 pixels of width and 20 of height free.
                if (deltaX > width - 10)
                    deltaX = width - 10;

                if (deltaY > height - 20)
                    deltaY = height - 20;

                // A size-picked encoding imposes its aspect ratio. With 160x120 picked and deltaX
                // 96, deltaX becomes 160 and deltaY 160*120/160 = 120; square sizes change
                // nothing.
                if (pickedWidth != 0 && pickedHeight != 0) {
                    if (pickedWidth > pickedHeight) {
                        deltaX = (pickedWidth > deltaX) ? pickedWidth : deltaX;
                        deltaY = (pickedHeight > deltaY ? pickedHeight : deltaY);
                        deltaY = (deltaX * pickedHeight) / pickedWidth;
                    } else if (pickedHeight > pickedWidth) {
                        deltaY = (pickedHeight > deltaY ? pickedHeight : deltaY);
                        deltaY = (pickedHeight > deltaY ? pickedHeight : deltaY);
                        deltaX = (deltaY * pickedWidth) / pickedHeight;
                    }
                }

                // On S60-3 the display size is not set. Instead the panel width and 132/208 of the
                // panel height are used for centring, so a 208-pixel panel gives 132.
                boolean needsRotation = ThemeLoader.getInstance().getSetting("series").equals("S60-3");
                int finalWidth;
                int finalHeight;

                if (needsRotation) {
                    finalWidth = getWidth();
                    finalHeight = (getHeight() * 132) / 208;
                } else {
                    videoControl.setDisplaySize(deltaX, deltaY);
                    finalWidth = videoControl.getDisplayWidth();
                    finalHeight = videoControl.getDisplayHeight();
                }

                int top = y + originY;
                videoControl.setDisplayLocation((getWidth() - finalWidth) / 2, top + (getHeight() - finalHeight) / 2);
                videoControl.setVisible(true);
            }

            player.start();

            // The canvas stays paused while the viewfinder runs, until stopPlayer resumes it.
            canvas.pause();
            boolean needsRepaint = ThemeLoader.getInstance().getSetting("device").startsWith("se_k800");

            // On se_k800 devices the display briefly switches to a BlankCanvas and back to the
            // session canvas.
            if (needsRepaint) {

                Display display = Display.getDisplay(AppMIDlet.getInstance());
                display.setCurrent(new BlankCanvas(this));
                display.setCurrent(canvas);
            }
        } catch (IOException e) {
            // A failed start closes any player already created and resumes the canvas.
            stopPlayer();
        } catch (MediaException e) {
            stopPlayer();
        }
    }

    /**
     * Works when no player exists; the canvas is resumed either way.
     */
    public final void stopPlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
        MessengerSession.getInstance().getCanvas().resume();
    }

    public final synchronized void clearSnapshot() {
        snapshot = null;
        snapshotBytes = null;
    }

    public final synchronized byte[] getSnapshotBytes() {
        return snapshotBytes;
    }

    private synchronized Image getSnapshotImage() {
        return snapshot;
    }

    /**
     * snapshotBytes must be non-null.
     */
    public final synchronized int getSnapshotSize() {
        return snapshotBytes.length;
    }

    /**
     * @return the tag
     */
    public final Object getTag() {
        return tag;
    }

    /**
     * @param tag
     *            the tag to set
     */
    public final void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Takes a snapshot in the chosen encoding and decodes it. If it is larger than the requested
     * size, it is scaled so the longer side meets the limit: for a 96x96 request, 160x120 becomes
     * 96x72. A media or security failure clears both the bytes and the image.
     */
    static void captureSnapshot(VideoCapture video) {
        try {
            byte[] snapBytes = video.videoControl.getSnapshot(video.snapshotEncoding);
            Image snap = null;

            if (snapBytes != null)
                snap = Image.createImage(snapBytes, 0, snapBytes.length);

            if (snap.getWidth() > video.snapWidth || snap.getHeight() > video.snapHeight) {
                int width = (snap.getWidth() > snap.getHeight()) ? video.snapWidth : (video.snapWidth * snap.getWidth())
                        / snap.getHeight();
                int height = (snap.getHeight() > snap.getWidth()) ? video.snapHeight
                        : (video.snapHeight * snap.getHeight()) / snap.getWidth();

                snap = ThemeLoader.scaleImage(snap, width, height);
            }

            // The bytes stay at the camera's resolution; only the Image is scaled.
            synchronized (video) {
                video.snapshotBytes = snapBytes;
                video.snapshot = snap;
            }
        } catch (MediaException e) {
            synchronized (video) {
                video.snapshotBytes = null;
                video.snapshot = null;
            }
        } catch (SecurityException e) {
            synchronized (video) {
                video.snapshotBytes = null;
                video.snapshot = null;
            }
        }
    }

    static Image snapshotImageOf(VideoCapture video) {
        return video.getSnapshotImage();
    }

    /**
     * Clears the capturing flag so startCapture can run again, and returns false.
     */
    static boolean clearCapturing(VideoCapture video, boolean value) {
        video.capturing = false;

        return false;
    }
}
