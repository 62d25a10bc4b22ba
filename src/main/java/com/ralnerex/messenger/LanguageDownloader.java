/*
 * Downloads two kinds of text from the language server over HTTP. loadMatrix reads the list of
 * available languages into the parallel keys and fileNames vectors. downloadLanguage fetches one
 * chosen file, keeps its "%TXT" entries, saves them as language.txt and applies them to the theme
 * and profile. Both parse the response one character at a time, skip everything before a
 * "**start**" marker, and estimate progress from UTF-8 byte sizes. A shared generation counter
 * lets cancel, or a newer download, mark a running download stale, so it stops at its next entry
 * boundary. downloadLanguage reports success or failure through events sent to the given listener,
 * while loadMatrix throws IOException to its caller.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.EmbeddedFiles;
import unnamed.EventListener;
import unnamed.ComponentEvent;
import unnamed.ConnectionSetup;
import unnamed.ProgressBar;
import unnamed.ServerUrls;

public final class LanguageDownloader {

    /**
     * Every request URL starts with this base, and the file names from the matrix are appended to
     * it.
     */
    private static String languageBaseUrl =
            new StringBuffer().append(ServerUrls.getInstance().getResourceUrl()).append("/languages/1.2/").toString();

    /**
     * keys and fileNames are parallel: entry i of one belongs to entry i of the other. loadMatrix
     * only appends, so repeated loads add to earlier entries. Both getters return the live
     * vectors.
     */
    private final Vector keys;
    private final Vector fileNames;

    // spellings of UTF-8 tried in turn, as devices differ in which they accept
    private static final String[] charsetNames = new String[] { "UTF-8", "utf-8", "UTF8", "utf8" };

    private String queryParams = "";
    /**
     * Bumped by cancel and at the start of each download. A download is stale once this value
     * differs from the one it captured.
     */
    private int generation = 0;

    public LanguageDownloader() {
        keys = new Vector();
        fileNames = new Vector();
    }

    /**
     * Does not interrupt I/O; a running download notices only at its next line or entry boundary.
     */
    public final synchronized void cancel() {
        generation++;
    }

    private synchronized boolean isStale(int generationAtStart) {
        return generation != generationAtStart;
    }

    public final Vector getKeys() {
        return keys;
    }

    public final Vector getFileNames() {
        return fileNames;
    }

    public final void downloadLanguage(EventListener eventHandler, String languageFile, ProgressBar progressBar) {
        // Free space in embedded storage caps the accepted size. It is checked against the
        // declared length, or, when none is sent, against the running byte estimate.
        final int maxFileSize = EmbeddedFiles.getFreeSize();
        final int generationAtStart;
        synchronized (this) {
            // Taking the incremented value makes any earlier download still running stale.
            generationAtStart = ++generation;
        }

        int sizeBytes = 0, percent = 0;
        HttpConnection httpConnection = null;
        InputStream is = null;
        InputStreamReader isr = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int textEntryCount = 0;

        progressBar.setProgress(0);

        download:
        try {
            try {
                httpConnection = (HttpConnection) Connector.open(
                        ConnectionSetup.deviceUrl(new StringBuffer().append(languageBaseUrl).append(languageFile).toString()));

                httpConnection.setRequestMethod(HttpConnection.GET);
                ConnectionSetup.setUserAgent(httpConnection);
                is = httpConnection.openInputStream();

                // HttpConnection.getLength returns -1 when the length is unknown; then this check
                // passes and the per-character check takes over.
                int fileSize = (int) httpConnection.getLength();

                if (fileSize > maxFileSize) {
                    // Returning here still runs the finally block, which closes the reader, stream
                    // and connection.
                    eventHandler.dispatch(new ComponentEvent(null, 23, null));
                    return;
                }

                String charsetName = null;
                // The first spelling the platform accepts wins and is kept in charsetName, so
                // entries are written back in that same charset. If none is accepted, the default
                // reader is used and charsetName stays null.
                for (int i = 0; i < charsetNames.length; i++) {
                    try {
                        isr = new InputStreamReader(is, charsetNames[i]);
                        charsetName = charsetNames[i];
                        break;
                    } catch (UnsupportedEncodingException e) {
                        // not supported
                    }
                }
                if (isr == null)
                    isr = new InputStreamReader(is);

                // state 0 means the "**start**" marker has not been seen yet. percCount counts '%'
                // in the current entry. seenEquals marks an '=' that came after at least two '%',
                // that is, after a "%KEY%" token.
                int state = 0;
                int percCount = 0;
                int seenEquals = 0;
                int chTag;
                int chTagMark;
                StringBuffer packer = new StringBuffer();

                // character read ahead to look for the '%' that starts the next entry
                chTagMark = -1;

                do {
                    if (chTagMark != -1) {
                        chTag = chTagMark;
                        chTagMark = -1;
                    } else {
                        chTag = isr.read();
                    }

                    // End of stream (-1) also counts as one byte. With a declared length of 2000,
                    // 500 bytes read gives 25 percent.
                    sizeBytes += utf8Length(chTag);
                    if (fileSize > 0) {
                        percent = (sizeBytes * 100) / fileSize;
                        progressBar.setProgress(Math.min(100, percent));
                    } else if (sizeBytes > maxFileSize) {
                        // sent without its length: the free space is checked as it comes
                        eventHandler.dispatch(new ComponentEvent(null, 23, null));
                        return;
                    }

                    // A possible entry end is a line break, end of stream, or a space once the
                    // entry has passed its '='. Before the start marker these characters are
                    // treated as ordinary text.
                    if (state != 0 && (chTag == '\n' || chTag == '\r' || chTag == -1 ||
                            (chTag == ' ' && seenEquals != 0))) {
                        if (isStale(generationAtStart)) {
                            break;
                        }

                        // an entry only ends where the next one starts with '%' or at the end of the file
                        if (chTag == -1 || (chTagMark = isr.read()) == '%') {
                            // The read-ahead character stays in chTagMark and is processed on the
                            // next pass. So a '%' becomes the first character of the next entry
                            // and is counted only once.
                            String strippedValue = stripMarkup(packer.toString());

                            // Entries without "%TXT" after stripping are dropped, but they still
                            // reset the per-entry counters.
                            if (strippedValue.indexOf("%TXT") != -1) {
                                if (charsetName != null) {
                                    baos.write(strippedValue.getBytes(charsetName));
                                } else {
                                    baos.write(strippedValue.getBytes());
                                }

                                // One line per entry; an entry ended by end of stream gets no
                                // trailing newline.
                                if (chTag != -1)
                                    baos.write('\n');
                                textEntryCount++;
                            }

                            packer.delete(0, packer.length());
                            percCount = 0;
                            seenEquals = 0;
                        } else {
                            // Not a boundary, so the space or line break stays inside a spaced or
                            // multi-line value.
                            packer.append((char) chTag);
                        }
                    } else {
                        // The marker test sees only the text before the current character, so the
                        // character right after "**start**" is the first one kept.
                        if (state == 0 && packer.toString().indexOf("**start**") != -1) {
                            packer.delete(0, packer.length());
                            state = 1;
                        } else if (state != 0) {
                            if (chTag == '%')
                                percCount++;
                            else if (percCount >= 2 && chTag == '=') {
                                seenEquals = 1;
                            }
                        }
                        packer.append((char) chTag);
                    }
                } while (chTag != -1);
                // A normal finish must leave the labeled block here; otherwise control would reach
                // the return after the catch blocks and the result would never be saved.
                break download;
            } catch (IOException e) {
                eventHandler.dispatch(new ComponentEvent(null, 22, null));
            } catch (SecurityException e) {
                eventHandler.dispatch(new ComponentEvent(null, 22, null));
            }
            // Reached only after an IOException or SecurityException, each of which has already
            // dispatched event 22.
            return;
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                } catch (Exception e) {
                }
            }
        }

        // A cancelled or superseded download ends here without dispatching any event.
        if (isStale(generationAtStart)) {
            return;
        }

        ThemeLoader themeLoader = ThemeLoader.getInstance();
        String result = null;
        byte[] utf8Input = baos.toByteArray();

        try {
            baos.close();
        } catch (IOException e2) {
        }

        // only files with at least 25 text entries are accepted
        if (textEntryCount >= 25) {
            MessengerSession.getInstance()
                    .getDisplayManager()
                    .getSoftKeys()
                    .clearLabels();

            // After a successful write, language.txt replaces the active translations. The profile
            // then records setup as complete, the theme's build setting and the language code, and
            // event 21 is dispatched. A failed write dispatches 22.
            if (EmbeddedFiles.writeFile("language.txt", utf8Input)) {
                themeLoader.loadTranslations("language.txt", true);
                DeviceSettings profile = MessengerSession.getInstance().getProfile();
                profile.setSetupComplete(true);
                profile.setBuild(Integer.parseInt(ThemeLoader.getInstance().getSetting("build")));
                // The code is the first five characters, so "en_GB.txt" from the matrix gives
                // "en_GB".
                profile.setLanguage(languageFile.substring(0, 5));
                profile.save();
                result = profile.getLanguage();
                themeLoader.getTranslationOrKey(result);
                MessengerSession.getInstance().reloadSettings();
                eventHandler.dispatch(new ComponentEvent(null, 21, null));
            } else {
                eventHandler.dispatch(new ComponentEvent(null, 22, null));
            }
        } else {
            eventHandler.dispatch(new ComponentEvent(null, 22, null));
        }
    }

    /**
     * Text between '<' and '>' is dropped and each '>' becomes a line break, so "a<br>b" gives
     * "a\nb". Each "&apos;" becomes an apostrophe. An entry containing "QT_EMPTY" is returned
     * unchanged, and a '<' with no closing '>' drops the rest of the entry.
     */
    private static String stripMarkup(String src) {
        if (src.indexOf("QT_EMPTY") != -1) {
            return src;
        }

        boolean outsideTag = true;
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '<') {
                outsideTag = false;
            } else if (c == '>') {
                outsideTag = true;
                result.append('\n');
            } else if (outsideTag) {
                result.append(c);
            }
        }

        String out = result.toString();
        int idx;
        while ((idx = out.indexOf("&apos;")) != -1) {
            out = out.substring(0, idx) + "'" + out.substring(idx + 6);
        }
        return out;
    }

    /**
     * Values are inserted as given, without escaping. Until this is called, loadMatrix requests
     * matrix.php with no query string.
     */
    public final void setQueryParams(String phone, String version, String left, String right) {
        queryParams = "?phone=" + phone + "&v=" + version + "&left=" + left + "&right=" + right + "&middle=0";
    }

    /**
     * Appends each valid "name = xx_YY" line to keys and fileNames, so "English = en_GB" adds
     * "English" and "en_GB.txt". A stale run stops quietly and keeps the entries already added.
     */
    public final void loadMatrix(ProgressBar progressBar) throws IOException {
        final int generationAtStart;
        synchronized (this) {
            generationAtStart = ++generation;
        }

        int started = 0;
        HttpConnection connection = null;
        InputStream stream = null;
        InputStreamReader reader = null;

        download:
        {
            int seenEquals = 0;
            int seenUnderscore = 0;

            try {
                connection = (HttpConnection) Connector.open(ConnectionSetup.deviceUrl(
                        new StringBuffer().append(languageBaseUrl).append("matrix.php").append(queryParams).toString()));
                connection.setRequestMethod(HttpConnection.GET);
                ConnectionSetup.setUserAgent(connection);

                stream = connection.openInputStream();

                for (int i = 0; i < charsetNames.length; i++) {
                    try {
                        reader = new InputStreamReader(stream, charsetNames[i]);
                        break;
                    } catch (UnsupportedEncodingException e) {
                        // not supported
                    }
                }
                if (reader == null) {
                    reader = new InputStreamReader(stream);
                }

                int contentLength = (int) connection.getLength();
                int sizeBytes = 0;

                int chTag;
                StringBuffer packer = new StringBuffer();

                // Position of this line's '=' in packer, used to locate the underscore of the
                // code.
                int equalsPos = 0;

                do {
                    chTag = reader.read();
                    sizeBytes += utf8Length(chTag);
                    if (contentLength > 0) {
                        progressBar.setProgress(Math.min(100, (sizeBytes * 100) / contentLength));
                    }

                    // Collects characters until a line break or end of stream. A space also ends
                    // the line once both an " =" and a code underscore have been seen, so "English
                    // = en_GB French = fr_FR" yields two entries. Before the start marker every
                    // character is collected.
                    if (started == 0 || (chTag != '\n' && chTag != '\r' && chTag != -1 &&
                            (chTag != ' ' || seenEquals == 0 || seenUnderscore == 0))) {
                        if (started == 0) {
                            if (packer.toString().indexOf("**start**") != -1) {
                                packer.delete(0, packer.length());
                                started = 1;
                            }
                        } else if (chTag == '=' && packer.charAt(packer.length() - 1) == ' ') {
                            seenEquals = 1;
                            equalsPos = packer.length();
                        } else if (seenEquals != 0 && chTag == '_' &&
                                packer.charAt(packer.length() - 1) >= 97 &&
                                packer.charAt(packer.length() - 1) <= 122 &&
                                equalsPos == packer.length() - 4) {
                            seenUnderscore = 1;
                        }

                        packer.append((char) chTag);
                    } else {
                        if (isStale(generationAtStart)) {
                            break download;
                        }

                        // entries look like "key = xx_YY": two lower-case letters, '_', two upper-case letters
                        String line = packer.toString();
                        int underscorePos = line.indexOf(95);
                        if (line.indexOf(" = ") != -1 && underscorePos != -1) {
                            if (underscorePos - 2 > 0 && underscorePos + 2 < line.length() &&
                                    line.charAt(underscorePos - 1) >= 97 &&
                                    line.charAt(underscorePos - 2) >= 97 &&
                                    line.charAt(underscorePos - 1) <= 122 &&
                                    line.charAt(underscorePos - 2) <= 122 &&
                                    line.charAt(underscorePos + 1) >= 65 &&
                                    line.charAt(underscorePos + 2) >= 65 &&
                                    line.charAt(underscorePos + 1) <= 90 &&
                                    line.charAt(underscorePos + 2) <= 90) {
                                // The key and the file name are split at the first '=' and
                                // trimmed.
                                int equalsIndex = line.indexOf('=');
                                if (equalsIndex >= 0) {
                                    String key = line.substring(0, equalsIndex).trim();
                                    String fileName = line.substring(equalsIndex + 1).trim();
                                    keys.addElement(key);
                                    fileNames.addElement(new StringBuffer().append(fileName).append(".txt").toString());
                                }
                            }
                        }

                        // Reset for the next line whether or not it matched.
                        packer.delete(0, packer.length());
                        seenEquals = 0;
                        seenUnderscore = 0;
                        equalsPos = 0;
                    }
                } while (chTag != -1);

            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Estimates the UTF-8 byte count from the character value: below 127 gives 1, below 2047 gives
     * 2, below 65535 gives 3, and anything else gives 4. For example, 'A' (65) gives 1 and 'é'
     * (233) gives 2. The end-of-stream value -1 counts as 1.
     */
    private static int utf8Length(int ch) {
        if (ch < 127)
            return 1;
        if (ch < 2047)
            return 2;
        if (ch < 65535)
            return 3;
        return 4;
    }
}
