package com.ibm.cubeservices.mdx.protocol;

import com.ibm.cubeservices.mdx.api.CubeServerClient;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * The NetProtocolClient class handles client communication over a TCP network
 * connection. The class encapsulates all direct interaction with sockets and
 * hides the details of protocol headers and complex protocol sequences like
 * sending a Connect.
 */
public class NetProtocolClient extends Protocol {

    /** underlying Socket for network communication */
    private Socket soc;

    /** DataInputStream for reading data from the socket */
    private DataInputStream dis;

    /** DataOutputStrem for writing data into the socket */
    private DataOutputStream dos;

    /** BufferedOutputStream for caching data before it is sent over the wire */
    private BufferedOutputStream bos;

    /** The CubeServerClient instance to read QueryProcessorFactory information from */
    /** This is passed into some message objects on instantiation */
    private CubeServerClient connection;

    /** Number of times to retry a connection attempt when it fails for any reason */
    private static final int CONN_NUM_RETRIES = 5;

    /** Number of bytes read from the socket at a time while receiving a message */
    private static final int RECV_CHUNK_SIZE = 65536;

    /**
     * Opens the connection to server:port with up to CONN_NUM_RETRIES + 1 attempts (six in all).
     * After each refused attempt it waits one second. Other exceptions are not retried. Only the
     * input stream is set up here; the output side is built per message in send.
     */
    public NetProtocolClient(String server, int port, CubeServerClient con) throws Exception {

        connection = con;

        // connect to the server, retrying on refused connections
        for (int i = 0; i <= CONN_NUM_RETRIES; i++) {
            try {
                soc = new Socket(server, port);
                soc.setTcpNoDelay(true);

                dis = new DataInputStream(soc.getInputStream());

                break;
            } catch (ConnectException e) {
                // On the last attempt the ConnectException goes to the caller instead of another
                // wait.
                if (i == CONN_NUM_RETRIES) 
                    throw e;
                System.gc();
                Thread.sleep(1000);
            }
        }

    }

    /**
     * Wraps a socket that is already connected and sets up both streams at once.
     */
    public NetProtocolClient(Socket soc) throws Exception {
        this.soc = soc;
        soc.setTcpNoDelay(true);
        dis = new DataInputStream(soc.getInputStream());
        dos = new DataOutputStream(soc.getOutputStream());
    }

    /** sends a message using the binary protocol.
     * @param msg the message to send to the server
     * @exception Exception
     * @see Message
     */
    public void send(Message msg) throws Exception {

        byte[] data = msg.putData();  // serialize the message

        // we need to know the size of the data we send 
        // therefore we write an int to a ByteArray
        // so we create a Stream and writeInt to it.
        ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
        // The frame is a 4-byte big-endian length followed by the payload. For a 100-byte payload
        // lenStream holds 4 bytes and the buffer below is 104 bytes.
        dos = new DataOutputStream(dataOut);
        dos.writeInt(data.length);
        byte[] lenStream = dataOut.toByteArray();

        // the buffer is sized to hold the header and the whole message,
        // so everything is sent in one block.
        bos = new BufferedOutputStream(soc.getOutputStream(), lenStream.length + data.length);

        // write the int header
        bos.write(lenStream);

        // now write the real data, send it over the wire
        bos.write(data);

        // needs to be flushed - otherwise the contents never get emitted !
        bos.flush();

    }

    /** receives a message from the binary protocol.
     * The problem here might be that we do a blocking read ...
     * (not so nice for aborting a Cancel).
     * @return the message read from the protocol
     * @exception Exception
     */
    public synchronized Message recvConnectAck() throws Exception {

        // Up to six reads are tried. Only socket timeouts are retried, each after a one-second
        // wait, and the sixth timeout is rethrown.
        for (int i = 0; i <= CONN_NUM_RETRIES; i++) {
            try {
                int header = dis.readInt();

                // ERROR handling : if we do no see the right header escape this
                if (header != 267312044)
                    break;
                // After the expected header, the rest is an ordinary length-prefixed message read
                // by recv.
                return recv();

            } catch (SocketTimeoutException ste) {
                if (i == CONN_NUM_RETRIES) 
                    throw ste;
                System.gc();
                Thread.sleep(1000);
            }
        }

        // we return this on error
        System.err.println("Protocol: Unknown message received from RemoteServer: ");
        return new ErrorMessage (-100, "Invalid Message");
    }

