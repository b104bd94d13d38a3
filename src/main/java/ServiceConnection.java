import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Slave side: it connects to a master's service record and receives a slot index from it.
 */
public class ServiceConnection
{
    /** Slot index assigned by the master, -2 until assigned. */
    protected int slot = -2;
    
    /** Base stuff */
    private String serviceName;
    private final UUID serviceUuid;
    private L2capChannel activeConnection;
    protected NetworkListener listener;
    
    /** Only one connection. */
    protected L2capChannel connection;
    
    /** Bluetooth stuff */
    private ServiceRecord serviceRecord = null;
    
    /** Set once connect() has been called. */
    private boolean connecting;
    
    /** Msgs waiting to be sent. */
    protected Message pendingMessage; 
    
    protected final LocalDevice localDevice;
    
    public ServiceConnection( ServiceRecord serviceRecord, String serviceName, UUID serviceUuid, NetworkListener listener ) throws BluetoothStateException
    {
        localDevice = LocalDevice.getLocalDevice();
        localDevice.setDiscoverable( DiscoveryAgent.GIAC );
        
        //copy parameters
        this.serviceName = serviceName;
        this.serviceUuid = serviceUuid;
        this.listener = listener;
        this.serviceRecord = serviceRecord;
    }
    
    public void setListener( NetworkListener listener )
    {
        this.listener = listener;
    }
    
    public boolean connect() 
    {
        // This is set before opening, so open() waits for the listening channel.
        connecting = true;
        
        if ( activeConnection == null ) 
        {
            activeConnection = new L2capChannel( serviceUuid, serviceName, false, false, false, this );
            return activeConnection.open();
        }
        else 
        {
            return activeConnection.open();    
        }
    }
    
    private void disconnect() 
    {
        if ( activeConnection != null ) 
        {
            activeConnection.stop();
            activeConnection = null;
            // connecting is cleared only when a channel existed.
            connecting = false;
        }
    }
    
    public void close() 
    {
        setListener( null );
        
        // Stop listening for connection requests.
        disconnect();
        
        if ( connection != null ) 
        {
            connection.reset();
            connection = null;    
        }
    }
    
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
    
    public int getSlot() 
    {
        return slot;
    }
    
    /**
     * Convenience method to send a message with only a type.
     * 
     * @param type
     */
    public void sendCode( int type )
    {
        send( new Message( type ) );
    }
    
    /**
     * Send data.
     * 
     * @param data The data to send.
     * @param type Its type (also used as a recipient)
     */
    public void sendData( byte[] data, int type ) {
        // The slot is -2 until the master has assigned one.
        send( new Message( data, type, slot ) );
    }
    
    /**
     * Send message.
     */
    public void send( Message m ) 
    {
        m.source = slot;
        // connect() must have run first, or activeConnection is null.
        activeConnection.enqueue( m );
    }
    
    /**
     * Passes on a message that has been sent to the master.
     */
    protected void forwardMessage(Message m) 
    {
        //regular message
        if ( m.getType() > -1 ) 
        {
            if ( listener != null ) 
            {
                listener.onMessageSent( m );
            }
        }
        else 
        {
            if ( m.getType() == -3 ) 
            {
            }
        }
    }
    
    protected void handleControl( Message m )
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
            if ( m.getType() == -2 ) 
            {
                // disconnect notices are ignored here
            }
            else if ( m.getType() == -4 ) 
            {
                // Master tells us what our slot is.
                slot = m.payload[0];
                
                //update record of these devices
                BluetoothDiscovery.putEntry( connection.remoteAddress, connection.remoteName );
                connection.reset();
            }
            else if ( m.getType() == -5 ) 
            {
                // The master had no free slot for us.
                if ( listener != null ) 
                {
                    listener.onMessageReceived( m );  
                }
            }
        }
    }
    
    public boolean open() 
    {
        if ( connection == null ) 
        {
            connection = new L2capChannel( serviceRecord, this );
        }
        
        // The loop spins with no sleep and returns only once activeConnection reports running.
        if ( connecting ) 
        {
            while ( !isConnected() )
            {
                // do some spinlocking here until we are connected
            }
        }

        // The pending message is queued before connecting, and it may be null.
        connection.enqueue(pendingMessage);
        return connection.connect();
    }
    
    protected void onConnected() {
        
    }
    
    protected void notifyConnected() {
        if ( listener != null ) {
            // The value -1 is passed as the state when the connection is made.
            listener.onStateChanged( -1 );
        }
    }
}
