import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;

/**
 * Master side: it listens through activeConnection and places each accepted slave in a slot. The
 * value -2 means "no slot" throughout.
 */
public class ConnectionHub
{
    private L2capChannel activeConnection;
    
    /** All slots. */
    protected L2capChannel []slots;
    
    /** Number of slots. */
    private int slotCount;
    
    /** Connection request waiting for a slot. */
    protected Message pendingMessage = null; 
    
    /** All the bluetooth stuff */
    protected final String serviceName;
    protected final UUID serviceUuid;
    protected final LocalDevice localDevice;
    private boolean keepSlotNames = false;

    private String []slotNames;

    /** custom event listener so that any receiving objects can do their thing */
    protected NetworkListener listener;
    
    public ConnectionHub( String serviceName, UUID serviceUuid, NetworkListener listener, int numSlots ) throws BluetoothStateException
    {
        this.listener = listener;
        this.serviceName = serviceName;
        this.serviceUuid = serviceUuid;
        
        try 
        {
            //get handle of local device
            this.localDevice = LocalDevice.getLocalDevice();
            
            //set discoverable
            localDevice.setDiscoverable( DiscoveryAgent.GIAC );
            
            //create connection
            slotCount = numSlots;
            connect();
            
            //initialize slots
            slots = new L2capChannel[ slotCount ];
            
            //initialize slot names
            slotNames = new String[ slotCount ];
            
            for ( int s = 0; s < slotNames.length; s++ ) 
            {
                slotNames[s] = null;
            }
        } 
        catch ( Exception e ) 
        {
            throw e;
        }
    }
    
    public void setListener( NetworkListener listener )
    {
        this.listener = listener;
    }
    
    public int getSlotCount()
    {
        return slotCount;
    }
    
    /**
     * Check to see if a slot has a name or not
     */
    public boolean hasSlotName( int slot ) 
    {
    	 if ( slot < 0 || slot >= slots.length || slots[slot] == null ) 
         {
             return false;
         }

         // The name is read from the channel's serviceName, not from slotNames.
         return slots[slot].serviceName != null;
    }

    /**
     * Gets the name of an opponent.
     * @return the opponent's name, or null for none
     */
    public String getSlotName( int slot ) 
    {
        //no name
        if ( !hasSlotName(slot) )
        {
            return null;
        }
        
        //return name
        return slots[slot].serviceName;
    }

    /**
     * Connects a named slot that is not connected yet.
     */
    public boolean startSlot( int slot ) 
    {
        //unnamed or already connected slot
        if ( !hasSlotName(slot) || isSlotConnected(slot) ) 
        {
            return false;
        } 
        else 
        {
            return slots[ slot ].connect();
        }
    }
    
    /**
     * The single listening channel is reused, and it is reopened after a failed slave connection.
     */
    public boolean connect() 
    {
        if ( activeConnection != null ) 
        {
            return activeConnection.open();
        }
        else 
        {
            activeConnection = new L2capChannel( serviceUuid, serviceName, false, false, false, this );
            return activeConnection.open();    
        }
    }
    
    /**
     * A game has started: a phone that drops out keeps its slot for its return.
     */
    public void startSession()
    {
        keepSlotNames = true;
    }
    
    public void closeConnection()
    { 
        if ( activeConnection != null ) 
        {
            activeConnection.stop();
        }
    }
    
    public void closeAll()
    {
        setListener( null );

        // Stop listening for connection requests.
        closeConnection();
        
        // Stop threads, threads is no longer valid.
        for ( int s = 0; s < this.slots.length; s++ ) 
        {
            if ( this.slots[s] != null ) 
            {
                // Slots are nulled, so isSlotConnected reports false afterwards.
                this.slots[s].reset();
                this.slots[s].stop();
                this.slots[s] = null;
            }
        }
    }
    
    /**
     * Is slot connected or not?
     */
    public boolean isSlotConnected( int i ) 
    {
        if ( i < 0 || i > slots.length - 1 || slots[i] == null ) 
        {
            return false;
        } 
        else 
        {
            return slots[i].isConnected();
        }
    }

    /**
     * Find a slot for a new slave connection.
     * 
     * @return The slot to use, or -2 if there are no empty slots.
     */
    public synchronized int allocateSlot( String name ) 
    {
        // A name that already holds a slot gets the same index back and is never reserved twice.
        // The method is synchronized because both a connection request and connectSlot reserve
        // slots.
        int index = -2;
        
        // Check if this name already has a slot.
        for ( int i = 0; i < slotNames.length; i++ ) 
        {
            if ( slotNames[i] != null && name.equals( slotNames[i] ) ) 
            {
                index = i;
                break;
            }
        }
    
        // Check again for first free slot.
        if ( index == -2 ) 
        {
            for (int i = 0; i < slotNames.length; i++) 
            {
                if ( slotNames[i] == null ) 
                {
                    index = i;
                    break;
                }
            }
            
            // Reserve the slot for this name.
            if ( index != -2 ) 
            {
                slotNames[index] = name;
            }
        }
        
        return index;
    }
    
    /**
     * Send message with only a type code to all clients.
     */
    public void sendCode( int type )
    {
        broadcastExcept( new Message( type ), -1 );
    }
    
    /**
     * Send message.
     */
    public void broadcast( Message m )
    {
        broadcastExcept( m, -1 );
    }
    
