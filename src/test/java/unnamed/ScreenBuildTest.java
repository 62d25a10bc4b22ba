/*
 * Parses a three-control panel from inline XML, builds it through ThemeLoader with a listener that
 * records every event, and lays it out at 176 by 200. It then checks the vertical placement of the
 * controls, and that a fire key and a tap each toggle the check box and a tap fires the button.
 * Every step adds exactly one event, so the test checks the count after each action.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ralnerex.messenger.ThemeLoader;

class ScreenBuildTest {

    /**
     * Collects every event from the listener, in order, so each action can be checked by size and
     * last element.
     */
    private final Vector events = new Vector();

    @BeforeEach
    void setUp() throws Exception {
        MidpTestSupport.init();
    }

    @Test
    void layoutScreenHandlesKeyAndTap() {
        XmlElement layout = ConfigReader.parse(new InputStreamReader(new ByteArrayInputStream(
                ("<panel id=\"ea_signin\"><label id=\"info\" text=\"Sign in\"/>"
                + "<checkbox id=\"remember\" text=\"Remember me\"/>"
                + "<button id=\"go\" text=\"Go\"/></panel>").getBytes())));
        UiContainer root = ThemeLoader.getInstance().buildComponent(layout, new EventListener() {
            public void dispatch(ComponentEvent event) {
                events.addElement(event);
            }
        });
        root.setWidth(176);
        root.setHeight(200);
        root.layoutChildren();

        assertTrue(root instanceof StyledPanel);
        UiContainer label = root.findChild("info");
        CheckBox box = (CheckBox) root.findChild("remember");
        UiContainer button = root.findChild("go");
        // The check box starts 2 pixels below the label's bottom edge and spans the full 176-pixel
        // width.
        assertEquals(box.getY(), label.getY() + label.getHeight() + 2);
        assertTrue(button.getY() > box.getY() && box.getWidth() == 176);
        assertFalse(label.isEnabled());

        // fire on the focused check box ticks it and tells the listener
        box.setAutoScroll(true);
        // The call returns false even though it ticks the box, so the return value is not an
        // indication that anything happened.
        assertFalse(box.handleKey(-5, 8));
        assertTrue(box.isChecked());
        assertSame(box, ((ComponentEvent) events.lastElement()).getTarget());

        // a tap on it, passed down from the panel, clears it again
        root.handlePointer(10, box.getY() + 2, 3);
        assertFalse(box.isChecked());
        // Two events so far: one from the key and one from the tap.
        assertEquals(2, events.size());

        // pressing the focused button fires it
        ((StyledPanel) button).setAutoScroll(true);
        root.handlePointer(20, button.getY() + 2, 1);
        assertEquals(3, events.size());
        assertSame(button, ((ComponentEvent) events.lastElement()).getTarget());
    }
}
