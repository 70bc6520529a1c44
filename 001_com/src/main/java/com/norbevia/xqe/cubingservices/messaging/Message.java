package com.norbevia.xqe.cubingservices.messaging;

import com.norbevia.xqe.trace.XQEDebugLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

/** 
 * All messages extend this class. 
 * A message is data to be passed between a client and a server. 
 * By encapsulating the data in a Message called a client (normal java client) 
 * and server can exchange it. 
 * Sockets are used to physically transport the messages.
 */
 
public abstract class Message { 
	/*
	 *  represents the different types of messages. This is not the same
	 *  as the java class name of the message. Being a byte there could 
	 *  potentially be 256 different messages.
	 */

	/** 
	 * Indicates an invalid message id, this represents the user input for various commands.
	 */
	public static final byte INVALID_ID = -128; // (leave spot open)

	public static final byte MSG_UNKNOWN    = -11;

	public static final byte MSG_ERROR      = -1;
	public static final byte MSG_SUCCESS    = 0;

	public static final byte MSG_TYPE_REQUEST = 1;
	public static final byte MSG_TYPE_RESPONSE = 2;
	
	// 11-19 client/server comm
	
	/** 
	 * Initial handshake with a server. The server responds with a connect response.
	 */
	public static final byte MSG_CONNECT = 11;
	
	/** 
	 * Server acknowledgment of the above connect request, it has information about the server.
	 */
	public static final byte MSG_CONNECT_ACK = 12;

	/** 
	 * Indicates that a client is disconecting from the server.
	 */
	public static final byte MSG_DISCONNECT = 13;

	// 20-69  broker/client comm
	
	/** 
	 * Message type for a request for a list of cubes currently loaded into the server.
	 */
	public static final byte MSG_GET_CUBES = 21;
	
	/** 
	 * Cube list response, contains information about the cubes currently loaded in the server.
	 */
	public static final byte MSG_CUBES = 22;
	
	/** 
	 * Message represents a request for dimensional information contained within the cube.
	 */
	public static final byte MSG_GET_CUBE_DATA = 25;
	
	/** 
	 * Response to meta data request, held in this message are all of the dimensions for the cube array.
	 */
	public static final byte MSG_CUBE_METADATA = 26;//to internal components
	public static final byte MSG_CUBE_METADATA_CLIENT = 27;//to client
	
	/** 
	 * Cube status request and response. A cube status can be loading or ready. 
	 * If the cube is in the loading state the <code>CubeStatus.Message</code> 
	 * will return the percentage loaded within 
	 * that message, note that the entire cube need not be loaded before a cube is marked available.
	 */
	public static final byte MSG_CUBE_STATUS = 28;

	/** 
	 * Message represents a request for dimensional information contained within the cube.
	 */
	public static final byte MSG_MEMBERSET = 29;//to internal components
	public static final byte MSG_MEMBERSET_CLIENT = 30;//to client
	
	/** 
	 * Messages used in query execution.
	 */
	public static final byte MSG_EXECUTE            = 31;
	public static final byte MSG_RESULTSET          = 32;

	//  dont use unless you know what you are doing
	public static final byte MSG_FETCH_AXES         = 33;
	public static final byte MSG_FETCH_CELLDATA     = 34;
	public static final byte MSG_DRILLTHROUGH_RESULTSET = 35;  
	
	public static final byte MSG_ADMIN_SHUTDOWN_SERVER = 36;
	public static final byte MSG_ADMIN_REFRESH_LOGGER = 37;
	public static final byte MSG_ADMIN_CONSOLE_LOG = 38;
	public static final byte MSG_ADMIN_ROLL_LOG = 39;
	public static final byte MSG_ADMIN_TRACE_CMD = 40;
	
	public static final byte MSG_PING_SERVER = 41;

	public static final byte MSG_FUNCTIONS = 42;
	
	public static final byte MSG_ADMIN_REFRESH_SECURITY = 43;
	
