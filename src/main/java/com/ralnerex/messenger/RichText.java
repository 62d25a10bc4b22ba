package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.FrameImage;

/**
 * Text with markup, made into the items ThemeLoader draws: String runs, Integer colours and Animation
 * icons. "`i<image>`" is an icon, "`i<image>.<frames>`" an animated one and "`i<image>.<frames>/<frame>`"
 * one frame of it; "`c<hex>`" sets the colour. Outside markup, the emoticon codes of the network
 * (EmoticonTable) become its emoticons.
 */
public final class RichText {

    private final String text;
    private final ChatNetwork network;

    public RichText(String text) {
        this(text, null);
    }

    public RichText(String text, ChatNetwork network) {
        this.text = text;
        this.network = network;
    }

    /** The items of the text; animate tells whether animated icons run. */
    public final Object[] toItems(boolean animate) {
        Vector items = new Vector();
        EmoticonTable emoticons = network == null ? null : network.getEmoticonTable();
        int start = 0;
        int i = 0;
        while (i < text.length()) {
            // Markup runs from one backtick to the next, and emoticon codes are never looked for
            // inside it.
            if (text.charAt(i) == '`') {
                int end = text.indexOf('`', i + 1);
                // An unclosed backtick ends the scan. The rest, backtick included, stays plain
                // text with no emoticons.
                if (end == -1) {
                    break;
                }
                addText(items, start, i);
                addMarkup(items, text.substring(i + 1, end), animate);
                // Both backticks are consumed; plain text starts after the closing one.
                i = start = end + 1;
            } else {
                String code = emoticons == null ? null : emoticons.findCode(text, i);
                if (code != null) {
                    addText(items, start, i);
                    items.addElement(emoticons.getEmoticon(code));
                    // The whole code is skipped, so a code is never matched again from its middle.
                    i = start = i + code.length();
                } else {
                    i++;
                }
            }
        }
        // Plain text left after the last markup or emoticon.
        addText(items, start, text.length());
        Object[] result = new Object[items.size()];
        items.copyInto(result);
        return result;
    }

    private void addText(Vector items, int start, int end) {
        if (end > start) {
            items.addElement(text.substring(start, end));
        }
    }

    private static void addMarkup(Vector items, String markup, boolean animate) {
        // Markup starting with any other letter, or empty markup, adds nothing.
        if (markup.startsWith("c")) {
            // Hex after "c": "`cff0000`" gives 16711680. A value that is not hex throws
            // NumberFormatException out of toItems.
            items.addElement(new Integer(Integer.parseInt(markup.substring(1), 16)));
        } else if (markup.startsWith("i")) {
            String name = markup.substring(1);
            int frame = -1;
            int frames = 1;
            // The frame after '/' is taken off first, then the frame count after the last '.'.
            // "`ismile.4/2`" gives image "smile", 4 frames, frame 2.
            int slash = name.indexOf('/');
            if (slash != -1) {
                frame = Integer.parseInt(name.substring(slash + 1));
                name = name.substring(0, slash);
            }
            int dot = name.lastIndexOf('.');
            if (dot != -1) {
                frames = Integer.parseInt(name.substring(dot + 1));
                name = name.substring(0, dot);
            }
            FrameImage icon = new FrameImage(name, frames);
            // A fixed frame never animates, whatever animate says.
            if (frame != -1) {
                icon.setAnimating(false);
                icon.setFrame(frame);
            } else {
                icon.setAnimating(animate);
            }
            items.addElement(icon);
        }
    }

    /** The first line of the text at the given width, followed by "..." when the text goes on. */
    public static Object[] truncate(int style, ThemeLoader theme, int width, String text, ChatNetwork network) {
        // Only the first wrapped line is kept, and it is drawn without animation.
        String[] lines = theme.wrapText(text, width, network, style);
        Object[] items = new RichText(lines[0], network).toItems(false);
        if (lines.length == 1) {
            return items;
        }
        Object[] cut = new Object[items.length + ThemeLoader.ellipsisItems.length];
        System.arraycopy(items, 0, cut, 0, items.length);
        System.arraycopy(ThemeLoader.ellipsisItems, 0, cut, items.length, ThemeLoader.ellipsisItems.length);
        return cut;
    }

    /** The text on one line of the given width: whole if it fits, else cut with "..." within the width. */
    public static Object[] wrap(int style, ThemeLoader theme, int width, String text, ChatNetwork network) {
        String[] lines = theme.wrapText(text, width, network, style);
        if (lines.length == 1) {
            return new RichText(lines[0], network).toItems(false);
        }
        // The width is reduced by the style's ellipsis width so that the cut line plus "..." fits.
        // With 120 and an ellipsis of 12 the text is wrapped at 108.
        return truncate(style, theme, width - ThemeLoader.ellipsisWidths[style], text, network);
    }
}
