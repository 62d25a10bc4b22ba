/*
 * Stand-in for the phone's camera (JSR-135 "capture://" player with its VideoControl), which MicroEmulator 2.0.4
 * lacks. The viewfinder is a plain grey box drawn over the emulator's screen while the player runs; a snapshot is a
 * plain grey picture of the size the encoding asks for (default 160x120), in its format (png, jpeg, ...).
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayComponent;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

final class CameraPlayer implements Player, VideoControl, DisplayRepaintListener {
    private static final int GREY = 0x808080;

    private int state = UNREALIZED;
    private int x, y, width = 160, height = 120;
    private boolean visible;
    private DisplayComponent screen;

    /**
     * No state checks are made here; a real Player throws IllegalStateException when it is called
     * after close.
     */
    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
        try { // the emulator's screen: DeviceDisplay.context.getDisplayComponent()
            Object display = DeviceFactory.getDevice().getDeviceDisplay();
            Field context = display.getClass().getDeclaredField("context");
            context.setAccessible(true);
            Object emulator = context.get(display);
            screen = (DisplayComponent) Class.forName("org.microemu.EmulatorContext").getMethod("getDisplayComponent").invoke(emulator);
            screen.addDisplayRepaintListener(this);
        } catch (Exception e) {
            System.out.println("camera: no viewfinder on this screen: " + e);
        }
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
        if (screen != null) {
            screen.removeDisplayRepaintListener(this);
        }
    }

    public void repaintInvoked(MutableImage image) {
        if (visible && state == STARTED) {
            javax.microedition.lcdui.Graphics g = image.getGraphics();
            g.setColor(GREY);
            g.fillRect(x, y, width, height);
        }
    }

    public long setMediaTime(long now) {
        return TIME_UNKNOWN;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/png";
    }

    public void setLoopCount(int count) {
    }

    /**
     * The listener is dropped and no events are ever sent, unlike a real Player, which reports
     * events such as STARTED and STOPPED to its listeners.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    /**
     * Always returns null here; a real VideoControl in USE_GUI_PRIMITIVE mode returns a GUI object
     * to show.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setDisplaySize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getDisplayWidth() {
        return width;
    }

    public int getDisplayHeight() {
        return height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // imageType as in video.snapshot.encodings, e.g. "encoding=jpeg&width=320&height=240"; null = the phone's default
    public byte[] getSnapshot(String imageType) throws MediaException {
        String type = imageType == null ? "encoding=png" : imageType;
        String format = param(type, "encoding=", "png").replace("image/", "").replace("jpg", "jpeg");
        BufferedImage picture = new BufferedImage(Integer.parseInt(param(type, "width=", "160")),
                Integer.parseInt(param(type, "height=", "120")), BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < picture.getWidth(); i++) {
            for (int j = 0; j < picture.getHeight(); j++) {
                picture.setRGB(i, j, GREY);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(picture, format, out)) {
                throw new MediaException("unsupported snapshot encoding " + imageType);
            }
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    private static String param(String type, String name, String otherwise) {
        int start = type.indexOf(name);
        if (start == -1) {
            return otherwise;
        }
        int end = type.indexOf('&', start);
        return type.substring(start + name.length(), end == -1 ? type.length() : end);
    }
}
