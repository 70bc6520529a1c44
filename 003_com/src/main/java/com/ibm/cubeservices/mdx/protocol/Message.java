package com.ibm.cubeservices.mdx.protocol;

import com.ibm.cubeservices.mdx.common.ErrValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

/**
 * This is the base class for every message used in the application and has also
 * wrapper functions for communications over the wire.
 *
 * ============  ===========  ================================
 * SIZE (bytes)  DESCRIPTION  NOTE
 * ============  ===========  ================================
 *         1     Message ID
 *         1     Message Type (MSG_TYPE_REQUEST, MSG_TYPE_RESPONSE)
 *         4     SIGNATURE
 *        var    Message Content
 * ============  ===========  ================================
 *
 * Each Message has a unique ID and Type.
 * It is for each message to unpack / pack its content.
 *
 */
public abstract class Message {
  public static final byte INVALID_ID = (byte) 0x80;
  // Message Types
  public static final byte MSG_UNKNOWN = -11;
  // Base Message
  public static final byte MSG_ERROR = -1;
  public static final byte MSG_SUCCESS = 0;

  public static final byte MSG_TYPE_REQUEST = 1;
  public static final byte MSG_TYPE_RESPONSE = 2;

  public static final byte MSG_CONNECT = (byte) 11;
  public static final byte MSG_CONNECT_ACK = (byte) 12;
  public static final byte MSG_DISCONNECT = (byte) 13;

  // Cube Metadata & Status
  public static final byte MSG_GET_CUBES = (byte) 21;
  public static final byte MSG_CUBES = (byte) 22;
  public static final byte MSG_GET_CUBE_DATA = (byte) 25;
  public static final byte MSG_CUBE_METADATA = (byte) 26;
  public static final byte MSG_CUBE_METADATA_CLIENT = (byte) 27;
  public static final byte MSG_CUBE_STATUS = (byte) 28;

  // MemberSet
  public static final byte MSG_MEMBERSET = (byte) 29;
  public static final byte MSG_MEMBERSET_CLIENT = (byte) 30;

  // Query Execution
  public static final byte MSG_EXECUTE = (byte) 31;
  public static final byte MSG_RESULTSET = (byte) 32;
  public static final byte MSG_FETCH_AXES = (byte) 33;
  public static final byte MSG_FETCH_CELLDATA = (byte) 34;
  public static final byte MSG_DRILLTHROUGH_RESULTSET = (byte) 35;

  // Administration Tasks
  public static final byte MSG_ADMIN_SHUTDOWN_SERVER = (byte) 36;
  public static final byte MSG_ADMIN_REFRESH_LOGGER = (byte) 37;
  public static final byte MSG_ADMIN_CONSOLE_LOG = (byte) 38;
  public static final byte MSG_ADMIN_ROLL_LOG = (byte) 39;
  public static final byte MSG_ADMIN_TRACE_CMD = (byte) 40;
  public static final byte MSG_PING_SERVER = (byte) 41;
  public static final byte MSG_FUNCTIONS = (byte) 42;
  public static final byte MSG_ADMIN_REFRESH_SECURITY = (byte) 43;
  public static final byte MSG_ADMIN_START_XMLA_PROVIDER = (byte) 44;
  public static final byte MSG_ADMIN_STOP_XMLA_PROVIDER = (byte) 45;
  public static final byte MSG_XMLA_STATUS = (byte) 46;
  public static final byte MSG_ADMIN_SHOW = (byte) 47;
  public static final byte MSG_ADMIN_CANCEL = (byte) 48;
  public static final byte MSG_EXECUTE_NORBEVIA = (byte) 49;
  public static final byte MSG_CANCEL_NORBEVIA = (byte) 50;
  public static final byte MSG_ADMIN_STAT_JVM = (byte) 51;
  public static final byte MSG_EXECUTE_V5 = (byte) 52;
  public static final byte MSG_RESULTSET_V5 = (byte) 53;
  public static final byte MSG_ADMIN_UPDATE_SERVER_CONFIG = (byte) 54;
  public static final byte MSG_XMLA_MESSAGE = (byte) 55;
  public static final byte MSG_XMLA_RESPONSE_MESSAGE = (byte) 56;
  public static final byte MSG_READY_4_QUERY = (byte) 57;
  public static final byte INVALID_TYPE = (byte) 0x80;
  
  
  private byte msgID = MSG_UNKNOWN;
  private byte msgType = MSG_TYPE_RESPONSE; //DEFAULT

