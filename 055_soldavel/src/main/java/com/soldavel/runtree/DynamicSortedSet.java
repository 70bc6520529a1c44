package com.soldavel.runtree;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.io.BufferedDataInputStream;
import com.norbevia.xqe.util.io.BufferedDataOutputStream;
import com.norbevia.xqe.util.io.TempFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The <code>DynamicSortedSet</code> class is used for dynamic sorting.
 */
public class DynamicSortedSet {
    /**
     * Set once the merge passes finish, which makes getSortedFile sort only on its first call;
     * release clears it again.
     */
    private File sortedFile;
    private BufferedDataOutputStream[] outputStreams;
    /**
     * Index (0 or 1) of the output file that receives the next chunk; write and merge alternate it
     * so chunks are spread evenly over both files.
     */
    private int current;
    private File[] iFiles;
    private int chunkSize;
    /**
     * Count of values buffered in the caller's chunk array; a full array is sorted and written
     * before the next value is stored.
     */
    private int nValuesInChunk;
    private Comparator<IValue> valueComparator;
    private IDataType dataType;
    private XDataContext context;

    /**
     * Constructor
     * 
     * @param theContext
     *            The current data context
     * @param theDataType
     *            The data type of the sorted values
     * @param theValueComparator
     *            The value comparator to be used when sorting value
     * @param theChunkSize
     *            The chunk size used to collect values in memory before sorting
     */
    public DynamicSortedSet(XDataContext theContext, IDataType theDataType, Comparator<IValue> theValueComparator,
            int theChunkSize) {
        context = theContext;
        dataType = theDataType;
        valueComparator = theValueComparator;
        chunkSize = theChunkSize;
        current = 0;
    }

    /**
     * Gets the final sorted file.
     * 
     * @return the final sorted file.
     * @throws IOException
     *             when it fails to sort or read the sorted file
     */
    public File getSortedFile() throws IOException {
        // sort opens the output streams itself if nothing was ever written, so an empty set
        // yields an empty sorted file.
        if (sortedFile == null) {
            sort();
        }
        return sortedFile;
    }

    /**
     * Sort the collected data into a temporary file. This is a binary MergeSort algorithm for data
     * stored on disk. The chunkSize has already been set up when the values were written to disk
     * and that value is doubled for each pass of the sort.
     * 
     * @throws IOException
     *             when it fails to sort the dynamic sorted set
     */
    private void sort() throws IOException {
        openOutputStreams();
        // All the files need to be closed before the sort can begin
        for (int i = 0; i < 2; i++) {
            // Closing here flushes the initial chunks so the first pass can read them back in
            // full.
            outputStreams[i].close();
        }

        boolean done = false;
        BufferedDataOutputStream[] oStreams = new BufferedDataOutputStream[2];
        BufferedDataInputStream[] iStreams = new BufferedDataInputStream[2];
        File[] oFiles = new File[2];

        try {
            do {
                for (int i = 0; i < 2; i++) {
                    oFiles[i] = TempFileUtil.createTempFile(getClass().getSimpleName());
                }

                for (int i = 0; i < 2; i++) {
                    iStreams[i] = new BufferedDataInputStream(iFiles[i]);
                }

                for (int i = 0; i < 2; i++) {
                    oStreams[i] = new BufferedDataOutputStream(oFiles[i]);
                }

                done = merge(iStreams, oStreams);

                /* Ensure all buffers are written to the file and closed before sorting next pass */
                for (int i = 0; i < 2; i++) {
                    oStreams[i].close();
                    oStreams[i] = null;
                    iStreams[i].close();
                    iStreams[i] = null;
                    TempFileUtil.deleteTempFile(iFiles[i]);
                    // This pass's output becomes the next pass's input, and the old input file is
                    // deleted at once, so only four temp files exist at any time.
                    iFiles[i] = oFiles[i];
                    oFiles[i] = null;
                }
                // Each merged output chunk holds two input chunks, so the run length doubles: with
                // a chunk size of 100, pass one merges runs of 100 into runs of 200, pass two into
                // runs of 400.
                chunkSize = chunkSize * 2;

            }
			/* Condition: if at most one chunk was written in the pass, the output is a single
			/* sorted set */
            while (!done);

            // When the pass produced one merged chunk, it went to output 0 because current starts
            // at 0, so file 0 holds every value and file 1 is empty.
            sortedFile = iFiles[0];

        } finally {
            for (int i = 0; i < 2; i++) {
                if (iStreams[i] != null) {
                    iStreams[i].close();
                }
                if (oStreams[i] != null) {
                    oStreams[i].close();
                }
            }

            // sortedFile is still null only if a pass threw, in which case file 0 is a partial
            // result and is deleted too.
            if (sortedFile == null) {
                TempFileUtil.deleteTempFile(iFiles[0]);
            }
            TempFileUtil.deleteTempFile(iFiles[1]);

            for (int i = 0; i < 2; i++) {
                if (oFiles[i] != null) {
                    TempFileUtil.deleteTempFile(oFiles[i]);
                }
            }
        }
    }

