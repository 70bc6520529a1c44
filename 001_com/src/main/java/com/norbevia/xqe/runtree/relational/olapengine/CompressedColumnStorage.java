/*
 * Stores a run-length column: each store call adds a value and how many times it repeats, and
 * retrieve replays each value that many times into the shared buffer. Storing moves through
 * states: the first run is copied straight into the buffer, later runs are copied into in-memory
 * lists while the allocator grants their size, and after the first refusal every further run is
 * encoded to the output stream. Retrieve drains the memory lists before the stream, matching the
 * order of storing, and once every value is read the fragment returns to its initial state. The
 * buffer must be set before the first store.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.io.IOException;
import java.util.LinkedList;

/**
 * A compressed column storage fragment.
 * 
 *         Each value is stored together with the number of times it repeats,
 *         in memory while the allocator permits and on disk otherwise.
 */
public class CompressedColumnStorage extends AbstractColumnStorage implements
        ICompressedColumnStorage {

    /**
     * The current number of entries for the value which are left
     */
    private int currentValueCounter;

    /**
     * Runs kept in memory, paired by position with their repeat counts in counters.
     */
    protected LinkedList<IValue> values = null;

    protected LinkedList<Integer> counters = null;

    /**
     * Current state; each store call is forwarded to it.
     */
    protected State state;

    protected State stateInitial;

    protected State stateInMemory;

    protected State stateOnDisk;

    /**
     * Constructor CompressedColumnStorage.
     * 
     * @param control the column storage control.
     */
    public CompressedColumnStorage(ColumnStorageControl control) {
        super(control);
        values = new LinkedList<IValue>();
        counters = new LinkedList<Integer>();
        stateInitial = new StateInitial();
        stateInMemory = new StateInMemory();
        stateOnDisk = new StateOnDisk();
        state = stateInitial;
    }

    public boolean retrieve() {
        // The initial state means nothing is stored or everything has been read.
        if (state == stateInitial) {
            return false;
        }
        // A new run is loaded only when the current one is used up; the first run needs no load
        // since its value is already in the buffer.
        if (currentValueCounter == 0) {
            IValue value;
            Integer counter;
            if (values.size() > 0) {
                value = values.removeFirst();
                counter = counters.removeFirst();
                // Gives back the memory granted for this value when it was stored.
                allocator.releaseMemory(value.sizeOf());
                buffer.copyFrom(value);
                currentValueCounter = counter;
            } else {
                try {
                    // Stream runs are read in the order written: the count first, then the encoded
                    // value.
                    currentValueCounter = iStream.readInt();
                    ((IEncodable) buffer).decode(this.context, iStream);
                } catch (IOException e) {
                    throw new XQERuntimeException(e);
                }
            }
        }
        valueCount--;
        currentValueCounter--;
        // E.g. store(A,3) then store(B,2) gives valueCount 5: three calls return A, the fourth
        // loads B, and the fifth drops valueCount to 0 and resets the state.
        if (valueCount == 0) {
            state = stateInitial;
        }
        return true;
    }

    public void store(IValue theValue, int counter) {
        state.store(theValue, counter);
    }

    private abstract class State {

        public abstract void store(IValue theValue, int counter);
    }

    private class StateInitial extends State {

        public void store(IValue theValue, int counter) {
            buffer.copyFrom(theValue);
            currentValueCounter = counter;
            valueCount = counter;
            state = stateInMemory;
        }
    }

    private class StateInMemory extends State {

        public void store(IValue theValue, int counter) {
            // After one refusal the state stays on disk until the fragment is drained, so stream
            // runs always follow memory runs.
            if (allocator.allocateMemory(theValue.sizeOf())) {
                values.add((IValue) theValue.copy());
                counters.add(XQEIntegerPool.getInteger(counter));
                valueCount += counter;
            } else {
                state = stateOnDisk;
                state.store(theValue, counter);
            }
        }
    }

    private class StateOnDisk extends State {

        public void store(IValue theValue, int counter) {
            try {
                // Written in the order retrieve reads it: an int count, then the value's own
                // encoding.
                oStream.writeInt(counter);
                ((IEncodable) theValue).encode(context, oStream);

                valueCount += counter;
            } catch (IOException e) {
                throw new XQERuntimeException(e);
            }
        }
    }
}
