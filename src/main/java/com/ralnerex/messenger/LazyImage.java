/*
 * Loads an image on first request from a container that is either a bundled resource or a file in
 * EmbeddedFiles, and caches it until unload is called. Each image sits at a byte offset in the
 * container as a UTF string, which is read and discarded, then a four-byte length and that many
 * image bytes. A failed load leaves the cache empty, so the next getImage call tries again.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.EmbeddedFiles;

public final class LazyImage
{
    private Image image;
    private final String resourcePath;
    private final int offset;
    private final boolean fromRecordStore;

    /**
     * imageStart is the byte offset of this image's entry within the container.
     */
    public LazyImage(final String resourcePath, final boolean fromRecordStore, final int imageStart)
    {
        this.resourcePath = resourcePath;
        offset = imageStart;
        this.fromRecordStore = fromRecordStore;
    }

    /**
     * Disposes any allocated images, so that they can be garbage collected.
     */
    public final void unload()
    {
        image = null;
    }

    public final Image getImage()
    {
        if (image == null)
        {
            InputStream inputStream = null;
            try
            {
                if (fromRecordStore)
                {
                    final byte[] file;
                    if ((file = EmbeddedFiles.readFile(resourcePath)) != null)
                    {
                        inputStream = new ByteArrayInputStream(file);
                    }
                }
                else
                {
                    // Looked up with Class.getResourceAsStream on the application class, so the
                    // path follows that lookup's rules.
                    inputStream = AppMIDlet.getInstance().getClass().getResourceAsStream(resourcePath);
                }
                if (inputStream == null)
                {
                    System.out.println("Unable to find the images container.");
                }
                else
                {
                    final DataInputStream dataInputStream;
                    (dataInputStream = new DataInputStream(inputStream)).skipBytes(offset);
                    // The entry's name string is read only to move past it.
                    dataInputStream.readUTF();
                    final int length;
                    final byte[] array = new byte[length = dataInputStream.readInt()];
                    int n = 0;
                    // DataInputStream.read may return fewer bytes than asked for, so reading
                    // repeats until the declared length is filled.
                    for (int remaining = length; remaining > 0;)
                    {
                        final int read = dataInputStream.read(array, n, remaining);
                        remaining -= read;
                        n += read;
                    }
                    image = Image.createImage(array, 0, array.length);
                }
            }
            catch (IOException ex)
            {
                System.out.println("Error loading image file");
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException ex) {}
                }
            }
        }

        // Null when the container was not found or reading it threw an IOException.
        return image;
    }
}