    /**
     * Merge and copy chunks from two files streams into two output streams. The chunks are
     * alternately switched between the output streams.
     * 
     * @param iStreams
     *            Two input streams that contain sorted chunks
     * @param oStreams
     *            Two output streams to which the alternate sorted chunks will be written
     * @return whether all the chunks in both input streams have been merged
     * @throws IOException
     *             when it fails to merge the dynamic sorted set
     */
    private boolean merge(BufferedDataInputStream[] iStreams, BufferedDataOutputStream[] oStreams) throws IOException {
        int nChunks = 0;

        boolean end0 = false;
        boolean end1 = false;
        // Each pass starts writing at output 0; sort relies on this to pick iFiles[0] as the
        // result.
        current = 0;

        // Two reusable holders, one per input, each keeping the head value of its current run.
        Value value0 = (Value) dataType.createValue(context.getLocalCollator());
        Value value1 = (Value) dataType.createValue(context.getLocalCollator());

        // Merge chunk pairs until both input streams are exhausted
        while (true) {
            int ctr0 = 0;
            int ctr1 = 0;

            /*
             * Setting a counter equal to chunkSize also marks the end of its input stream, so the
             * loops below stop reading from that stream.
             */

            if (!end0) {
                if (!iStreams[0].readValue(context, value0)) {
                    end0 = true;
                    // Setting the counter to chunkSize marks this input's run as used up, so the
                    // merge loop below takes values only from the other input.
                    ctr0 = chunkSize;
                }
            } else {
                ctr0 = chunkSize;
            }

            if (!end1) {
                if (!iStreams[1].readValue(context, value1)) {
                    end1 = true;
                    ctr1 = chunkSize;
                }
            } else {
                ctr1 = chunkSize;
            }

            // Both input streams are exhausted
            if (ctr0 == chunkSize && ctr1 == chunkSize) {
                /*
                 * The sort is complete when at most one merged chunk was written in this pass.
                 */
                return (nChunks <= 1);
            }
			
			/* Merge one chunk from each input stream into the current output stream */
            while (ctr0 < chunkSize || ctr1 < chunkSize) {
                if (ctr0 == chunkSize) {
                    oStreams[current].writeValue(context, value1);
                    ctr1++;
                    // Reads ahead only while the run has room, so the first value of the next run
                    // stays unread until the next outer iteration.
                    if (ctr1 < chunkSize) {
                        if (!iStreams[1].readValue(context, value1)) {
                            end1 = true;
                            ctr1 = chunkSize;
                        }
                    }
                } else if (ctr1 == chunkSize) {
                    oStreams[current].writeValue(context, value0);
                    ctr0++;
                    if (ctr0 < chunkSize) {
                        if (!iStreams[0].readValue(context, value0)) {
                            end0 = true;
                            ctr0 = chunkSize;
                        }
                    }
                } else {
                    // Ties go to input 1, so equal values are kept, not removed as duplicates.
                    if (valueComparator.compare(value0, value1) < 0) {
                        oStreams[current].writeValue(context, value0);
                        ctr0++;
                        if (ctr0 < chunkSize) {
                            if (!iStreams[0].readValue(context, value0)) {
                                end0 = true;
                                ctr0 = chunkSize;
                            }
                        }
                    } else {
                        oStreams[current].writeValue(context, value1);
                        ctr1++;
                        if (ctr1 < chunkSize) {
                            if (!iStreams[1].readValue(context, value1)) {
                                end1 = true;
                                ctr1 = chunkSize;
                            }
                        }
                    }
                }
            }
            // Each round writes one merged run to one output, then switches, so the next pass
            // again finds runs paired across its two inputs.
            nChunks++;
            current = (current + 1) % 2;
        }
    }

