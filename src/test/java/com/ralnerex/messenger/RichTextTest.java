/*
 * Tests rich text handling in two ways. Wrapping one over-wide word followed by a backtick-quoted
 * section must finish within ten seconds and give more than one line. Parsing a message for a
 * network with an emoticon pack loaded splits it into strings, colour integers and Emoticon
 * objects. The same text parsed with no network keeps its codes as plain text.
 */
package com.ralnerex.messenger;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

import unnamed.EmbeddedFiles;
import unnamed.Emoticon;
import unnamed.MidpTestSupport;

class RichTextTest {

    /** An emoticon pack (format: see EmoticonTable) with one image and three MSN codes. */
    static byte[] pack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: a short image count, then per image a UTF name, an int length and its bytes;
        // then a short row count, each row three UTF strings.
        out.writeShort(1);
        out.writeUTF("smile");
        out.writeInt(3);
        out.write(new byte[] { 1, 2, 3 });
        out.writeShort(3);
        for (String[] row : new String[][] { { "smile", "MSN", ":)" }, { "smile", "MSN", ":-)" },
                { "smile/20:0:20:20:1", "MSN", "(y)" } }) {
            out.writeUTF(row[0]);
            out.writeUTF(row[1]);
            out.writeUTF(row[2]);
        }
        return bytes.toByteArray();
    }

    @Test
    void aQuotedSectionAfterAnOverWideWordIsWrappedWithoutHanging() throws Exception {
        MidpTestSupport.init();
        String text = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa`b`";
        // The wrap runs on another thread and fails after ten seconds, so a loop that never ends
        // shows up as a failure rather than a stuck build.
        String[] lines = assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> ThemeLoader.getInstance().wrapText(text, 100, null, 0));
        assertTrue(lines.length > 1);
    }

    @Test
    void splitsTextIntoRunsColoursAndTheNetworksEmoticons() throws Exception {
        MidpTestSupport.init();
        ChatNetwork.setEnabledNetworks("MSN");
        ChatNetwork msn = ChatNetwork.enabledAt(0);
        assertTrue(EmbeddedFiles.writeFile("msnxtrapack.eep", pack()));
        EmoticonTable.load("msnxtrapack.eep", true);

        // Traced split: "hi ", the :-) emoticon, " ", 0xff from the colour tag, "ok", the (y)
        // emoticon and a trailing ":" that matches no code.
        Object[] items = new RichText("hi :-) `c0000ff`ok(y):", msn).toItems(false);

        assertEquals(7, items.length);
        assertEquals("hi ", items[0]);
        assertTrue(items[1] instanceof Emoticon);
        assertEquals(":)", ((Emoticon) items[1]).getCode(msn));
        assertEquals(" ", items[2]);
        assertEquals(Integer.valueOf(0xff), items[3]);
        assertEquals("ok", items[4]);
        assertTrue(items[5] instanceof Emoticon);
        assertNotSame(items[1], items[5]);
        assertEquals(":", items[6]);
        assertArrayEquals(new Object[] { "hi :-) ", Integer.valueOf(0xff), "ok(y):" },
                new RichText("hi :-) `c0000ff`ok(y):").toItems(false));
    }
}
