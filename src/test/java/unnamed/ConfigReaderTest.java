/*
 * Checks ConfigReader's XML parsing on small layout strings: nested elements, attributes, the
 * &quot; entity, and a self-closing tag with a space before the slash, which yields no tree.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;

class ConfigReaderTest {

    /**
     * parse takes a Reader, so the string goes through its bytes in the platform's default
     * charset.
     */
    static XmlElement parse(String xml) {
        return ConfigReader.parse(new InputStreamReader(new ByteArrayInputStream(xml.getBytes())));
    }

    @Test
    void readsNestedLayoutWithAttributes() {
        XmlElement root = parse("<layout>\n<panel id=\"ea_signin\" title=\"%TXT_SIGNIN%\">"
                + "<editbox id=\"username\" title=\"%TXT_USERNAME%\"/><checkbox id=\"remember\"/></panel>\n"
                + "<splash id=\"ct_inprogress\" text=\"a &quot;b&quot;\"/>\n</layout>");
        assertEquals("layout", root.getName());
        assertEquals(2, root.getChildren().size());
        XmlElement panel = root.findChild("panel");
        assertEquals("ea_signin", panel.getAttribute("id"));
        assertEquals(2, panel.getChildren().size());
        assertEquals("%TXT_USERNAME%", panel.findChild("editbox").getAttribute("title"));
        assertFalse(panel.findChild("checkbox").hasAttribute("title"));
        // &quot; inside an attribute comes back as a plain double quote.
        assertEquals("a \"b\"", root.findChild("splash").getAttribute("text"));
    }

    @Test
    void spaceBeforeSelfClosingSlashYieldsNoTree() {
        // A space before /> makes parse return null instead of a tree.
        assertNull(parse("<layout><panel id=\"x\" /></layout>"));
    }
}