	public static final byte MSG_ADMIN_START_XMLA_PROVIDER = 44;
	public static final byte MSG_ADMIN_STOP_XMLA_PROVIDER = 45;
	public static final byte MSG_XMLA_STATUS = 46;
	
	public static final byte MSG_ADMIN_SHOW = 47;
	public static final byte MSG_ADMIN_CANCEL = 48;

	public static final byte MSG_EXECUTE_NORBEVIA = 49;
	public static final byte MSG_CANCEL_NORBEVIA = 50;	

	public static final byte MSG_ADMIN_STAT_JVM = 51;	
	
	public static final byte MSG_EXECUTE_V5 = 52;
	public static final byte MSG_RESULTSET_V5 = 53;
	
	public static final byte MSG_ADMIN_UPDATE_SERVER_CONFIG = 54;
	
	// XQE XMLA Messages ID, XMLA broker communication
	public static final byte MSG_XMLA_MESSAGE = 55;
	public static final byte MSG_XMLA_RESPONSE_MESSAGE = 56;
		
	// XQE XMLA Messages ID
	public static final byte MSG_READY_4_QUERY = 57;
	
	/** 
	 * Indicates an invalid message type, this represents the user input for various commands.
	 */
	public static final byte INVALID_TYPE = -128; // (leave spot open)

	//------------------------

	private byte msgID = MSG_UNKNOWN;
	/**
	 * Defaults to a response; requests must set the type explicitly.
	 */
	private byte msgType = Message.MSG_TYPE_RESPONSE; // defaults to a response; requests must set it explicitly

	//------------------------
	
	protected static final int EXECUTE_MESSAGE_CHUNK_SIZE = 21000;
	
	DataInputStream dis;
	
	public Message(byte id) {
		msgID = id;
	}
	
	public Message(byte id, byte type) {
		msgID = id;
		msgType = type;
	}
	
	/**
	 * Output buffer reused by putData(), which resets it first so each call produces one message
	 * only.
	 */
	ByteArrayOutputStream data = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(data);
	
    /**
     * Each message gets an int written after its id and type in its serialization.
     * The signature is checked for the correct value at the receiving side.
     */
    public static final int SIGNATURE = 0x0feedbac;
    
	protected static final byte UNKNOWNTYPE				= 0;
	protected static final byte BYTETYPE				= 1;
	protected static final byte SHORTTYPE			    = 2;
	protected static final byte INTTYPE              	= 3;
	protected static final byte LONGTYPE            	= 4;
	protected static final byte BIGDECIMALTYPE      	= 5;
	protected static final byte FLOATTYPE           	= 6;
	protected static final byte DOUBLETYPE          	= 7;
	protected static final byte STRINGTYPE          	= 8;
	protected static final byte DATETYPE            	= 9;
	protected static final byte MISSINGVALUETYPE    	= 10;
	protected static final byte ERRORVALUETYPE      	= 11;
	protected static final byte TIMESTAMPTYPE	  		= 12;
	protected static final byte TIMETYPE	  			= 13;
	protected static final byte XQEERRORTYPE	        = 14;
	
	
	public class ErrValue { 
		public static final String ERROR_VALUE = "#ERR";
		private String mErrorMsg;
		public ErrValue(String info){
			mErrorMsg = info;
		}
		public String getErrorMsg(){
			return mErrorMsg;
		}

		public String toString(){
			return ERROR_VALUE;
		}
	}

	public Message() { 
	}


	/** 
	 * Constructs the message from a byte array stream.
	 * Presumably comming from network.
	 */
	public void getData(byte d[]) throws Exception {
		
		// Wire layout: id byte, type byte, SIGNATURE int, then the subclass payload written by
		// pack().
		dis = new DataInputStream(new ByteArrayInputStream(d));
		msgID = (byte)dis.read();
		msgType = readByte();
		int sig = readInt();
		// A bad signature is only reported; unpacking still proceeds.
		if (sig != SIGNATURE) XQEDebugLog.err.println("Bad message received.");
		unpack();
	}

