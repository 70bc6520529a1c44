/*
 * Reads one HTTP request from a session's socket channel into an XMLAMessage and writes an
 * XMLAResponseMessage back, reporting each outcome as a CommState in the status field rather than
 * by exceptions. Reading starts in unwrapXMLAMsg. It fills the shared direct buffer through
 * readData or readMoreData, copies the buffer out with getStream and lets the message parse the
 * headers. It then gathers a fixed-length body with readRest, or walks the chunks through
 * getChunk, getChunkSize and getChunkData. Every step returns once isOk fails, so a failure stops
 * the exchange at the step that set it. The buffer, status, data and session fields are shared by
 * all of these calls, so calls on one instance must not overlap; reset prepares the instance for
 * reuse.
 */
package com.norbevia.xqebifw.cubingservices.messaging;

import com.norbevia.xqebifw.cubingservices.Session;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

public class MsgBox {

	/**
	 * Matches the -1 that channel reads return at end of stream; unwrapXMLAMsg also rejects a
	 * header length below it and treats a readMoreData result equal to it as end of stream.
	 */
	protected static final int EOS = -1;

	/**
	 * Outcome codes for the read and write steps; only OK counts as success in isOk. EOS is also
	 * set on the message when its parser runs out of buffered input, and unwrapXMLAMsg resets that
	 * to OK and reads more.
	 */
	public enum CommState {
		EOS,
		OK,
		CHANNEL_CLOSED,
		INTERRUPTED,
		IOERROR,
		READ_NOT_CONNECTED,
		END_OF_STREAM,
		PROTOCOL_READ_ERROR,
		BAD_MSG_BODY,
		PROTOCOL_BAD_HDR,
		PROTOCOL_READ_TIMEDOUT,
		BUFFER_SIZE_EXCEEDED,
		HTTP_METHOD_UNSUPPORTED,
		HTTP_HDR_PARSE_ERROR,
		HTTP_HDR_CODEC_UNSUPP,
		HTTP_HDR_ENCRYPT_UNSUPP,
		HTTP_UNKNOWN_SERVLET,
		HTTP_UNAUTHORIZED,
		HTTP_NO_SOAP_ACTION,
		HTTP_BAD_SOAP_ACTION,
		HTTP_BAD_SOAP_MESSAGE,
		HTTP_SOAP_MESSAGE_ERROR,
		HTTP_WRITER_ERROR,
		HTTP_BAD_MSG_STATUS,
		HTTP_BAD_MSG_HEADER,
		HTTP_CHUNK_ERROR,
		HTTP_INTERNAL_ERROR,
		HTTP_BAD_CHUNK_SIZE,
		HTTP_NO_CHUNK_SIZE,
		HTTP_FORBIDDEN,
		WRITE_NOT_CONNECTED,
		TIMEOUT;	
	};

	/**
	 * Result of the latest step; the loops test it through isOk after every call, so any non-OK
	 * value ends the current operation.
	 */
	protected CommState status; 
	
	public boolean isOk() {
		return (status == CommState.OK);
	}
	
	/**
	 * Bound on the parse retries in unwrapXMLAMsg and getChunkSize; the n-th retry sleeps n times
	 * RETRY_TIMEOUT microseconds, so the third retry waits 30 µs.
	 */
	protected static final long MAX_RETRY = 1000000;
	protected static final long RETRY_TIMEOUT = 10;
	
	/**
	 * Length of a fixed request line including its CRLF, 31 bytes; the first read waits for at
	 * least this many bytes before any header parsing.
	 */
	protected static final int MIN_LENGTH_HTTP = "POST /IBMXmlAnalysis HTTP/1.1\r\n".length();

	/**
	 * Leaves buf and status unset; reset copes with a null buffer.
	 */
	protected MsgBox() {
	}
	
	/**
	 * The channel reads straight into the given buffer; readMoreData may later replace it with a
	 * larger one, so the caller's reference can stop being the one in use.
	 */
	public MsgBox(ByteBuffer directBuffer) {
		buf = directBuffer;
		reset();
	}
	
	/**
	 * Status goes back to OK, the body array and session are dropped, and the buffer is emptied to
	 * position 0 with limit equal to capacity.
	 */
	public void reset() {
		session = null;
		status = CommState.OK;
		data = null;
		if (buf != null)
			buf.clear();
	}
	
