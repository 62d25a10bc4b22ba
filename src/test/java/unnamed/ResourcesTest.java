/*
 * Installs the windowless emulator, creates the app's MIDlet, loads the English translations and
 * the jar's theme resources through the ThemeLoader singleton, then checks the layouts the code
 * depends on. First, every screen named in MainCanvas must build a root. Then each path in LOOKUPS
 * is walked one name at a time from its screen's root and must end on an instance of the named
 * class. The lookup method for each step depends on the type of container reached so far. After
 * that it checks two drop-down option counts, that no layout text is left untranslated, that
 * certain images and frame strips exist, the build setting, and the emoticon pack.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.ralnerex.messenger.EmoticonTable;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.ThemeLoader;

/** The jar resources load through ThemeLoader and give every screen the controls the code looks up. */
class ResourcesTest {

    // screen -> "path:Class" as the code finds them; in a tab control a name is a tab or a page (findTab,
    // findItem / findItemByName), elsewhere a direct child (findChild)
    private static final String[][] LOOKUPS = {
        { "tab", ":TabBar", "contactstree:TabContainer", "contactstree/contactstree_main:StyledPanel", "emoselect:EmoticonPanel",
          "quicktexts:StyledPanel", "profile/picture:PictureLabel", "profile/text:WrappedTextItem", "add_buddy/account:DropDown",
          "add_buddy/username:TextInputField", "invite_buddy:StyledPanel", "send_sms/number:TextInputField", "send_sms/message:TextInputField" },
        { "settings", ":TabBar", "settings_accounts:TabContainer", "settings_accounts/settings_accounts_main:StyledPanel", "settings_ea:TabContainer",
          "settings_ea/settings_ea_main:StyledPanel", "settings_ea_main/status:DropDown", "settings_ea_main/custom:TextInputField",
          "settings_ea_main/nick:TextInputField", "settings_ea_main/picture:PictureLabel",
          "settings_general_main/edit_quicktexts:WrappedTextItem", "settings_general_main/about:WrappedTextItem",
          "vibra:CheckBox", "hideoffline:CheckBox", "directinput:CheckBox", "grouping:DropDown", "sorting:DropDown",
          "aboutpanel/text:WrappedTextItem", "addaccount_ea/provider:DropDown", "addaccount_ea/username:TextInputField",
          "addaccount_ea/password:TextInputField", "addaccount_ea/signin:CheckBox", "edit_network/provider:DropDown",
          "edit_network/username:TextInputField", "edit_network/password:TextInputField", "edit_network/signin:CheckBox",
          "edit_presence/status:DropDown", "edit_presence/message:TextInputField", "edit_ralnerex/password:TextInputField",
          "edit_ralnerex/password2:TextInputField", "edit_ralnerex/email:TextInputField", "edit_ralnerex/newsletter:CheckBox",
          "nw_not_sup:StyledPanel" },
        { "aboutpanel", "text:WrappedTextItem" },
        { "send_sms", "number:TextInputField", "message:TextInputField" },
        { "ct_inprogress", ":SplashPanel" },
        { "lang", "language:DropDown" },
        { "langinstall", ":SplashPanel" },
        { "ea_signup", "username:TextInputField", "password:TextInputField", "password2:TextInputField", "email:TextInputField",
          "birthdate:DateField", "gender:ChoiceInput", "signup:WrappedTextItem", "skiplink:WrappedTextItem" },
        { "ea_signin", "username:TextInputField", "password:TextInputField", "silentlogin:CheckBox", "remember:CheckBox" },
        { "dp_view", "viewfinder:VideoCapture", "picture:PictureLabel" },
        { "emodl_sure", "size:WrappedTextItem" },
        { "addaccount_nli", "provider:DropDown", "username:TextInputField", "password:TextInputField", "signin:CheckBox",
          "add:WrappedTextItem" },
        { "takepicture", "viewfinder:VideoCapture", "upload:ProgressBar" },
    };

