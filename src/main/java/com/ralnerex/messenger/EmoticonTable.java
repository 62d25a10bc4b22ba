package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import unnamed.EmbeddedFiles;
import unnamed.Emoticon;

/**
 * Emoticon packs, and the emoticon table of one network (ChatNetwork.getEmoticonTable()).
 *
 * An emoticon pack (.eep: "/standard.eep" in the jar, "<net>xtrapack.eep" in EmbeddedFiles) is read
 * with DataInputStream (big-endian, readUTF strings):
 *
 *   readUnsignedShort()  I = number of images
 *   I times:             an image entry, the same layout as in images.bin (LazyImage reads it at its offset)
 *     readUTF()          image name
 *     readInt()          L = byte length of the image
 *     L bytes            PNG
 *   readUnsignedShort()  E = number of emoticon codes
 *   E times:
 *     readUTF()          image spec as Emoticon takes it: "<image name>" (one 20x20 frame) or
 *                        "<image name>/<x>:<y>:<width>:<height>:<frames>"
 *     readUTF()          network, as ChatNetwork.toString() names it: MSN, Yahoo, AIM, GTalk, MySpace, ICQ, Facebook
 *     readUTF()          the text code, e.g. ":)"
 *
 * Rows with the same image spec are one emoticon; its first code on a network is the one inserted
 * for that network, every code is recognised in text. Codes for networks that are not enabled are skipped.
 */
public final class EmoticonTable {

    /**
     * Images of every pack and network by name. A later pack with the same image name replaces the
     * earlier entry.
     */
    private static final Hashtable images = new Hashtable();
    /**
     * One Emoticon per image spec, shared by every network and pack that lists that spec.
     */
    private static final Hashtable emoticons = new Hashtable();

    private final Hashtable codes;
    /**
     * The longest code added so far; it bounds the search in findCode.
     */
    private int maxLength;

    private EmoticonTable() {
        codes = new Hashtable();
        maxLength = 0;
    }

    /**
     * Synchronized on the class, so two packs never fill the shared tables at once.
     */
    public static synchronized void load(String path, boolean fromRecordStore) {
        try {
            byte[] data;
            if (fromRecordStore) {
                data = EmbeddedFiles.readFile(path);
            } else {
                // From the jar, read whole into memory in 1024-byte chunks.
                InputStream in = AppMIDlet.getInstance().getClass().getResourceAsStream(path);
                if (in == null) {
                    System.out.println("Unable to find " + path);
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                data = out.toByteArray();
            }
            // readFile gives null when there is no such file; nothing is loaded.
            if (data == null) {
                return;
            }
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(bytes);
            int count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                // The offset is the number of bytes used so far, so it points at the entry's name.
                // With 5000 bytes and 4998 left after the count, the first entry is at 2.
                int offset = data.length - bytes.available();
                String name = stream.readUTF();
                // The PNG is skipped. LazyImage reads it from this offset only when it is asked
                // for.
                stream.skipBytes(stream.readInt());
                images.put(name, new LazyImage(path, fromRecordStore, offset));
            }
            count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                String spec = stream.readUTF();
                String networkName = stream.readUTF();
                String code = stream.readUTF();
                // Matched by ChatNetwork.toString() among the enabled networks, so a row for a
                // network that is not enabled adds nothing.
                Enumeration networks = ChatNetwork.enumerateEnabled();
                while (networks.hasMoreElements()) {
                    ChatNetwork network = (ChatNetwork) networks.nextElement();
                    if (network.toString().equals(networkName)) {
                        Emoticon emoticon = (Emoticon) emoticons.get(spec);
                        if (emoticon == null) {
                            emoticon = new Emoticon(spec);
                            emoticons.put(spec, emoticon);
                        }
                        emoticon.setCode(network, code);
                        // A network gets a table only once its first code is loaded. Networks
                        // without codes keep null, and RichText then finds no emoticons for them.
                        if (network.getEmoticonTable() == null) {
                            network.setEmoticonTable(new EmoticonTable());
                        }
                        network.getEmoticonTable().add(code, emoticon);
                    }
                }
            }
        } catch (IOException ex) {
            // Entries read before the error stay in the tables.
            System.out.println("Error loading emoticons " + path);
        }
    }

    public static void setEmoticonAvailable(String fileName, boolean available) {
        // false does nothing; emoticons already loaded stay.
        if (available) {
            load(fileName, true);
        }
    }

    /** Every emoticon loaded, once each (EmoticonPanel). */
    public static Enumeration getEmoticons() {
        return emoticons.elements();
    }

    public static void requestFrame(Emoticon frame) {
        TaskQueue.getInstance().enqueue(frame);
    }

    public static Image loadImage(String name) {
        LazyImage image = (LazyImage) images.get(name);
        return image == null ? null : image.getImage();
    }

    private void add(String code, Emoticon emoticon) {
        // A code listed again points to the emoticon read last.
        codes.put(code, emoticon);
        if (code.length() > maxLength) {
            maxLength = code.length();
        }
    }

    /** The longest emoticon code that starts at text[from], or null. */
    public final String findCode(String text, int from) {
        // Longest first, so with ":-" and ":-)" both known, ":-)" wins. Nothing is left to match
        // at the end of the text, or when no codes were added; both give null.
        for (int length = Math.min(maxLength, text.length() - from); length > 0; length--) {
            String code = text.substring(from, from + length);
            if (codes.containsKey(code)) {
                return code;
            }
        }
        return null;
    }

    public final Emoticon getEmoticon(String code) {
        return (Emoticon) codes.get(code);
    }
}
