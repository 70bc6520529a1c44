/*
 * Stores a partition column run-length encoded. The first run is kept in the buffer with its
 * length in bufferCount. Later distinct values go to a list, with their run lengths in counters.
 * Once the allocator refuses memory, the remaining values are encoded to the stream, each run
 * length written before the next value. The State object decides where each store lands.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Provides storage for partition columns. <br/>
 * 
 * 
 */
public class PartitionColumnStorage extends AbstractColumnStorage implements
		IPartitionColumnStorage {

	private static final String INVALID_STATE = "Invalid state";
	protected LinkedList<IValue> values = null;
	protected LinkedList<Integer> counters = null;
	protected State state;
	protected State stateBuffer;
	protected State stateInMemory;
	protected State stateOnDisk;
	/**
	 * Records left in the run currently held in the buffer.
	 */
	private int bufferCount;
	/**
	 * Length of the newest run; it is only written out when the next value starts, so the last
	 * run's length stays here.
	 */
	private int currentValueCounter;

	/**
	 * Constructor
	 * @param control
	 */
	public PartitionColumnStorage(ColumnStorageControl control) {
		
		super(control);
		values = new LinkedList<IValue>();
		counters = new LinkedList<Integer>();
		stateBuffer = new StateBuffer();
		stateInMemory = new StateInMemory();
		stateOnDisk = new StateOnDisk();

		state = stateBuffer;
		bufferCount = 0;
		currentValueCounter = 0;
	}
	
	@Override
	public boolean retrieve() {

		if (valueCount == 0) {

			return false;
		}
		if (bufferCount == 0) {

			if (values.size() > 0) {

				// get value from memory
				buffer.copyFrom(values.removeFirst());
				// If more records remain than the last run's length, this is not the last run, so
				// its length was stored in counters. Example: runs A×2 then B×3 leave 3 remaining
				// when B is reached, equal to the pending 3. B therefore takes its length from
				// currentValueCounter, and the state goes back to the buffer state.
				if (valueCount > currentValueCounter) {

					bufferCount = counters.removeFirst().intValue();
				} else {

					bufferCount = currentValueCounter;
					currentValueCounter = 0;
					state = stateBuffer; //all values have been already retrieved
				}
				// update memory allocation
				allocator.releaseMemory(buffer.sizeOf());
			} else {

				// get value from disk
				try {
					
					((IEncodable) buffer).decode(context, iStream);
					if (valueCount > currentValueCounter) {

						// On disk a run's length follows its value, because it was written when
						// the next value was stored.
						bufferCount = iStream.readInt();
					} else {

						bufferCount = currentValueCounter;
						currentValueCounter = 0;
						state = stateBuffer; //all values have been already retrieved
					}
				} catch (IOException e) {
					
					throw new XQERuntimeException(e);
				}
			}
		}
		bufferCount--;
		valueCount--;
		return true;
	}

	@Override
	public void store(IValue theValue) {

		state.store(theValue);
	}

	@Override
	public void store() {

		state.store();
	}

	/**
	 * Interface for the state
	 */
	private interface State {

		public void store(IValue theValue);

		public void store();
	}

	/**
	 * State just after initialization 
	 */
	private class StateBuffer implements State {

		@Override
		public void store(IValue theValue) {

			// A second distinct value moves the storage to the list; the first run stays in the
			// buffer.
			if (bufferCount > 0) {

				state = stateInMemory;
				state.store(theValue);
			} else {

				buffer.copyFrom(theValue);
				bufferCount = 1;
				valueCount = 1;
			}
		}

		@Override
		public void store() {

			bufferCount++;
			valueCount++;
		}
	}

	/**
	 * State when we are storing values in memory. 
	 */
	private class StateInMemory implements State {

		@Override
		public void store(IValue theValue) {

			// Pushes the previous listed run's length before starting a new run; a pending length
			// with an empty list is rejected.
			if (currentValueCounter > 0) {

				if (values.size() == 0) {

					throw new RuntimeException(INVALID_STATE);
				}
				counters.add(XQEIntegerPool.getInteger(currentValueCounter));
				currentValueCounter = 0;
			}

			if (allocator.allocateMemory(theValue.sizeOf())) {

				values.add((IValue) theValue.copy());
				valueCount++;
				currentValueCounter = 1;
			} else {

				// The pending length has already gone to counters, so the first encoded value
				// writes none before it. The state then stays on disk.
				state = stateOnDisk;
				state.store(theValue);
			}
		}

		@Override
		public void store() {

			// While the list is still empty, a repeat extends the buffered first run.
			if (values.size() == 0) {

				bufferCount++;
			} else {

				currentValueCounter++;
			}
			valueCount++;
		}
	}

	/**
	 * State when we are storing values on disk. 
	 */
	private class StateOnDisk implements State {

		@Override
		public void store(IValue theValue) {

			try {
				
				if (currentValueCounter > 0) {

					oStream.writeInt(currentValueCounter);
				}
				((IEncodable) theValue).encode(context, oStream);
				currentValueCounter = 1;
				valueCount++;
			} catch (IOException e) {
				
				throw new XQERuntimeException(e);
			}
		}

		@Override
		public void store() {

			currentValueCounter++;
			valueCount++;
		}
	}

}