    /**
     * Clears the buffer and reads until at least minAmount bytes have arrived, the channel reports
     * end of stream, or a step fails. It returns the byte total, or -1 when the last read hit end
     * of stream with status still OK. A zero-byte read sleeps 1 ms and sets TIMEOUT once
     * CHANNEL_READ_TIMEOUT ms have passed since the start. Example: minAmount 31 with reads of 20
     * and 15 bytes loops twice and returns 35.
     */
    private int readData(SocketChannel readChannel, int minAmount, Session runSess) {
        int count = -1;
        int total = 0;
		buf.clear();
		long startTime = System.currentTimeMillis();
        
        do {
        	// The catches run from most to least specific: ClosedByInterruptException extends
        	// AsynchronousCloseException, which extends ClosedChannelException, an IOException, so
        	// reordering them would not compile.
        	try {	
        		count = readChannel.read(buf);       		
        		if (runSess != null) {
        			runSess.setRunning();
        		}
        		if (count == 0 ) {
        			if ((System.currentTimeMillis() - startTime) > CHANNEL_READ_TIMEOUT)
        				status = CommState.TIMEOUT;     			
        			Thread.sleep(1);
        		}
        	}
        	catch (java.nio.channels.ClosedByInterruptException cbi) {
        		// assume thread was interrupted by session close
                status = CommState.INTERRUPTED;
        	}
        	catch (java.nio.channels.NotYetConnectedException nce) {
        		// assume channel was not connected if not read access was not established
                status = CommState.READ_NOT_CONNECTED;
        	}
        	catch (java.nio.channels.AsynchronousCloseException ace) {
        		// assume channel was closed asynchronously because of another thread closing it
                status = CommState.CHANNEL_CLOSED;
        	}
        	catch (java.nio.channels.ClosedChannelException coc) {
        		// assume channel was closed already
                status = CommState.CHANNEL_CLOSED;
        	}
            catch (java.io.IOException aioe) {
                status = CommState.IOERROR;
            }
        	catch (InterruptedException e) {
                status = CommState.INTERRUPTED;        		
        	}
            total += count;
        } while ((total < minAmount) && (count != -1) && isOk());
        
        // On failure the partial total is returned; callers test isOk before using the count.
        if (!isOk()) {
            return total;
        }

        if (count == -1) {
            return count;
        }

        return total;
    }

    /**
     * Five minutes in milliseconds; a read that keeps returning zero bytes for longer than this
     * sets TIMEOUT.
     */
    protected static final int CHANNEL_READ_TIMEOUT = 300000;
	FileChannel saveChannel = null;
    
    /**
     * Fills data from pos with total more bytes, asking readData for at most one buffer capacity
     * per round and appending what getStream copies out. Example: capacity 8192 and total 20000
     * asks for 8192, 8192, then 3616. End of stream sets END_OF_STREAM, and an empty buffer sets
     * PROTOCOL_READ_ERROR.
     */
    private void readRest(SocketChannel readChannel, int pos, int total) {
        int chunkLen = buf.capacity();
        int amount = 0;
        int count = -1;
                
        while (total > 0) {
            if (total > chunkLen) {
                amount = chunkLen;
                total -= chunkLen;
            } else {
                amount = total;
                total = 0;
            }

            count = readData(readChannel, amount, null);
            if (!isOk()) {
                return;
            }

            if (count == -1) {
                status = CommState.END_OF_STREAM;
                return;
            }

            byte[] dataStream = getStream(buf);
            if (dataStream == null) {
                status = CommState.PROTOCOL_READ_ERROR;
                return;
            }
            pos = moveArr(data, dataStream, pos, 0);
        }
    }
    
    /**
     * Runs the same rounds as the other readRest, but copies only the amount asked for in each
     * round. At the end it hands the last round's full buffer copy, with its offset, limit and
     * position, to the message, so chunk parsing can resume on the bytes past the chunk end.
     */
    private void readRest(XMLAMessage inMsg, SocketChannel readChannel, int pos, int total) {
        int chunkLen = buf.capacity();
        int amount = 0;
        int count = -1;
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
            if (!isOk()) {
                return;
            }

            if (count == -1) {
                status = CommState.END_OF_STREAM;
                return;
            }

            dataStream = getStream(buf);
            if (dataStream == null) {
                status = CommState.PROTOCOL_READ_ERROR;
                return;
            }
            pos = moveArr(data, dataStream, pos, 0, amount);
        }
        
