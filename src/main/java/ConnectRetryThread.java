/**
* Thread to connect to a slave.
*/
class ConnectRetryThread extends Thread 
{
    private final L2capChannel connection;
    private final int slotIndex;
    private final ConnectionHub owner;
    
    ConnectRetryThread( ConnectionHub owner, L2capChannel conn, int slot ) 
    {
        this.owner = owner;
        this.connection = conn;
        slotIndex = slot;
    }
    
    public void run() 
    {
        // Each failed attempt, the last one included, is followed by a one-second sleep, so a full
        // failure takes about ten seconds plus connect time.
        boolean success = false;
        
        //try to connect up to 10 times, one second apart
        for ( int i = 0; i < 10; i++ ) 
        {
            success = connection.connect();
                  
            if ( success ) 
            {
                break;
            }
            else 
            {
                try 
                {
                    Thread.sleep( 1000 );
                } 
                catch ( InterruptedException e ) 
                {
                    // An interrupt only cuts that wait short, and the retries go on.
                    e.printStackTrace();
                }   
            }
        }

        // On success the slot is filled before the listener hears of it. On failure, clearSlotName
        // frees the reserved name unless a session was started, the hub listens again, and onError
        // reports the slot.
        if ( success ) 
        {   
            //alert owner of the connection
            owner.slots[ slotIndex ] = connection;
            
            //listener
            if ( owner.listener != null ) 
            {
                owner.listener.onSlotConnected( slotIndex );
            }
        }
        else 
        {   
            //free reserved slot
            owner.clearSlotName( slotIndex );
            
            //listen for new connections again
            owner.connect();
            
            //fail
            if ( owner.listener != null ) 
            {
                owner.listener.onError( slotIndex );
            }
        }
    }
}