  DataInputStream dis;

  public Message(byte msgID) {
    this.msgID = msgID;
  }

  public Message(byte msgID, byte msgType) {
    this.msgID = msgID;
    this.msgType = msgType;
  }

  /**
   * One buffer per message; putData resets it, so calling it again rebuilds the bytes instead of
   * appending to them.
   */
  ByteArrayOutputStream data = new ByteArrayOutputStream();

  DataOutputStream dos = new DataOutputStream(data);

  public static final int SIGNATURE = 0xFEEDBAC;

  private static final int READ_CHUNK = 8192;

  public Message() {
  } // only called by protocol to trigger this functions

  /**
   * This method unpackes the data to a Message object. It is used by the
   * generic protocol to decode messages from the network.
   *
   * @param data
   *          is the unpacked data in a byte array (e.g. from the network)
   */
  public void getData(byte[] data) throws Exception {
    dis = new DataInputStream(new ByteArrayInputStream(data));
    // The ID is read with read(), which returns -1 at end of stream; the cast turns that into a
    // byte.
    msgID = (byte) dis.read();
    msgType = readByte();
    // A signature mismatch is only logged; unpacking still proceeds.
    if (readInt() != SIGNATURE) {
      System.err.println("Bad message received.");
    }
    unpack();
  }

  /**
   * Unpacks from a stream whose ID and type were already read by the caller. Any failure is
   * reported as false and the exception is discarded.
   */
  public boolean comGetData(DataInputStream p_dis,byte p_msgID,byte p_msgType) {
    boolean success;
    success = true;
    dis = p_dis;
    msgID = p_msgID;
    msgType = p_msgType;    
    try {
      unpack();
    }
    catch (Exception e)
    {
      success = false;
    }
    
    return success;
  }
  
  /**
   * This method packs the message itself in a byte array used by the protocol
   *
   * @return a byte[] with the data
   */
  public byte[] putData() throws Exception {
    // The write order here is the header layout in the class comment: ID, type, signature, then
    // the content.
    data.reset();
    dos.write(msgID);
    dos.write(msgType);
    writeInt(SIGNATURE);
    pack();
    return data.toByteArray();
  }

  abstract void unpack() throws Exception;

  abstract void pack() throws Exception;

  /**
   * @return the message ID from this message
   */
  public int getMessageID() {
    return msgID;
  }

  public byte getMsgID() {
    return msgID;
  }

  public byte getMsgType() {
    return msgType;
  }
  
  public void setMsgType(byte msgType) {
    this.msgType = msgType;
  }

  public void writeBytes(byte[] b) throws Exception {
    dos.writeInt(b.length);
    dos.write(b);
  }

