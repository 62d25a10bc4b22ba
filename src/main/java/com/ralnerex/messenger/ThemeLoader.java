/*
 * Loads and serves the messenger's presentation resources through one shared instance.
 * loadResources reads named images from the /images.bin container, parses /layout.xml and
 * /settings.xml, picks font sizes from the "fontsize" setting, and then measures those fonts by
 * rendering sample text off-screen. loadTranslations adds key/value text to a table that
 * resolveText and getTranslation consult when buildComponent turns layout elements, found with
 * findNode, into a tree of UI components. The drawing helpers treat text as arrays of Strings,
 * Integer colour changes and Animations, share the current colour through the textColor field, and
 * rely on the measured baselines and heights.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import unnamed.Animation;
import unnamed.CheckBox;
import unnamed.ChoiceInput;
import unnamed.ConfigReader;
import unnamed.DateField;
import unnamed.DropDown;
import unnamed.EmbeddedFiles;
import unnamed.EmoticonPanel;
import unnamed.EventListener;
import unnamed.StyledPanel;
import unnamed.FormField;
import unnamed.ImageItem;
import unnamed.MarkupTextItem;
import unnamed.NumberField;
import unnamed.PictureLabel;
import unnamed.ProgressBar;
import unnamed.TextScroll;
import unnamed.SplashPanel;
import unnamed.StepSlider;
import unnamed.StripedBackground;
import unnamed.TabBar;
import unnamed.TabContainer;
import unnamed.TextInputField;
import unnamed.TitledForm;
import unnamed.UiContainer;
import unnamed.VideoCapture;
import unnamed.WrappedTextItem;
import unnamed.XmlElement;

/**
 * Eagerly created singleton, so every caller shares the fonts, metrics, images, settings and
 * translation tables held here. loadResources has to run before getImage, findNode with a null
 * root, or getSetting can find their data.
 */
public final class ThemeLoader
{
    /**
     * Built when the class is initialised; because the constructor is private, this is the only
     * instance.
     */
    private static final ThemeLoader instance = new ThemeLoader();

