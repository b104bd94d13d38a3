import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * This class provides utility functions for working with the 
 * RecordStore.  we really only ever need to read
 * one entry (the very first) and save that one record which is 
 * actually our data.  
 */
public class RecordStoreUtil
{
    /**
     * Save a data chunk to storage.  the data has to be 
     * saved in one record.  if this is too large for the device maximum
     * record size, then this operation will fail.
     * 
     * @param id record identifier to use
     * @param data data to save
     * 
     * @return true if saved OK, false otherwise
     */
    public static boolean saveRecord( String id, byte [] data )
    {
        boolean res = false;
        
        // open the record store and catch any exceptions
        RecordStore store = null;
        
        try
        {        
            // The store is created if it does not exist yet.
            store = RecordStore.openRecordStore( id, true );
            int count = store.getNumRecords();
            
            // In an empty store, a record is added only if the free space covers the data.
            // Otherwise the result is false.
            if ( count < 1 )
            {
                // if no records exist, we need to add one so we can
                // start saving stuff, but first check if we have enough
                // memory to save anything
                if ( store.getSizeAvailable() >= data.length )
                {
                    store.addRecord( data, 0, data.length );
                    res = true;
                }
            }
            else
            {   
                // the record store already exists, so overwrite the first
                // record if the data fits into the free memory plus the
                // amount occupied by the record
                RecordEnumeration ret = store.enumerateRecords( null, null, false );
                // This class keeps one record per store, so the first enumerated record is the one
                // overwritten.
                int recordId = ret.nextRecordId();
                
                // can we write this much data to record store?
                if ( ( ( Integer.MAX_VALUE - store.getRecordSize( recordId ) ) <= store.getSizeAvailable() ) || 
                     ( ( store.getSizeAvailable() + store.getRecordSize( recordId ) ) >= data.length ) )
                {                
                    store.setRecord( recordId, data, 0, data.length );
                    res = true;
                }
            }
        }
        // catch everything
        catch ( Exception ex ) { }

        // dont forget to close the rms
        if ( store != null )
        {
            try { store.closeRecordStore(); } 
            catch ( Exception ex ) { }
        }
        
        return res;
    }

    /**
     * Load a data chunk from the store.  we actually load
     * the first record we find.
     * 
     * @param id
     * 
     * @return byte array
     */
    public static byte [] loadRecord( String id )
    {
        byte [] res = null;
        
        RecordStore store = null;
        
        try
        {        
            // A load never creates the store. A missing or empty store returns null.
            store = RecordStore.openRecordStore( id, false );
            
            RecordEnumeration ret = store.enumerateRecords( null, null, false );
            res = ret.nextRecord();
        }        
        // catch everything
        catch ( Exception ex ) { }
        
        // dont forget to close the rms
        if ( store != null )
        {
            try { store.closeRecordStore(); } 
            catch ( Exception ex ) { }
        }
        
        return res;
    }
}