    /**
     * Copy values to disk the chunks that will be sorted
     * 
     * @param chunk
     *            The values to be copied
     * @param value
     *            The value to be copied
     */
    public void write(Value[] chunk, Value value) throws IOException {
        // The array is full: it is sorted, written out as one run, and cleared before the new
        // value is stored, so every run except the last holds exactly chunk.length values.
        if (nValuesInChunk == chunk.length) {
            openOutputStreams();
            // Only the filled part is sorted, so unused slots never reach the comparator.
            Arrays.sort(chunk, 0, nValuesInChunk, valueComparator);

            for (int i = 0; i < nValuesInChunk; i++) {
                outputStreams[current].writeValue(context, chunk[i]);
            }

            current = (current + 1) % 2;
            nValuesInChunk = 0;
        }
        // The value is copied because the caller may reuse the instance for later values.
        chunk[nValuesInChunk++] = (Value) value.copy();
    }

    /**
     * Flush any value remaining in the chunk
     * 
     * @param chunk
     *            The values that need to be flushed
     * @throws IOException
     *             when it fails to flush values from the dynamic sorted set
     */
    public void flush(Value[] chunk) throws IOException {
        // Writes the partial last run. current is not advanced, which is harmless because no more
        // runs follow.
        if (nValuesInChunk > 0) {
            openOutputStreams();
            Arrays.sort(chunk, 0, nValuesInChunk, valueComparator);
            for (int i = 0; i < nValuesInChunk; i++) {
                outputStreams[current].writeValue(context, chunk[i]);
            }
            nValuesInChunk = 0;
        }
    }

    /**
     * Copy long values to disk in sorted chunks
     * 
     * @param chunk
     *            The values to be copied
     * @param nValues
     *            How many values to be copied
     * @throws IOException
     *             when it fails to write values to the dynamic sorted set
     */
    public void write(long[] chunk, int nValues) throws IOException {
        // Each call writes exactly one sorted run, so nValues must match the chunk size the merge
        // expects, except on the last call.
        openOutputStreams();
        Arrays.sort(chunk, 0, nValues);
        for (int i = 0; i < nValues; i++) {
            outputStreams[current].writeLong(chunk[i]);
        }
        current = (current + 1) % 2;
    }

    /**
     * Open the output streams if they're not already open
     */
    private void openOutputStreams() {
        // Opened once; later calls keep appending to the same two files.
        if (iFiles != null) {
            return;
        }
        try {
			/* Create the two temp files that receive the initial sorted chunks */
            try {
                iFiles = new File[2];
                for (int i = 0; i < 2; i++) {
                    iFiles[i] = TempFileUtil.createTempFile(getClass().getSimpleName());
                }
            } catch (IOException ioEx) {
                throw new XQERuntimeException(ioEx);
            }

            outputStreams = new BufferedDataOutputStream[2];
            for (int i = 0; i < 2; i++) {
                outputStreams[i] = new BufferedDataOutputStream(iFiles[i]);
            }
        } catch (FileNotFoundException fileEx) {
            // A stream that cannot be opened is only logged, leaving outputStreams null or partly
            // filled, so the next write fails.
            XQEDebugLog.err.printStackTrace(fileEx);
        }
    }

    /**
     * Release temporary resources scheduled for deletion.
     */
    public void release() {
        if (sortedFile != null) {
            // The file is deleted and the field cleared, so a repeated call does nothing.
            TempFileUtil.deleteTempFile(sortedFile);
            sortedFile = null;
        }
    }
}
