/*
 * Drives VideoCapture on the emulator with system properties that list the camera's snapshot
 * encodings and turn on capture support. Each test starts the app through AppHarness, and tearDown
 * clears the properties and stops the app so nothing leaks into the next test. The tests cover how
 * the snapshot size is picked and scaled for display, a capture with no running preview, and a
 * full account flow: a picture is snapped in settings, uploaded with set_picture, and fetched back
 * from the gateway.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The camera of "send image" and the display picture (settings series S40: capture://image). */
class VideoCaptureTest {

    private AppHarness app;

    @AfterEach
    void tearDown() {
        System.clearProperty("video.snapshot.encodings");
        System.clearProperty("supports.video.capture");
        if (app != null) {
            app.stop();
        }
    }

    /**
     * Sets the encoding list, then starts, snaps and stops the player in that order; the snapshot
     * must be taken while the player runs.
     */
    private VideoCapture snap(String encodings) throws Exception {
        System.setProperty("video.snapshot.encodings", encodings);
        app = AppHarness.start();                      // the session's canvas takes the viewfinder
        VideoCapture camera = new VideoCapture("viewfinder", event -> { });
        camera.setWidth(176);
        camera.startPlayer();
        VideoCapture.captureSnapshot(camera);
        camera.stopPlayer();
        return camera;
    }

    @Test
    void theSmallestJpegSizeCoveringTheAskedSizeIsTakenAndShownScaledDown() throws Exception {
        // The shown picture is 96 by 96. 640x480 is larger than needed, png gives no size, and
        // 160x120 is the smallest jpeg size that covers 96 in both directions.
        VideoCapture camera = snap("encoding=jpeg&width=640&height=480 encoding=jpeg&width=160&height=120 encoding=png");

        BufferedImage taken = ImageIO.read(new ByteArrayInputStream(camera.getSnapshotBytes()));
        assertEquals(160, taken.getWidth());          // 640x480 is larger than needed, 160x120 covers 96x96
        assertEquals(120, taken.getHeight());
        Image shown = VideoCapture.snapshotImageOf(camera);
        // Scaling 160x120 by 96/160 = 0.6 gives 96x72.
        assertEquals(96, shown.getWidth());            // fitted into the 96x96 picture, proportions kept
        assertEquals(72, shown.getHeight());
        // The viewfinder's control is private, so reflection is used to check its display height.
        java.lang.reflect.Field preview = VideoCapture.class.getDeclaredField("videoControl");
        preview.setAccessible(true);
        assertEquals(120, ((javax.microedition.media.control.VideoControl) preview.get(camera)).getDisplayHeight());   // the viewfinder 160x120 too
    }

    @Test
    void aSnapshotNoLargerThanAskedIsKeptAsTaken() throws Exception {
        // 80x60 is too small, and 96x96 matches the asked size exactly, so it is kept as taken
        // with no scaling. The stored size then equals the byte count.
        VideoCapture camera = snap("encoding=jpeg&width=80&height=60 encoding=jpeg&width=96&height=96");

        Image shown = VideoCapture.snapshotImageOf(camera);
        assertEquals(96, shown.getWidth());
        assertEquals(96, shown.getHeight());
        assertEquals(camera.getSnapshotSize(), camera.getSnapshotBytes().length);
    }

    @Test
    void withoutARunningPreviewSnapTakesNothing() throws Exception {
        app = AppHarness.start();
        VideoCapture camera = new VideoCapture("viewfinder", event -> { });
        camera.startPlayer();
        camera.stopPlayer();                           // as when the device could not be opened

        // startCapture still reports true when no preview ran, but no bytes are captured.
        assertTrue(camera.startCapture("takepicture"));
        assertNull(camera.getSnapshotBytes());
    }

    @Test
    void theOwnPictureSnappedInMyAccountGoesToTheServerAndShowsThere() throws Exception {
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", "encoding=png");
        app = AppHarness.start();
        AppHarness.Peer peer = new AppHarness.Peer();
        // The account is created as the gateway requires: a 6-character name (5 to 20 allowed), a
        // 7-character password (6 to 16 allowed), an email with '@', and terms accepted.
        peer.ask("e_action", "ea_create", "e_user", "pictor", "e_password", "secret1", "e_email", "pictor@example.com", "e_terms", "true", "e_network", "MASTER");
        peer.close();
        app.toSignIn();
        app.signIn("pictor", "secret1");
        assertTrue(app.waitForScreen(0));
        app.key(AppHarness.RIGHT, -4);                 // Settings, My account
        app.focus("picture");
        app.key(AppHarness.FIRE);                      // Change: the camera
        assertTrue(app.waitForScreen(16));
        app.key(AppHarness.FIRE);                      // Snap: set_picture, the server names its url, the picture is fetched
        PictureLabel picture = (PictureLabel) app.canvas.findSettingsItem("settings_ea_main").findChild("picture");
        assertTrue(app.waitFor(() -> picture.isSelected()));
        String log = AppHarness.gatewayLog();
        // retrieve_file must come after set_picture in the gateway log, so the picture shown is
        // the one fetched after the upload.
        assertTrue(log.indexOf("<- retrieve_file ") > log.indexOf("<- set_picture "), log);
    }
}
