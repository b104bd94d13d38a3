/*
 * Runs one Bluetooth L2CAP link on its own thread, in one of four modes: accepting or dialing, for
 * either a ServiceConnection owner or a ConnectionHub host. An accepting channel is started with
 * open, which creates a notifier from the built URL. A dialing channel is started with connect,
 * which opens a target URL or a record URL. The run loop reads at most one framed Message per pass
 * and drops the link after 20 seconds without input. It then sends the head of the outbox or,
 * after 5 seconds without sending, a status packet. Received packets go through dispatch and sent
 * ones through deliver, and both are routed to the host or the owner by mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public class L2capChannel implements Runnable {
	private static final String[] modeNames = new String[] { 
	    "HANDSHAKE_SERVICE", "TO_HANDSHAKE", "CLIENT_SERVICE", "TO_CLIENT"};
    private static final int SERVER_WIRING = 0;
	private static final int TO_SERVER_WIRING = 1;
	private static final int SERVER_SERVICE = 2;
	private static final int TO_SERVER_SERVICE = 3;
	/**
	 * Fixed at construction; it decides the accept or dial path, the routing of packets, the
	 * status value and what run does after a link ends.
	 */
	private final int mode;
	protected L2CAPConnectionNotifier notifier;
	private L2CAPConnection acceptedConnection;
	private L2CAPConnection clientConnection;
	protected boolean running = false;
	private boolean connected = false;
	private Thread thread;
	private int serverId;
	private String url;
	private ServiceConnection owner;
	private ConnectionHub host;
    private long lastSendTime;
    /**
     * -1 means nothing has arrived yet on the current link, which turns off the receive timeout
     * until the first packet.
     */
    private long lastReceiveTime = -1;
	private String targetUrl;
	public String serviceName;
	/**
	 * Shared by every status send; sendStatus overwrites its source each time.
	 */
	private final Message emptyPacket = new Message(new byte[]{0}, -2, -2);
	/**
	 * enqueue appends to it. The run loop sends its first element and removes it only after a
	 * successful send, so a failed send leaves the message at the head.
	 */
	private final Vector outbox = new Vector();
	private String recordUrl;
	protected String remoteAddress;
	protected String remoteName;
    /**
     * True while the thread is blocked in acceptAndOpen. stop closes the notifier only in that
     * case, which makes the pending accept fail and ends the loop through the catch in run.
     */
    protected boolean accepting = false;
    /**
     * Read by run in the owner service mode: when set, run skips onDisconnected and stops instead
     * of accepting again.
     */
    protected boolean closing = false;
	protected int receivedCount = 0;
	protected int sentCount = 0;
    /**
     * buildRecordUrl writes these four values into the URL. Only the owner service constructor
     * assigns them, so elsewhere they keep their default false.
     */
    private boolean authenticate;
    private boolean authorize;
    private boolean encrypt;
    private boolean master;
	
	/**
	 * Service channel that accepts connections for a service connection.
	 */
	protected L2capChannel(UUID uuid, String name, boolean auth, boolean authz,
            boolean encrypt, ServiceConnection client) {
		this(SERVER_SERVICE);
		owner = client;
		// Both accepting constructors request 48-byte MTUs in each direction. sendPacket and
		// receiveChunk size their chunks from the MTUs the link reports.
		url = "btl2cap://localhost:" + uuid.toString() + ";name=" + name +
		        ";ReceiveMTU=" + 48 +
	            ";TransmitMTU=" + 48 +
                ";authenticate=" + auth +
		        ";authorize=" + authz +
		        ";encrypt=" + encrypt;
		authorize = authz;
		authenticate = auth;
        this.encrypt = encrypt;
		master = false;
	}

	/**
	 * Service channel that connects to the given URL for a connection hub.
	 */
	protected L2capChannel(String serviceName, 
	        String targetUrl, ConnectionHub host, int serverId) {
		this(TO_SERVER_SERVICE);
		this.host = host;
		this.targetUrl = targetUrl;
		this.serviceName = serviceName;
		this.serverId = serverId;
	}
	/**
	 * Wiring channel that accepts connections for a connection hub.
	 */
	protected L2capChannel(UUID uuid, String name, 
            boolean auth, boolean authz, boolean encrypt,
            ConnectionHub host
    ) {
		this(SERVER_WIRING);
		url = "btl2cap://localhost:" + uuid + ";name=" + name +
		        ";ReceiveMTU=" + 48 +
		        ";TransmitMTU=" + 48 +
                ";authenticate=" + auth +
                ";authorize=" + authz +
                ";encrypt=" + encrypt;
		this.host = host;
	}
	/**
	 * Wiring channel that connects to the service of the given record.
	 */
	protected L2capChannel(ServiceRecord record, ServiceConnection owner) {
		this(TO_SERVER_WIRING);
        recordUrl = record.getConnectionURL(0, false);
        if (recordUrl == null) {
            // Fall back to building the URL from the record
            String address = record.getHostDevice().getBluetoothAddress();
            recordUrl = buildRecordUrl(record, address);
        }
		this.owner = owner;
	}
    /**
     * Builds the URL by hand. It takes the second element of the record's first protocol
     * descriptor as the port and writes it in hex, left-padded to four digits (0x41 becomes 0041).
     * It then appends the MTUs and the security fields.
     */
    private String buildRecordUrl(ServiceRecord record, String address) {
        DataElement list = record.getAttributeValue(0x0004);
        // Parameters of the first protocol descriptor
        Enumeration protocols = (Enumeration)list.getValue();
        Enumeration e = (Enumeration)((DataElement)protocols.nextElement()).getValue();
        
        // Skip the first element
        e.nextElement();
        
        int port = (int)((DataElement)e.nextElement()).getLong();
        String portString = Integer.toHexString(port);
        
        StringBuffer sb = new StringBuffer(69);
        sb.append("btl2cap");
        sb.append("://");
        sb.append(address);
        sb.append(":");
        int diff = 4 - portString.length();
        while (diff != 0) {
            portString = "0" + portString;
            diff--;
        }
        sb.append(portString);
        sb.append(";ReceiveMTU=48");
        sb.append(";TransmitMTU=48");
        sb.append(";authenticate=" + authenticate);
        sb.append(";authorize=" + authorize);
        sb.append(";encrypt=" + encrypt);
        sb.append(";master=" + master);
        return sb.toString();
            
    }

	private L2capChannel(int mode) {
		this.mode = mode;
	}

	protected boolean open() {
		// Refuses to start while a thread is already running.
		if (thread != null && running) {
			return false;
		}
		try {
			notifier = (L2CAPConnectionNotifier)Connector.open(url);
		} catch (Exception ex) {
			return false;
		}
		
		// In owner service mode it also stores, as the owner's pendingMessage, this channel's
		// connection URL and the local friendly name written as two UTF strings. If that fails it
		// closes the notifier again and returns false without starting the thread.
		if (mode == SERVER_SERVICE) {
			try {
				String serviceRecord = getServiceUrl();
				String friendlyName = LocalDevice.getLocalDevice().getFriendlyName();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(buffer);
				dataOut.writeUTF(serviceRecord);
				dataOut.writeUTF(friendlyName);
				owner.pendingMessage = new Message(buffer.toByteArray(), -3, -2);
				dataOut.close();
				buffer.close();
			} catch (Exception ex) {
				closeNotifier();
				return false;
			}				
		} 
		
		running = true;
		thread = new Thread(this);
		thread.start();
		return true;
	}

	/**
	 * Opens the link on the caller's thread and starts the run thread only once the link is open.
	 * On failure it calls the owner's listener with -1 or the host's listener with this channel's
	 * serverId.
	 */
	protected boolean connect() {
		if (thread != null && running) {
			return false;
		}

        String theUrl;

		if (mode == TO_SERVER_SERVICE) {
		    theUrl = targetUrl;
		} else {
		    theUrl = recordUrl;
		}
		
		try {
			clientConnection = (L2CAPConnection) Connector.open(theUrl);
			connected = true;
			readRemoteDevice();
			
			running = true;
			thread = new Thread(this);
			thread.start();
			return true;
		} catch (Exception ex) {
		    connected = false;
		    running = false;
		    
		    if (owner != null) {
    		    if (owner.listener != null) {
    		    	owner.listener.onError(-1);
    		    }
		    } else if (host != null) {
		    	if (host.listener != null) {
		    		host.listener.onError(serverId);
		    	}
		    }
			return false;
		}
	}

	/**
	 * Takes the local device from the owner or the host, whichever is set, and looks up the record
	 * registered for the notifier. It therefore needs open to have created the notifier first.
	 */
	String getServiceUrl() {
	    LocalDevice localDevice = null;
	    if (owner != null) {
	        localDevice = owner.localDevice;
	    } else if (host != null) {
	        localDevice = host.localDevice;
	    }
	    
		ServiceRecord record = localDevice.getRecord(notifier);
		String address = localDevice.getBluetoothAddress();
		String connUrl = record.getConnectionURL(0, false);
	    if (connUrl == null) {
	        // Fall back to building the URL from the record
	        connUrl = buildRecordUrl(record, address);
	    }
		return connUrl;
	}

	protected void reset() {
		connected = false;
		running = false;
		thread = null;
	}
	
	/**
	 * Each outer pass waits for an incoming link in the accepting modes, serves the link until it
	 * fails, times out or is stopped, then closes it. After that the mode decides what happens.
	 * Dialing modes stop after one link, and the hub's dialing mode also removes itself from the
	 * host. The owner service mode reports the disconnect and accepts again unless closing is set.
	 * The hub wiring mode calls connectSlot with the peer's address and accepts again.
	 */
	public void run() {
		while (running) {
            if (mode == SERVER_SERVICE || mode == SERVER_WIRING) {
		        try {
		        	accepting = true;
					acceptedConnection = notifier.acceptAndOpen();
					accepting = false;
	 		        connected = true;
	 		        readAcceptedRemote();
				} catch (IOException ioex) {
	                // An accept failure, including the one stop causes by closing the notifier,
	                // ends the outer loop after this pass. The mode handling below still runs
	                // once.
	                running = false;
			        connected = false;
				}
		    }
			
		    // Accepting modes serve acceptedConnection and dialing modes serve clientConnection.
		    L2CAPConnection connection = 
		        (acceptedConnection != null) ?
		                acceptedConnection : clientConnection;
		    lastReceiveTime = -1; // a new link: no timeout from the one before
		    
			while (connected) {
				boolean canRead = processConnection(connection);

				// The inner loop also exits when stop clears connected from another thread.
				connected = connected && canRead;
			} 
			
			// Kill connection
			if (clientConnection != null) {
				closeClientConnection();  
			} else if (acceptedConnection != null) {
			    closeAcceptedConnection();
			}
			
			if (mode == TO_SERVER_WIRING) {
			    running = false;
			} else if (mode == TO_SERVER_SERVICE) {
		        host.removeSlot(this);
			    running = false;
			} else if (mode == SERVER_SERVICE) {
			    if (owner.listener != null
			            && !closing) {
		            owner.listener.onDisconnected();
			    } 
			    if (closing) {
			        running = false;
			    }
			} else if (mode == SERVER_WIRING) {
			    host.connectSlot(remoteAddress);
			}
		}
		// closeNotifier does nothing when notifier is null.
		closeNotifier();
	}

    private void closeNotifier() {
        if (notifier != null) {
            try {
                notifier.close();
                notifier = null;
            } catch (IOException ioex) {
            }
        }
    }

	/**
	 * Performs one service step and returns false to drop the link. It reads at most one packet if
	 * data is waiting and fails once 20 seconds pass since the last received packet. It then sends
	 * at most one queued message, or a status packet after 5 seconds without sending. The status
	 * value is the owner's slot in owner service mode, and -1, -3 or -2 in the other modes.
	 */
	private boolean processConnection(L2CAPConnection connection) {
		try {
			if (connection.ready()) {
			    Message p = null;
				try {
				    p = receivePacket(connection);
				} catch (Exception ex) {
					return false;
				}
				if (p != null) {
					dispatch(p);
				}
			}
			
			// timeout detection
			if (lastReceiveTime != -1  
			        && (System.currentTimeMillis() - lastReceiveTime > 20000)
			) {
				return false;
			}

			// Dispatch buffer
			if (!outbox.isEmpty()) {
				// The message stays at the head of the outbox until deliver removes it, and
				// deliver runs only after sendPacket returns.
				Message packet = (Message)outbox.firstElement();
				try {
					sendPacket(packet, connection);
	                deliver(packet);
	                lastSendTime = System.currentTimeMillis();
				} catch (Exception ex) {
					return false;
				}
			} else {
	            // Send a status packet
		        try {
			        if (System.currentTimeMillis() - lastSendTime > 5000) {
			            int status;
		                switch (mode) {
                            case SERVER_SERVICE : 
                                status = owner.getSlot();
                                break;
                            case TO_SERVER_SERVICE : 
                                status = -1;
                                break;
                            case SERVER_WIRING : 
                                status = -3;
                                break;
                            default:
                                status = -2;
		                }
                        sendStatus(status, connection);
				        lastSendTime = System.currentTimeMillis();
			        }
		        } catch (Exception ex) {
		            return false;
		        }
			}
			Thread.yield();
			return true;
		} catch (IOException ex) {
			return false;
        } catch (NullPointerException nlex) {
            //connection removed
            return false;
        }
	}
	
    /**
     * Tells the owner or host that the dial succeeded before reading the peer's details. A failed
     * read leaves remoteAddress and remoteName unchanged.
     */
    private void readRemoteDevice() {

	    if (owner != null) {
	        if (mode == TO_SERVER_WIRING) {
	            owner.onConnected();
	        }
	    } else if (host != null) {
	        if (mode == TO_SERVER_SERVICE && host.listener != null) {
	            host.listener.onStateChanged(serverId);
	        }
	    }
            RemoteDevice remote;
            try {
                remote = RemoteDevice.getRemoteDevice(clientConnection);
                remoteAddress = remote.getBluetoothAddress();
                remoteName = remote.getFriendlyName(false);
            } catch (IOException ioex) {
                //we are able to get connection, so we no need to disconnect
                //even if we can't read remote device info
            }
    }
    
    private void readAcceptedRemote() {

        if (owner != null) {
            if (mode == SERVER_SERVICE) {
                owner.notifyConnected();
            }
        } else if (host != null) {
        }

        RemoteDevice remote;
        try {
            remote = RemoteDevice.getRemoteDevice(acceptedConnection);
            remoteAddress = remote.getBluetoothAddress();
            remoteName = remote.getFriendlyName(false);
        } catch (IOException ioex) {
            //we are able to get connection, so we no need to disconnect
            //even if we can't read remote device info
        }
    }
	/**
	 * Hub modes tag each sent message with serverId as its priority before forwarding it. Owner
	 * modes tag it with -1.
	 */
	private void deliver(Message packet) {
		switch (mode) {
			case SERVER_WIRING :
			case TO_SERVER_SERVICE : {
				packet.priority = serverId;
				host.forwardMessage(packet);
				break;
			}
            case TO_SERVER_WIRING :
            case SERVER_SERVICE : {
				packet.priority = -1;
				owner.forwardMessage(packet);
				break;
			}
            default :
                break;
		}
		outbox.removeElement(packet);
		sentCount++;
	}
	
	private void dispatch(Message packet) {
        if (packet.getType() == -2) {
            // Empty status packet
		    return;
		}
		
		// Only non-status packets are counted. Any exception from the handlers is swallowed so it
		// cannot end the link.
		try {
			receivedCount++;
			switch (mode) {
				case SERVER_WIRING : 
                case TO_SERVER_SERVICE : {
					host.handleMessage(packet);
					break;
				}
                case TO_SERVER_WIRING : 
                case SERVER_SERVICE : {
				    owner.handleControl(packet);
				    break;
                }
                default :
                    break;
			}
		} catch (Exception e) {
        }
	}
	
	private void closeClientConnection() {
		if (clientConnection != null) {
			try {
				clientConnection.close();
			} catch (IOException e) {
			}
		}
		clientConnection = null;
	}
	private void closeAcceptedConnection() {
        if (acceptedConnection != null) {
            try {
                acceptedConnection.close();
            } catch (IOException e) {
            }
        }
        acceptedConnection = null;
    }

	// Add to send buffer
	protected void enqueue(Message packet) {
		outbox.addElement(packet);
	}
	
    /**
     * Clears the flags the run loop tests. The notifier is closed only while an accept is
     * blocking. A thread in its inner loop leaves on its next check of connected.
     */
    protected void stop() {
    	running = false;
    	connected = false;
        thread = null;
        if (accepting) {
            closeNotifier();
        }
    }

	private void sendStatus(int state, L2CAPConnection connection) throws IOException {
        Message status = emptyPacket;
        status.source = state;
        sendPacket(status, connection);
    }

	/**
	 * Reads one L2CAP packet into a receive-MTU-sized buffer and trims it to the bytes received.
	 * Returns null when the MTU is not positive.
	 */
	private byte[] receiveChunk(L2CAPConnection connection) throws IOException {
			int chunkSize = connection.getReceiveMTU();
			byte[] chunk = null;
			if (chunkSize > 0) {
				byte buffer[] = new byte[chunkSize];
				int bytes = connection.receive(buffer);
				chunk = new byte[bytes];
				System.arraycopy(buffer, 0, chunk, 0, bytes);
			}
			return chunk;
	}
	
	/**
	 * The first chunk holds one byte, read as 0..255 through & 0xff, giving the chunk count. Each
	 * following chunk is awaited by yielding and then joined with the others. The joined size
	 * assumes every chunk is as long as the first, which matches sendPacket padding each chunk to
	 * the full MTU. For example, a 50-byte stream at MTU 48 arrives as 2 chunks, or 96 bytes.
	 * lastReceiveTime moves only after a whole Message is built.
	 */
	private Message receivePacket(L2CAPConnection connection) throws IOException {
		try {
			// Get number of chunks to accept
			byte[] buffer = receiveChunk(connection);
			int chunkCount = buffer[0] & 0xff;
			Vector chunks = new Vector(chunkCount);
			try {
			    for (int i = 0; i < chunkCount; i++) {
			        while (!connection.ready()) {
			        	Thread.yield();
			        }
			        buffer = receiveChunk(connection);
	    			chunks.addElement(buffer);
		        }
			} catch (Exception ex) {
			    throw ex;
			}
			int offset = 0;
			int chunkLength = ((byte[])chunks.elementAt(0)).length;
			byte[] packetBytes = new byte[chunkLength * chunks.size()];
	        for (int i = 0; i < chunks.size(); i++) {
	        	System.arraycopy(
                        (byte[])chunks.elementAt(i), 0, packetBytes, offset, chunkLength);
	            offset += chunkLength;
            }
			ByteArrayInputStream bais =  new ByteArrayInputStream(packetBytes);
			DataInputStream dis =  new DataInputStream(bais);
			Message p = new Message(dis);
			dis.close();
			bais.close();
			lastReceiveTime = System.currentTimeMillis();
			return p;
		} catch (Exception ioex) {
		    throw ioex;
		}
	}

	/**
	 * Writes source and type as single bytes, then a four-byte payload length and the payload, so
	 * a 10-byte payload gives a 16-byte stream. The stream is cut into transmit-MTU-sized chunks,
	 * and the last one is zero-padded to full size.
	 */
	private void sendPacket(Message packet, L2CAPConnection connection) throws IOException {
		try {
			int chunkSize = connection.getTransmitMTU();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeByte(packet.source);
				dos.writeByte(packet.type);
				
				if (packet.payload != null) {
					dos.writeInt(packet.payload.length);
					dos.write(packet.payload, 0, packet.payload.length);
				} else {
					dos.writeInt(0);
				}
				dos.flush();
				byte[] stream = baos.toByteArray(); 
				dos.close();
				
				Vector chunks = new Vector();
				int offset = 0;
				while (offset < stream.length) {
					int length = chunkSize;
					byte[] chunk = new byte[length];
	                int size = (offset + length) < stream.length ? 
	                        length : (stream.length - offset);
	                System.arraycopy(stream, offset, chunk, 0, size);
	                chunks.addElement(chunk);
					offset += chunkSize;
				}
				// The cast keeps only the low 8 bits, so receivePacket reads the count back
				// correctly only for counts up to 255.
				connection.send(new byte[]{(byte)chunks.size()});
				for (int i = 0; i < chunks.size(); i++) {
					connection.send((byte[])chunks.elementAt(i));
				}
		} catch (Exception e) {
		    throw e;
		}
	}

	public boolean isConnected() {
		return connected;
	}
}
