/*
 * Moves request and reply messages between a session's socket channel and message objects, using
 * one ByteBuffer, handed in at construction, as the staging area for every read and write. Two
 * wire formats are handled. The binary format puts a big-endian int length (and, for a connect
 * acknowledgement, a signature int) in front of the serialized bytes. The HTTP format has its
 * headers parsed by XMLAMessage, and its body arrives by declared entity length or as chunks.
 * unwrapMsg and unwrapXMLAMsg read from the channel into buf and copy the bytes out into arrays
 * for the message to parse; wrapMsg and wrapXMLAMsg serialize a message and write it. The status,
 * session and data fields are overwritten at the start of each of these four calls and buf is
 * reused between them, so an instance serves one read or write at a time, and outcomes come back
 * as ComInfo status codes rather than exceptions.
 */
package com.ibm.cubeservices.mdx.comms;

import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.protocol.CancelSessions;
import com.ibm.cubeservices.mdx.protocol.ChangeServerConsLog;
import com.ibm.cubeservices.mdx.protocol.ConnectAckMessage;
import com.ibm.cubeservices.mdx.protocol.ConnectMessage;
import com.ibm.cubeservices.mdx.protocol.CubeMetaDataMessage;
import com.ibm.cubeservices.mdx.protocol.CubeStatusMessage;
import com.ibm.cubeservices.mdx.protocol.DisconnectMessage;
import com.ibm.cubeservices.mdx.protocol.ExecuteMessage;
import com.ibm.cubeservices.mdx.protocol.FunctionsMessage;
import com.ibm.cubeservices.mdx.protocol.GetCubesMessage;
import com.ibm.cubeservices.mdx.protocol.MemberSetMessage;
import com.ibm.cubeservices.mdx.protocol.Message;
import com.ibm.cubeservices.mdx.protocol.PingServerMessage;
import com.ibm.cubeservices.mdx.protocol.Ready4queryMessage;
import com.ibm.cubeservices.mdx.protocol.RefreshServerLogger;
import com.ibm.cubeservices.mdx.protocol.RefreshServerSecurity;
import com.ibm.cubeservices.mdx.protocol.RollLogFileCmd;
import com.ibm.cubeservices.mdx.protocol.SetServerTrace;
import com.ibm.cubeservices.mdx.protocol.ShowSessions;
import com.ibm.cubeservices.mdx.protocol.ShutdownServerMessage;
import com.ibm.cubeservices.mdx.protocol.StatJVMMessage;
import com.ibm.cubeservices.mdx.protocol.UpdateServerConfigMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAResponseMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAStartMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAStatusMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAStopMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class ComMsgBox {
	/**
	 * Milliseconds, because it is compared against differences of System.currentTimeMillis():
	 * 300000 ms is five minutes of waiting while reads return no bytes.
	 */
	private static final int CHANNEL_READ_TIMEOUT = 300000;
    /**
     * Success status; isOk compares against it, and the XMLA write helpers' return values are
     * checked against it.
     */
    private static int OK = 0;
    
    private ComCommon comSys;
    /**
     * Chooses which message family receive accepts: session.isQueryType(type) selects the query
     * messages, otherwise the admin messages.
     */
    private int type;
    protected void setType(int p_type) { this.type = p_type; }
    public int getType() { return this.type; }
    private Session session;
    /**
     * Outcome of the current operation: OK or a ComInfo code; each public read or write resets it
     * to OK first.
     */
    private int status;
    public boolean isOk() { return (status == OK); }

    /**
     * Same value SocketChannel.read returns at end of stream; readData and readMoreData return it
     * in place of a byte count when the peer closed.
     */
    private static int EOS = -1;
    
    // Length prefix of a message
    private static int MIN_LENGTH = 4;
    /**
     * Length of that fixed request line including its CR LF, 31 characters; unwrapXMLAMsg waits
     * for at least this many bytes before it tries to parse headers.
     */
    private static int MIN_LENGTH_HTTP = (new String("POST /IBMXmlAnalysis HTTP/1.1\r\n")).length();
    /**
     * Assembled message bytes when a message spans more than one read; for binary reads it also
     * holds the 4-byte prefix at index 0.
     */
    private byte[] data;
    /**
     * Staging buffer for all channel reads and writes; readMoreData may replace it with a larger
     * direct buffer, and the larger one then stays in use for later calls on this instance.
     */
    private ByteBuffer buf;
    
    @SuppressWarnings("unused")
	private ComMsgBox() {}
    
    public ComMsgBox(ByteBuffer directBuffer, ComCommon p_comSys) {
        this.buf = directBuffer;
        this.comSys = p_comSys;
        // Leaves buf in fill mode (position 0, limit at capacity) so the first read starts at the
        // beginning.
        this.reset();
    }
    
    protected void reset() {
    	this.session = null;
        this.status = OK;
        this.data = null;
        this.buf.clear();
    }
    
    /**
     * Note: reads the 4 byte length of the stream first
     * @return the status of the outcome; at the end of the stream the session op is set to end of connection
     */
    protected int unwrapMsg(Session sesRead) {
        this.status = OK;
        this.session = sesRead;
        SocketChannel readChannel = this.session.getChannel();
		
        // readData asks for at least 4 bytes but may get up to the whole buffer, so the first read
        // can already hold the prefix and part or all of the payload.
        this.session.setStatus(Session.FLAGS_COM_READ_START);
        if (ComCommon.traceEnabled()) this.comSys.traceStartRead(this.session);
        
        int count = readData(readChannel, MIN_LENGTH, sesRead); 
        this.session.removeTick();     
        if (!this.isOk()) return this.status;
            
        // Status stays OK here, so callers learn that the connection ended from the session op
        // rather than from the return value.
        if (count == EOS) {
            this.session.setOp(10);
            return this.status;
        }
        
        // getStream flips buf and copies every byte read so far, prefix included, into a new
        // array; null means nothing was read.
        byte[] dataStream = this.getStream(this.buf);
        if (dataStream == null) {
            this.status = ComInfo.COMSYS_PROTOCOL_READ_ERROR;
            return this.status;
        }
        ByteArrayInputStream bs = new ByteArrayInputStream(dataStream);
        DataInputStream ds = new DataInputStream(bs);
        int dataLen;
        
        try {
            // The first four bytes, read big-endian, give the payload length without the prefix.
            dataLen = ds.readInt();
            
        } catch( IOException e ) {
            dataLen = -1;
        }
        
        // Rejects negative lengths and lengths whose sum with the prefix would overflow int; for
        // example 2147483645 is rejected because adding 4 would wrap past Integer.MAX_VALUE.
        if ((dataLen < 0) || (dataLen > Integer.MAX_VALUE - MIN_LENGTH)) {
            this.status = ComInfo.COMSYS_PROTOCOL_BAD_LEN;
            return this.status;
        }
        
        // totalLen counts the prefix: a payload of 10 bytes needs 14 bytes in all, so a first read
        // of 14 or more takes the else branch below.
        int totalLen = dataLen + MIN_LENGTH;
        if (count < totalLen) {
            // need to read rest in; the array grows with the data that arrives, not with the length read
            this.data = new byte[Math.min(totalLen, this.buf.capacity())];
            int pos = 0;
            pos = moveArr( this.data, dataStream, pos, 0 );
            // After the copy pos equals count, so readRest appends the remaining totalLen - count
            // bytes right after what has already arrived.
            readRest( readChannel, pos, totalLen - count );
            if (! this.isOk()) return this.status;
            
            // Starts the parse stream after the 4-byte prefix and limits it to dataLen bytes, so
            // receive sees only header and body.
            bs = new ByteArrayInputStream(this.data, MIN_LENGTH, totalLen - MIN_LENGTH);
            ds = new DataInputStream(bs);
            
        } else {
            // ds already sits past the length int in this same array, so receive continues
            // straight into the message header.
            this.data = dataStream;
        }
        
        this.session.setStatus(Session.FLAGS_COM_READ_END);
        if (ComCommon.traceEnabled()) this.comSys.traceEndRead(this.session, dataLen);
        
        // Unwrap the message 
        Message inMsg = this.receive(ds);
        if (ComCommon.traceEnabled() && inMsg != null) this.comSys.traceUnwrapped(this.session, dataLen, inMsg.getMsgID());
        if (! this.isOk()) return this.status;

        // Only a message that parsed fully is stored on the session for the next layer.
        this.session.setLastInputMessage(inMsg);
        return this.status;
    }

    /**
     * Takes the session's pending output message, serializes it with putData, and writes the
     * length prefix followed by the bytes in pieces no larger than buf's capacity; the message
     * must be non-null, since its ID is read before any check.
     */
    protected int wrapMsg(Session sesWrite) {
        this.status = OK;
        this.data = null;
        
        this.session = sesWrite;
        SocketChannel writeChannel = this.session.getChannel();
        
        this.session.setStatus(Session.FLAGS_COM_WRITE_START);

        Message outMsg = sesWrite.getLastOutputMessage();
        // Clearing the slot before writing means the same message is not sent twice even when this
        // write fails part way.
        sesWrite.setLastOutputMessage(null);

        if (ComCommon.traceEnabled()) this.comSys.traceStartWrite(this.session, outMsg.getMsgID());

        try
        {
        	// put the message as a stream of bytes
			this.data = outMsg.putData();
        }
        catch(Exception e)
        {
			comSys.getCommon().getLog().print(2404, e);
			comSys.getCommon().getLog().logStackTrace(e, "2404");
			// A serialization failure is logged and returned before anything reaches the channel.
			this.status = ComInfo.COMSYS_BAD_MSG_BODY;
			return this.status;
		}

        int total = this.data.length;
        
        this.comSys.checkBufferSize( total );
        if (ComCommon.traceEnabled()) this.comSys.traceWrapped(this.session, outMsg.getMsgID(), total);
        
        this.buf.clear();
        int chunkLen = this.buf.capacity();
        // Prefix with the length of the stream (and the signature for a connect acknowledgement)
        ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(dataOut);
        try {	
        	// Only a connect acknowledgement carries the signature ahead of the length, giving an
        	// 8-byte prefix instead of 4.
        	if (outMsg instanceof ConnectAckMessage)
        	    ds.writeInt( Message.SIGNATURE );
            ds.writeInt( total );
        }
        catch (IOException ioe) { 
        	this.status = ComInfo.COMSYS_PROTOCOL_WRITE_ERR;
            return this.status;
        }
        
        // The prefix bytes to be transmitted ahead of the data
        byte[] lenStream = dataOut.toByteArray();

        // The prefix occupies the start of the first piece, so that piece has room for capacity
        // minus prefix bytes of data.
        this.buf.put( lenStream, 0, lenStream.length );
        int amount = 0;
        // Write the stream into the buffer
        int pos = 0;
        // Example: capacity 8192, 4-byte prefix, total 10000 gives a first piece of 8188 bytes,
        // then total falls to 1812 and the second piece carries those 1812 bytes.
        if (total > chunkLen - lenStream.length)
            amount = chunkLen - lenStream.length;
        else
            amount = total;
        
        do {
            this.buf.put(this.data, pos, amount);
            // Switches buf to drain mode so write sends from position 0 up to what was just put.
            this.buf.flip();
            // Now write the data to the channel
            long retNo = 0;
            // A write may not send all requested bytes, so keep writing while data remains
            while ((retNo < 1000000L) && (this.buf.hasRemaining())) {
                try {
                	writeChannel.write(this.buf);
                }
                catch (ClosedByInterruptException cbi) { 
                	this.status = ComInfo.COMSYS_INTERRUPTED;
                }
                catch (NotYetConnectedException nce) {
                	this.status = ComInfo.COMSYS_READ_NOT_CONNECTED;
                }
                catch (AsynchronousCloseException ace) {
                	this.status = ComInfo.COMSYS_CHANNEL_CLOSED;
                }
    			// the channel is closed
                catch (ClosedChannelException coc) { 
                	this.status = ComInfo.COMSYS_CHANNEL_CLOSED;
                }
                // some other error
                catch (IOException aioe) {
                	this.status = ComInfo.COMSYS_IOERROR;
                }
                
                if (!this.isOk()) 
                	retNo ++;
            }
            // An error returns before the remaining pieces are sent and before the session is
            // marked as write end.
            if (!this.isOk()) return this.status;
            total -= amount;
            // Later pieces carry no prefix, so they may use the full capacity.
            if (total > 0) {
                this.buf.clear();
                pos += amount;
                if (total > chunkLen)
                    amount = chunkLen;
                else
                    amount = total;
            }
        } while (total > 0); 
        
        // Release the cache context after these replies (for message 32 even when it is permanent)
        byte msgID = outMsg.getMsgID();
        // Reached only after the whole message was written, because every error returns earlier.
        if ((msgID == Message.MSG_RESULTSET) || ((msgID >= 21) && (msgID <= 30) && !this.session.ctxIsPerm())) {
        	this.session.resetCacheContext();
        }
        
        this.session.setStatus(Session.FLAGS_COM_WRITE_END);
        if (ComCommon.traceEnabled()) this.comSys.traceEndWrite(this.session, outMsg.getMsgID());
        
        return this.status;
    }

    /**
     * Clears buf, then reads until at least minAmount bytes are in it, the stream ends, or an
     * error sets status. It returns the byte total, or EOS when the last read reported end of
     * stream. minAmount must not exceed buf's capacity: a full buffer makes read return 0 and the
     * loop then ends only at the timeout.
     */
    private int readData(SocketChannel readChannel, int minAmount, Session runSess) {
    	int count = EOS;
        int total = 0;
        this.buf.clear();
        long startTime = System.currentTimeMillis();
        do {
        	try {
        		count = readChannel.read(this.buf);
        		// Only the first read of a message passes a session; readRest passes null, so
        		// continuation reads do not touch the session.
        		if (runSess != null) runSess.setRunning();
        		// Zero bytes from a non-blocking channel means nothing is waiting yet; the limit
        		// counts from the start of this call, not from the last byte received.
        		if (count == 0) {
        			// no data available
        			if ((System.currentTimeMillis() - startTime) > CHANNEL_READ_TIMEOUT) {
        				this.status = 125;
        			}
        			// avoid spinning while waiting for data
        			Thread.sleep(1);
        		}
        	}
        	// The reading thread has been interrupted
        	catch (ClosedByInterruptException cbi) { 
        		this.status = ComInfo.COMSYS_INTERRUPTED;
        		}
            catch (NotYetConnectedException nce) {
            	this.status = ComInfo.COMSYS_READ_NOT_CONNECTED;
            }
            // Another thread has closed this channel.
            catch (AsynchronousCloseException ace) {
            	this.status = ComInfo.COMSYS_CHANNEL_CLOSED;
            }
            // The channel has been closed
            catch (ClosedChannelException coc) { 
            	this.status = ComInfo.COMSYS_CHANNEL_CLOSED;
            }
			catch (IOException aioe) { 
				this.status = ComInfo.COMSYS_IOERROR;
			} catch (InterruptedException e) {
				this.status = ComInfo.COMSYS_INTERRUPTED;
			}
            total += count;
            
        } while ((total < minAmount) && (count != EOS) && (this.isOk()));
        
        // On error the partial total is returned and the caller checks status, not the count.
        if (!isOk()) return (total);
        
        if (count == EOS) return (count);
        
        return (total);
    }
    
    /**
     * Holds the file channel opened by the first readFromFile call; later calls reuse it, so each
     * call carries on reading where the previous one stopped.
     */
    FileChannel saveChannel = null;
    /**
     * Reads from a local file channel in place of the socket, with the same loop and return rules
     * as readData.
     */
    private int readFromFile(int minAmount) {
        File tstFile = new File("C:\\", "chunkXMLA2.txt");
        if (!tstFile.exists()) {
            System.exit(666);
        }
        RandomAccessFile tstFD = null;
        
        try {
        	if (saveChannel == null) tstFD = new RandomAccessFile(tstFile, "r");
        }        	
        catch (Exception e) { }
        
        if ((saveChannel == null) && (tstFD == null) ) {
            System.exit(666);
        }
        
        FileChannel readChannel = null;
        boolean setCutOff = false;
        if (saveChannel == null) {
        	setCutOff = true;
        	readChannel = tstFD.getChannel();
        	saveChannel = readChannel;
        } else {
            readChannel = saveChannel;
        }
        
        int count = EOS;
        int total = 0;
    	this.buf.clear();
    	int saveLimit = this.buf.limit();
    	// Only on the first call is the limit lowered to minAmount, so that read stops at exactly
    	// that many bytes; later calls may fill the whole buffer.
    	if (setCutOff) buf.limit(minAmount);

        do {
            try
            {
            	count = readChannel.read(this.buf);
            }
            catch (Exception e) {
            	System.exit(666);
            }
            total += count;
            
        } while ((total < minAmount) && (count != EOS) && (this.isOk()));
        
        // The saved limit is the full capacity from clear(), so the buffer is usable at full size
        // again by the next reader.
        this.buf.limit(saveLimit);
        if (!isOk()) return (total);
        
        if (count == EOS) return (count);
        
        return (total);
    }
    
    /**
     * Works like readRest(XMLAMessage, ...) but reads through readFromFile; data must already be
     * large enough for pos + total bytes, since nothing here grows it.
     */
    private void readRestFromFile(XMLAMessage inMsg, int pos, int total) {
        int chunkLen = this.buf.capacity();
        int amount = 0;
        int count = EOS;
        byte[] dataStream = null;
        
        while (total > 0) {
            if (total > chunkLen) {
                amount = chunkLen;
                total -= chunkLen;
            } else {
                amount = total;
                total = 0;
            }
            count = readFromFile(amount);
            if (!this.isOk()) return;
            
            if (count == EOS) { 
                this.status = ComInfo.COMSYS_END_OF_STREAM;
                return;
            }
            
            dataStream = this.getStream(this.buf);
            if (dataStream == null) {
                this.status = ComInfo.COMSYS_PROTOCOL_READ_ERROR;
                return;
            }
            
            // Copies just the amount requested for this piece into data at pos and moves pos past
            // it.
            pos = moveArr( this.data, dataStream, pos, 0, amount );
            
        }
        // Leaves the last piece's array, the bytes taken from it and the buffer's limit and
        // position in the message so chunk parsing can resume from there.
        inMsg.setDataStream(dataStream);
        inMsg.setLastOffset(amount);
        inMsg.setLastLimit(this.buf.limit());
        inMsg.setLastPosition(this.buf.position());        
    }
    
    /**
     * Fetches the remaining total bytes in pieces no larger than buf's capacity and appends each
     * at pos in data, growing data as needed; total is reduced before each read, so pos + amount +
     * total is always the final size.
     */
    private void readRest(SocketChannel readChannel, int pos, int total) {
        int chunkLen = this.buf.capacity();
        int amount = 0;
        int count = EOS;
        byte[] dataStream;
        
        while (total > 0) {
            if (total > chunkLen) {
                amount = chunkLen;
                total -= chunkLen;
            } else {
                amount = total;
                total = 0;
            }
            // Each piece clears buf before reading, so the bytes of the previous piece must
            // already have been copied out.
            count = readData(readChannel, amount, null);
            if (!this.isOk()) return;
            
            if (count == EOS) { 
                this.status = ComInfo.COMSYS_END_OF_STREAM;
                return;
            }
            
            dataStream = this.getStream(this.buf);
            if (dataStream == null) {
                this.status = ComInfo.COMSYS_PROTOCOL_READ_ERROR;
                return;
            }
            
            // Growth doubles the array but never beyond what the message still needs. Example:
            // data 8192 bytes, pos 8192, amount 8192, total left 3616 gives min(16384, 20000) =
            // 16384; next pass pos 16384, amount 3616, total 0 gives min(32768, 20000) = 20000.
            if (pos + amount > this.data.length)
                this.data = Arrays.copyOf(this.data, (int) Math.min(2L * this.data.length, (long) pos + amount + total));
            // readData returned at least amount bytes, so copying amount bytes stays inside
            // dataStream.
            pos = moveArr( this.data, dataStream, pos, 0, amount );
        }
    }
    
    /**
     * Chunk variant of readRest: fills the chunk array in data, which the caller sized to the
     * whole chunk, so unlike the other overload it never grows data.
     */
    private void readRest(XMLAMessage inMsg, SocketChannel readChannel, int pos, int total) {
        int chunkLen = this.buf.capacity();
        int amount = 0;
        int count = EOS;
        byte[] dataStream = null;
        
        while (total > 0) {
            if (total > chunkLen) {
                amount = chunkLen;
                total -= chunkLen;
            } else {
                amount = total;
                total = 0;
            }
            count = readData(readChannel, amount, null);
            if (!this.isOk()) return;
            
            if (count == EOS) { 
                this.status = ComInfo.COMSYS_END_OF_STREAM;
                return;
            }
            
            dataStream = this.getStream(this.buf);
            if (dataStream == null) {
                this.status = ComInfo.COMSYS_PROTOCOL_READ_ERROR;
                return;
            }
            
            pos = moveArr( this.data, dataStream, pos, 0, amount );
        }
        // After getStream both the buffer's limit and its position equal the byte count of the
        // last read, and lastOffset becomes amount, the part of that read that belonged to this
        // chunk; bytes after it belong to whatever follows in the stream.
        inMsg.setDataStream(dataStream);
        inMsg.setLastOffset(amount);
        inMsg.setLastLimit(this.buf.limit());
        inMsg.setLastPosition(this.buf.position());
    }

    /**
     * Like readData but does not clear buf, so new bytes are appended after what is already
     * buffered; used while HTTP headers are still incomplete.
     */
    private int readMoreData(SocketChannel readChannel, int minAmount, Session runSess) {
    	int count = EOS;
        int total = 0;
        long startTime = System.currentTimeMillis();
        do {
        	try {
        		count = readChannel.read(this.buf);
        		if (runSess != null) runSess.setRunning();
        		if (count == 0) {
        			// no data available
        			int savedPos = this.buf.position();
        			// read returns 0 on a full buffer as well as on an idle channel, and only the
        			// full case grows the buffer.
        			if (savedPos >= this.buf.limit()) {
        				// buffer full: double it and keep what has been read
        				ByteBuffer tmp = ByteBuffer.allocateDirect(this.buf.capacity() * 2);
        				this.buf.flip();
        				tmp.put(this.buf);
        				tmp.position(savedPos);
        				tmp.limit(tmp.capacity());
        				this.buf = tmp;
        				
        			} else {
            			// The timeout is only checked when the buffer has room, so growing the
            			// buffer does not count as waiting.
            			if ((System.currentTimeMillis() - startTime) > CHANNEL_READ_TIMEOUT) {
	        				this.status = 125;
        				}
        			}
        			// avoid spinning while waiting for data
        			Thread.sleep(1);
        		}
        	}
        	// The reading thread has been interrupted
        	catch (ClosedByInterruptException cbi) { 
        		this.status = ComInfo.COMSYS_INTERRUPTED;
        		}
            catch (NotYetConnectedException nce) { 
            	this.status = ComInfo.COMSYS_READ_NOT_CONNECTED;
            }
            // Another thread has closed this channel.
            catch (AsynchronousCloseException ace) {
            	this.status = ComInfo.COMSYS_CHANNEL_CLOSED;
            }
            // The channel has been closed
            catch (ClosedChannelException coc) { 
            	this.status = ComInfo.COMSYS_CHANNEL_CLOSED;
            }
			catch (IOException aioe) { 
				this.status = ComInfo.COMSYS_IOERROR;
			} catch (InterruptedException e) {
				this.status = ComInfo.COMSYS_INTERRUPTED;
			}
            total += count;
        } while ((total < minAmount) && (count != EOS) && (this.isOk()));
        
        if (!isOk()) return (total);
        
        if (count == EOS) return (count);
        
        return (total);
    }
    
    /**
     * Flips b and copies from position to limit into a new array. It leaves position equal to
     * limit, so before buf is read into again it must be cleared or have its fill-mode limit and
     * position restored. Returns null when nothing is buffered.
     */
    private byte[] getStream(ByteBuffer b) {
        b.flip();
        int amount = b.limit() - b.position();
        if (amount <= 0) return null;
        
        byte[] m = new byte[amount];
        b.get(m);
        return m;
    }
    
    /**
     * Copies everything in source from srcIdx onward and returns the next free index in target.
     */
    private int moveArr(byte[] target, byte[] source, int tgtIdx, int srcIdx) {
        int len = source.length - srcIdx;
        return moveArr( target, source, tgtIdx, srcIdx, len );
    }
    
    private int moveArr(byte[] target, byte[] source, int tgtIdx, int srcIdx, int len) {
        // System.arraycopy throws IndexOutOfBoundsException when either range runs past its array,
        // so callers size target before copying.
        System.arraycopy( source, srcIdx, target, tgtIdx, len );
        return tgtIdx + len;
    }
    
    /**
     * Reads a 6-byte header (message ID byte, type byte, signature int), builds a message object
     * for that ID, and lets it parse the rest of the same stream. It returns null and sets status
     * on any failure. session must already be set, as unwrapMsg does, because the family check
     * dereferences it.
     */
    public Message receive(DataInputStream ds) {
        Message msg = null;
        byte msgID = -128;
        byte msgType = -128;
        
        int signature = 267312043;
        
		try {
			msgID = ds.readByte();
			msgType = ds.readByte();			
			signature = ds.readInt();
			
		} catch (IOException e) {
			this.status = ComInfo.COMSYS_PROTOCOL_BAD_HDR;
		}
        // A stream whose signature does not match is rejected before any message object is
        // created.
        if (signature != Message.SIGNATURE) {
            this.status = ComInfo.COMSYS_PROTOCOL_BAD_SIGNATURE;
            return msg;
        }
            
        // The query family and the admin family accept different sets of IDs, so an ID is only
        // valid for the connection type set through setType.
        if (session.isQueryType(this.type)) {

            switch (msgID) {
                case Message.MSG_CONNECT:
                    msg = new ConnectMessage();
                    break;
                case Message.MSG_DISCONNECT:
                    msg = new DisconnectMessage();
                    break;
                case Message.MSG_GET_CUBES:
                    try
					{
                    	msg = new GetCubesMessage();
                    } catch(Exception e) {
						// If building the cube list message throws, a cube status message parses
						// the body instead.
						msg = new CubeStatusMessage();
					}
                    break;

                case Message.MSG_CUBE_METADATA:
                    msg = new CubeMetaDataMessage();
                    break;

                case Message.MSG_EXECUTE:
                    try
					{
                    	msg = new ExecuteMessage();
                    } catch(Exception e) {
						// If building the execute message throws, a disconnect message parses the
						// body instead.
						msg = new DisconnectMessage();
					}
                    break;

                case Message.MSG_CUBE_STATUS:
                    msg = new CubeStatusMessage();
                    break;

                case Message.MSG_MEMBERSET:
                    msg = new MemberSetMessage();
                    break;

                case Message.MSG_FUNCTIONS:
                    msg = new FunctionsMessage();
                    break;
                	
                default:
                    // Unknown IDs return null with status set, and nothing more is read from the
                    // stream.
                    this.status = ComInfo.COMSYS_BAD_MSG_ID;
                    return msg;
            }

        } //if (session.isQueryType(this.type)) 
        else {
            switch (msgID) {
                case Message.MSG_ADMIN_STAT_JVM:
                    msg = new StatJVMMessage();
                    break;
                case Message.MSG_ADMIN_SHUTDOWN_SERVER:
                    msg = new ShutdownServerMessage();
                    break;
                case Message.MSG_ADMIN_START_XMLA_PROVIDER:
                    msg = new XMLAStartMessage();
                    break;
                case Message.MSG_ADMIN_STOP_XMLA_PROVIDER:
                    msg = new XMLAStopMessage();
                    break;
                case Message.MSG_ADMIN_SHOW:
                    msg = new ShowSessions();
                    break;
                case Message.MSG_ADMIN_CANCEL:
                    msg = new CancelSessions();
                    break;
                case Message.MSG_XMLA_STATUS:
                    msg = new XMLAStatusMessage();
                    break;
                case Message.MSG_ADMIN_TRACE_CMD:
                    msg = new SetServerTrace("");
                    break;
                case Message.MSG_PING_SERVER:
                    msg = new PingServerMessage();
                    break;
                case Message.MSG_ADMIN_REFRESH_LOGGER:
                    msg = new RefreshServerLogger();
                    break;
                case Message.MSG_ADMIN_ROLL_LOG:
                    msg = new RollLogFileCmd(0);
                    break;
                case Message.MSG_ADMIN_CONSOLE_LOG:
                    msg = new ChangeServerConsLog(0);
                    break;
                case Message.MSG_ADMIN_REFRESH_SECURITY:
                    msg = new RefreshServerSecurity();
                	break;
                case Message.MSG_ADMIN_UPDATE_SERVER_CONFIG:
                    msg = new UpdateServerConfigMessage();
                    break;
                case Message.MSG_READY_4_QUERY:
                	msg = new Ready4queryMessage();
                	break;
                    
                default:
                	this.status = ComInfo.COMSYS_BAD_MSG_ID;
                    return msg;
            }
        }
        
        // The ID and type already read are passed on because the stream is now positioned at the
        // body; a body that fails to parse yields null.
        if (!msg.comGetData(ds, msgID, msgType)) {
        	this.status = ComInfo.COMSYS_BAD_MSG_BODY;
        	msg = null;
        }            

        return msg;
    }

    /**
     * Reads one HTTP request. It waits for at least the request-line length, then grows the buffer
     * and re-parses until the headers are complete. The body is then taken by declared entity
     * length, reading past the buffer when needed, or by chunks followed by footers. On success
     * the message is stored on the session with its input set to the body.
     */
    protected int unwrapXMLAMsg(Session sesRead) {
        this.status = OK;
        this.session = sesRead;
        SocketChannel readChannel = this.session.getChannel();
		
        this.session.setStatus(Session.FLAGS_COM_READ_START);	
        if (ComCommon.traceEnabled()) this.comSys.traceStartRead(this.session);
        
        int count = readData(readChannel, MIN_LENGTH_HTTP, sesRead);        
        this.session.removeTick();     
        if (!this.isOk()) return this.status;
            
        // Fill-mode limit and position are saved before getStream flips buf, so they can be
        // restored later and the next read appends after the bytes already held.
        int lastLimit = this.buf.limit();
        int lastPosition = this.buf.position();
        byte[] dataStream = this.getStream(this.buf);
        if (dataStream == null) {
        	this.status = ComInfo.COMSYS_PROTOCOL_READ_ERROR;
            return this.status;
        }
        ByteArrayInputStream bs = new ByteArrayInputStream(dataStream);
        // The session's last input message must be an XMLAMessage or null; when one exists it is
        // reused with the new bytes instead of creating a new one.
        XMLAMessage inMsg = (XMLAMessage)this.session.getLastInputMessage();
        if (inMsg == null)
        	inMsg = new XMLAMessage(bs, this.comSys.getSec().isActive());
        else
            inMsg.resetInput(bs);
        
        int rc = 0;
        
        inMsg.setStatus(rc);
        int hdrsLen = 0;
        int entLen = -1;
        
        // Read the hdrs
        long retNo = 0;
        while (!inMsg.hasHdrs()) {
            try
            {
            	inMsg.unpack();
            }
            catch(Exception e)
            {
            	this.comSys.getLog().logStackTrace(e);
            	this.status = ComInfo.COMSYS_HTTP_BAD_MSG_HEADER;
            }
            if (!this.isOk()) return this.status;
        	rc = inMsg.getStatus();
        	// EOS from the parser means it ran out of bytes, not that the request is malformed, so
        	// it counts as OK and more is read below.
        	if ((rc == XMLAMessage.OK) || (rc == EOS)) {
            	// both 0 and EOS mean no error here
                inMsg.setStatus( XMLAMessage.OK );
            } else if (rc == XMLAMessage.UNSUPPORTED_METHOD) {
                this.status = ComInfo.COMSYS_HTTP_METHOD_UNSUPPORTED;
                inMsg.setStatus(this.status);
                
            } else if (rc == XMLAMessage.HDR_PARSE_ERROR) {
                this.status = ComInfo.COMSYS_HTTP_HDR_PARSE_ERROR;
                inMsg.setStatus(this.status);
                
            } else if (rc == XMLAMessage.UNSUPPORTED_COMPRESS_CODEC) {
                this.status = ComInfo.COMSYS_HTTP_HDR_CODEC_UNSUPP;
                inMsg.setStatus(this.status);
                
            } else if (rc == XMLAMessage.UNSUPPORTED_ENCRYPTION) {
                this.status = ComInfo.COMSYS_HTTP_HDR_ENCRYPT_UNSUPP;
                inMsg.setStatus( this.status );
                
            } else {
                this.status = ComInfo.COMSYS_PROTOCOL_BAD_HDR; 
                inMsg.setStatus( this.status );
            }
            if (!this.isOk()) return this.status;
            hdrsLen = inMsg.getMsgLength();
            // Values below -1 are rejected, while -1 itself passes.
            if (hdrsLen < EOS) {
            	this.status = ComInfo.COMSYS_HTTP_INTERNAL_ERROR;
            }            	
            if (!this.isOk()) return this.status;
            
            entLen = inMsg.getEntLen();
            
            // More is needed while headers are incomplete or the declared body is not all
            // buffered; position equals the bytes held after getStream. Example: hdrsLen 300,
            // entLen 1000, position 800 means another read.
            if ( (!inMsg.hasHdrs()) || ((entLen >= 0) && (this.buf.position() < (hdrsLen + entLen))) ) {
                // need to read more
                retNo ++;
                if (retNo > 1000000L) {
                    this.status = ComInfo.COMSYS_PROTOCOL_READ_TIMEDOUT; 
                    return this.status;
                }
                // The pause grows linearly: 10 µs on the first retry, 1 ms on the 100th, giving up
                // after 1,000,000 retries.
                try {TimeUnit.MICROSECONDS.sleep(retNo * 10);} catch (InterruptedException ie) {}
                Thread.yield();
                
                // Restoring fill mode lets readMoreData append after the existing bytes instead of
                // overwriting them.
                this.buf.limit(lastLimit);
                this.buf.position(lastPosition);
                count = readMoreData(readChannel, 1, sesRead);
                if (count == EOS) this.status = ComInfo.COMSYS_END_OF_STREAM;
                if (!this.isOk()) return this.status;
                lastLimit = this.buf.limit();
                lastPosition = this.buf.position();
                dataStream = this.getStream(this.buf);
                if (dataStream == null) {
                	this.status = ComInfo.COMSYS_PROTOCOL_READ_ERROR;
                    return this.status;
                }
                // The new stream again starts at the first buffered byte, because getStream always
                // copies from position 0.
                bs = new ByteArrayInputStream(dataStream);
                inMsg.resetInput(bs);
            }
        } //while (!inMsg.hasHdrs()) 
        
        if (ComCommon.traceEnabled()) this.comSys.traceUnwrapped(this.session, hdrsLen, inMsg.getMsgID());
        if (entLen > 0) {
            // A body that does not fit the buffer is moved into data; otherwise it is already in
            // the stream handed to the message.
            if ((hdrsLen+entLen) > this.buf.capacity() ) {
                // need to read rest in
                this.data = new byte[entLen];
                int tpos = 0;
                int spos = hdrsLen;
                // The body starts at hdrsLen in dataStream, so every byte after the headers
                // becomes the start of data.
                tpos = moveArr( this.data, dataStream, tpos, spos );
                readRest(readChannel, tpos, entLen - tpos);
                if (!this.isOk()) return this.status;
                
                // The new input holds only the body, without the headers.
                bs = new ByteArrayInputStream(this.data);
                inMsg.setInput(bs);
                
            } 
        } else if (inMsg.isChunked()) {
            // Set the context of the non read buffer
            // Do this by saving the pointer to the dataStream, the limit of the buffer and the current position
            // along with the header length
            
            // Should anything be left in the buffer then
            // treat as part of the first chunk
            if (dataStream != null) {
                // Bytes already buffered after the headers are the start of the first chunk, so
                // the message keeps the array instead of it being dropped.
                inMsg.setDataStream(dataStream);
                dataStream = null;
                bs = null;
            }
            // The saved fill-mode limit and position, plus hdrsLen, tell the chunk parser where
            // unread bytes begin.
            inMsg.setChunkCtx(lastLimit, lastPosition, hdrsLen);
            
            boolean done = false;
            byte[] chunk = null;
            // Loop to read all the chunks
            while (! done) {
                chunk = getChunk(inMsg, readChannel);
                if (!this.isOk()) return this.status;
                 
                // getChunk gives null on error, a non-empty array for data and an empty array for
                // the terminating zero-size chunk.
                if (chunk == null) {
                    this.status = ComInfo.COMSYS_HTTP_CHUNK_ERROR;
                    return this.status;
                } else if (chunk.length > 0) {
                    // Add to the chunkHDS
                    inMsg.addChunk(chunk);
                } else {
                    // Done
                    done = true;
                }
            }
            
            // Have to work over the footers (these might not have actually been sent)
            int footersLen = 0;
            retNo = 0;
            
            while (! inMsg.hasFooters()) {
            	int lineL = EOS;
            	retNo = 0;
                inMsg.setStatus( XMLAMessage.OK );
            	// A negative line length means the footer line is incomplete; only values below -1
            	// consult the parser's status for an error.
            	while (lineL < 0) {
	                lineL = inMsg.readHdrLine(retNo == 0);
	                if (lineL < EOS) {
	                	rc = inMsg.getStatus();
	                	if (rc == XMLAMessage.HDR_PARSE_ERROR)
	                        this.status = ComInfo.COMSYS_HTTP_HDR_PARSE_ERROR;
	                    else if (rc == XMLAMessage.UNSUPPORTED_COMPRESS_CODEC)
	                        this.status = ComInfo.COMSYS_HTTP_HDR_CODEC_UNSUPP;
	                    else if (rc == XMLAMessage.UNSUPPORTED_ENCRYPTION)
	                        this.status = ComInfo.COMSYS_HTTP_HDR_ENCRYPT_UNSUPP;
	                    else
	                        this.status = ComInfo.COMSYS_PROTOCOL_BAD_HDR; 
	                    inMsg.setStatus(this.status);
	                }  else
	                    inMsg.setStatus( XMLAMessage.OK );
	                if (!this.isOk()) return this.status;
	                
	                if (lineL < 0) {
	                    retNo ++;
	                    if (retNo > 1000000L) {
	                        this.status = ComInfo.COMSYS_PROTOCOL_READ_TIMEDOUT; 
	                        return this.status;
	                    }
	                    try {TimeUnit.MICROSECONDS.sleep(retNo * 10);} catch (InterruptedException ie) {}
	                    Thread.yield();
	                    
	                    // buf is cleared because all earlier bytes were already handed to the
	                    // message; the new read becomes a fresh data stream at offset 0.
	                    this.buf.clear();
	                    count = readData(readChannel, 1, null);
	                    if (!this.isOk()) return this.status;
	                    inMsg.setLastLimit(this.buf.limit());
	                    inMsg.setLastPosition(this.buf.position());
	                    byte[] ds = this.getStream(this.buf);
	                    if (ds == null) {
	                    	this.status = ComInfo.COMSYS_PROTOCOL_READ_ERROR;
	                        return this.status;
	                    }
	                    inMsg.setDataStream(ds);
	                    inMsg.setInput(new ByteArrayInputStream(inMsg.getDataStream()));
	                    inMsg.setLastOffset(0);
	                }
            	}
                
                // Footer length is the total length the parser reports less the header length; a
                // negative result means the parser's counts disagree.
                footersLen = inMsg.getMsgLength() - hdrsLen;
                if (footersLen < 0) {
                	this.status = ComInfo.COMSYS_HTTP_INTERNAL_ERROR;
                }
                if (!this.isOk()) return this.status;
            }
            
            // Set the input to the coalesced chunks
            inMsg.setDataStream(null);
            // Joins every chunk added in the loop into one body array; null means no usable body.
            byte[] allChunks = inMsg.getCoalescedChunk(); 
            
            if (allChunks == null) {
                // Problem.
                this.status = ComInfo.COMSYS_HTTP_CHUNK_ERROR;
                return this.status;
            }
            bs = new ByteArrayInputStream(allChunks);
            inMsg.setInput(bs);
        } else
            assert false;
        
        this.session.setLastInputMessage(inMsg);
        this.session.setStatus(Session.FLAGS_COM_READ_END);
        if (ComCommon.traceEnabled()) this.comSys.traceEndRead(this.session, (hdrsLen + entLen));
        
        return this.status;
    }
    
    /**
     * Parses the chunk-size line, moves the message's offset past it, then extracts that chunk's
     * data; returns null when status was set.
     */
    private byte[] getChunk(XMLAMessage inMsg, SocketChannel readChannel) {
        byte[] chunk = null;
        int lineL = getChunkSize(inMsg, readChannel);
        
        if (lineL < 0) 
            this.status = ComInfo.COMSYS_BAD_MSG_BODY;
        if (!this.isOk()) return chunk;
        
        // Skip the length back on now
        inMsg.setLastOffset( inMsg.getLastOffset() + lineL - inMsg.skipLen() );
        
        chunk = getChunkData(inMsg, readChannel);
        return chunk;
    }
    
    /**
     * Returns the length of the chunk-size line. While the line is incomplete it clears buf, reads
     * at least one more byte and gives the parser the new bytes as its data stream, with growing
     * pauses and the same 1,000,000-retry limit as header reading.
     */
    private int getChunkSize(XMLAMessage inMsg, SocketChannel readChannel) {
        int lineL = EOS;
        int count = -1; 
        long retNo = 0;
        
        inMsg.setStatus(XMLAMessage.OK);
    	while (lineL < 0) {
            lineL = inMsg.readEntLine(retNo == 0);
            // Only values below -1 consult the status; -1 alone just means the line is incomplete,
            // and an OK or EOS status is treated the same way.
            if (lineL < EOS) {
            	int rc = inMsg.getStatus();
            	if ((rc == XMLAMessage.OK) || (rc == XMLAMessage.EOS)) {
                    inMsg.setStatus( XMLAMessage.OK );
            	} else {
            		// Both a non-hex size and a negative size map to the same bad chunk size code.
            		if (rc == XMLAMessage.CHUNK_SIZE_NOT_HEX) {
                        this.status = ComInfo.COMSYS_HTTP_BAD_CHUNK_SIZE;
                    } else if (rc == XMLAMessage.CHUNK_SIZE_NEGATIVE) {
                        this.status = ComInfo.COMSYS_HTTP_BAD_CHUNK_SIZE;
                    } else if (rc == XMLAMessage.CHUNK_SIZE_NOT_DEFINED) {
                        this.status = ComInfo.COMSYS_HTTP_NO_CHUNK_SIZE;
                    } else
                        this.status = ComInfo.COMSYS_HTTP_INTERNAL_ERROR; 
                    inMsg.setStatus( this.status );
            	}
            }
            if (!this.isOk()) return lineL;
            if (lineL < 0) {
                retNo ++;
                if (retNo > 1000000L) {
                	this.status = ComInfo.COMSYS_PROTOCOL_READ_TIMEDOUT; 
                	return lineL;
                }
                try {TimeUnit.MICROSECONDS.sleep(retNo * 10);} catch (InterruptedException ie) {}
                Thread.yield();
                
                this.buf.clear();
                count = readData(readChannel, 1, null);
                inMsg.setLastLimit(this.buf.limit());
                inMsg.setLastPosition(this.buf.position());
                byte[] ds = this.getStream(this.buf);
                if (ds == null) {
                	this.status = ComInfo.COMSYS_PROTOCOL_READ_ERROR;
                    return lineL;
                }
                inMsg.setDataStream(ds);
                inMsg.setInput(new ByteArrayInputStream(inMsg.getDataStream()));
                inMsg.setLastOffset(0);
            }
    	}
        return lineL;
    }
    
    /**
     * Returns the chunk's bytes: an empty array for size 0, a copy when the whole chunk is
     * buffered, or data filled by reading more when only part is. It leaves the message's input
     * positioned after the chunk either way.
     */
    private byte[] getChunkData(XMLAMessage inMsg, SocketChannel readChannel) {
        byte[] chunk = null;
        int chunkLen = inMsg.getLastChunkLen();
        assert (chunkLen >= 0);
        if (chunkLen == 0)
            return (new byte[0]);
        
        // Example: lastPosition 8192, lastOffset 8000, chunk 500 bytes: only 192 are buffered, so
        // this branch copies them and reads the other 308.
        if ((inMsg.getLastOffset() + chunkLen) > inMsg.getLastPosition()) {
            // Only part of the chunk is in the buffer, read the rest.
            
            // Create the semi-permanent storage for the data coming in.
            this.data = new byte[chunkLen];
            
            // Save what is already in the buffer, before reading more data into it
            int tpos = 0;
            int spos = inMsg.getLastOffset();
            // dataStream ends at lastPosition, so copying from spos to its end takes exactly
            // haveLen bytes.
            tpos = moveArr( this.data, inMsg.getDataStream(), tpos, spos );
            
            // How much more is needed?
            int haveLen = inMsg.getLastPosition() - inMsg.getLastOffset();
            int needLen = chunkLen - haveLen;
            
            // readRest(inMsg, ...) appends at tpos and records the last read's array, offset and
            // buffer limits in the message.
            readRest(inMsg, readChannel, tpos, needLen);
            if (!this.isOk()) return chunk;
            
            inMsg.setInput(new ByteArrayInputStream(inMsg.getDataStream()));
            // Move forward in data stream
            try
            {
            	// The input is rebuilt over the last array read and skipped to lastOffset, which
            	// is where the bytes after this chunk begin.
            	inMsg.getInputStream().skip(inMsg.getLastOffset());
            } catch(Exception e) {
            	this.status = ComInfo.COMSYS_BAD_MSG_BODY;
            }
            if (!this.isOk()) return chunk;
            
            return this.data;
            
        } else {
            // The whole chunk is already in the data stream
            chunk = new byte[chunkLen];
            moveArr( chunk, inMsg.getDataStream(), 0, inMsg.getLastOffset(), chunkLen );
            // Move forward in data stream
            try
            {
            	// Skipping chunkLen and advancing lastOffset by the same amount keep the stream
            	// and the stored offset aligned for the next size line.
            	inMsg.getInputStream().skip(chunkLen);
            } catch(Exception e) {
            	this.status = ComInfo.COMSYS_BAD_MSG_BODY;
            }
            inMsg.setLastOffset(inMsg.getLastOffset() + chunkLen);
            return chunk;
        }
    }
    
    /**
     * Packs the pending response and writes it through an output stream over buf and the channel
     * in up to three parts: status, then header and body. A missing or empty status is an error; a
     * missing or empty header means only the status is sent. The pending message must be an
     * XMLAResponseMessage.
     */
    protected int wrapXMLAMsg(Session sesWrite) {
        this.status = OK;
        this.data = null;
        
        this.session = sesWrite;
        SocketChannel writeChannel = this.session.getChannel();
        HTTPSocketChannelOutputStream httpSocketChannelOutputStream = new HTTPSocketChannelOutputStream(this.buf,writeChannel);
        
        this.session.setStatus(Session.FLAGS_COM_WRITE_START);

        XMLAResponseMessage outMsg = (XMLAResponseMessage) sesWrite.getLastOutputMessage();
        sesWrite.setLastOutputMessage(null);

        if (ComCommon.traceEnabled()) this.comSys.traceStartWrite(this.session, outMsg.getMsgID());
        
        try
        {
        	// put the message as a stream of bytes
			outMsg.pack();
        }
        catch(Exception e)
        {
			comSys.getCommon().getLog().print(2404, e);
			comSys.getCommon().getLog().logStackTrace(e, "2404");
			// A pack failure is logged and returned before anything is written.
			this.status = ComInfo.COMSYS_HTTP_BAD_MSG_HEADER;
	    	return this.status;
		}
        
    	// write the message status [ok (code 0)  or  not-ok message error code]
    	this.data = outMsg.getMessageStatus();
    	
    	if(this.data == null || this.data.length==0)
    	{
    		this.status = ComInfo.COMSYS_HTTP_BAD_MSG_STATUS;
        	return this.status;
    	}
    	
    	// write the message status
        if (ComCommon.traceEnabled()) this.comSys.traceWrapped(this.session, outMsg.getMsgID(), this.data.length);
    	// Each part is written in order, and the first failure returns its code without sending
    	// the later parts.
    	if(writeMessageInfo(outMsg,httpSocketChannelOutputStream,this.data)!=OK) return this.status;

    	// write the message header and body, if there is a header
    	this.data = outMsg.getMessageHeader();
    	if(this.data != null && this.data.length > 0) 
    	{
            if (ComCommon.traceEnabled()) this.comSys.traceWrapped(this.session, outMsg.getMsgID(), this.data.length);
    	    if(writeMessageInfo(outMsg,httpSocketChannelOutputStream,this.data)!= OK) return this.status;

    	    // write the message body
    	    if(writeMessageBody(outMsg,httpSocketChannelOutputStream)!= OK) return this.status;
    	}
    	
        this.session.setStatus(Session.FLAGS_COM_WRITE_END);
        if (ComCommon.traceEnabled()) this.comSys.traceEndWrite(this.session, outMsg.getMsgID());
        
        return this.status;
    }

    /**
     * Turns channel exceptions from writing one part into ComInfo codes; status is left as it was,
     * OK here, when the write succeeds.
     */
    private int writeMessageInfo(XMLAResponseMessage responseMessage,HTTPSocketChannelOutputStream httpSocketChannelWriter,byte[] info)
    {
        try
        {
        	responseMessage.writeMessageInfo(httpSocketChannelWriter,info);
        }
    	// the writing thread has been interrupted
        catch (ClosedByInterruptException cbie) { 
        	this.status = ComInfo.COMSYS_INTERRUPTED;
        }
        // a (message status/header/body) out-stream is not open
        catch (NotYetConnectedException nyce)
        {
        	this.status = ComInfo.COMSYS_WRITE_NOT_CONNECTED;  
        }
        catch (AsynchronousCloseException ace) {
        	this.status = ComInfo.COMSYS_CHANNEL_CLOSED;
        }
        // the channel is closed
        catch (ClosedChannelException cce)
        {
        	this.status = ComInfo.COMSYS_CHANNEL_CLOSED;
        }
        // some other error
        catch (IOException ioe)
        {
        	this.status = ComInfo.COMSYS_IOERROR;     
        }
        
        return this.status;
    }
    
    /**
     * Same mapping as writeMessageInfo, except that a general IOException maps to the SOAP message
     * error code, and an authentication failure leaves status unchanged, so the caller goes on to
     * mark the write as ended.
     */
    private int writeMessageBody(XMLAResponseMessage responseMessage, HTTPSocketChannelOutputStream httpSocketChannelWriter)
    {
    	try
    	{
    		responseMessage.writeMessageBody(httpSocketChannelWriter);
    	}
    	// the writing thread has been interrupted
        catch (ClosedByInterruptException cbie) { 
        	this.status = ComInfo.COMSYS_INTERRUPTED;
        }
    	// a (message status/header/body) out-stream is not open
    	catch (NotYetConnectedException nyce)
    	{
    		this.status = ComInfo.COMSYS_WRITE_NOT_CONNECTED;
    	}
        catch (AsynchronousCloseException ace) {
            this.status = ComInfo.COMSYS_CHANNEL_CLOSED;
        }
        // the channel is closed
        catch (ClosedChannelException ccoie) { 
        	this.status = ComInfo.COMSYS_CHANNEL_CLOSED;
        }
    	// some other error while writing the body
    	catch (IOException ioe)
    	{
        	this.status = ComInfo.COMSYS_HTTP_SOAP_MESSAGE_ERROR;
    	}
    	catch (MDXException.AuthenticationFailure af)
    	{
    	}
    	
    	return this.status;
    }
    
    @SuppressWarnings("unused")
	private void dumpToFile(byte[] dataStream){
        File f = new File("C:\\dumpXMLA.txt");
        if (f.exists()) {
            try {
				f.delete();
			} catch (SecurityException e) {
			}
        }
        boolean created = false;
        try {
			created = f.createNewFile();
		} catch (IOException e) {
		}
        if (!created) System.out.println("Error creating C:\\dumpXMLA.txt dump file.");
        
        RandomAccessFile fd = null;
        try {
			fd = new RandomAccessFile(f, "rw");
		} catch (Exception e) {
		}
        if (fd == null) System.out.println("Error opening C:\\dumpXMLA.txt dump file.");
        
        try {
			fd.write(dataStream);
		}
        catch (IOException e) {
        	System.out.println("Error writing C:\\dumpXMLA.txt dump file.");
        }
        
        try {
			fd.close();
		} catch (IOException e) { }
    }
}