  /**
   * The wire length is trusted only in steps: at most 8192 bytes are buffered per read, so a large
   * length fails at end of stream instead of allocating the full size up front.
   */
  public byte[] readBytes() throws Exception {
    int len = dis.readInt();
    if (len < 0) {
      throw new IOException("Invalid byte array length: " + len);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, READ_CHUNK));
    byte[] chunk = new byte[Math.min(len, READ_CHUNK)];
    int remaining = len;
    while (remaining > 0) {
      int n = Math.min(remaining, chunk.length);
      dis.readFully(chunk, 0, n);
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Strings are a presence boolean followed by modified UTF-8, so null survives the round trip.
   */
  public String readString() throws Exception {
    if (dis.readBoolean()) {
      return dis.readUTF();
    }
    return null;
  }

  public void writeString(String s) throws Exception {
    dos.writeBoolean(s != null);
    if (s != null) {
      try {
        dos.writeUTF(s);
      } catch (UTFDataFormatException udfe) {
        dos.writeUTF(s.substring(0, 21000));
      }
    }
  }

  public void writeInt(int i) throws Exception {
    dos.writeInt(i);
  }

  public int readInt() throws Exception {
    return dis.readInt();
  }

  public void writeDouble(double d) throws Exception {
    dos.writeDouble(d);
  }

  public double readDouble() throws Exception {
    return dis.readDouble();
  }

  public void writeByte(byte b) throws Exception {
    dos.writeByte(b);
  }

  public byte readByte() throws Exception {
    return dis.readByte();
  }

  public void writeShort(short s) throws Exception {
    dos.writeShort(s);
  }

  public short readShort() throws Exception {
    return dis.readShort();
  }

  public void writeLong(long l) throws Exception {
    dos.writeLong(l);
  }

  protected long readLong() throws Exception {
    return dis.readLong();
  }

  /////////////////////////////////////////////////////////////////////////
  ///////////////////// RE-USABLE VERSION OF CODE /////////////////////////
  /////////////////////////////////////////////////////////////////////////
  /**
   * ReadStringArray
   * @return the strings read, or null if the count is below 1
   * @throws Exception
   */
  protected String[] readStringArray() throws Exception {
    // A count of 0 or below reads as null, not an empty array, so an empty array that is written
    // comes back as null.
    int n = readInt();
    if (n < 1) {
      return null;
    }
    // Same capped, doubling growth as readBytes, bounded by the declared count.
    String[] sarr = new String[Math.min(n, READ_CHUNK)];
    for (int i = 0; i < n; i++) {
      if (i == sarr.length) {
        sarr = Arrays.copyOf(sarr, (int) Math.min((long) n, 2L * sarr.length));
      }
      sarr[i] = readString();
    }
    return sarr;
  }

  /**
   * WriteStringArray
   * @throws Exception
   */
  protected void writeStringArray(String[] sarr) throws Exception {
    writeInt(sarr.length);
    for (int i = 0; i < sarr.length; i++) {
      writeString(sarr[i]);
    }
  }

  /**
   * ReadIntArray
   * @return the ints read
   * @throws Exception
   */
  protected int[] readIntArray() throws Exception {
    int n = readInt();
    if (n < 0) {
      throw new IOException("Invalid array length: " + n);
    }
    int[] iArr = new int[Math.min(n, READ_CHUNK)];
    for (int i = 0; i < n; i++) {
      if (i == iArr.length) {
        iArr = Arrays.copyOf(iArr, (int) Math.min((long) n, 2L * iArr.length));
      }
      iArr[i] = readInt();
    }
    return iArr;
  }

  /**
   * WriteIntArray
   * @throws Exception
   */
  protected void writeIntArray(int[] iArr) throws Exception {
    writeInt(iArr.length);
    for (int i = 0; i < iArr.length; i++) {
      writeInt(iArr[i]);
    }
  }

  /**
   * Reads a Date Object from the stream
   *
   * @see #writeDate(Date)
   * @throws Exception
   */
  protected Date readDate() throws Exception {
    // Time 0 stands for null, so a Date at exactly the epoch also reads back as null.
    Date date = null;
    long time = readLong();
    if (time == 0) {
      return null;
    }
    date = new Date();
    date.setTime(time);
    return date;
  }

  /**
   * Writes a Date object to the stream
   *
   * @see #readDate()
   * @param date
   * @throws Exception
   */
  protected void writeDate(Date date) throws Exception {
  	if (date==null)
  		writeLong(0L);
  	else
  		writeLong(date.getTime());
  }

  //--------------------------------------------------------------------------------------------------------------------------
  // Implement a simple String serialization
  // for debug purposes
  //------------------
  public String toString() {
    return "Message: the class " + getClass().getName() + " has not implemented toString()";
  }

  public boolean readBoolean() throws Exception {
    return dis.readBoolean();
  }

  public void writeBoolean(boolean val) throws Exception {
    dos.writeBoolean(val);
  }

  ///////////////////////////////////////////////////////////////////////////
  //---- Here we define the data type that need to be send
  //---- over the network for wire-data. Since each value
  //---- (e.g. a cell value) is a single object we define handling in this way:
  //---- a type byte followed by the value.
  //-----
  protected static final byte UNKNOWNTYPE = 0; //-->In this case the object is sent as a byte array
  /**
   * Each object on the wire is one of these type tags followed by its value; the tag values are
   * part of the protocol.
   */
  protected static final byte BYTETYPE = 1;
  protected static final byte SHORTTYPE = 2;
  protected static final byte INTTYPE = 3;
  protected static final byte LONGTYPE = 4;
  protected static final byte BIGDECIMALTYPE = 5;
  protected static final byte FLOATTYPE = 6;
  protected static final byte DOUBLETYPE = 7;
  protected static final byte STRINGTYPE = 8;
  protected static final byte DATETYPE = 9;
  protected static final byte MISSINGVALUETYPE = 10;
  protected static final byte ERRORVALUETYPE = 11;
  protected static final byte TIMESTAMPTYPE = 12;
  protected static final byte TIMETYPE = 13;
  protected static final byte XQEERRORTYPE = 14;
  
  public Object readObject() throws Exception {
    byte type = readByte();

    switch (type) {
    case UNKNOWNTYPE:
      return readBytes();
    case BYTETYPE:
      return new Byte(readByte());
    case SHORTTYPE:
      return new Short(readShort());
    case INTTYPE:
      return new Integer(readInt());
    case LONGTYPE:
      return new Long(readLong());
    case BIGDECIMALTYPE:
      return new BigDecimal(readString());
    case FLOATTYPE:
    	// Floats travel as doubles (see writeObject) and are narrowed back here.
    	return new Float(readDouble());
    case DOUBLETYPE:
      return new Double(readDouble());
    case STRINGTYPE:
      return readString();
    case DATETYPE:
      return readDate();
    case MISSINGVALUETYPE:
      return null;
    case ERRORVALUETYPE:
      return new ErrValue(readString());
    case TIMESTAMPTYPE:
      return new java.sql.Timestamp(readLong());
    case TIMETYPE:
      return new java.sql.Time(readLong());
    // An unrecognised tag is read as a string, which keeps the stream aligned only if the sender
    // really wrote a string.
    default: {
      return readString(); //this is for safety
    }
    }
  }

  public void writeObject(Object obj) throws Exception {

    if (obj == null) {
      writeByte(MISSINGVALUETYPE);
      return;
    }
    if (obj instanceof ErrValue) {
      writeByte(ERRORVALUETYPE);
      writeString(((ErrValue) obj).getErrorMsg());
    }
    else if (obj instanceof Byte) {
      writeByte(BYTETYPE);
      writeByte(((Byte) obj).byteValue());
    }
    else if (obj instanceof Short) {
      writeByte(SHORTTYPE);
      writeShort(((Short) obj).shortValue());
    }
    else if (obj instanceof BigDecimal) {
      writeByte(BIGDECIMALTYPE);
      writeString(obj.toString());
    } 
    else if (obj instanceof Float) {
    	writeByte(FLOATTYPE);
    	writeDouble((double)((Float) obj).floatValue());
    }    
    else if (obj instanceof Integer) {
      writeByte(INTTYPE);
      writeInt(((Integer) obj).intValue());
    }
    else if (obj instanceof Long) {
      writeByte(LONGTYPE);
      writeLong(((Long) obj).longValue());
    }
    else if (obj instanceof Double) {
      writeByte(DOUBLETYPE);
      writeDouble(((Double) obj).doubleValue());
    }
    else if (obj instanceof String) {
      writeByte(STRINGTYPE);
      writeString((String) obj);
    }
    else if (obj instanceof Time) {
      writeByte(TIMETYPE);
      writeLong(((Time) obj).getTime());
    }
    else if (obj instanceof Timestamp) {
      writeByte(TIMESTAMPTYPE);
      writeLong(((Timestamp) obj).getTime());
    }
    else if (obj instanceof Date) {
      writeByte(DATETYPE);
      writeDate((Date) obj);
    }
    else {
      writeByte(UNKNOWNTYPE); //--> The object will be send unknown
      writeBytes((byte[]) obj); //--> the object is expected to be a byte array
    }
  }
}
