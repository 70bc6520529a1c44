/*
 * Queues column values behind one shared buffer. The first value goes straight into the buffer,
 * later values are copied into memory while the allocator grants space, and after that they are
 * encoded to the output stream. Retrieval drains them first in, first out: the buffered value,
 * then the in-memory copies, then values decoded from the stream. Every call is passed to the
 * current state object, which swaps itself as values arrive and leave.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Provides column storage buffers based on available memory, spilling to
 * temporary file storage as necessary. IValue must be an encodable.
 */

public class ColumnStorage extends AbstractColumnStorage {

	/**
	 * True while the buffer holds a stored value that retrieve has not yet handed out, so that
	 * value is not overwritten.
	 */
	protected boolean isLoaded;

	protected LinkedList<IValue> values = null;

	protected AbstractColumnStorage.State state;
	protected AbstractColumnStorage.State stateInitial;
	protected AbstractColumnStorage.State stateLoading;
	protected AbstractColumnStorage.State stateSpilling;
	protected AbstractColumnStorage.State stateRetrieving;

	public ColumnStorage(ColumnStorageControl control) {

		super(control);

		values = new LinkedList<IValue>();
		stateInitial = new StateInitial();
		stateLoading = new StateLoading();
		stateSpilling = new StateSpilling();
		stateRetrieving = new StateRetrieving();
		state = stateInitial;

	}

	public boolean retrieve() {
		return state.retrieve();
	}

	public void store(IValue theValue) {
		state.store(theValue);
	}

	private class StateInitial implements State

	{

		/**
		 * Nothing has been stored, so this reports that there is no value.
		 */
		public boolean retrieve() { return false; }

		public void store(IValue theValue) {
			buffer.copyFrom(theValue);
			isLoaded = true;
			valueCount++;
			state = stateLoading;
		}

	}

	private class StateLoading implements State

	{

		public boolean retrieve() {
			// Switching before delegating sends later calls straight to retrieving; any store is
			// then ignored until the count drops to zero.
			state = stateRetrieving;
			return state.retrieve();
		}

		public void store(IValue theValue) {
			// Once allocation fails, this value and every later one are encoded, because spilling
			// never switches back to loading.
			if (allocator.allocateMemory(theValue.sizeOf())) {
				values.add((IValue) theValue.copy());
				valueCount++;
			} else {
				state = stateSpilling;
				state.store(theValue);
			}
		}

	}

	private class StateSpilling implements State

	{

		public boolean retrieve() {
			state = stateRetrieving;
			return state.retrieve();
		}

		public void store(IValue theValue) {
			try {
				((IEncodable) theValue).encode(context, oStream);
				valueCount++;
			} catch (IOException e) {
				throw new XQERuntimeException(e);
			}
		}

	}

	private class StateRetrieving implements State

	{

		public boolean retrieve() {
			// Example: store A, B, C with memory for B only: A fills the buffer, B is listed, C is
			// encoded; retrievals yield A, B, then C.
			if (!isLoaded) {
				if (values.size() > 0) {
					IValue value = values.removeFirst();
					allocator.releaseMemory(value.sizeOf());
					buffer.copyFrom(value);
				} else {
					try {
						((IEncodable) buffer).decode(context, iStream);
					} catch (IOException e) {
						throw new XQERuntimeException(e);
					}
				}
			}
			valueCount--;
			isLoaded = false;

			// Back in the initial state, the next store fills the buffer directly again.
			if (valueCount == 0) state = stateInitial;

			return true;
		}

		/**
		 * Values stored while draining are dropped.
		 */
		public void store(IValue theValue) {
		}

	}

}
