import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Used to send/receive information between a client and a server. Messages consist of an array of bytes
 * (payload) and a message type. A message also gets a source id (an integer) to know who sent the message.
 */
public class Message {

    // message type
    protected int type;

    // source id (that's where the message came from)
    protected int source = -2;

    // priority of message
    protected int priority = -2;

    // data array of message.
    protected final byte[] payload;

    /**
     * set message type and data, but no source.
     *
     * @param payload
     *          array of data belonging to the message.
     * @param msgType
     *          the type of the message.
     */
    public Message(byte[] payload, int msgType) {
        // -2 marks "no source".
        this(payload, msgType, -2);
    }

    /**
     * constructor gets message type and data. Also sets the source of this message.
     *
     * @param payload
     *          array of data belonging to the message.
     * @param msgType
     *          the type of the message.
     * @param sourceId
     *          the source id of this message.
     */
    public Message(byte[] payload, int msgType, int sourceId) {

        this.payload = payload;
        this.source = sourceId;
        this.type = msgType;
    }

    // no payload
    public Message(int msgType) {

        // A type-only message still carries one zero byte, so its payload is never null.
        this(new byte[] { 0 }, msgType);
    }

    /**
     * constructor gets message type and data and creates message.
     *
     * @param bytes
     *          bytes incoming from the socket and expected to contain all information of the message
     *          (source id,type,data length,data)
     */
    protected Message(DataInputStream bytes) throws IOException {

        // extract source id
        source = bytes.readByte();

        // extract message type
        type = bytes.readByte();

        // get amount of data
        int len = bytes.readInt();

        // A length of zero or less leaves payload null, so getPayload can return null for received
        // messages.
        if (len > 0) { // therefore there has to be data

            // get data
            payload = readPayload(bytes, len);

        } else {
            payload = null;
        }
    }

    /**
     * reads exactly len bytes, growing the buffer only as data actually arrives.
     */
    private static byte[] readPayload(DataInputStream in, int len) throws IOException {

        // The buffer is capped at 1024 bytes, so a large declared length allocates only as data
        // arrives. Example: 5000 bytes are read in chunks of at most 1024.
        int chunk = Math.min(len, 1024);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(remaining, buf.length));
            // If the stream ends before len bytes, an EOFException is thrown.
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * override the toString method, so we can easily print out the data.
     */
    public String toString() {

        // Uses the platform default encoding.
        String pay = (payload != null ? new String(payload) : "[EMPTY]");

        return pay + " \n(from " + source + ")";
    }

    /**
     * get message type.
     *
     * @return the type of the message.
     */
    public int getType() {

        return type;
    }

    /**
     * extract the data belonging to the message.
     *
     * @return array of data that belongs to this message.
     */
    public byte[] getPayload() {

        return payload;
    }

    /**
     * returns source id, where this message came from.
     *
     * @return source id.
     */
    public int getSource() {

        return source;
    }

} // class Message