	/** 
	 * Constructs the message from the supplied data stream.
	 * Presumably comming from network.
	 */
	public boolean comGetData(DataInputStream d, byte id, byte type) {
		
		boolean success = true;
		dis = d;
		msgID = id;
		msgType = type;

		try {
			unpack();
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
	
	/**
	 * Get the byte array representing a message to send to the server side.
	 */
	public byte[] putData() throws Exception {
		// Reset keeps bytes from an earlier putData() call out of this message.
		data.reset();
		
		dos.write(msgID);
		
		dos.write(msgType);
		
		writeInt(SIGNATURE);
		
		pack();
		
		return data.toByteArray();
	}

	public abstract void unpack() throws Exception;
	
	public abstract void pack() throws Exception;
	
	/**
	 * Represents the type of message.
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


	public void setMsgType(byte type) {
		this.msgType = type;		
	}
	
	public void writeBytes(byte b[]) throws Exception {
		// Length-prefixed; readBytes() expects exactly this int length before the content.
		dos.writeInt(b.length);
		dos.write(b);		
	}
	
	/**
	 * Reads in chunks of at most 21000 bytes so a huge declared length does not allocate a huge
	 * buffer before data arrives; a stream ending early throws EOFException.
	 */
	public byte[] readBytes() throws Exception {
		int len = dis.readInt();
		if (len < 0) throw new IOException("Invalid byte array length: " + len);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(len, EXECUTE_MESSAGE_CHUNK_SIZE));
		byte chunk[] = new byte[Math.min(len, EXECUTE_MESSAGE_CHUNK_SIZE)];
		int remaining = len;
		while (remaining > 0) {
			int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) throw new EOFException();
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}
	
	/**
	 * A leading boolean marks null: false means null and no string follows.
	 */
	public String readString() throws Exception {
		boolean isReset = dis.readBoolean();
		if (isReset) return dis.readUTF();
		return null;
	}

	public void writeString(String s) throws Exception {
		dos.writeBoolean(s != null);
		if (s != null) {
			try {
				dos.writeUTF(s);
			} catch (UTFDataFormatException udfe) {
				dos.writeUTF(s.substring(0,
						EXECUTE_MESSAGE_CHUNK_SIZE));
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

	/**
	 * @param b - the byte to write
	 */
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
	
	/**
	 * A count below 1 yields null, so an empty array written by writeStringArray reads back as
	 * null. The array starts at most 21000 long and doubles as elements arrive, capped at the
	 * declared count, e.g. n = 50000 grows 21000 to 42000 to 50000.
	 */
	protected String [] readStringArray() throws Exception {
		int n = readInt();
		if (n < 1) return null;
		String [] sarr = new String[Math.min(n, EXECUTE_MESSAGE_CHUNK_SIZE)];
		for (int i = 0; i < n; i++) {
			if (i == sarr.length) sarr = Arrays.copyOf(sarr, (int)Math.min((long)n, 2L * sarr.length));
			sarr[i] = readString();
		}
		return sarr;
	}
	
	protected void writeStringArray(String [] sarr) throws Exception {
		writeInt(sarr.length);
		for (int i = 0; i < sarr.length; i++) {
			writeString(sarr[i]);
		}
	}
	
	/**
	 * Same growth as readStringArray, but an empty array reads back empty and a negative count
	 * throws.
	 */
	protected int [] readIntArray() throws Exception {
		int n = readInt();
		if (n < 0) throw new IOException("Invalid int array length: " + n);
		int iArr[] = new int[Math.min(n, EXECUTE_MESSAGE_CHUNK_SIZE)];
		for (int i = 0; i < n; i++) {
			if (i == iArr.length) iArr = Arrays.copyOf(iArr, (int)Math.min((long)n, 2L * iArr.length));
			iArr[i] = readInt();
		}
		return iArr;
	}
	
	
	
	protected void writeIntArray(int iArr[]) throws Exception {
		writeInt(iArr.length);
		for (int i = 0; i < iArr.length; i++) {
			writeInt(iArr[i]);
		}
	}
	
	

	/**
	 * Zero is the null marker, so a Date at exactly the epoch reads back as null.
	 */
	protected Date readDate() throws Exception {
		
		Date date = null;		
		long time = readLong();
		if(time != 0 ){
			date = new Date();
			date.setTime(time);
		}
		return date;
	}

	protected void writeDate(Date date) throws Exception {
		if(date != null ){
			writeLong(date.getTime());
		}else{
			writeLong(0);
		}		
	}

	

	
	public String toString(){
		
		return "Message: the class "+this.getClass().getName()+" has not implemented toString()";
		
	}

	
	public boolean readBoolean() throws Exception {
		return dis.readBoolean();
	}

	
	public void writeBoolean(boolean b) throws Exception {
		dos.writeBoolean(b);
		
	}

	
	/**
	 * An unrecognised type byte is read as a string.
	 */
	public Object readObject() throws Exception {
		int type = readByte();
		Object o;
		switch(type){
		case UNKNOWNTYPE: return readBytes();
		case BYTETYPE: o = new Byte(readByte()); return o ;
		case SHORTTYPE: o = new Short(readShort()); return o ;
		case BIGDECIMALTYPE: o = new BigDecimal(readString()); return o ;
		// Floats are sent as doubles and narrowed on read.
		case FLOATTYPE: o = new Float((float)readDouble()); return o ;
		case INTTYPE: o = new Integer(readInt()); return o ;
		case LONGTYPE: o = new Long(readLong()); return o ;
		case DOUBLETYPE: o = new Double(readDouble()); return o ;
		case STRINGTYPE: o = readString(); return o ;
		case ERRORVALUETYPE: o= new ErrValue(readString()); return o;
		case MISSINGVALUETYPE: return null;
		case DATETYPE: return readDate();
		case TIMESTAMPTYPE: return new Timestamp(readLong());
		case TIMETYPE: return new Time(readLong());
		
	     
		}
		// default to string 
		return readString();		
	}

	
	public void writeObject(Object o) throws Exception {
		if(o == null){
			writeByte(MISSINGVALUETYPE);
		}else if(o instanceof Message.ErrValue){
			writeByte(ERRORVALUETYPE);
			writeString(((Message.ErrValue)o).getErrorMsg());
		}else if(o instanceof Byte){
			writeByte(BYTETYPE);
			writeByte((Byte)o);
		}else if(o instanceof Short){
			writeByte(SHORTTYPE);
			writeShort((Short)o);
		}else if(o instanceof BigDecimal){
			writeByte(BIGDECIMALTYPE);
			writeString(o.toString());
		}else if(o instanceof Float){
			writeByte(FLOATTYPE);
			writeDouble(((Float)o).doubleValue());
		}else if(o instanceof Integer){
			writeByte(INTTYPE);
			writeInt((Integer)o);
		}else if(o instanceof Long){
			writeByte(LONGTYPE);
			writeLong((Long)o);
		}else if(o instanceof Double){
			writeByte(DOUBLETYPE);
			writeDouble((Double)o);
		}else if(o instanceof String){
			writeByte(STRINGTYPE);
			writeString((String)o);
		}else if(o instanceof java.sql.Time){
			writeByte(TIMETYPE);
			writeLong(((java.sql.Time)o).getTime());			
		}else if(o instanceof java.sql.Timestamp){
			writeByte(TIMESTAMPTYPE);
			writeLong(((java.sql.Timestamp)o).getTime());
		}else if(o instanceof java.util.Date){
			writeByte(DATETYPE);
			writeDate((java.util.Date)o);
		}else { // unknown type
			// Any other type is sent as a length-prefixed byte array; an object that is not a
			// byte[] throws ClassCastException after the type byte is already written.
			writeByte(UNKNOWNTYPE);
			writeBytes((byte[])o);
		}
		
	}
	
	
	
}
