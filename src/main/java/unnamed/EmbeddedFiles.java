/*
 * Stores named byte files in the "files" record store, one record each, with the name as the
 * record's first field. Each public method opens the store, creating it if it is absent, does its
 * work and closes the store in a finally block. All of them are synchronized on the class, so
 * calls never interleave on the store. find scans every record and compares names, which lets
 * writeFile replace an existing file rather than add a second record. Failures give null, false, 0
 * or nothing, never an exception.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Files kept in the phone's record store "files", one record each: the file name (writeUTF), then its bytes.
 */
public final class EmbeddedFiles {

    private static final String STORE = "files";

    private EmbeddedFiles() {
    }

    public static synchronized byte[] readFile(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            int id = find(store, name);
            if (id == -1) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            // Skips the name; the rest of the record is the file itself.
            in.readUTF();
            // On a byte array stream, available() is the number of bytes left, so this covers the
            // whole file, and an empty file gives an empty array.
            byte[] data = new byte[in.available()];
            in.readFully(data);
            return data;
        } catch (RecordStoreException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        } finally {
            close(store);
        }
    }

    public static synchronized boolean writeFile(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.write(data);
            byte[] record = bytes.toByteArray();
            int id = find(store, name);
            if (id == -1) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(id, record, 0, record.length);
            }
            return true;
        } catch (RecordStoreException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        } finally {
            close(store);
        }
    }

    public static synchronized void deleteFile(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            int id = find(store, name);
            if (id != -1) {
                store.deleteRecord(id);
            }
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        } finally {
            close(store);
        }
    }

    public static synchronized void clear() {
        try {
            // Removes every file at once; if the store does not exist or is still open, the
            // exception is ignored.
            RecordStore.deleteRecordStore(STORE);
        } catch (RecordStoreException ex) {
        }
    }

    /** Bytes the record store can still take. */
    public static synchronized int getFreeSize() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            return store.getSizeAvailable();
        } catch (RecordStoreException ex) {
            return 0;
        } finally {
            close(store);
        }
    }

    private static int find(RecordStore store, String name) throws RecordStoreException, IOException {
        // With no filter or ordering the record order is the platform's, and the first record with
        // the name is used.
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                if (in.readUTF().equals(name)) {
                    return id;
                }
            }
            return -1;
        } finally {
            // Frees the enumeration on every exit, including the early return of a match.
            records.destroy();
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                // The store stays open until every open has been matched by a close, so each
                // method closes what it opened.
                store.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
    }
}
