/*
 * Reads one HTTP request from an SSL session into an XMLAMessage, and writes an
 * XMLAResponseMessage back over the session's SSL socket. unwrapXMLAMsg fills the shared
 * byteBuffer through readData and readMoreData and copies the filled prefix with getStream. It
 * then has the message parse headers from that copy, retrying with growing sleeps until enough
 * bytes have arrived. A body too large for the buffer is read into data through readRest. A
 * chunked body is read chunk by chunk through getChunk, getChunkSize and getChunkData, then its
 * footers, and is finally coalesced into one input stream. The position and free fields are a
 * cursor shared by every read helper, which each reset or advance, so the helpers depend on the
 * order unwrapXMLAMsg calls them in. Most failures come back through the status field rather than
 * as exceptions.
 */
package com.norbevia.xqebifw.cubingservices.messaging;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqebifw.cubingservices.SSLSession;
import com.norbevia.xqebifw.cubingservices.Session;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

/**
 * Keeps its receive buffer across calls until reset, so buffer size and cursor carry over from one
 * request to the next.
 */
public class SSLMsgBox extends MsgBox {
    /**
     * Multiplier for the logging threshold: with the default 262144-byte buffer, a buffer grown
     * past 1048576 bytes gets logged.
     */
    private static final int WARNINGSIZE_4 = 4;

    private static final int KB_1024 = 1024;

    private SSLSession session;

    /**
     * Default buffer size of 262144 bytes, used when the configured size is 0.
     */
    private static final int BUF_SIZE = 256 * KB_1024;

    /**
     * Configuration key holding the buffer size in kilobytes; getBufferSize multiplies it by 1024.
     */
    public static final String NETWORK_BUFFER_SIZE =
            "network.bufferSize[@size]"; // $NON-NLS-1$

    /**
     * Receive buffer: allocated on the first unwrap with getBufferSize() bytes, doubled by
     * readMoreData, and dropped by reset.
     */
    private byte[] byteBuffer;

    /**
     * Room left in byteBuffer after position, passed as the length of each read.
     */
    private int free = 0;

    /**
     * Number of filled bytes in byteBuffer counted from index 0; readData resets it to 0, while
     * readMoreData appends after it.
     */
    private int position = 0;

    private static final XQELogger LOGGER = XQELog
            .getLogger(ServiceEnumeration.XQE, "XQE", "RequestAdapter", //$NON-NLS-1$//$NON-NLS-2$
                    LogLevel.WARN);

    /**
     * Leaves byteBuffer null, so the first unwrap sizes it from the configuration as it stands
     * then.
     */
    public SSLMsgBox() {
        reset();
    }