    /**
     * Reads one length-prefixed message and builds the message class named by its first payload
     * byte. A non-positive length or an unknown type byte returns ErrorMessage(-100, "Invalid
     * Message") instead of throwing.
     */
    public synchronized Message recv() throws Exception {

        // this expects 4 Byte being the message length as an int.
        int len = dis.readInt();
        if (len <= 0) {
            System.err.println("Protocol: Invalid message length received from RemoteServer: " + len);
            return new ErrorMessage (-100, "Invalid Message");
        }
        // the buffer grows with the data actually received
        ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(len, RECV_CHUNK_SIZE));
        // Reads go in pieces of at most 64 KiB, so a 200000-byte message takes at least four
        // reads, the last of 3392 bytes. read may return fewer bytes than asked, so len counts
        // down by what actually arrived.
        byte[] chunk = new byte[Math.min(len, RECV_CHUNK_SIZE)];
        int l;

        // If our timeout is up, the operation fails. The timeout is set through a call to
        // setSoTimeout() on the socket.
        // This code retries on timeouts until CONN_NUM_RETRIES timeouts have occurred.
        int numRetries = 0;
        
        // read the whole block !
        while (len > 0) {
            // numRetries counts timeouts over the whole message and is not reset after progress,
            // so the fifth timeout is rethrown.
            try {
            l = dis.read(chunk, 0, Math.min(len, chunk.length));
            // A stream that ends before the full length has arrived is an error, not a short
            // message.
            if (l < 0)
                throw new EOFException();
            received.write(chunk, 0, l);
            len -= l;
            } catch (SocketTimeoutException ste) {
                // Make sure we have not retried up to the limit set forth by CONN_NUM_RETRIES
                // If we have not, sleep for a second before attempting
                // to continue the operation.
                if (++numRetries == CONN_NUM_RETRIES) 
                    throw ste;
                System.gc();
                Thread.sleep(1000);
            }
        }
        byte[] tmpData = received.toByteArray();
        // we have the message - now lets understand it:
        Message msg= null;
        // since we do not know what is arriving we need to know the type here:
        switch (tmpData[0]) {
        case Message.MSG_CONNECT:
            msg= new ConnectMessage();
            break;
        case Message.MSG_CONNECT_ACK:
            msg= new ConnectAckMessage();
            break;
        case Message.MSG_DISCONNECT:
            msg= new DisconnectMessage();
            break;
        case Message.MSG_GET_CUBES:
            msg= new GetCubesMessage();
            break;
        case Message.MSG_CUBES:
            msg= new CubesMessage();
            break;
        case Message.MSG_CUBE_METADATA_CLIENT:
            // The client-side metadata, member set and result set messages are given the
            // connection they belong to.
            msg= new CubeMetaDataMessageClient(connection);
            break;
        case Message.MSG_CUBE_STATUS:
            msg= new CubeStatusMessage();
            break;
        case Message.MSG_MEMBERSET_CLIENT:
            msg= new MemberSetMessageClient(connection);
            break;
        case Message.MSG_FUNCTIONS:
            msg= new FunctionsMessage();
            break;
        case Message.MSG_EXECUTE:
            msg= new ExecuteMessage();
            break;
        case Message.MSG_RESULTSET:
            msg= new ResultSetMessageClient(connection);
            break;
        case Message.MSG_ERROR:
            msg= new ErrorMessage();
            break;
        case Message.MSG_SUCCESS:
            msg= new SuccessMessage();
            break;
        default:
            System.err.println("Protocol: Unknown message received from RemoteServer: " + tmpData[0]);
            return new ErrorMessage (-100, "Invalid Message");
        }
        // .. getting the message:
        msg.getData(tmpData);

        return msg;

    }

    /** close the underlying protocol
      * @exception Exception
      */
    public void close() throws Exception {
	    
	// The fields are cleared even if closing the socket throws, so this instance cannot be used
	// again afterwards.
	try {
	    soc.close();
	} finally {
	    // release resources
	    soc = null;
	    dis = null;
	    dos = null;
	    bos = null;
	    connection = null;
	} // finally

    }

    /** flushInput() on client-side is used to discard any outstanding input */
    protected void flushInput() throws Exception {
        // Only bytes already buffered are discarded; data still in transit is read by the next
        // receive.
        dis.skip(dis.available());
    }

    /** preConnect() on client-side is used to set connection timeout properties */
    protected void preConnect() throws SocketException {
        // The connect timeout comes from the driver of the client connection and applies to every
        // blocking read until postConnect.
        soc.setSoTimeout(connection.getDriver().getConnectTimeout());
    }

    /** postConnect() on client-side is used to reset unlimited connection timeout */
    protected void postConnect() throws SocketException {
        // A timeout of zero makes reads wait indefinitely.
        soc.setSoTimeout(0);
    }

}