    @Test
    void everyScreenHasTheControlsTheCodeLooksUp() throws Exception {
        // No app properties are passed, so getAppProperty has nothing from a JAD, and the
        // RecordStore starts empty.
        MidpTestSupport.init();
        new AppMIDlet();
        ThemeLoader theme = ThemeLoader.getInstance();
        assertTrue(theme.loadTranslations("en.txt", false));
        theme.loadResources();

        // screenNames is private and static, so it is read by reflection; field.get(null) works
        // only because the field is static.
        Field field = MainCanvas.class.getDeclaredField("screenNames");
        field.setAccessible(true);
        String[] screenNames = (String[]) field.get(null);
        // Pins the screen count: adding or removing a screen in MainCanvas means changing this
        // number.
        assertEquals(26, screenNames.length);
        for (int i = 0; i < screenNames.length; i++) {
            // A no-op listener is enough to build a screen; the screen name is the failure
            // message.
            assertNotNull(new PageConfig(screenNames[i], e -> { }).getRoot(), screenNames[i]);
        }
        for (int i = 0; i < LOOKUPS.length; i++) {
            UiContainer root = new PageConfig(LOOKUPS[i][0], e -> { }).getRoot();
            for (int j = 1; j < LOOKUPS[i].length; j++) {
                // Splits an entry into its path and the simple class name; ":TabBar" has an empty
                // path, so the loop below leaves found at the root and only the root's type is
                // checked.
                String[] lookup = LOOKUPS[i][j].split(":");
                UiContainer found = root;
                // "".split("/") yields one empty string, not an empty array, so empty segments
                // must be skipped rather than looked up.
                for (String name : lookup[0].split("/")) {
                    if (name.isEmpty()) {
                        continue;
                    }
                    // On a TabBar a name is tried as a tab first and then as a page item; on a
                    // TabContainer it is a page name; anywhere else it is a direct child. For
                    // example, "contactstree/contactstree_main" on the "tab" screen takes
                    // findTab("contactstree"), reaches a TabContainer, then
                    // findItemByName("contactstree_main").
                    found = found instanceof TabBar ? (((TabBar) found).findTab(name) != null ? ((TabBar) found).findTab(name) : ((TabBar) found).findItem(name))
                            : found instanceof TabContainer ? ((TabContainer) found).findItemByName(name) : found.findChild(name);
                    assertNotNull(found, LOOKUPS[i][0] + " " + lookup[0]);
                }
                // The class name is resolved in package unnamed, so a misspelled entry fails with
                // ClassNotFoundException instead of an assertion message.
                assertTrue(Class.forName("unnamed." + lookup[1]).isInstance(found), LOOKUPS[i][0] + " " + LOOKUPS[i][j]);
            }
        }
        // The cast is sound only because LOOKUPS already checked that the settings root is a
        // TabBar.
        TabBar settings = (TabBar) new PageConfig("settings", e -> { }).getRoot();
        // The options are counted as children of the drop list: three for grouping and two for
        // sorting.
        assertEquals(3, ((DropDown) settings.findItem("grouping")).getDropList().getChildren().size());
        assertEquals(2, ((DropDown) settings.findItem("sorting")).getDropList().getChildren().size());

        // every text and title of the layout is translated
        assertTranslated(theme, theme.findNode("tab", null).getParent());
        // the images the code draws without a null check, and the frame strips
        String[] images = { "traffic", "incoming", "outgoing", "arrow_left", "arrow_right", "dd-upr", "dd-botl-i", "edit_acc",
                            "status_normal_ralnerex", "status_away_msn", "msn_grey" };
        for (int i = 0; i < images.length; i++) {
            assertNotNull(theme.getImage(images[i]), images[i]);
        }
        // A strip must hold whole square frames side by side: 7 for spinner_s and 10 for
        // quickbutton, so a 16-pixel-high spinner strip has to be 112 pixels wide.
        assertEquals(7 * theme.getImage("spinner_s").getHeight(), theme.getImage("spinner_s").getWidth());
        assertEquals(10 * theme.getImage("quickbutton").getHeight(), theme.getImage("quickbutton").getWidth());
        assertEquals("1", theme.getSetting("build"));

        // the emoticon pack
        ChatNetwork.setEnabledNetworks(null);
        // The enabled-network list is reset just before this, so the network lookup below starts
        // from the default.
        EmoticonTable.load("/standard.eep", false);
        ChatNetwork msn = ChatNetwork.matchNetwork("MSN");
        // Searching from index 3 of "hi :) there" lands on the ':' (h=0, i=1, space=2), so the
        // code found there is ":)".
        assertEquals(":)", msn.getEmoticonTable().findCode("hi :) there", 3));
        assertNotNull(EmoticonTable.loadImage("smile"));
    }

    /**
     * Walks the element tree depth-first. Each of the five attributes must resolve without a
     * leftover "TXT_" key, and the failure names the element's id. Because indexOf is called on
     * the result, resolveText must return a string even for an attribute the element lacks.
     */
    private static void assertTranslated(ThemeLoader theme, XmlElement element) {
        String[] attributes = { "title", "text", "progresstext", "info", "default" };
        for (int i = 0; i < attributes.length; i++) {
            String text = theme.resolveText(element, attributes[i]);
            assertEquals(-1, text.indexOf("TXT_"), element.getAttributeOrEmpty("id") + " " + text);
        }
        // Leaf elements may have no child vector, hence the null guard in the loop condition.
        Vector children = element.getChildren();
        for (int i = 0; children != null && i < children.size(); i++) {
            assertTranslated(theme, (XmlElement) children.elementAt(i));
        }
    }
}