    /**
     * Reads and parses one request from the session and stores the parsed message back as the
     * session's last input message; returns the final status, OK on success.
     */
    @Override
    public CommState unwrapXMLAMsg(Session sesRead) {

        status = CommState.OK;
        // The cast fails with ClassCastException for a session that is not an SSLSession.
        session = (SSLSession) sesRead;

        if (byteBuffer == null) {
            byteBuffer = new byte[getBufferSize()];
        }

        // Read message information.
        BufferedInputStream buffIn = session.getBufInputStream();
        if (buffIn == null) {
            return CommState.IOERROR;
        }
        // Waits for at least MIN_LENGTH_HTTP bytes or the end of the stream; count is the number
        // of bytes read, or -1 at end of stream.
        int count = readData(buffIn, MsgBox.MIN_LENGTH_HTTP, (SSLSession) sesRead);
        if (!isOk()) {
            return status;
        }
        // give it position to limit byte to array
        int lastLimit = free;
        // Saved cursor, so each retry below can restore free and position before appending more
        // data.
        int lastPosition = position;

        ByteArrayInputStream bs = null;
        // getStream copies only the filled prefix, so parsing works on a snapshot while byteBuffer
        // keeps receiving; null means nothing was read.
        byte[] dataStream = getStream();
        if (dataStream == null) {
            status = CommState.PROTOCOL_READ_ERROR;
            return status;
        }
        bs = new ByteArrayInputStream(dataStream);

        // Reuse the message instance
        XMLAMessage inMsg = (XMLAMessage) session.getLastInputMessage();
        // A message left on this session by an earlier request is pointed at the new bytes instead
        // of being allocated again.
        if (inMsg == null) {
            inMsg = new XMLAMessage(bs, true);
        }
        else {
            inMsg.resetInput(bs);
        }

        CommState rc = CommState.OK;
        inMsg.setStatus(rc);
        int hdrsLen = 0;
        int entLen = -1;

        // Retry counter; each retry sleeps retNo*10 microseconds, so the sleeps grow linearly, the
        // 1000000th alone lasting 10 seconds, and the next retry gives PROTOCOL_READ_TIMEDOUT.
        long retNo = 0;
        // Only the header flag ends this loop; the entity-length test inside decides whether
        // another read happens before the flag is checked again.
        while (!inMsg.hasHdrs()) {
            try {
                inMsg.unpack();
            }
            catch (Exception e) {
                // A parse exception becomes HTTP_BAD_MSG_HEADER and ends the call at the check
                // below.
                status = CommState.HTTP_BAD_MSG_HEADER;
            }

            if (!isOk()) {
                return status;
            }

            // Reaching the end of the snapshot only means more bytes are needed, so the message
            // status goes back to OK.
            if (inMsg.getStatus() == CommState.EOS) {
                inMsg.setStatus(CommState.OK);
            }

            if (!isOk()) {
                return status;
            }

            hdrsLen = inMsg.getMsgLength();
            // A length of -1 passes; only values below it count as an internal error.
            if (hdrsLen < -1) {
                status = CommState.HTTP_INTERNAL_ERROR;
            }
            if (!isOk()) {
                return status;
            }
            entLen = inMsg.getEntLen();
            // More input is needed when no headers were found yet, or when the entity length is
            // known and the buffered bytes end before hdrsLen + entLen; for example, hdrsLen 200
            // and entLen 1000 need position to reach 1200.
            if (!inMsg.hasHdrs() || // no hdrs found yet
                    (entLen >= 0 && position < hdrsLen + entLen)) {
                if ((++retNo) > 1000000) {
                    status = CommState.PROTOCOL_READ_TIMEDOUT;
                    return status;
                }

                try {
                    TimeUnit.MICROSECONDS.sleep(retNo * 10);
                }
                catch (InterruptedException e) {
                }// end of sleep.
                Thread.yield();
                // give it position to limit byte to array
                free = lastLimit;
                position = lastPosition;
                // free and position were restored to the values saved after the previous read,
                // because getStream sets free to position; readMoreData then appends at position
                // and grows byteBuffer when it is full.
                count = readMoreData(buffIn, 1, (SSLSession) sesRead);

                if (!isOk()) {
                    return status;
                }
                lastLimit = free;
                lastPosition = position;
                // The new snapshot holds every byte from index 0, so the message parses again from
                // the start.
                dataStream = getStream();
                if (dataStream == null) {
                    status = CommState.PROTOCOL_READ_ERROR;
                    return status;
                }
                bs = new ByteArrayInputStream(dataStream);
                inMsg.resetInput(bs);
            }
            continue;
        }

        // A body that does not fit in byteBuffer together with the headers is moved into data and
        // the rest is read directly; otherwise the body is already in the snapshot the message
        // reads. For example, with a 262144-byte buffer, hdrsLen 300 and entLen 300000 give
        // 300300, which takes this path.
        if (entLen > 0) {
            if (hdrsLen + entLen > byteBuffer.length) {
                data = new byte[entLen];
                // move the data from byteBuffer to data
                int tpos = 0;
                int spos = hdrsLen - 1;
                // tpos, as returned by moveArr, is where readRest continues filling data.
                tpos = moveArr(data, dataStream, tpos, spos);
                // Still to read: entLen minus the body bytes already read, count - hdrsLen; for
                // example, entLen 300000, count 262144 and hdrsLen 300 leave 38156 bytes.
                readRest(buffIn, tpos, entLen - (count - hdrsLen));
                if (!isOk()) {
                    return status;
                }
                bs = new ByteArrayInputStream(data);
                // From here on the message reads the body from data instead of from the snapshot.
                inMsg.setInput(bs);
            }
        }
        else {
            // Without a positive entity length only chunked transfer is accepted; any other
            // message throws instead of returning a status.
            if (!inMsg.isChunked()) {
                throw new IllegalStateException("Invalid incoming message");
            }
            // make inMsg can hold original data stream.
            if (dataStream != null) {
                // The message takes over the snapshot, and the local references are dropped, so
                // chunk reads use only the message's copy.
                inMsg.setDataStream(dataStream);
                dataStream = null;
                bs = null;
            }
            // Chunk parsing starts right after the headers, from the cursor saved before parsing.
            inMsg.setChunkCtx(lastLimit, lastPosition, hdrsLen);
            // Read full chunks
            boolean done = false;
            byte[] chunk = null;

            // Chunks are collected until getChunk returns an empty array, which marks the last
            // chunk; a null with an OK status is reported as HTTP_CHUNK_ERROR.
            while (!done) {
                chunk = getChunk(inMsg, buffIn);
                if (!isOk()) {
                    return status;
                }

                if(chunk == null) {
                    //we should get last chunk if there is no error
                    status = CommState.HTTP_CHUNK_ERROR;
                    return status;
                }
                
                if (chunk.length > 0) {
                    inMsg.addChunk(chunk);
                }
                else {
                    done = true;
                }
            }
            int footersLen = 0;

            retNo = 0; // init counter
            // Footer lines follow the last chunk; each line is retried like the headers until
            // readHdrLine returns a length of 0 or more.
            while (!inMsg.hasFooters()) {
                // Read footers
                int lineL = -1;
                retNo = 0; // init counter for next while loop
                inMsg.setStatus(CommState.OK);
                while (lineL < 0) {
                    // true is passed only on the first try of each line; later tries run on a
                    // fresh snapshot.
                    lineL = inMsg.readHdrLine(retNo == 0);
                    if (inMsg.getStatus() == CommState.EOS) {
                        inMsg.setStatus(CommState.OK);
                    }

                    if (!isOk()) {
                        return status;
                    }

                    if (lineL < 0) {
                        // Set a timeout for reading the chunked data
                        if ((++retNo) > 1000000) {
                            status = CommState.PROTOCOL_READ_TIMEDOUT;
                            return status;
                        }
                        try {
                            TimeUnit.MICROSECONDS.sleep(retNo * 10);
                        }
                        catch (InterruptedException e) {
                        }// end of sleep.
                        Thread.yield();
                        // null skips marking the session at end of stream; readData restarts at
                        // index 0, so the new snapshot holds only the new bytes and the offset
                        // restarts at 0.
                        count = readData(buffIn, 1, null);
                        if (!isOk()) {
                            return status;
                        }

                        inMsg.setLastLimit(free);
                        inMsg.setLastPosition(position);

                        byte[] ds = getStream();
                        if (ds == null) {
                            status = CommState.PROTOCOL_READ_ERROR;
                            return status;
                        }
                        inMsg.setDataStream(ds);
                        inMsg.setInput(new ByteArrayInputStream(inMsg.getDataStream()));
                        inMsg.setLastOffset(0);
                    }
                }

                // The footer length is the total message length minus the header length; a
                // negative result is an internal error.
                footersLen = inMsg.getMsgLength() - hdrsLen;
                if (footersLen < 0) {
                    status = CommState.HTTP_INTERNAL_ERROR;
                }
                if (!isOk()) {
                    return status;
                }
            }

            // Coalesce all chunks to one large chunk
            inMsg.setDataStream(null);
            // With the snapshot cleared above, the chunks added so far become one array that the
            // message reads as its body.
            byte[] allChunks = inMsg.getCoalescedChunk();
            if(allChunks == null) {
                //we should get all chunks if there is no error
                status = CommState.HTTP_CHUNK_ERROR;
                return status;
            }
            bs = new ByteArrayInputStream(allChunks);
            inMsg.setInput(bs);
        }

        // Logs when readMoreData has grown byteBuffer past four times the configured size, for
        // example beyond 1048576 bytes with the default.
        if (byteBuffer != null && byteBuffer.length > getWarnBufferSize()) {
            LOGGER.log(
                    "The size of input reqeust = " + byteBuffer.length + ".\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Stored so the next request on this session reuses this message.
        session.setLastInputMessage(inMsg);

        return status;

    }

    /**
     * Reads the configured size in kilobytes on every call; 0 selects BUF_SIZE, and 64, for
     * example, gives 65536 bytes.
     */
    private int getBufferSize() {
        int bufferSize = XQEConfigurationManager.getInstance()
                .getConfiguration(ServiceEnumeration.XQE)
                .getIntProperty(NETWORK_BUFFER_SIZE, 0);
        if (bufferSize == 0) {
            return BUF_SIZE;
        }
        else {
            return bufferSize * KB_1024;// convert bufsize unit from Kbytes to
                                        // bytes
        }
    }

    /**
     * The warning threshold size to log a message when the total bytes in for
     * the HTTP exceed it.
     * 
     * @return the warning threshold size
     */
    private int getWarnBufferSize() {
        return getBufferSize() * WARNINGSIZE_4;
    }

    /**
     * Reads the number of bytes minAmount from buffer in
     * 
     * @param buffIn
     *            the BufferedInputStream of request
     * @param minAmount
     * @param runSess
     *            the session to mark when the end of stream is reached; may
     *            be null.
     * @return the number of bytes read.
     */
    private int readData(BufferedInputStream buffIn,
            int minAmount, SSLSession runSess) {

        int count = -1;
        int total = 0;
        // Each call overwrites byteBuffer from index 0, so earlier bytes must already have been
        // copied out with getStream.
        position = 0; // init position for each readData
        free = byteBuffer.length; // init free for each readData
        long startTime = System.currentTimeMillis();
        do {
            try {
                count = buffIn.read(byteBuffer, position, free);
                // A zero-byte read sleeps 1 ms and tries again; once 300000 ms, five minutes, have
                // passed since this call began, status becomes TIMEOUT and the loop ends.
                if (count == 0) {
                    long timeElapsed = System.currentTimeMillis() - startTime;
                    if (timeElapsed > 300000L) {
                        status = CommState.TIMEOUT;
                    }
                    Thread.sleep(1);
                }
            }
            catch (IOException aioe) {
                status = CommState.IOERROR;
            }
            catch (InterruptedException e) {
                status = CommState.INTERRUPTED;
            }

            total += count;
            free -= count;
            position += count;
        }
        // Stops once minAmount bytes are in, at end of stream, or when status is no longer OK.
        while (total < minAmount &&
                count != -1 &&
                isOk());

        // -1 reports end of stream to the caller even if some bytes arrived in this call.
        if (count == -1) {
            if (runSess != null) {
                runSess.setEOFReached();
            }
            return count;
        }
        else {
            return total; // return total if no EOF reached for current session
        }
    }

    /**
     * Reads more data after the current position, growing the buffer when it
     * is full.
     * 
     * @param buffIn
     * @param minAmount
     * @param runSess
     *            the session to mark when the end of stream is reached.
     * @return the number of bytes read.
     */
    private int readMoreData(BufferedInputStream buffIn,
            int minAmount, SSLSession runSess) {

        int count = -1;
        int total = 0;
        long startTime = System.currentTimeMillis();
        do {
            try {
                // Appends after position instead of restarting at 0.
                count = buffIn.read(byteBuffer, position, free);
                if (count == 0) {
                    // the buffer is full, double its size
                    if (position >= free) {
                        byte[] tmp = null;
                        if (byteBuffer.length * 2 < 0) {
                            tmp = new byte[Integer.MAX_VALUE];
                        }
                        else {
                            tmp = new byte[byteBuffer.length * 2];
                        }
                        moveArr(tmp, byteBuffer, 0, 0, position);
                        free = tmp.length - position;
                        byteBuffer = tmp;
                    }
                    else {
                        long timeElapsed = System.currentTimeMillis() -
                                startTime;
                        if (timeElapsed > 300000L) {
                            status = CommState.TIMEOUT;
                        }
                    }
                    Thread.sleep(1);
                }
            }
            catch (IOException aioe) {
                status = CommState.IOERROR;
            }
            catch (InterruptedException e) {
                status = CommState.INTERRUPTED;
            }
            catch (IndexOutOfBoundsException e) {
                status = CommState.BUFFER_SIZE_EXCEEDED;
            }

            total += count;
            free -= total;
            position += count;
        }
        while (total < minAmount &&
                count != -1 &&
                isOk());

        if (!isOk()) {
            return total;
        }
        // Unlike readData, here runSess is used without a null check when the stream ends.
        if (count == -1) {
            runSess.setEOFReached();
            return count;
        }
        else {
            return total; // return total if no EOF reached for current session
        }
    }

    /**
     * Reads the number of bytes total from buffer in. This is needed when the
     * total number of bytes in one listener buffer is not enough.
     * 
     * @param buffIn
     *            the BufferedInputStream of request
     * @param pos
     * @param total
     *            the number of bytes to read.
     */
    private void readRest(BufferedInputStream buffIn,
            int pos,
            int total) {
        int amount;
        int count = -1;
        int chunkLen = getBufferSize();
        amount = 0;
        // Reads the remaining body in pieces of at most getBufferSize() bytes, each through
        // readData into byteBuffer and then appended to data at pos; for example, 600000 bytes
        // with a 262144-byte size are read as 262144, 262144 and 75712.
        while (total > 0) {
            if (total > chunkLen) {
                amount = chunkLen;
                total -= chunkLen;
            }
            else {
                amount = total;
                total = 0;
            }

            count = readData(buffIn, amount, null);
            if (!isOk()) {
                return;
            }

            // count equal -1 means EOF reached
            if (count == -1) {
                status = CommState.END_OF_STREAM;
                return;
            }
            byte[] dataStream = getStream();
            if (dataStream == null) {
                status = CommState.PROTOCOL_READ_ERROR;
                return;
            }
            pos = moveArr(data, dataStream, pos, 0);
        }
    }

    /**
     * Reads one chunk, the size line first and then the data after it; returns null when status is
     * no longer OK, and an empty array for a zero-length chunk.
     */
    private byte[] getChunk(XMLAMessage inMsg, BufferedInputStream buffIn) {
        byte[] chunk = null;
        // Read chunk length
        int lineL = -1;
        lineL = getChunkSize(inMsg, buffIn);

        if (lineL < 0) {
            status = CommState.BAD_MSG_BODY;
        }
        
        if (!isOk()) {
            return chunk;
        }
        
        // Read chunk data: move past the size line, minus the skipped bytes
        inMsg.setLastOffset(inMsg.getLastOffset() +
                lineL -
                inMsg.skipLen());
        chunk = getChunkData(inMsg, buffIn);
        return chunk;
    }

    /**
     * Retries readEntLine until it returns a length of 0 or more, refilling the message's snapshot
     * from the socket between tries with the same growing sleep and 1000000-try cap as the header
     * loop.
     */
    private int getChunkSize(XMLAMessage inMsg, BufferedInputStream buffIn) {
        int lineL = -1;
        long retNo = 0;  // init for read chunksize
        inMsg.setStatus(CommState.OK);
        while (lineL < 0) {
            lineL = inMsg.readEntLine(retNo == 0);
         
            if (!isOk()) {
                return lineL;
            }
            
            if (lineL < 0) {
                // Set a timeout for reading the chunked data
                if ((++retNo) > 1000000) {
                    status = CommState.PROTOCOL_READ_TIMEDOUT;
                    return lineL;
                }

                try {
                    TimeUnit.MICROSECONDS.sleep(retNo * 10);
                }
                catch (InterruptedException e) {
                }// end of sleep.
                Thread.yield();
                readData(buffIn, 1, null);

                // Each retry replaces the snapshot with only the newly read bytes and restarts the
                // message at offset 0.
                inMsg.setLastLimit(free);
                inMsg.setLastPosition(position);

                byte[] ds = getStream();
                if (ds == null) {
                    status = CommState.PROTOCOL_READ_ERROR;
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
     * Reads the chunk with chunkLen size from buffer in.
     * 
     * @param buffIn
     *            the BufferedInputStream of request
     * @return the chunk data, or null on error
     */
    private byte[] getChunkData(XMLAMessage inMsg, BufferedInputStream buffIn) {
        byte[] chunk = null;
        int chunkLen = inMsg.getLastChunkLen();
        if (chunkLen < 0) {
            throw new IllegalArgumentException("Invalid chunk length " + //$NON-NLS-1$
                    chunkLen);
        }
        else if (chunkLen == 0) {
            return new byte[0];
        }
        else if (inMsg.getLastOffset() + chunkLen > inMsg.getLastPosition()) {
            data = new byte[chunkLen];
            int tpos = 0;
            int spos = inMsg.getLastOffset();
            tpos = moveArr(data, inMsg.getDataStream(), tpos, spos);
            int haveLen = inMsg.getLastPosition() - inMsg.getLastOffset();
            int needLen = chunkLen - haveLen;
            readRest(inMsg, buffIn, tpos, needLen);
            if (!isOk()) {
                return chunk;
            }
            // readRest left the snapshot as the last piece read and the offset as that piece's
            // length, so the new input stream is skipped to where the chunk data ends.
            inMsg.setInput(new ByteArrayInputStream(inMsg.getDataStream()));
            try {
                inMsg.getInputStream().skip(inMsg.getLastOffset());
            }
            catch (Exception e) {
                status = CommState.BAD_MSG_BODY;
            }
            if (!isOk()) {
                return chunk;
            }
            else {
                return data;
            }
        }
        else {
            // The whole chunk is in the snapshot, so it is copied, and the input stream and the
            // offset both advance by its length.
            chunk = new byte[chunkLen];
            moveArr(chunk,
                    inMsg.getDataStream(),
                    0,
                    inMsg.getLastOffset(),
                    chunkLen);
            try {
                inMsg.getInputStream().skip(chunkLen);
            }
            catch (Exception e) {
                status = CommState.BAD_MSG_BODY;
            }
            inMsg.setLastOffset(inMsg.getLastOffset() + chunkLen);
            return chunk;
        }
    }

    private void readRest(XMLAMessage inMsg,
            BufferedInputStream buffIn,
            int pos,
            int total) {
        int amount;
        int count = -1;
        // Pieces are capped at byteBuffer.length, which readMoreData may have grown beyond
        // getBufferSize(); unlike the other readRest, only amount bytes of each piece are copied.
        int chunkLen = byteBuffer.length;
        amount = 0;
        byte[] dataStream = null;
        while (total > 0) {
            if (total > chunkLen) {
                amount = chunkLen;
                total -= chunkLen;
            }
            else {
                amount = total;
                total = 0;
            }

            count = readData(buffIn, amount, null);
            if (!isOk()) {
                return;
            }

            // count equal -1 means EOF reached
            if (count == -1) {
                status = CommState.END_OF_STREAM;
                return;
            }
            dataStream = getStream();
            if (dataStream == null) {
                status = CommState.PROTOCOL_READ_ERROR;
                return;
            }
            pos = moveArr(data, dataStream, pos, 0, amount);
        }
        // The message continues from the last piece read: its offset is amount, that piece's size,
        // which is where the chunk data ends within it.
        inMsg.setDataStream(dataStream);
        inMsg.setLastOffset(amount); // set current chunk offset
        inMsg.setLastLimit(free);
        inMsg.setLastPosition(position);
    }

    /**
     * Copies byteBuffer[0, position) into a new array, or returns null when nothing is buffered;
     * it also sets free to position, so callers that append afterwards restore free first.
     */
    private byte[] getStream() {
        free = position;
        if (position <= 0) {
            return null;
        }
        byte[] m = new byte[position];
        System.arraycopy(byteBuffer, 0, m, 0, position);
        return m;
    }

    @Override
    public void reset() {
        data = null;
        byteBuffer = null;
        // free is set to the configured size even though byteBuffer is only allocated at the next
        // unwrap.
        free = getBufferSize();
        position = 0;
        status = CommState.OK;
    }

    /**
     * Sends the session's last output message: packs it, writes the status line, then the
     * remaining headers and the body, stopping at the first step that fails.
     */
    @Override
    public CommState wrapXMLAMsg(Session sesWrite) {
        status = CommState.OK;
        session = (SSLSession) sesWrite;

        // get output stream, and wrap it with HTTPSSLSocketOutputStream.
        SSLSocket sslSocket = session.getSSLSocket();
        HTTPSSLSocketOutputStream httpSocketOutputStream = new HTTPSSLSocketOutputStream(
                sslSocket);

        // A null message makes pack throw NullPointerException, which is reported as
        // HTTP_BAD_MSG_HEADER.
        XMLAResponseMessage outMsg = (XMLAResponseMessage) sesWrite.getLastOutputMessage();
        // The session's output slot is cleared before packing, so it stays empty even if packing
        // fails.
        sesWrite.setLastOutputMessage(null);
        try {
            outMsg.pack();
        }
        catch (Exception e) {
            status = CommState.HTTP_BAD_MSG_HEADER;
            return status;
        }

        // Get the (status + first header) line(s)
        data = outMsg.getMessageStatus();
        if (data != null && data.length != 0) {
            if (writeMessageInfo(outMsg, httpSocketOutputStream, data) != CommState.OK) {
                return status;
            }
        }
        else {
            status = CommState.HTTP_BAD_MSG_STATUS;
            return status;
        }
        // Get rest of message header
        data = outMsg.getMessageHeader();
        // With no further header bytes the body is not written and OK is returned.
        if (data != null && data.length > 0) {
            if (writeMessageInfo(outMsg, httpSocketOutputStream, data) != CommState.OK) {
                return status;
            }
            // Finally send the rest of message
            // i.e. the message content
            if (writeMessageBody(outMsg, httpSocketOutputStream) != CommState.OK) {
                return status;
            }
        }
        return status;
    }
}