    /**
     * These fonts start at medium size; loadResources replaces the plain and bold fonts with the
     * size the "fontsize" setting asks for.
     */
    private Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Font boldFont  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_MEDIUM);
    private Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Heights start from Font.getHeight in the constructor and baselines start at 0. measureFonts
     * overwrites both with values measured from rendered pixels, for style 0 plain, 1 bold and 2
     * small.
     */
    private int plainBaseline, plainHeight, boldHeight, smallHeight, boldBaseline, smallBaseline;

    /**
     * Colour for the next drawn text. drawItemsInRect overwrites it whenever it meets an Integer
     * item, so a colour change inside one item array carries over to later draw calls until
     * setTextColor is called.
     */
    private int textColor;

    /**
     * Images from the container, keyed by the name stored before each image's bytes; the table is
     * created by loadResources.
     */
    private Hashtable images;
    private XmlElement layoutRoot;
    /**
     * Items for "..." and their widths in each font style. They are filled on the first
     * loadResources call and kept unchanged by later calls.
     */
    public static Object[] ellipsisItems;
    public static int[] ellipsisWidths = new int[3];

    // 0: not yet measured
    // 1: measured with the Latin test string
    // 2: measured with the test string containing CJK characters
    private int[] measureState = new int[] { 0, 0, 0 };

    /**
     * Maps translation keys to text; for resolveText the keys are whole tokens such as "%TXT_X%".
     * Each loaded file merges into this table, and a later key replaces an earlier one.
     */
    private Hashtable translations;
    /**
     * Maps setting ids to value strings from settings.xml; the table is never cleared, so a second
     * load overrides matching ids and keeps the rest.
     */
    private Hashtable settings;

    /**
     * Heights come from the default medium fonts, so line heights are usable before any
     * measurement has run.
     */
    private ThemeLoader()
    {
        settings = new Hashtable();
        translations = new Hashtable();

        plainHeight = plainFont.getHeight();
        boldHeight  = boldFont.getHeight();
        smallHeight = smallFont.getHeight();
    }

    public static ThemeLoader getInstance()
    {
        return instance;
    }

    /**
     * Width in pixels of one draw item: an Animation reports its own width, an Integer is a colour
     * change and takes no space, and a String is measured in font 0 plain, 1 bold or 2 small. Any
     * other object or font index yields 0.
     */
    public final int measureWidth(Object o, int whichFont)
    {
        if (o instanceof Animation)
            return ((Animation)o).getWidth();

        if (o instanceof Integer)
            return 0;

        if (o instanceof String)
        {
            switch (whichFont)
            {
                case 0:
                    return plainFont.stringWidth((String)o);

                case 1:
                    return boldFont.stringWidth((String)o);

                case 2:
                    return smallFont.stringWidth((String)o);
            }
        }

        return 0;
    }

    /**
     * The steps must keep this order: settings are loaded before the font size can be read, and
     * the fonts are replaced before they are measured and before the ellipsis widths are computed
     * from them.
     */
    public final void loadResources()
    {
        images = new Hashtable();

        String currentImg = "";

        InputStream inIcons = null;

        try
        {
            // The container is looked up through the MIDlet's class. Returning here, or on a bad
            // header below, leaves the whole method, so the layout, settings and fonts are not
            // loaded either.
            inIcons = AppMIDlet.getInstance().getClass().getResourceAsStream("/images.bin");

            if (inIcons == null)
            {
               System.out.println("Unable to find the images container.");
               return;
            }

            // Container layout: a UTF header that must read "IBIB", an unsigned short, an unsigned
            // short image count, then for each image a UTF name, an int byte length and the
            // encoded image bytes.
            DataInputStream stream = new DataInputStream(inIcons);

            String header = stream.readUTF();
            if (header.compareTo("IBIB") != 0)
            {
                System.out.println("This file doesn't contain images!");
                return;
            }

            // This unsigned short is read only to move past it; its value is not used.
            stream.readUnsignedShort();

            // This local count shadows the images field, which is why the put below goes through
            // this.images.
            int images = stream.readUnsignedShort();

            for (int i = 0; i < images; i++)
            {
                currentImg = stream.readUTF();

                int left = stream.readInt();

                byte[] arr = new byte[left];

                int total = 0;

                // read may return fewer bytes than asked, so the loop keeps reading into the next
                // offset until the announced length is filled. For example, a 1000-byte image read
                // as 600 then 400 fills arr[0..599] and then arr[600..999].
                while (left > 0)
                {
                    int bytesRead = stream.read(arr, total, left);
                    left -= bytesRead;
                    total += bytesRead;
                }

                // The platform decodes the bytes; data it cannot decode makes createImage throw an
                // unchecked exception, which the IOException handler does not catch.
                Image image = Image.createImage(arr, 0, arr.length);

                this.images.put(currentImg, image);
            }
        }
        catch (IOException ioex)
        {
            // An IOException stops the loop but keeps the images read so far, and the method goes
            // on to the layout; currentImg names the image that was being read when it failed.
            System.out.println("Error loading images. " + ioex.getMessage() + " (" + currentImg + ")");
        }
        finally
        {
            if (inIcons != null)
            {
                try
                {
                    inIcons.close();
                }
                catch (IOException ioex)
                {
                }
            }
        }

        InputStream in = null;

        try
        {
            in = this.getClass().getResourceAsStream("/layout.xml");

            DataInputStream dataStream = new DataInputStream(in);

            XmlElement root = ConfigReader.parse(new InputStreamReader(dataStream));

            // The parsed tree replaces any earlier layout; findNode searches it whenever it is
            // given a null root.
            layoutRoot = root;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ioex)
                {
                }
            }
        }

        // The settings supply "fontsize", which must be present and numeric, or parseInt below
        // throws.
        loadSettings();

        int fontSize;

        // The values 1, 2 and 3 map to the MIDP small, medium and large sizes; any other number
        // gives 0, which is Font.SIZE_MEDIUM. For example, "3" yields Font.SIZE_LARGE for both
        // plain and bold.
        switch (fontSize = Integer.parseInt((String)settings.get("fontsize")))
        {
            case 1:
                fontSize = Font.SIZE_SMALL;
                break;

            case 2:
                fontSize = Font.SIZE_MEDIUM;
                break;

            case 3:
                fontSize = Font.SIZE_LARGE;
                break;

            default:
                fontSize = 0;
        }

        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
        boldFont  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  fontSize);
        // The small font stays small whatever the setting says.
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // true selects the Latin test string; measureFontMetrics re-measures a style only when it
        // has not already been measured this way.
        measureFonts(true);

        // Computed from the fonts in place on the first call; because the arrays are static, later
        // calls keep these first widths.
        if (ellipsisItems == null)
        {
            ellipsisItems = new RichText("...").toItems(false);

            ellipsisWidths[0] = getTotalWidth(ellipsisItems, 0);
            ellipsisWidths[1] = getTotalWidth(ellipsisItems, 1);
            ellipsisWidths[2] = getTotalWidth(ellipsisItems, 2);
        }
    }

    /**
     * Reads each child of the settings element as an id/value attribute pair into the settings
     * table, after the file has been parsed and its stream closed. When an id appears twice, the
     * last value wins.
     */
    public final void loadSettings()
    {
        InputStream in = null;

        XmlElement root;

        try
        {
            in = this.getClass().getResourceAsStream("/settings.xml");

            DataInputStream dataStream = new DataInputStream(in);

            root = ConfigReader.parse(new InputStreamReader(dataStream));
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ioex)
                {
                }
            }
        }

        // The list of settings lives under a child named "settings" of the parsed root.
        XmlElement xmlSettings = root.findChild("settings");

        Enumeration settingNodes;

        for (settingNodes = xmlSettings.getChildren().elements(); settingNodes.hasMoreElements();)
        {
            XmlElement xmlSetting = (XmlElement)settingNodes.nextElement();

            String id = xmlSetting.getAttribute("id");
            String value = xmlSetting.getAttribute("value");

            settings.put(id, value);
        }
    }

    /**
     * Reads "key = value" lines either from the bundled EmbeddedFiles store or from a classpath
     * resource named "/" + language, and merges them into the translation table. Returns true only
     * when a source was found and read without an IOException; a missing source leaves the table
     * unchanged and returns false.
     */
    public final boolean loadTranslations(String language, boolean embedded)
    {
        InputStream in = null;

        if (embedded)
        {
            byte[] data;

            if ((data = EmbeddedFiles.readFile(language)) != null)
                in = new ByteArrayInputStream(data);
        }
        else
        {
            in = getClass().getResourceAsStream("/" + language);
        }

        boolean rc = false;

        try
        {
            if (in != null)
            {
                readTranslations(in, translations);

                rc = true;
            }
        }
        catch (IOException ioex)
        {
        }
        finally
        {
            if (in != null)
                try { in.close(); } catch (IOException ioex) {}
        }

        return rc;
    }

    public final void clearLayout()
    {
        layoutRoot = null;
    }

    /**
     * Reads the attribute (empty when absent) and replaces each "%TXT_...%" token with its
     * translation. The lookup key includes both percent signs, and an untranslated token is
     * replaced by its name without them. For example, "Hi %TXT_NAME%!" looks up "%TXT_NAME%" and,
     * with no entry, becomes "Hi TXT_NAME!".
     */
    public final String resolveText(XmlElement xml, String attribute)
    {
        String text = xml.getAttributeOrEmpty(attribute);

        int pos = 0, endPos, startPos;

        if (translations != null)
        {
            // The closing '%' is searched from the '_' onward, so the token's own opening '%' is
            // never taken as its end. A token with no closing '%' ends the loop and stays as
            // written.
            while (pos < text.length() && (startPos = text.indexOf("%TXT_", pos)) >= 0 && (endPos = text.indexOf('%', startPos + 4)) > 0)
            {
                String sub = text.substring(startPos, endPos + 1);

                String trans;

                if ((trans = (String)translations.get(sub)) == null)
                    trans = text.substring(startPos + 1, endPos);

                text = text.substring(0, startPos) + trans + text.substring(endPos + 1);

                // Scanning resumes after the inserted text, so a translation that itself contains
                // "%TXT_" is not expanded again.
                pos = startPos + trans.length();
            }
        }

        return text;
    }

    /**
     * Falls back to "en_GB" when the platform gives no locale or one shorter than two characters;
     * otherwise it turns dashes into underscores, so "en-US" becomes "en_US".
     */
    public static String getLocale()
    {
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() < 2)
            locale = "en_GB";
        else
            locale = locale.replace('-', '_');
        return locale;
    }

    /**
     * Returns defaultText when text has no entry in the translation table.
     */
    public final String getTranslation(String text, String defaultText)
    {
        String res;

        if ((res = (String)translations.get(text)) == null)
            res = defaultText;

        return res;
    }

    public final String getTranslationOrKey(String key)
    {
        return getTranslation(key, key);
    }

    /**
     * Style 0 is plain, 1 bold and 2 small, and any other value falls back to the plain height.
     * Once measureFonts has run, these are the measured values.
     */
    public final int getLineHeight(int style)
    {
        int height;

        switch (style)
        {
            case 0:
            {
                height = plainHeight;
                break;
            }

            case 1:
            {
                height = boldHeight;
                break;
            }

            case 2:
            {
                height = smallHeight;
                break;
            }

            default:
            {
                return plainHeight;
            }
        }

        return height;
    }

    /**
     * Uses the same style numbering as getLineHeight, and any unknown style gives the plain font.
     */
    public final Font getFont(int style)
    {
        Font font;

        switch (style)
        {
            case 0:
            {
                font = plainFont;
                break;
            }

            case 1:
            {
                font = boldFont;
                break;
            }

            case 2:
            {
                font = smallFont;
                break;
            }

            default:
            {
                return plainFont;
            }
        }

        return font;
    }

    /**
     * Splits the stream into lines at '\n' or '\r' and stores each line that contains '=' as a key
     * (the text before the first '=') and a value (the rest), both trimmed. Lines without '=',
     * including the empty line between "\r" and "\n", are skipped. For example, "%TXT_OK% = Okay"
     * stores "%TXT_OK%" mapped to "Okay".
     */
    private static void readTranslations(InputStream in, Hashtable translations) throws IOException
    {
        InputStreamReader inputStream = null;

        // Each spelling of the UTF-8 name is tried in turn, and the first one the runtime supports
        // is used; if none is supported, the platform default encoding is used.
        String[] encodings = new String[] { "UTF-8", "utf-8", "UTF8", "utf8" };

        try
        {
            for (int i = 0; i < encodings.length; i++)
            {
                try
                {
                    inputStream = new InputStreamReader(in, encodings[i]);
                    break;
                }
                catch (UnsupportedEncodingException e)
                {
                }
            }

            if (inputStream == null)
                inputStream = new InputStreamReader(in);

            StringBuffer buffer = new StringBuffer();
            int c;

            do
            {
                // End of stream is handled like a line end, so a last line without a trailing
                // newline is still stored before the loop stops.
                if ((c = inputStream.read()) == '\n' || c == '\r' || c == -1)
                {
                    String line = buffer.toString();
                    int pos = line.indexOf('=');

                    if (pos >= 0)
                        translations.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());

                    buffer.delete(0, buffer.length());
                }
                else
                {
                    buffer.append((char)c);
                }
            }
            while (c != -1);
        }
        finally
        {
            // Closing the reader also closes the stream the caller passed in.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException ioex)
                {
                }
            }
        }
    }

    /**
     * Returns null for any id that settings.xml did not define.
     */
    public final String getSetting(String id)
    {
        return (String)settings.get(id);
    }

    /**
     * images is created by loadResources, so that call must come first.
     */
    public final void clearImages()
    {
        images.clear();
    }

    /**
     * Ids starting with "/" are loaded from the classpath on every call, with ".png" appended
     * unless already present, and give null when loading fails. Any other id is looked up among
     * the container images and gives null when absent.
     */
    public final Image getImage(String id)
    {
        Image img = null;

        if (id.startsWith("/"))
        {
            try
            {
                img = Image.createImage(id + (id.endsWith(".png") ? "" : ".png"));
            }
            catch (IOException ioex)
            {
            }
        }
        else
        {
            img = (Image)images.get(id);
        }

        return img;
    }

    /**
     * Draws img repeatedly from x rightward across width w, with the clip narrowed to that band
     * inside the old clip so the last copy is cut off, and restores the caller's clip afterwards.
     * For example, a 10-pixel image over w = 25 is drawn at x, x+10, x+20 and x+30, and the last
     * two copies are only partly visible.
     */
    public static void tileHorizontal(Image img, int x, int y, int w, Graphics g)
    {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();

        g.clipRect(x, oldClipY, w, oldClipHeight);

        int xx = x;
        while (xx < x + w + img.getWidth())
        {
            g.drawImage(img, xx, y, Graphics.TOP | Graphics.LEFT);

            xx += img.getWidth();
        }

        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Vertical counterpart of tileHorizontal: the copies go downward from y over height h, clipped
     * to that band inside the old horizontal clip.
     */
    public static void tileVertical(Image img, int x, int y, int h, Graphics g)
    {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();

        g.clipRect(oldClipX, y, oldClipWidth, h);

        int yy = y;
        while (yy < y + h + img.getHeight())
        {
            g.drawImage(img, x, yy, Graphics.TOP | Graphics.LEFT);

            yy += img.getHeight();
        }

        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * The width is raised to at least 1, but the height is passed through unchanged, and
     * Image.createImage rejects a height below 1.
     */
    public static Image createGradientImage(int w, int h, int boxColor1, int boxColor2)
    {
        if (w < 1)
            w = 1;

        Image img = Image.createImage(w, h);

        Graphics g = img.getGraphics();

        fillGradient(g, 0, 0, w, h, boxColor1, boxColor2);

        return img;
    }

    /**
     * Fills h rows from boxColor1 toward boxColor2, one horizontal line per row. Each channel is
     * held in bits 16..23 so the per-row step keeps 16 fraction bits: fading red from 0x000000 to
     * 0xFF0000 over 255 rows adds 0x10000, one red level per row. The last row is drawn after h-1
     * steps, so it lands about one step short of boxColor2. A zero height returns before the
     * division.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int boxColor1, int boxColor2)
    {
        if (h == 0)
            return;

        int r1 = (boxColor1 & 0x00FF0000);
        int g1 = (boxColor1 & 0x0000FF00) << 8;
        int b1 = (boxColor1 & 0x000000FF) << 16;

        int r2 = (boxColor2 & 0x00FF0000);
        int g2 = (boxColor2 & 0x0000FF00) << 8;
        int b2 = (boxColor2 & 0x000000FF) << 16;

        int dr = (r2 - r1) / h;
        int dg = (g2 - g1) / h;
        int db = (b2 - b1) / h;

        for (int i = 0; i < h; i++)
        {
            g.setColor(r1 >> 16, g1 >> 16, b1 >> 16);

            // Each line runs from x to x + w inclusive, which is w + 1 pixels. Rows with negative
            // y are not drawn but still advance the colour.
            if ((y + i) >= 0)
                g.drawLine(x, y + i, x + w, y + i);

            r1 += dr;
            g1 += dg;
            b1 += db;
        }
    }

    /**
     * Depth-first search that returns the first element, in document order, whose "id" attribute
     * equals id. A null root means the loaded layout, and the method returns null when nothing
     * matches.
     */
    public final XmlElement findNode(String id, XmlElement root)
    {
        if (root == null)
            root = layoutRoot;

        if (root.getAttributeOrEmpty("id").equals(id))
            return root;

        Vector children;

        if ((children = root.getChildren()) != null)
        {
            Enumeration e = children.elements();

            while (e.hasMoreElements())
            {
                XmlElement element;
                XmlElement foundElement;

                if ((foundElement = findNode(id, element = (XmlElement)e.nextElement())) != null)
                    return foundElement;
            }
        }

        return null;
    }

    /**
     * Turns one layout element into a component chosen by its tag name and sets it up from the
     * attributes, with title and text translated by resolveText. It then builds and attaches each
     * child element recursively; combobox and radiobutton consume their children as options and
     * skip that step. An unknown tag prints a message and returns null, so its subtree is not
     * built.
     */
    public final UiContainer buildComponent(XmlElement element, EventListener handler)
    {
        UiContainer  component = null;
        boolean     childrenReady = false;

        String type = element.getName(),
               id = element.getAttributeOrEmpty("id"),
               title = resolveText(element, "title"),
               text = resolveText(element, "text");

        String str;

        // The sequence `n` in text stands for a line break, so "a`n`b" becomes "a\nb".
        for (int pos = 0; (pos = text.indexOf("`n`")) >= 0; )
            text = text.substring(0, pos) + "\n" + text.substring(pos + 3);

        if (type.equals("chatline"))
        {
            component = new WrappedTextItem(id, text, handler, ChatNetwork.unknown);
            ((WrappedTextItem)component).setPrefix(element.getAttributeOrEmpty("pre"));
        }
        else
        if (type.equals("checkbox"))
        {
            component = new CheckBox(id, text, handler);
            if (element.hasAttribute("info"))
                ((CheckBox)component).setInfo(resolveText(element, "info"));
        }
        else
        if (type.equals("combobox"))
        {
            // Each child's translated "text" becomes one option, in document order; with no
            // children, options stays null.
            Vector children = element.getChildren();

            String[]       options = null;

            if (children != null)
            {
                options = new String[children.size()];
                int i = 0;

                for (Enumeration options2 = children.elements(); options2.hasMoreElements();)
                {
                    XmlElement each = (XmlElement)options2.nextElement();
                    String option = resolveText(each, "text");

                    options[i++] = option;
                }
            }

            component = new DropDown(id, title, options, handler);

            childrenReady = true;
        }
        else
        if (type.equals("radiobutton"))
        {
            // Each child adds one option made from its translated text and value.
            Vector children = element.getChildren();

            component = new ChoiceInput(id, title, handler);

            if (children != null)
            {
                for (Enumeration options = children.elements(); options.hasMoreElements();)
                {
                    XmlElement each = (XmlElement)options.nextElement();
                    String option = resolveText(each, "text");
                    String value = resolveText(each, "value");

                    ((ChoiceInput)component).addOption(option, value);
                }
            }

            childrenReady = true;
        }
        else
        if (type.equals("editbox"))
        {
            component = new TextInputField(id, title, text, handler);

            if (element.getAttributeOrEmpty("type").equals("password"))
                ((TextInputField)component).setPasswordMode(true);

            if (element.hasAttribute("default"))
                ((TextInputField)component).setPlaceholder(resolveText(element, "default"));

            if (element.hasAttribute("length"))
            {
                // The maximum length is left unset when the "device" setting equals "lg_kp500" in
                // any letter case; a missing device setting counts as an empty string.
                if (!"lg_kp500".equals(((str = getSetting("device")) == null ? "" : str).toLowerCase())) // hacks ((
                    ((TextInputField)component).setMaxLength(Integer.parseInt(element.getAttribute("length")));
            }

            if (element.hasAttribute("editable"))
                ((TextInputField)component).setEditable(element.getAttributeOrEmpty("editable").equals("true"));

            // Only NUMERIC and PHONENUMBER are mapped to TextField constraints; other values are
            // ignored.
            if (element.hasAttribute("constraints"))
            {
                String constraints = element.getAttributeOrEmpty("constraints");

                if ("NUMERIC".equals(constraints))
                {
                    ((TextInputField)component).setInputFlags(TextField.NUMERIC);
                }
                else
                if ("PHONENUMBER".equals(constraints))
                {
                    ((TextInputField)component).setInputFlags(TextField.PHONENUMBER);
                }
            }
        }
        else
        if (type.equals("emoticonselector"))
        {
            component = new EmoticonPanel(id, handler);
        }
        else
        if (type.equals("label") || type.equals("button") || type.equals("bluebutton"))
        {
            // Shared set-up for labels and both button kinds. The button branches at the end run
            // last, so they override canfocus and, for bluebutton, also the colour and the value
            // derived from fonttype.
            component = new WrappedTextItem(id, text, handler);

            ((WrappedTextItem)component).setEnabled(element.getAttributeOrEmpty("canfocus").equals("true"));
            ((WrappedTextItem)component).setSingleLine(element.getAttributeOrEmpty("singleline").equals("true"));
            ((WrappedTextItem)component).setSelected(element.getAttributeOrEmpty("center").equals("true"));
            ((WrappedTextItem)component).setPrefix(element.getAttributeOrEmpty("pre"));

            if ((str = element.getAttributeOrEmpty("style")).equals("none"))
                ((WrappedTextItem)component).setMode(11);

            int fontStyle = 0;

            // fonttype maps to the style indexes that getFont uses (bold 1, small 2, anything else
            // 0), and the resulting index is passed to setAlignment.
            if ((str = element.getAttributeOrEmpty("fonttype")).equals("bold"))
            {
                fontStyle = 1;
            }
            else
            if (str.equals("small"))
            {
                fontStyle = 2;
            }

            ((WrappedTextItem)component).setAlignment(fontStyle);

            // fontcolor is parsed as a decimal integer, for example "16777215" for white; a hex
            // form such as "0xFFFFFF" makes parseInt throw.
            if (!"".equals(str = element.getAttributeOrEmpty("fontcolor")))
                ((WrappedTextItem)component).setTextColor(Integer.parseInt(str));

            ((WrappedTextItem)component).setOpaque(element.getAttributeOrEmpty("transparent").equals("false"));
            ((WrappedTextItem)component).setHighlightDisabled(element.getAttributeOrEmpty("hideFocusColors").equals("true"));

            if (!"".equals(str = element.getAttributeOrEmpty("cposx")))
                ((WrappedTextItem)component).setX(Integer.parseInt(str));

            // These lines are applied after the attribute handling, so their values win: both
            // buttons always take focus, and bluebutton always draws white text aligned with
            // Graphics.HCENTER.
            if (type.equals("button"))
            {
                ((WrappedTextItem)component).setMode(5);
                ((WrappedTextItem)component).setEnabled(true);
            }
            else
            if (type.equals("bluebutton"))
            {
                ((WrappedTextItem)component).setMode(6);
                ((WrappedTextItem)component).setTextColor(0x00FFFFFF);
                ((WrappedTextItem)component).setAlignment(Graphics.HCENTER);
                ((WrappedTextItem)component).setEnabled(true);
            }
        }
        else
        if (type.equals("panel"))
        {
            component = new StyledPanel(id, handler);

            if (element.hasAttribute("layout"))
            {
                // Only "center" changes the layout, setting mode 2; any other value leaves the
                // default.
                if ((str = element.getAttribute("layout")).equals("center"))
                    component.setLayoutMode(2);
            }

            // style "none" gives mode 11 and "gradient" gives mode 9. The panel is opaque only
            // with an explicit transparent="false"; an absent attribute leaves it non-opaque.
            if ((str = element.getAttributeOrEmpty("style")).equals("none"))
                ((StyledPanel)component).setMode(11);
            else
            if (str.equals("gradient"))
                ((StyledPanel)component).setMode(9);

            ((StyledPanel)component).setInnerPanel(element.getAttributeOrEmpty("innerpanel").equals("true"));
            ((StyledPanel)component).setOpaque(element.getAttributeOrEmpty("transparent").equals("false"));
        }
        else
        if (type.equals("multipanel"))
        {
            component = new TitledForm(id, handler, title);

            if (element.hasAttribute("layout"))
            {
                if ((str = element.getAttribute("layout")).equals("center"))
                    component.setLayoutMode(2);
            }
        }
        else
        if (type.equals("picturebox"))
        {
            component = new ImageItem(id, element.getAttributeOrEmpty("image"), handler);

            if (element.getAttributeOrEmpty("border").equals("none"))
                ((ImageItem)component).setMode(11);
        }
        else
        if (type.equals("separator"))
        {
            component = new StripedBackground(id, handler);
        }
        else
        if (type.equals("slider"))
        {
            component = new StepSlider(id, title, handler);
        }
        else
        if (type.equals("tabcontrol"))
        {
            component = new TabBar(id, handler);
        }
        else
        if (type.equals("progressbar"))
        {
            component = new ProgressBar(id, title, handler);
        }
        else
        if (type.equals("splash"))
        {
            Vector children;

            // Any child element makes hasMultiPanel true; the children are still built and added
            // below, like those of other types.
            boolean hasMultiPanel = (children = element.getChildren()) != null && !children.isEmpty();

            component = new SplashPanel(hasMultiPanel, text, handler);

            if ((str = element.getAttributeOrEmpty("style")).equals("gradient"))
                ((StyledPanel)component).setMode(9);

            if (element.hasAttribute("progresstext"))
            {
                ((SplashPanel)component).getProgressBar().setText(resolveText(element, "progresstext"));
                ((SplashPanel)component).setShowProgress(true);
            }
        }
        else
        if (type.equals("multitab"))
        {
            String subtitle = title;

            // shorttitle is used exactly as written, without the %TXT_ translation that title
            // receives.
            if (element.hasAttribute("shorttitle"))
                subtitle = element.getAttribute("shorttitle");

            component = new TabContainer(id, title, subtitle, handler);
        }
        else
        if (type.equals("tabpage"))
        {
            String subtitle = title;

            if (element.hasAttribute("shorttitle"))
                subtitle = element.getAttribute("shorttitle");

            component = new MarkupTextItem(id, title, subtitle, handler);
        }
        else
        if (type.equals("textscroll"))
        {
            component = new TextScroll(id, text, handler);
            ((TextScroll)component).setSelected(element.getAttributeOrEmpty("center").equals("true"));
        }
        else
        if (type.equals("numberfield"))
        {
            String digitStr;

            Vector digits = new Vector();

            String card = null;
            int index = 0;

            // Reads digits_0, digits_1 and so on until the first missing index, so a gap ends the
            // list; each value must be a decimal integer.
            while ((digitStr = element.getAttribute("digits_" + index)) != null)
            {
                digits.addElement(digitStr);
                index ++;
            }

            int[] numbers = new int[digits.size()];

            index = 0;

            for (Enumeration e = digits.elements(); e.hasMoreElements();)
            {
                numbers[index] = Integer.parseInt((String)e.nextElement());
                index++;
            }

            String numText = element.getAttributeOrEmpty("initialcontent");

            component = new NumberField(id, title, handler, numbers, numText);
        }
        else
        if (type.equals("datefield"))
        {
            String digitStr;

            Vector digits = new Vector();

            String card = null;
            int index = 0;

            while ((digitStr = element.getAttribute("digits_" + index)) != null)
            {
                digits.addElement(digitStr);
                index ++;
            }

            int[] numbers = new int[digits.size()];

            index = 0;

            for (Enumeration e = digits.elements(); e.hasMoreElements();)
            {
                numbers[index] = Integer.parseInt((String)e.nextElement());
                index++;
            }

            String numText = element.getAttributeOrEmpty("initialcontent");

            component = new DateField(id, title, handler, numText);
        }
        else
        if (type.equals("picturelabel"))
        {
            // size is required: a missing attribute reaches parseInt as "" and throws.
            int size = Integer.parseInt(element.getAttributeOrEmpty("size"));

            component = new PictureLabel(id, text, handler, size);
        }
        else
        if (type.equals("viewfinderpanel"))
        {
            component = new VideoCapture(id, handler);

            if (element.hasAttribute("layout"))
            {
                if ((str = element.getAttribute("layout")).equals("center"))
                    component.setLayoutMode(2);
            }

            // The size is set only when both width and height are given.
            if (element.hasAttribute("width") && element.hasAttribute("height"))
            {
                int width  = Integer.parseInt(element.getAttributeOrEmpty("width"));
                int height = Integer.parseInt(element.getAttributeOrEmpty("height"));

                ((VideoCapture)component).setSize(width, height);
            }
        }
        else
        {
            System.out.println("Unknown component type (" + type + ")");
        }

        // Any FormField validates only when validate="true".
        if (component != null && component instanceof FormField)
        {
            ((FormField)component).setValidate("true".equals(element.getAttributeOrEmpty("validate")));
        }
        
        // Children are built with the same handler, and a null result from an unknown child tag is
        // skipped.
        if (component != null && !childrenReady)
        {
            // children

            Vector children = element.getChildren();
            Enumeration e;

            if (children != null)
            {
                e = children.elements();

                while (e.hasMoreElements())
                {
                    element = (XmlElement)e.nextElement();

                    UiContainer child;

                    if ((child = buildComponent(element, handler)) != null)
                    {
                        // A tabpage directly inside a tabcontrol becomes a tab; every other
                        // parent/child pairing is added as an ordinary child.
                        if (child instanceof MarkupTextItem && component instanceof TabBar)
                        {
                            ((TabBar)component).addTab((MarkupTextItem)child, false);
                        }
                        else
                        {
                            component.addChild(child);
                        }
                    }
                }
            }
        }

        return component;
    }

    /**
     * Returns the line height of style, raised to the height of the tallest Animation among the
     * items.
     */
    public final int getMaxHeight(Object[] items, int style)
    {
        int height = getLineHeight(style);
        int itemHeight = 0;

        for (int i = 0; i < items.length; i++)
        {
            Object item;

            if ((item = items[i]) instanceof Animation)
                itemHeight = ((Animation)item).getHeight();

            if (itemHeight > height)
                height = itemHeight;
        }

        return height;
    }

    public final int getTotalWidth(Object[] items, int style)
    {
        return measureItems(items, 0, items.length, style);
    }

    /**
     * Sums item widths over the half-open range start..end, where end = -1 means through the last
     * item. For example, {"ab", an Integer, an Animation} with start 0 and end -1 gives
     * width("ab") + 0 + the Animation's width.
     */
    public final int measureItems(Object[] items, int start, int end, int style)
    {
        if (end == -1)
            end = items.length;

        int w = 0;

        for (int i = start; i < end; i++)
            w += measureWidth(items[i], style);

        return w;
    }

    /**
     * The width is that of the items RichText makes from the text for this protocol, not of the
     * raw string.
     */
    public final int measureString(String text, ChatNetwork protocol, int fontStyle)
    {
        return getTotalWidth(new RichText(text, protocol).toItems(false), fontStyle);
    }

    /**
     * A null array draws nothing and returns the style's line height.
     */
    public final int drawItems(Graphics g, Object[] items, int x, int y, boolean center, boolean vcenter, int fontStyle)
    {
        return drawItemsInRect(g, items, 0, (items == null ? 0 : items.length), x, y, center, vcenter, fontStyle);
    }

    /**
     * Draws items[start..end) left to right from x on one line and returns the line height used,
     * which is the style's height or the height of the tallest Animation. Strings use the style's
     * font, Integers switch the colour for the rest of this line and for later calls, and
     * Animations draw themselves.
     */
    public final int drawItemsInRect(Graphics g, Object[] items, int start, int end, int x, int y, boolean center, boolean vcenter, int fontStyle)
    {
        if (end == -1)
            end = items.length;

        int maxHeight = getLineHeight(fontStyle), h;

        if (items == null)
            return maxHeight;

        // With center set, x marks the middle of the line, so it moves left by half the total
        // width.
        if (center)
            x -= measureItems(items, start, end, fontStyle) / 2;

        Graphics safeGraphics = g;

        safeGraphics.setFont(getFont(fontStyle));
        safeGraphics.setColor(textColor);

        Object service;

        // A first pass finds the tallest Animation, so the second pass can centre shorter items
        // within that height.
        for (int i = start; i < end; i++)
        {
            if ((service = items[i]) instanceof Animation)
                if ((h = ((Animation)service).getHeight()) > maxHeight)
                    maxHeight = h;
        }

        for (int i = start; i < end; i++)
        {
            if ((service = items[i]) instanceof Integer)
            {
                textColor = ((Integer)service).intValue();
                g.setColor(textColor);
            }
            else
            if (service instanceof Animation)
            {
                h = ((Animation)service).getHeight();

                // With vcenter, y is the item's middle (y - h/2); otherwise y is the top of a band
                // maxHeight tall, and shorter items sit centred in it. For example, a 14-pixel
                // string in a 20-pixel line lands at y + 3.
                int itemY = (vcenter ? y - (h >> 1) : h == maxHeight ? y : y + ((maxHeight - h) / 2));

                ((Animation)service).draw(g, x, itemY, Graphics.TOP | Graphics.LEFT);
                x += ((Animation)service).getWidth();
            }
            else
            if (service instanceof String)
            {
                h = getLineHeight(fontStyle);

                int itemY = (vcenter ? y - (h >> 1) : h == maxHeight ? y : y + ((maxHeight - h) / 2));

                int baseline;

                switch (fontStyle)
                {
                    default:
                    case 0: baseline = plainBaseline; break;
                    case 1: baseline = boldBaseline ; break;
                    case 2: baseline = smallBaseline; break;
                }

                // The stored baseline is the blank space measured above the glyphs, so subtracting
                // it lifts the text until its ink starts 2 pixels below itemY.
                g.drawString((String)service, x, itemY - baseline, Graphics.TOP | Graphics.LEFT);
                x += getFont(fontStyle).stringWidth((String)service);
            }
        }

        return maxHeight;
    }

    /**
     * Draws the text in the plain style (0).
     */
    public final int drawText(Graphics g, String text, int x, int y, boolean center, boolean vcenter, ChatNetwork protocol)
    {
        return drawItems(g, new RichText(text, protocol).toItems(false), x, y, center, vcenter, 0);
    }

    /**
     * Draws one character with the plain font in the current textColor, with its top-left at x, y,
     * and returns the plain line height.
     */
    public final int drawChar(Graphics g, char c, int x, int y)
    {
        boolean emphasized = false;
        int lineHeight = getLineHeight(0);
        g.setFont(getFont(0));
        g.setColor(textColor);
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
        return lineHeight;
    }

    /**
     * Breaks text into lines narrower than width in the given style. Single spaces and line breaks
     * are the preferred break points, and a word is cut elsewhere only when no break point exists;
     * text between backticks is kept together. Null or empty text, or a width of 0 or less, gives
     * one empty line. Text that fits whole and has no line breaks is returned as a single line,
     * and a width exactly equal to the limit still counts as fitting there.
     */
    public final String[] wrapText(String text, int width, ChatNetwork protocol, int fontStyle)
    {
        if (text == null || text.length() == 0 || width <= 0)
            return new String[] { "" };

        int textWidth = measureString(text, protocol, fontStyle);
        if (textWidth <= width &&
            text.indexOf('\n') == -1 && text.indexOf('\r') == -1)
            return new String[] { text };

        // characters is the copy the loop may rewrite while handling "\r\n" pairs; the emitted
        // substrings always come from text.
        char[] characters = text.toCharArray();

        Vector lines = new Vector();
        // false while inside a `...` section
        boolean outside = true;
        // start is the index just before the current line's first character, lastBreak is the
        // latest usable break position on the line (equal to start when there is none), and
        // lastQuote is the latest backtick seen.
        int lastQuote = -1;
        int lastBreak = -1;
        int start = -1;

        // The nextChar label lets the inner step-back loop restart the outer scan with an adjusted
        // i.
        nextChar:
        for (int i = 0; i < characters.length; i++)
        {
            char current = characters[i];
            if (current == '`')
            {
                outside = !outside;
                lastQuote = i;
            }
            // Break candidates are any line-break character, a space that follows neither a space
            // nor a backtick, and the final character. For example, in "a  b" only the first space
            // counts.
            if (current == '\n' || current == '\r' || (current == ' ' && i > 0 && characters[i - 1] != '`' && characters[i - 1] != ' ') || i == characters.length - 1)
            {
                int lineWidth = measureString(text.substring(start + 1, i), protocol, fontStyle);
                // On the last character the whole remainder is measured, including that character,
                // and it is emitted as the final line when it fits.
                if (i == characters.length - 1 && measureString(text.substring(start + 1), protocol, fontStyle) < width)
                {
                    // the rest of the text fits on the last line
                    int breakPos = i + 1;
                    if (current == '\n' || current == '\r')
                        breakPos = i;
                    lines.addElement(text.substring(start + 1, breakPos));
                    lastBreak = i;
                    if (current == '\n' || current == '\r')
                        lines.addElement("");
                }
                else if (lineWidth < width && i != characters.length - 1)
                {
                    // While the line still fits, a space only records the next break point, and a
                    // line break emits the text so far and starts a new line after it.
                    if (current == '\n')
                    {
                        // Rewriting the second half of a pair keeps it from pairing again with the
                        // following character, so "\r\n\r\n" gives two breaks instead of one.
                        if (i != 0 && characters[i - 1] == '\r')
                        {
                            // a "\r\n" pair makes a single line break
                            characters[i] = '\r';
                        }
                        else
                        {
                            lines.addElement(text.substring(start + 1, i));
                        }
                        start = i;
                    }
                    else if (current == '\r')
                    {
                        if (i != 0 && characters[i - 1] == '\n')
                        {
                            characters[i] = '\n';
                        }
                        else
                        {
                            lines.addElement(text.substring(start + 1, i));
                        }
                        start = i;
                    }
                    lastBreak = i;
                }
                else
                {
                    // The line is too wide, or the last character was reached without the rest
                    // fitting. When no break point has been recorded since the line began, the
                    // method steps back to find a cut inside the word.
                    if (lastBreak == start)
                    {
                        // No break position on this line yet: step back until the
                        // beginning fits, never cutting inside a `...` section.
                        int savedIndex = i;
                        int testIndex = i;
                        while (true)
                        {
                            // Stepping back past the line start gives up on this position, and
                            // scanning continues at the next character with the line still open.
                            if (testIndex < start + 1)
                                continue nextChar;
                            // Crossing a backtick while stepping back flips outside, so the flag
                            // keeps tracking whether testIndex lies inside a section.
                            if (characters[testIndex] == '`')
                            {
                                int oldLastQuote = lastQuote;
                                lastQuote = text.lastIndexOf('`', testIndex - 1);
                                if (outside && lastQuote == start + 1)
                                {
                                    lastQuote = oldLastQuote;
                                    i = savedIndex;
                                    start = savedIndex - 1;
                                    lastBreak = i - 1;
                                    continue nextChar;
                                }
                                outside = !outside;
                            }
                            if (!outside)
                            {
                                // the section is passed over whole: from its opening quote on the text is outside
                                testIndex = lastQuote;
                                outside = true;
                            }
                            // The first shorter prefix found from the right becomes the line, and
                            // start and i move so the next line begins at testIndex.
                            if (measureString(text.substring(start + 1, testIndex), protocol, fontStyle) < width)
                            {
                                lines.addElement(text.substring(start + 1, testIndex));
                                start = testIndex - 1;
                                lastBreak = testIndex - 1;
                                i = testIndex - 1;
                                outside = true;
                                lastQuote = text.lastIndexOf('`', testIndex - 1);
                                continue nextChar;
                            }
                            testIndex--;
                        }
                    }
                    // Cuts at the last recorded break and drops the space or line break there; i
                    // returns to that point, so scanning resumes right after it and the remainder
                    // is scanned again.
                    lines.addElement(text.substring(start + 1, lastBreak));
                    start = lastBreak;
                    i = lastBreak;
                }
            }
        }
        // copyInto fills the array in the order the lines were found.
        String[] rc = new String[lines.size()];
        lines.copyInto(rc);
        return rc;
    }

    /**
     * Nearest-neighbour scaling: each target pixel copies the source pixel near the centre of the
     * block it covers. For a source 100 pixels high scaled to 50, target row i reads source row
     * 2i+1 (i*100/50 plus the half step 100/100). An image already at the target size is returned
     * as the same object, and a scaled one is built with processAlpha false.
     */
    public static Image scaleImage(Image sourceImage, int targetWidth, int targetHeight)
    {
        Image scaledImage = sourceImage;
        if (sourceImage.getWidth() != targetWidth || sourceImage.getHeight() != targetHeight)
        {
            int[] rescaledPixels = new int[targetWidth * targetHeight];
            int[] rawPixels = new int[sourceImage.getWidth() * sourceImage.getHeight()];
            sourceImage.getRGB(rawPixels, 0, sourceImage.getWidth(), 0, 0, sourceImage.getWidth(), sourceImage.getHeight());
            for (int i = 0; i < targetHeight; i++)
            {
                for (int j = 0; j < targetWidth; j++)
                {
                    rescaledPixels[(i * targetWidth + j)] = rawPixels[(i * sourceImage.getHeight() / targetHeight + sourceImage.getHeight() / (targetHeight * 2)) * sourceImage.getWidth() + (j * sourceImage.getWidth() / targetWidth + sourceImage.getWidth() / (targetWidth * 2))];
                }
            }
            scaledImage = Image.createRGBImage(rescaledPixels, targetWidth, targetHeight, false);
        }
        return scaledImage;
    }

    /**
     * Measures all three styles. A style keeps its previous baseline and height when
     * measureFontMetrics returns null because it was already measured the same way.
     */
    public final void measureFonts(boolean allowBalds)
    {
        int[] values;

        if ((values = measureFontMetrics(0, allowBalds)) != null)
        {
            plainBaseline = values[0];
            plainHeight   = values[1];
        }

        if ((values = measureFontMetrics(1, allowBalds)) != null)
        {
            boldBaseline = values[0];
            boldHeight   = values[1];
        }

        if ((values = measureFontMetrics(2, allowBalds)) != null)
        {
            smallBaseline = values[0];
            smallHeight   = values[1];
        }
    }

    /**
     * Draws a test string in black at y = 5 on a new mutable image 150 pixels wide and twice the
     * font height plus 5 tall, then takes the first and last pixel rows that differ from the
     * top-left pixel as the top and bottom of the ink. Returns {baseline, lineHeight}, where
     * baseline = top - 7 and lineHeight = bottom - top + 4; for example, ink on rows 8..20 gives
     * {1, 16}. Only the first 150 pixels of the string are examined.
     */
    private int[] measureFontMetrics(int whichFont, boolean allowBalds)
    {
        String testString;

        int greenTop = 0;
        boolean greenFound = false;

        int greenBottom = 0;
        boolean greenFound2 = false;

        int x;
        int y;
        int w, h;

        boolean allowBaldChars;

        // A style is re-measured only when it was never measured or was measured with the other
        // test string. The state is set before measuring, so repeating the same request returns
        // null.
        if (measureState[whichFont] != 0 && (allowBaldChars = measureState[whichFont] == 1) == allowBalds)
            return null;

        measureState[whichFont] = (allowBalds ? 1 : 2);

        int imgHeight = (getFont(whichFont).getHeight() * 2) + 5;
        Image img = Image.createImage(150, imgHeight);

        h = img.getHeight();
        w = img.getWidth();

        if (allowBalds)
            testString = "abdfgAGQ013&@!#%'";
        else
            testString = "abdfgAQ\u9396\u806f\u7d61\u4eba&@!#%'";

        Graphics g = img.getGraphics();

        g.setColor(0);
        g.setFont(getFont(whichFont));

        g.drawString(testString, 0, 5, Graphics.TOP | Graphics.LEFT);

        int[] buffer = new int[w * h];

        img.getRGB(buffer, 0, w, 0, 0, w, h);

        // The text is drawn from y = 5, so the top-left pixel lies above it and serves as the
        // background colour.
        int firstPixel = buffer[0];

        //Look for the 1st pixel that is different, starting form upper left corner
        for (y = 0; y < h; y++)
        {
            for (x = 0; x < w; x++)
            {
                int pixel = buffer[(y * w) + x];

                if (pixel != firstPixel)
                {
                    //Found top, store and exit
                    greenFound = true;
                    greenTop = y;
                    break;
                }
            }

            if (greenFound)
                break;
        }

        //Look for the 1st pixel that is different, starting form lower left corner
        for (y = h - 1; y >= 0; y--)
        {
            for (x = 0; x < w; x++)
            {
                int pixel = buffer[(y * w) + x];

                if (pixel != firstPixel)
                {
                    //Found bottom, store and exit
                    greenFound2 = true;
                    greenBottom = y;
                    break;
                }
            }

            if (greenFound2)
                break;
        }

        // When no pixel differs, both rows stay 0, which gives a baseline of -7 and a height of 4.
        greenBottom = greenBottom - (greenTop - 2);

        int baseline = greenTop - 2 - 5, lineHeight = greenBottom + 2;

        return new int[] { baseline, lineHeight };
    }

    /**
     * Sets the colour for the next text drawn; an Integer item met while drawing replaces it.
     */
    public final void setTextColor(int color)
    {
        textColor = color;
    }
}
