/*
 * Keeps byte arrays in an in-memory Hashtable under string keys, and mirrors that table into a
 * MIDP record store. The constructor loads the store at once, taking each record's first 4 bytes
 * as its key and the rest as its value. save rewrites the whole store from the table. put, get and
 * replaceAll touch only memory until save is called.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Byte array cache kept in a record store; each stored record starts
 * with a 4 character key.
 */
public final class RecordStoreCache {
	private String recordStoreName;
    /**
     * When it is 0 or below, save skips its free-space check.
     */
    public int sizeLimit;
    public Hashtable records;

    public RecordStoreCache(String recordStoreName) {
    	this.sizeLimit = 0;
    	
        this.recordStoreName = recordStoreName;
        // A name longer than 32 characters is cut to its first 31.
        if (this.recordStoreName.length() > 32) {
            this.recordStoreName = this.recordStoreName.substring(0, 31);
        }
        this.records = new Hashtable();
        this.load();
    }

    public final int size() {
        return this.records.size();
    }

    public final void put(String key, byte[] value) {
        this.records.put(key, value);
    }

    /**
     * The table is cleared first, then filled with references to the given table's arrays, so the
     * arrays themselves are shared and not copied.
     */
    public final void replaceAll(Hashtable table) {
        this.records.clear();
        Enumeration keys = table.keys();
        String key;
        byte[] value;
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            value = (byte[]) table.get(key);
            this.records.put(key, value);
        }
    }

    public final byte[] get(String key) {
        return (byte[]) this.records.get(key);
    }

    /**
     * Drops the 4-byte key prefix and expects a record of at least 4 bytes; a 10-byte record gives
     * a 6-byte value.
     */
    private byte[] stripHeader(byte[] b) {
        byte[] source = b;
        byte[] destination = new byte[b.length - 4];
        System.arraycopy(source, 4, destination, 0, destination.length);
        return destination;
    }

    private synchronized boolean load ()  {
        boolean return_value = true;
        RecordStore recordStore = null;
        RecordEnumeration recordEnum = null;

        try {
            try {
                recordStore = RecordStore.openRecordStore(this.recordStoreName, false);
                // An empty store is handled the same way as a missing one, so load returns false
                // and the table stays empty.
                if (recordStore.getNumRecords() == 0) {
                    throw new RecordStoreNotFoundException();
                }
                recordEnum = recordStore.enumerateRecords(null, null, false);
                while (recordEnum.hasNextElement()) {
                    byte[] b = recordEnum.nextRecord();
                    // The key is the first 4 bytes decoded with the platform's default encoding.
                    this.put(new String(b, 0, 4), this.stripHeader(b));
                }
            } catch (RecordStoreException p) {
                return_value = false;
            }
        } finally {
            try {
                if (recordEnum != null) {
                    recordEnum.destroy();
                }
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
                // never mind
            }
        }
        // The result is true only when the store opened, had records, and every record was read
        // without a RecordStoreException.
        return return_value;

    }

    public final synchronized void save() throws RecordStoreException {
        RecordStore recordStore = null;
        RecordEnumeration recordEnum = null;

        try {
            recordStore = RecordStore.openRecordStore(this.recordStoreName, true);

            if (this.sizeLimit > 0) {
                // The check runs before anything is deleted, so a failure leaves the old records
                // in place. For example, with a limit of 5000 and 5500 bytes available, 6000 >
                // 5500 and save throws.
                if (this.sizeLimit + 1000 > recordStore.getSizeAvailable()) {
                    throw new RecordStoreFullException();
                }
            }

            // Every existing record is deleted, so the store ends up holding only the current
            // table and the record IDs change on every save.
            recordEnum = recordStore.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement()) {
                recordStore.deleteRecord(recordEnum.nextRecordId());
            }

            Enumeration keys = this.records.keys();
            String key;
            byte[] b;

            while (keys.hasMoreElements()) {
                key = (String) keys.nextElement();
                b = this.get(key);
                // Each value's bytes are written unchanged as one record, in the table's
                // enumeration order.
                recordStore.addRecord(b, 0, b.length);
            }
        } finally {
          try {
              if (recordEnum != null) {
                  recordEnum.destroy();
              }
              if (recordStore != null) {
                  recordStore.closeRecordStore();
              }
          } catch (RecordStoreException rse) {
              // never mind
          }
        }
    }
}
