package com.norbevia.mfw4j.resourcePool;

import com.norbevia.mfw4j.utilities.MFWException;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/** An entry in the generic cache <br>
*
* </br>
*/
public final class MFWGenericEntry
{
	
	// The valid transitions in the state machine
	//	NotSet	-> InProgress	- An attempt to set the value
	//	InProgress	-> Set	- The value was set successfully
	//	InProgress	-> SetFailed	- The value was not set successfully
	//	Set/SetFailed	-> NotSet		- When the value is stale and must be refreshed
	
	// The value has not been set yet
	private static final int VALUE_STATE_NOT_SET = 0;
	
	// Some thread is attempting to set the value
	private static final int VALUE_STATE_BEING_SET = 1;
	
	// The value was correctly set previously
	private static final int VALUE_STATE_SET = 2;
	
	// The value was not set successfully
	private static final int VALUE_STATE_SET_FAILED = 3;
	
	// The value of the entry
	private Object mValue;
	
	// The previous value, if it was a string
	private String mPreviousValue;
	
	// When the entry was set
	private long mInceptionTime;
	
	// Value's state indicator
	
	private final AtomicInteger mSetValueState = new AtomicInteger(VALUE_STATE_NOT_SET);
	
	// Lock on the value and the state
	private final ReentrantLock mSetValueLock = new ReentrantLock();
	
	// Condition associated with the setting the value
	private final Condition mSetValueCond = mSetValueLock.newCondition();
	
	// Exception thrown while attempting to set the value
	private volatile RuntimeException mSetValueException = null;
	
	/** Constructs a cache entry with invalid (empty) value
	 */
	MFWGenericEntry()
	{
		mValue = null;
		mInceptionTime = System.currentTimeMillis();
	}
	
	/** Indicates whether the value that is wrapped by this entry is stale
	 *
	 * @param retentionPeriod - number of millis for which a non-error value should be kept before expiring it
	 * @return - Whether the value is stale or not
	 */
	boolean isStale(int retentionPeriod)
	{
		if (mSetValueState.get() == VALUE_STATE_SET_FAILED) {
			return true;
		}
		
		// A SetFailed entry is stale at once so the next lookup retries. A NotSet or in-progress
		// entry is never stale, so eviction cannot drop an entry another thread is filling.
		// Example: retention 60000, set 60001 ms ago, so stale.
		return (mSetValueState.get() == VALUE_STATE_SET && System.currentTimeMillis() - mInceptionTime > retentionPeriod);
	}
	
	/** Resets the item's internal state for reuse.
	 *		Only an entry whose value was set, or failed to be set, goes back to the "not set" state.
	 */
	void reset()
	{
		// Resetting an in-progress entry would let a second thread claim it while the first is
		// still setting it, so only finished states go back to NotSet.
		if (mSetValueState.get() == VALUE_STATE_SET || mSetValueState.get() == VALUE_STATE_SET_FAILED) {
			mSetValueState.set(VALUE_STATE_NOT_SET);
			
			mInceptionTime = System.currentTimeMillis();
		}
	}
	
	/** Gets the exception thrown while attempting to set the value
	 * 
	 * @return The exception thrown while attempting to set the value, or null if value was set succesffully.
	 */
	public RuntimeException getSetException()
	{
		return mSetValueException;
	}
	
	/** Indicates whether the cache value needs to be set.
	 *		If the return value is true, then the caller must always follow up with a call to either setValue or
	 *		setValueFailed.
	 *		If the return value is true, then the caller must never attempt to directly set the value through the wrapped
	 *		container.  Only one entity can attempt to set the value at a time, and at present that entity is the caller.
	 *		The caller can be counted on to eventually invoke setValue/setValueFailed, ensuring that this class will free
	 *		all threads that are waiting on the value to be set.
	 *
	 * @return true if there is the value hasn't been set yet. False otherwise
	 */
	public boolean doesValueNeedSetting()
	{
		// The compare-and-set lets exactly one thread win the NotSet to InProgress move. Every
		// other thread gets false and waits in getValue.
		return mSetValueState.compareAndSet(VALUE_STATE_NOT_SET, VALUE_STATE_BEING_SET);
	}
	
	/** Sets the value. Only successfull attempts to set the value should result in a call to this method.
	 *
	 * @param aValue
	 */
	public void setValue(Object aValue)
	{
		// Only a String value is kept as the previous value; any other type leaves the earlier
		// previous value in place.
		if (mValue != null && mValue instanceof String)
			mPreviousValue = (String) mValue;
		
		mValue = aValue;
		// The value is written before the state so a reader that sees Set on the fast path also
		// sees the new value.
		mSetValueState.set(VALUE_STATE_SET);
		mSetValueException = null;
		
		// The signal is sent under the lock, so a waiter that checked the state before the change
		// is already in await and gets woken, not skipped.
		mSetValueLock.lock();
		try {
			mSetValueCond.signalAll();
		} finally {
			mSetValueLock.unlock();
		}
	}
	
	/** Sets the exception thrown while attempting to set the value
	 * 
	 * @param x - The exception
	 */
	public void setValueFailed(Throwable x)
	{
		// A failure is only valid for the thread that won doesValueNeedSetting.
		MFWException.ASSERT(mSetValueState.get() == VALUE_STATE_BEING_SET, "Expecting an 'in progress' state when setting the failure!");
		
		mValue = null;
		mSetValueState.set(VALUE_STATE_SET_FAILED);
		
		// Checked throwables are wrapped so getValue can rethrow them without a throws clause.
		if (x instanceof RuntimeException) {
			mSetValueException = (RuntimeException) x;
		} else {
			mSetValueException = new RuntimeException(x);
		}
		
		mSetValueLock.lock();
		try {
			mSetValueCond.signalAll();
		} finally {
			mSetValueLock.unlock();
		}
	}
	
	/** Returns the value.
	 *		It will not return until value has been (since its creation) successfully set, or exceptionally set.
	 *
	 * @return The value
	 */
	public Object getValue()
	{
		waitForSetValue();
		
		return mValue;
	}
	
	// Returns the previous string value
	public String getPreviousValue()
	{
		return mPreviousValue;
	}
	
	private void waitForSetValue()
	{
		// A recorded failure is thrown to every reader until a later setValue clears it.
		if (mSetValueException != null) {
			throw mSetValueException;
		}
		
		if (mSetValueState.get() == VALUE_STATE_SET) {
			return;
		}
		
		mSetValueLock.lock();
		try {
			// The loop guards against spurious wakeups. A SetFailed wake ends the wait and returns
			// the null value rather than throwing.
			while (mSetValueState.get() != VALUE_STATE_SET && mSetValueState.get() != VALUE_STATE_SET_FAILED) {
				mSetValueCond.await();
			}
		} catch (InterruptedException ie) {
			// An interrupt becomes an unchecked exception, and the interrupt flag is not restored.
			throw new RuntimeException(ie);
		} finally {
			mSetValueLock.unlock();
		}
	}
}
