/*
 * Moves messages over one TCP socket. Each frame is a 4-byte length followed by the bytes from
 * Message.putData, whose first byte is the message ID. recv reads a frame, picks the message class
 * from that ID, and lets Message.getData parse the header and body. recv and recvConnectAck are
 * synchronized, while send is not. preConnect applies the driver's connect timeout to reads, and
 * postConnect removes it.
 */
package com.ibm.cubeservices.mdx.protocol;

import com.ibm.cubeservices.mdx.api.CubeServerClient;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class NetProtocol extends Protocol {
  private static final int READ_CHUNK = 8192;
  private Socket soc;
  private DataInputStream dis;
  private DataOutputStream dos;
  private BufferedOutputStream bos;
  private CubeServerClient connection;

  /**
   * Only the input stream is opened here, because send builds its writer on each call. The
   * connection is kept so that cube-metadata, result-set and member-set replies can be built with
   * it.
   */
  public NetProtocol(String server, int port, CubeServerClient con) throws Exception {
    connection = con;
    soc = new Socket(server, port);
    soc.setTcpNoDelay(true);
    dis = new DataInputStream(soc.getInputStream());
  }

  public NetProtocol(Socket soc) throws Exception {
    this.soc = soc;
    soc.setTcpNoDelay(true);
    dis = new DataInputStream(soc.getInputStream());
    dos = new DataOutputStream(soc.getOutputStream());
  }

  /**
   * The length prefix goes into its own buffer, and both parts pass through a buffer sized to hold
   * them together, so a single flush sends the whole frame. For example, a 50-byte message gets a
   * 4-byte prefix and a 54-byte buffer.
   */
  public void send(Message msg) throws Exception {
    byte[] data = msg.putData();
    ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
    dos = new DataOutputStream(dataOut);
    dos.writeInt(data.length);
    byte[] data2 = dataOut.toByteArray();
    bos = new BufferedOutputStream(soc.getOutputStream(), data2.length + data.length);
    bos.write(data2);
    bos.write(data);
    bos.flush();
  }

  /**
   * The handshake reply is preceded by a bare 4-byte signature outside the length frame; a
   * mismatch returns an error message with code -100 and reads nothing more.
   */
  public synchronized Message recvConnectAck() throws Exception {
    // the first 4 byte is the signature
    if (dis.readInt() != Message.SIGNATURE) {
      // message cannot used!
      System.err.println("Protocol: Unknown message received from RemoteServer: ");
      return new ErrorMessage(-100, "Invalid Message");
    }
    return recv();
  }

  public synchronized Message recv() throws Exception {
    byte[] tmpData;
    int len = dis.readInt();
    if (len < 0) {
      throw new IOException("Invalid message length: " + len);
    }
    // The buffer starts at no more than 8192 bytes and grows only as data arrives, so a large
    // declared length does not allocate it up front. readFully blocks until each chunk is
    // complete, or throws at end of stream.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(len, READ_CHUNK));
    byte[] chunk = new byte[Math.min(len, READ_CHUNK)];
    int l;
    while (len > 0) {
      l = Math.min(len, chunk.length);
      dis.readFully(chunk, 0, l);
      buffer.write(chunk, 0, l);
      len -= l;
    }
    tmpData = buffer.toByteArray();
    Message msg = null;
    // Each known ID gets an empty instance that getData then fills; an unknown ID returns an error
    // message with code -100 after the frame has been consumed.
    switch (tmpData[0]) {
    case Message.MSG_ERROR:
      msg = new ErrorMessage();
      break;
    case Message.MSG_SUCCESS:
      msg = new SuccessMessage();
      break;
    case Message.MSG_CONNECT:
      msg = new ConnectMessage();
      break;
    case Message.MSG_CONNECT_ACK:
      msg = new ConnectAckMessage();
      break;
    case Message.MSG_DISCONNECT:
      msg = new DisconnectMessage();
      break;
    case Message.MSG_GET_CUBES:
      msg = new GetCubesMessage();
      break;
    case Message.MSG_CUBES:
      msg = new CubesMessage();
      break;
    case Message.MSG_CUBE_STATUS:
      msg = new CubeStatusMessage();
      break;
    case Message.MSG_CUBE_METADATA:
      msg = new CubeMetaDataMessage();
      break;
    case Message.MSG_CUBE_METADATA_CLIENT:
      msg = new CubeMetaDataMessageClient(connection);
      break;
    case Message.MSG_EXECUTE:
      msg = new ExecuteMessage();
      break;
    case Message.MSG_RESULTSET:
      msg = new ResultSetMessageClient(connection);
      break;
    case Message.MSG_MEMBERSET_CLIENT:
      msg = new MemberSetMessageClient(connection);
      break;
    case Message.MSG_MEMBERSET:
      msg = new MemberSetMessage();
      break;
    case Message.MSG_ADMIN_SHUTDOWN_SERVER:
      msg = new ShutdownServerMessage();
      break;
    case Message.MSG_ADMIN_REFRESH_LOGGER:
      msg = new RefreshServerLogger();
      break;
    case Message.MSG_ADMIN_REFRESH_SECURITY:
      msg = new RefreshServerSecurity();
      break;
    case Message.MSG_ADMIN_CONSOLE_LOG:
      msg = new ChangeServerConsLog(0);
      break;
    case Message.MSG_ADMIN_UPDATE_SERVER_CONFIG:
      msg = new UpdateServerConfigMessage();
      break;
    case Message.MSG_ADMIN_ROLL_LOG:
      msg = new RollLogFileCmd(0);
      break;
    case Message.MSG_ADMIN_TRACE_CMD:
      msg = new SetServerTrace("");
      break;
    case Message.MSG_FUNCTIONS:
      msg = new FunctionsMessage();
      break;
    case Message.MSG_ADMIN_SHOW:
      msg = new ShowSessions();
      break;
    case Message.MSG_ADMIN_CANCEL:
      msg = new CancelSessions();
      break;
    case Message.MSG_ADMIN_START_XMLA_PROVIDER:
      msg = new XMLAStartMessage();
      break;
    case Message.MSG_ADMIN_STOP_XMLA_PROVIDER:
      msg = new XMLAStopMessage();
      break;
    case Message.MSG_XMLA_STATUS:
      msg = new XMLAStatusMessage();
      break;
    default:
      System.err.println("Protocol: Unknown message received from RemoteServer: " + tmpData[0]);
      return new ErrorMessage(-100, "Invalid Message");
    }
    msg.getData(tmpData);
    return msg;
  }

  /**
   * The fields are cleared in finally, so they are dropped even when closing the socket throws.
   */
  public void close() throws Exception {
    try {
      soc.close();
    } finally {
      soc = null;
      dis = null;
      dos = null;
      bos = null;
      connection = null;
      System.gc();
    }
  }

  /** Skips whatever is currently available in the InputStream */
  protected void flushInput() throws Exception {
    // Only bytes that can be read without blocking are skipped; data still in transit stays.
    dis.skip(dis.available());
  }

  protected void preConnect() throws Exception {
    soc.setSoTimeout(connection.getDriver().getConnectTimeout());
  }

  protected void postConnect() throws Exception {
    soc.setSoTimeout(0);
  }
}