    /**
     * Send this message to all clients, except for the specified index.
     * 
     * @param m The message to send.
     * @param except The index not to send to.
     */
    public void broadcastExcept( Message m, int except ) 
    {
        // Source -1 marks the message as coming from the master. The same Message object is passed
        // to every slot.
        m.source = -1;
        
        for ( int s = 0; s < slots.length; s++ ) 
        {
            if ( slots[s] != null && s != except ) 
            {   
                slots[s].enqueue( m ); 
            }
        }
    }
        
    /**
     * Server handles any messages received from clients.
     */
    protected void handleMessage( Message m ) 
    {     
        //regular message
        if ( m.getType() >= -1 ) 
        {
            if ( listener != null ) 
            {
                listener.onMessageReceived( m );
            }
        }
        else 
        {
            //intercept slave disconnect from here, as they are not connected in slots yet
            if ( m.getType() == -2 ) 
            {
                if ( listener != null ) 
                {
                    listener.onMessageReceived( m );
                }   
            }
            //intercept some control codes from here, as they are not connected yet
            else if ( m.getType() == -3 ) 
            {
                // The -3 request is kept for connectSlot, and a slot is reserved under the remote
                // address. The reply casts the index to a byte, so -5 carries -2.
                pendingMessage = m;
                
                int slot = allocateSlot( activeConnection.remoteAddress );
                
                //send slot index to slave with type -4, or type -5 if no slot was free
                activeConnection.enqueue( new Message( 
                        new byte[] { (byte)slot }, (slot != -2 ? -4 : -5) ) );
            }
            else if ( m.getType() == -6 ) 
            {
                if ( listener != null ) 
                {
                    //forward to bases' event handler
                    listener.onMessageReceived( m );  
                }
            }
        }
    }
    
    /**
     * Slave disconnects from master, remove its slot if connected.
     */
    public void removeSlot( L2capChannel channel )
    {   
        //find slot index to remove
        int index = -2;
        
        for ( int s = 0; s < slots.length; s++ ) 
        {
            // Channels are matched by identity.
            if ( slots[s] != null && slots[s] == channel ) 
            {
                index = s;
                break;
            }
        }
                    
        if ( index != -2 ) 
        {
            if ( listener != null ) 
            {
                //check to make sure slot is active
                if ( slots[index] != null && !slots[index].closing ) 
                {
                    //release slot, unless a game runs: then it waits for its phone's return
                    if ( !keepSlotNames )
                    {
                        // Without release the channel stays in its slot and keeps its name. The
                        // listener is told either way.
                        releaseSlot( index );
                    }
                    
                    //then tell the listener
                    listener.onSlotLost( index );
                }
            }
        }
    }
    
    /**
     * Is client connected or not?
     */
    public boolean isConnected()
    {
        if ( activeConnection == null ) 
        {
            return false;
        } 
        else 
        {
            return activeConnection.running;
        }
    }
    
    /**
     * Passes on a message that has been sent to a client.
     */
    public void forwardMessage( Message m ) 
    {
        // Only types above -1 are reported as sent, although type -1 is delivered on receipt.
        if ( m.getType() > -1 )
        {
            //regular message
            if ( listener != null ) 
            {
                listener.onMessageSent( m );
            }
        }
    }
    
    /**
     * Called when a client connects to a server.
     */
    protected void connectSlot( String name ) 
    {
        // This only acts on a stored -3 request.
        if ( pendingMessage == null ) 
        {
            return;
        }
        
        int numClients = 0;
        
        for ( int i = 0; i < slots.length; i++ ) 
        {
            if ( isSlotConnected( i ) ) 
            {
                numClients++;
            }
        }
        
        // Listening stops once this slave fills the last slot. With 4 slots and 3 connected, it
        // closes.
        if ( slots.length == 1 || (numClients + 1) == slotCount ) 
        {
            //no need to listen for new connections
            closeConnection();
        }
        
        //read connection details from the pending message
        String connectUrl = null, uuid = null;
        try 
        { 
            // The payload holds two UTF strings: the connect URL, then the UUID.
            DataInputStream stream = new DataInputStream( new ByteArrayInputStream( pendingMessage.payload ) );
            connectUrl = stream.readUTF(); uuid = stream.readUTF();
            stream.close();

            //update record of these devices
            BluetoothDiscovery.putEntry( activeConnection.remoteAddress, activeConnection.remoteName );
        } 
        catch ( Exception e ) {}
            
        //try to find an allocated slot or a free slot
        int index = allocateSlot( name );
        
        if ( index != -2 ) 
        {
            //append MTU values
            String service = connectUrl + ";ReceiveMTU=48;TransmitMTU=48";
            
            //create a new slot
            L2capChannel connection = new L2capChannel( uuid, service, this, index );
            
            //clear pending message
            pendingMessage = null;
            
            //a separate thread will connect to the slave
            new ConnectRetryThread( this, connection, index ).start();
        }
    }

    /**
     * Disconnect a slot, and free that slot to use for another slave.
     * 
     * @param slot The slot number.
     */
    public void releaseSlot( int slot )
    {
        if ( this.slots[slot] != null ) 
        {
            // closing is set before nulling, so removeSlot ignores this channel's later
            // disconnect.
            this.slots[slot].closing = true;
            this.slots[slot].serviceName = null;
            this.slots[slot].reset();
            this.slots[slot] = null;
            
            //free name
            clearSlotName( slot );
        }
    }

    /**
     * Clear the name of a slot.
     * 
     * @param slot The slot number.
     */
    protected void clearSlotName( int slot ) 
    {
        // Once a session has started, names are kept so a returning phone gets its old slot.
        if ( !keepSlotNames ) 
        {
            this.slotNames[slot] = null;
        }
    }
}
