/*
 * Keeps string settings in a Hashtable and persists them in an RMS record store, one "key|value"
 * record per entry. The constructor loads the named store, saveToStore rewrites it in full, and
 * deleteMatchingRecords removes matching entries from both memory and storage. When the store name
 * contains "buddies", buddyOrder also keeps the keys in sorted order, maintained by put and
 * addBuddy.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SettingsStore
{
    private String storeName;
    public Hashtable values;
    public Vector buddyOrder;
    private long checksum;

    public SettingsStore( String storeName )
    {
        this.storeName = storeName;
        this.values = new Hashtable();
        if(this.storeName.indexOf("buddies") != -1)
            this.buddyOrder = new Vector();
        else
            this.buddyOrder = null;
        loadFromStore();
    }

    public final boolean hasKey( String key )
    {
        if( this.values.containsKey( key ) == true )
            return true;
        else
            return false;
    }

    public final int size()
    {
        return this.values.size();
    }

    public final String getValue( final String key )
    {
        return (String)this.values.get( key );
    }

    public final synchronized void put( String key, String value )
    {
        // A null value is stored as "", so getValue returns null only for keys that are absent.
        if(value == null)
            value = "";
        // In buddy stores a key enters buddyOrder only the first time it gets a non-empty value; a
        // key already listed keeps its place, and a new key with "" is stored but not listed.
        if(this.buddyOrder != null)
        {
            boolean firstBuddy = true;
            if(this.buddyOrder.contains( key ))
                firstBuddy = false;
            if(value.length() > 0 & firstBuddy)
                this.addBuddy( key );
        }
        this.values.put( key, value );
    }

    public final void addBuddy( String key )
    {
        if(this.buddyOrder != null)
        {
            // An empty list or an already listed key takes the append path, which adds the key
            // only when it is absent.
            if(this.buddyOrder.isEmpty() || this.buddyOrder.contains( key ))
            {
                if(! this.buddyOrder.contains( key ))
                    this.buddyOrder.addElement( key );
            }
            else
            {
                final Enumeration listKeys = this.buddyOrder.elements();

                int counter = 0;
                // Inserts before the first key that sorts after it. Example: ["amy","zed"] with
                // "bob": "amy" is smaller, so counter becomes 1; "zed" is larger, so "bob" goes in
                // at index 1.
                while(listKeys.hasMoreElements())
                {
                    final String nextKey = (String)listKeys.nextElement();
                    if(nextKey.compareTo( key ) > 0)
                    {
                        this.buddyOrder.insertElementAt( key, counter );
                        break;
                    }
                    counter++;
                }
                // counter equals size only when no key was larger, so the key is appended; after
                // an insert the size has grown and this cannot hold.
                if(counter == this.buddyOrder.size())
                    this.buddyOrder.addElement( key );
            }
        }
    }

    public final void putIfAbsent(String key, String value)
    {
        if(getValue(key) == null)
            put(key, value);
    }

    public final void loadAll( final Hashtable table, boolean append )
    {
        // With append true the existing values are kept, but buddyOrder is emptied in both modes
        // and rebuilt only from the keys in table.
        if(! append)
            this.values.clear();
        final Enumeration tableKeys = table.keys();
        if(this.buddyOrder != null)
            this.buddyOrder.removeAllElements();
        for(; tableKeys.hasMoreElements(); )
        {
            final String key = (String)tableKeys.nextElement();
            this.put( key, (String)table.get(key) );
        }
    }
    
    /**
     * Removes only the first key that contains name, taken in Hashtable enumeration order.
     */
    private Object removeMatching(final String name)
    {
        final Enumeration storeKeys = this.values.keys();
        while(storeKeys.hasMoreElements())
        {
            final String storeKey = (String)storeKeys.nextElement();
            if(storeKey.indexOf( name ) != -1)
            {
                if(this.buddyOrder != null)
                    this.buddyOrder.removeElement( storeKey );
                // The key leaves buddyOrder as well; a null result means no key contained name.
                return this.values.remove( storeKey );
            }
        }
        return null;
    }

    public final boolean deleteMatchingRecords( final String name )
    {
        boolean found = false;
        RecordEnumeration enumeration = null;
        RecordStore store = null;
        try
        {
            // Opened with create true, so a missing store is created empty and nothing matches.
            store = RecordStore.openRecordStore(this.storeName, true);
            enumeration = store.enumerateRecords(null, null, false);
            enumeration.numRecords();
            while(enumeration.hasNextElement())
            {
                final int id = enumeration.nextRecordId();
                final byte[] record = store.getRecord(id);
                final String storedRecord = new String(record);
                // Every record is taken to hold a '|'; the key part is everything before the first
                // one.
                final int separatorPos = storedRecord.indexOf('|');
                final String keyPart = storedRecord.substring(0, separatorPos);
                int spacePos = keyPart.indexOf(' ');
                String storeKey = null;
                // Both branches run to the end of the key part: "grp alice|x" gives "alice", and
                // "alice|x" gives "alice".
                if(spacePos == -1)
                    storeKey = keyPart.substring(0, separatorPos);
                else
                    storeKey = keyPart.substring(spacePos + 1, separatorPos);
                // Matching is by containment in either direction. The record is deleted only when
                // an in-memory key containing name is removed, so once no such key is left, later
                // matching records stay; found is set either way.
                if(name.indexOf( storeKey ) != -1 || storeKey.indexOf( name ) != -1)
                {
                    if(removeMatching(name) != null)
                        store.deleteRecord(id);
                    found = true;
                }
            }
        }
        catch (RecordStoreException e)
        {
            // do nothing
        }
        finally
        {
            try
            {
                if (enumeration != null)
                    enumeration.destroy();
                if (store != null)
                    store.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
                // do nothing
            }
        }
        // Store errors are ignored, and found reports any match seen before them.
        return found;
    }

    private synchronized boolean loadFromStore()
    {
        boolean read = true;
        RecordEnumeration enumeration = null;
        RecordStore store = null;
        try
        {
            // Opened without create, so a missing store throws; an empty store is turned into the
            // same exception, and both cases return false with the table left as it was.
            store = RecordStore.openRecordStore(this.storeName, false);
            if (store.getNumRecords() == 0)
                throw new RecordStoreNotFoundException();

            final RecordStringComparator comp = new RecordStringComparator();
            // Buddy stores read their records through RecordStringComparator, so buddyOrder takes
            // that order.
            if(this.buddyOrder != null)
            {
                this.buddyOrder.removeAllElements();
                enumeration = store.enumerateRecords(null, comp, false);
            }
            else
            {
                enumeration = store.enumerateRecords(null, null, false);
            }
            while (enumeration.hasNextElement())
            {
                final byte[] record = enumeration.nextRecord();
                final String storedRecord = new String(record);
                final int separatorPos = storedRecord.indexOf('|');
                final String key = storedRecord.substring(0, separatorPos);
                // Only the first '|' splits, so a value may contain '|' but a key must not if it
                // is to load back unchanged.
                final String value = storedRecord.substring(separatorPos + 1);
                // The key is listed before put runs, so put finds it already in buddyOrder and
                // does not insert it again.
                if(this.buddyOrder != null)
                    this.buddyOrder.addElement(key);
                this.put(key, value);
            }
        }
        catch (RecordStoreException e)
        {
            read = false;
        }
        finally
        {
            try
            {
                if (enumeration != null)
                    enumeration.destroy();
                if (store != null)
                    store.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
                // do nothing
            }
        }
        return read;
    }

    public final synchronized void saveToStore() throws RecordStoreException
    {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try
        {
            // Open and write errors reach the caller; only errors while closing are ignored.
            store = RecordStore.openRecordStore(this.storeName, true);
            final RecordStringComparator comp = new RecordStringComparator();
            if(this.buddyOrder != null)
                enumeration = store.enumerateRecords( null, comp, false );
            else
                enumeration = store.enumerateRecords(null, null, false);
            // Every existing record is deleted first, so after a full run the store holds only the
            // current table.
            while (enumeration.hasNextElement())
            {
                final int id = enumeration.nextRecordId();
                store.deleteRecord( id );
            }
            final Enumeration theKeys = this.values.keys();
            while (theKeys.hasMoreElements())
            {
                final String key = (String)theKeys.nextElement();
                final String value = this.getValue(key);
                final String storedRecord = key + "|" + value;
                final byte[] record = storedRecord.getBytes();
                store.addRecord(record, 0 ,record.length);
            }
        }
        finally
        {
            try
            {
                if (enumeration != null)
                    enumeration.destroy();
                if (store  != null)
                    store.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
                // do nothing
            }
        }
    }

    /**
     * Sums the key hashCodes and the hashCode of each trimmed comma-separated piece of every
     * value; addition makes the result independent of Hashtable order.
     */
    public final long computeChecksum()
    {
        this.checksum = 0;
        int separatorPos = 0;
        final Enumeration theKeys = this.values.keys();
        while( theKeys.hasMoreElements() )
        {
            final String key = (String)theKeys.nextElement();
            this.checksum += key.hashCode();
            final String value = (String)values.get( key );

            int lastSeparatorPos = 0;
            // Example "a, b": at i=0 the comma at 1 adds "a"; at i=2 no comma is found and the
            // loop ends; the rest, ", b", loses its leading comma below and adds "b".
            for( int i = 0; i < value.length(); i++ )
            {
                separatorPos = value.indexOf( "," , i);
                if( separatorPos == -1 )
                    i = value.length();
                else
                {
                    this.checksum += value.substring( i, separatorPos ).trim().hashCode();
                    lastSeparatorPos = separatorPos;
                    i = separatorPos;
                }
            }
            // With no comma lastSeparatorPos stays 0 and the whole value is added trimmed; an
            // empty value adds nothing.
            if( lastSeparatorPos < value.length() )
            {
                String lastString = value.substring( lastSeparatorPos, value.length() );
                if( lastString.startsWith( "," ) )
                    lastString = lastString.substring( 1, lastString.length() );
                this.checksum += lastString.trim().hashCode();
            }
        }
        return this.checksum;
    }
}