        inMsg.setDataStream(dataStream);
        inMsg.setLastOffset(amount);
        inMsg.setLastLimit(buf.limit());
        inMsg.setLastPosition(buf.position());
    }
    
    /**
     * Like readData, but the buffer is not cleared, so new bytes land after those kept from
     * earlier reads; the result counts only the bytes from this call. When a zero-byte read finds
     * the buffer full, the buffer is replaced instead of timing out.
     */
    private int readMoreData(SocketChannel readChannel, int minAmount, Session runSess) {
        int count = -1;
        int total = 0;
		long startTime = System.currentTimeMillis();
        
        do {
        	try {
        		count = readChannel.read(buf);
        		if (runSess != null) {
        			runSess.setRunning();
        		}
        		if (count == 0 ) {
        			int savedPos = buf.position();
        			if (savedPos >= buf.limit()) {
        				// buffer is full, grow it to twice its capacity
        				ByteBuffer tmp = ByteBuffer.allocateDirect(buf.capacity() * 2);
        				// flip limits the old buffer to its filled bytes so put copies exactly
        				// those; the new buffer resumes writing at the same position with its
        				// whole capacity free. Example: a full 8192-byte buffer becomes a
        				// 16384-byte one at position 8192.
        				buf.flip();
        				tmp.put(buf);
        				tmp.position(savedPos);
        				tmp.limit(tmp.capacity());
        				buf = tmp;
        			} else {
        				if ((System.currentTimeMillis() - startTime) > CHANNEL_READ_TIMEOUT)
        					status = CommState.TIMEOUT;        				
        			}
        			Thread.sleep(1);
        		}
        	}
        	catch (java.nio.channels.ClosedByInterruptException cbi) {
        		// assume thread was interrupted by session close
                status = CommState.INTERRUPTED;
        	}
        	catch (java.nio.channels.NotYetConnectedException nce) {
        		// assume channel was not connected if not read access was not established
                status = CommState.READ_NOT_CONNECTED;
        	}
        	catch (java.nio.channels.AsynchronousCloseException ace) {
        		// assume channel was closed asynchronously because of another thread closing it
                status = CommState.CHANNEL_CLOSED;
        	}
        	catch (java.nio.channels.ClosedChannelException coc) {
        		// assume channel was closed already
                status = CommState.CHANNEL_CLOSED;
        	}
            catch (java.io.IOException aioe) {
                status = CommState.IOERROR;
            }
        	catch (InterruptedException e) {
                status = CommState.INTERRUPTED;        		
        	}
            total += count;
        } while ((total < minAmount) && (count != -1) && isOk());
        
        if (!isOk()) {
            return total;
        }

        if (count == -1) {
            return count;
        }

        return total;
    }
    
    /**
     * Switches the buffer to read mode and copies every byte up to the old write position into a
     * new array, leaving the buffer drained. It returns null when nothing was written, which
     * callers treat as PROTOCOL_READ_ERROR. Because flip changes limit and position, a caller that
     * wants to keep appending saves both beforehand.
     */
    private byte[] getStream(ByteBuffer buffer) {
    	buffer.flip();
    	int amount = buffer.limit() - buffer.position();
    	if (amount <= 0) {
    		return null;
    	}
    	byte[] bytes = new byte[amount];
        buffer.get(bytes);
        return bytes;
    }

    // appends source array to target array starting at the offset tgtIdx for the rest
    // of the available space in the source array
    protected int moveArr(byte[] target, byte[] source, int tgtIdx, int srcIdx) {
        int len = source.length - srcIdx;
        return moveArr(target, source, tgtIdx, srcIdx, len);
    }
    
    // appends source array to target array starting at the offset tgtIdx, but only
    // len bytes
    protected int moveArr(byte[] target, byte[] source, int tgtIdx, int srcIdx, int len) {
        // Returns the index just after the copied bytes so the next call appends there;
        // System.arraycopy throws if either range runs past its array.
        System.arraycopy(source, srcIdx, target, tgtIdx, len);
        return tgtIdx + len;
    }

    /**
     * Holds a body or chunk too large for the buffer while readRest fills it, and holds the status
     * and header bytes during a write.
     */
    protected byte[] data;
    private Session session;
    /**
     * Socket buffer shared by every read step; a larger replacement made by readMoreData stays for
     * later exchanges, because reset only clears it.
     */
    private ByteBuffer buf;
    
    /**
     * Reads one request and stores the parsed message on the session, reusing the session's
     * previous input message when there is one. A body with a positive entity length is read
     * whole. Otherwise the message must be chunked, or IllegalStateException is thrown, and its
     * chunks and trailing header lines are read and joined into the message input. Returns OK or
     * the state that stopped it.
     */
    public CommState unwrapXMLAMsg(Session sesRead) {
    	
        status = CommState.OK;
        session = sesRead;
        SocketChannel readChannel = session.getChannel();
		int count = 0;
		// do not read the bodies now, if available
		count = readData(readChannel, MIN_LENGTH_HTTP, sesRead);
		session.removeTick();
		if (!isOk()) {
			return status;
		}
    	// Saved before getStream flips the buffer, so a later read can restore them and append
    	// instead of overwriting.
    	int lastLimit = buf.limit();
    	int lastPosition = buf.position();
        byte[] dataStream = getStream(buf);
        if (dataStream == null) {
        	status = CommState.PROTOCOL_READ_ERROR;
            return status;
        }
    	ByteArrayInputStream byteStream = new ByteArrayInputStream(dataStream);
    	XMLAMessage inMsg = (XMLAMessage) session.getLastInputMessage();
    	if (inMsg == null) { 
        	// create message for inner message
    	    inMsg = new XMLAMessage(byteStream, true);
    	}
    	else {
    		inMsg.resetInput(byteStream);
    	}
        
    	CommState initialStatus = CommState.OK;
    	inMsg.setStatus(initialStatus);
		int hdrsLen = 0;
		int entLen = -1;	
		long retryCount = 0L;
    	// While the headers are incomplete, or the declared entity length needs more bytes than
    	// the buffer holds, each pass waits with a growing backoff, reads more and parses again
    	// from a fresh copy of the whole buffer.
    	while (!inMsg.hasHdrs()) {
        	// read the headers
    		try {
    			// Any exception from parsing is reported as HTTP_BAD_MSG_HEADER instead of being
    			// thrown.
    			inMsg.unpack();
    		}
            catch (Exception e) {
                status = CommState.HTTP_BAD_MSG_HEADER;
            }

    		if (!isOk()) {
                return status;
    		}
        			
    		// EOS here only means the copy ran out; it is cleared so the next pass can parse a
    		// longer copy.
    		if (inMsg.getStatus() == CommState.EOS) {
    			// reset and keep reading
    			inMsg.setStatus(CommState.OK);
    		}
        			
            if (!isOk()) {
                return status;
    		}
            
        	hdrsLen = inMsg.getMsgLength();
            // Only values below EOS are rejected; -1 itself passes.
            if (hdrsLen < EOS) {
              	status = CommState.HTTP_INTERNAL_ERROR;
            }
            if (!isOk()) {
                return status;
    		}
            
            entLen = inMsg.getEntLen();
            // Example: 200 bytes of headers and an entity length of 1000 need buffer position
            // 1200, so 600 buffered bytes cause another read; a negative entLen skips the size
            // test.
            if ((!inMsg.hasHdrs()) || (entLen >= 0 && buf.position() < hdrsLen+entLen)) {
				if (++retryCount > MAX_RETRY) {
					status = CommState.PROTOCOL_READ_TIMEDOUT;
	                return status;
	            }
				try {
					// An interrupt only cuts the wait short; the loop goes on.
					TimeUnit.MICROSECONDS.sleep(retryCount * RETRY_TIMEOUT);
				} catch (InterruptedException e) {}
				Thread.yield();
            	// Undoes the flip done by getStream, so the earlier bytes stay and readMoreData
            	// appends after them.
            	buf.limit(lastLimit);
            	buf.position(lastPosition);
        		count = readMoreData(readChannel, 1, sesRead);
        		if (count == EOS)
        			status = CommState.END_OF_STREAM;
        		if (!isOk()) {
                    return status;
        		}
        		
        		lastLimit = buf.limit();
        		lastPosition = buf.position();
        		dataStream = getStream(buf);
                if (dataStream == null) {
                    status = CommState.PROTOCOL_READ_ERROR;
                    return status;
                }
    	    	byteStream = new ByteArrayInputStream(dataStream);
    	    	inMsg.resetInput(byteStream);
            }
            else {
           		break;
            }
		}
        
    	// The body is copied into a separate array only when headers plus body exceed the buffer
    	// capacity; otherwise the message keeps reading from the buffer copy it already has.
    	if (entLen > 0) {
    		int entireMsgLen = hdrsLen + entLen;
    		if (entireMsgLen > buf.capacity()) {
    			// the inner message can be larger than the HTTP buffer
    	 		data = new byte[entLen];
    			int tgtPos = 0;
    			int srcPos = hdrsLen - 1;
    			tgtPos = moveArr(data, dataStream, tgtPos, srcPos); 
    	        // Example: entLen 20000, hdrsLen 300 and count 8192 ask readRest for 20000 - 7892
    	        // = 12108 more bytes.
    	        readRest(readChannel, tgtPos, entLen - (count - hdrsLen));
    	        if (!isOk()) {
    		        return status;
    	        }
    	        byteStream = new ByteArrayInputStream(data);
    	        inMsg.setInput(byteStream);
    		}
    	}
    	else {
    		if (inMsg.isChunked() == false) {
    			throw new IllegalStateException("Invalid incoming message");
    		}
    		
    		// The buffer copy becomes the message's data stream; setChunkCtx then records the
    		// saved limit, position and header length at which chunk parsing starts.
    		if (dataStream != null) {
				inMsg.setDataStream(dataStream);
				dataStream = null;
				byteStream = null;
			}
    		
			inMsg.setChunkCtx(lastLimit, lastPosition, hdrsLen);
			boolean done = false;
			byte[] chunk = null;
	    	// A zero-length chunk ends the body; a null chunk means it failed to parse.
	    	while (!done) {
	    		chunk = getChunk(inMsg, readChannel);
				if (!isOk()) {
	                return status;
				}
				if (chunk == null) {
					status = CommState.HTTP_CHUNK_ERROR;
	                return status;
	            }
	            else if (chunk.length > 0) {
					inMsg.addChunk(chunk);
	            }
				else {
	            	done = true;
	            }
	    	}

	    	int footersLen = 0;
			retryCount = 0L;
	        // After the last chunk, trailing header lines are read until the message reports its
	        // footers complete. Each incomplete line brings the same backoff, a fresh read into a
	        // cleared buffer, and a new data stream starting at offset 0.
	        while (!inMsg.hasFooters()) {
				int lineLen = EOS;
				retryCount = 0L;
				inMsg.setStatus(CommState.OK);
				while (lineLen < 0) {
					lineLen = inMsg.readHdrLine(retryCount == 0);
					if (inMsg.getStatus() == CommState.EOS) {
		    			// reset and keep reading
		    			inMsg.setStatus(CommState.OK);
		    		}
        			
		            if (!isOk()) {
		                return status;
		    		}	        			
	                if (lineLen < 0) {
	                	if (++retryCount > MAX_RETRY) {
							status = CommState.PROTOCOL_READ_TIMEDOUT;
			                return status;
			            }
						try {
							TimeUnit.MICROSECONDS.sleep(retryCount * RETRY_TIMEOUT);
						} catch (InterruptedException e) {}
	                	Thread.yield();
	                	buf.clear();
	            		count = readData(readChannel, 1, null);
	    	        	if (!isOk()) {
    	                    return status;
			        	} 
	                    inMsg.setLastLimit(buf.limit());
	                    inMsg.setLastPosition(buf.position());
	                    byte[] stream = getStream(buf);
	                    if (stream == null) {
	                        status = CommState.PROTOCOL_READ_ERROR;
	                        return status;
	                    }
    	                inMsg.setDataStream(stream);
	                    inMsg.setInput(new ByteArrayInputStream(inMsg.getDataStream()));
	    	            inMsg.setLastOffset(0);
	                }
	            }
	        	
		    	// The footer length is the total parsed length past the headers; a negative value
		    	// is reported as an internal error.
		    	footersLen = inMsg.getMsgLength() - hdrsLen;
	            if (footersLen < 0) {
	              	status = CommState.HTTP_INTERNAL_ERROR;
	            }
	            if (!isOk()) {
	                return status;
	    		}
	        }
	        
	    	// all chunks are read, get the stream
			inMsg.setDataStream(null);
			// The joined chunks become the message input; null is reported as a chunk error.
			byte[] allChunks = inMsg.getCoalescedChunk();
			if (allChunks == null) {
				status = CommState.HTTP_CHUNK_ERROR;
                return status;
            }
			byteStream = new ByteArrayInputStream(allChunks);
	    	inMsg.setInput(byteStream);
    	}
    	// The next request on this session reuses this message object through resetInput.
    	session.setLastInputMessage(inMsg);
    
        return status;
    }
	
	/**
	 * Reads one chunk-size line and moves the message offset past it, then reads the chunk's
	 * bytes; a negative line length sets BAD_MSG_BODY and returns null.
	 */
	private byte[] getChunk(XMLAMessage inMsg, SocketChannel readChannel) {
		byte[] chunk = null;
		int lineLen = getChunkSize(inMsg, readChannel);
		
		if (lineLen < 0) {
			status = CommState.BAD_MSG_BODY;
		}
		
		if (!isOk()) {
            return chunk;
        }
			
		inMsg.setLastOffset(inMsg.getLastOffset() + lineLen - inMsg.skipLen());
    	chunk = getChunkData(inMsg, readChannel);
    	return chunk;
	}
		

	/**
	 * Retries readEntLine until it yields a line length, passing true only on the first try. Each
	 * retry clears the buffer and reads at least one new byte, then replaces the message's data
	 * stream and input and restarts its offset at 0.
	 */
	private int getChunkSize(XMLAMessage inMsg, SocketChannel readChannel) {
		int lineLen = EOS;
		int count = EOS;
		long retryCount = 0L;
		inMsg.setStatus(CommState.OK);
		while (lineLen < 0) {
			lineLen = inMsg.readEntLine(retryCount == 0);
			if (!isOk()) {
				return lineLen;
			}
			if (lineLen < 0) {
            	if (++retryCount > MAX_RETRY) {
					status = CommState.PROTOCOL_READ_TIMEDOUT;
	                return lineLen;
	            }
				try {
					TimeUnit.MICROSECONDS.sleep(retryCount * RETRY_TIMEOUT);
				} catch (InterruptedException e) {}
            	Thread.yield();
            	buf.clear();
        		count = readData(readChannel, 1, null);
                inMsg.setLastLimit(buf.limit());
                inMsg.setLastPosition(buf.position());
                byte[] stream = getStream(buf);
                if (stream == null) {
                    status = CommState.PROTOCOL_READ_ERROR;
                    return lineLen;
                }
	            inMsg.setDataStream(stream);
                inMsg.setInput(new ByteArrayInputStream(inMsg.getDataStream()));
	            inMsg.setLastOffset(0);
            }
		}
    	return lineLen;
	}
	
	/**
	 * Returns an empty array for a zero-length chunk and throws for a negative one. A chunk lying
	 * wholly between lastOffset and lastPosition is copied out, and the input and offset skip past
	 * it. Otherwise the held tail goes into data and readRest reads the rest. Example: offset 100,
	 * length 500 and position 400 leave 300 bytes held and 200 to read.
	 */
	private byte[] getChunkData(XMLAMessage inMsg, SocketChannel readChannel) {
		byte[] chunk = null;
		int chunkLen = inMsg.getLastChunkLen();
		if (chunkLen < 0) {
			throw new IllegalArgumentException("Invalid chunk length " + chunkLen);
		}
		if (chunkLen == 0) {
			return new byte[0];
		}
		if (inMsg.getLastOffset() + chunkLen <= inMsg.getLastPosition()) {
			chunk = new byte[chunkLen];
			moveArr(chunk, inMsg.getDataStream(), 0, inMsg.getLastOffset(), chunkLen);
			try {
				inMsg.getInputStream().skip(chunkLen);
			} catch (Exception e) {
				status = CommState.BAD_MSG_BODY;
			}
			int newOffset = inMsg.getLastOffset() + chunkLen;
			inMsg.setLastOffset(newOffset);
		}
		else {
    		// the inner message can be larger than the HTTP buffer
 			data = new byte[chunkLen];
 			int tgtPos = 0;
 			int srcPos = inMsg.getLastOffset();
 			tgtPos = moveArr(data, inMsg.getDataStream(), tgtPos, srcPos);
 	       
 			int haveLen = inMsg.getLastPosition()-inMsg.getLastOffset();
 			int needLen = chunkLen-haveLen;
 			readRest(inMsg, readChannel, tgtPos, needLen);
 	        if (!isOk()) {
 		        return chunk;
 	        }
 	        // readRest replaced the data stream with its last round's bytes and set the offset to
 	        // the amount used from them, so the new input skips that far and the next size line is
 	        // read from there.
 	        inMsg.setInput(new ByteArrayInputStream(inMsg.getDataStream()));
 			try {
 				inMsg.getInputStream().skip(inMsg.getLastOffset());
			} catch (Exception e) {
				status = CommState.BAD_MSG_BODY;
			}
 			if (!isOk()) {
 				return chunk;
			}
 	        chunk = data;
		}
		return chunk;
	}

    /**
     * Writes the session's pending response through a stream over the shared buffer and channel:
     * the status line first, then the header and body only when the header bytes are non-empty.
     * The pending message is taken off the session before packing, so a failed write does not
     * leave it there.
     */
    public CommState wrapXMLAMsg(Session sesWrite) {
        status = CommState.OK;
        data = null;
        session = sesWrite;
        SocketChannel writeChannel = session.getChannel();
        HTTPSocketChannelOutputStream httpSocketChannelOutputStream = new HTTPSocketChannelOutputStream(buf, writeChannel);

        try {
            XMLAResponseMessage outMsg = (XMLAResponseMessage)sesWrite.getLastOutputMessage();
            sesWrite.setLastOutputMessage(null);
            try {
                outMsg.pack();
            }
            catch (Exception e) {
                status = CommState.HTTP_BAD_MSG_HEADER;
        		return status;
            }
            data = outMsg.getMessageStatus();
            if (data == null || data.length == 0) {
                status = CommState.HTTP_BAD_MSG_STATUS;
        		return status;
            }
            if(writeMessageInfo(outMsg,httpSocketChannelOutputStream, data) != CommState.OK) {
        		return status;
			}                                    
            data = outMsg.getMessageHeader();
            if (data != null && data.length > 0) {
				if(writeMessageInfo(outMsg,httpSocketChannelOutputStream, data) != CommState.OK) {
					return status;
				}
				if(writeMessageBody(outMsg,httpSocketChannelOutputStream) != CommState.OK) {
					return status;
				}   
            }
        }
        finally {
            // A close failure sets IOERROR; after an early return the returned value is already
            // fixed, so only the field changes.
            try {
                httpSocketChannelOutputStream.close();
            } catch (IOException e) {
                status = CommState.IOERROR;
            }
        }

        return status;
    }

	/**
	 * Maps channel exceptions from writing the status or header bytes to states, most specific
	 * first as the exception hierarchy requires; any other IOException becomes IOERROR.
	 */
	protected CommState writeMessageInfo(XMLAResponseMessage responseMessage, AbstractSocketOutputStream abstractSocketOutputStream, byte[] info) {
		try {					
			responseMessage.writeMessageInfo(abstractSocketOutputStream, info);
		} 
		catch (java.nio.channels.ClosedByInterruptException cbie) {
			status = CommState.INTERRUPTED;
		} 
		catch (java.nio.channels.NotYetConnectedException nyce) {
			status = CommState.WRITE_NOT_CONNECTED;
		} 			
		catch (java.nio.channels.AsynchronousCloseException ace) {
			status = CommState.CHANNEL_CLOSED;
		} 
		catch (java.nio.channels.ClosedChannelException cce) {
			status = CommState.CHANNEL_CLOSED;
		} 
		catch (java.io.IOException ioe) {
			status = CommState.IOERROR;
		}
		return status;
	}

	/**
	 * Uses the same mapping as writeMessageInfo, except that a plain IOException from the body
	 * becomes HTTP_WRITER_ERROR.
	 */
	protected CommState writeMessageBody(XMLAResponseMessage responseMessage, AbstractSocketOutputStream abstractSocketOutputStream) {
		try {					
			responseMessage.writeMessageBody(abstractSocketOutputStream);
		} 
		catch (java.nio.channels.ClosedByInterruptException cbie) {
			status = CommState.INTERRUPTED;
		} 
		catch (java.nio.channels.NotYetConnectedException nyce) {
			status = CommState.WRITE_NOT_CONNECTED;
		} 			
		catch (java.nio.channels.AsynchronousCloseException ace) {
			status = CommState.CHANNEL_CLOSED;
		} 
		catch (java.nio.channels.ClosedChannelException cce) {
			status = CommState.CHANNEL_CLOSED;
		} 
		catch (java.io.IOException ioe) {
			status = CommState.HTTP_WRITER_ERROR;
		}
		return status;
	}
}
