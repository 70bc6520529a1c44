package com.norbevia.xqe.util.fsm;

import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.concurrent.locks.LockManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * StateMachine is a class that manages the state machine and governs the state transitions 
 *
 * @param <StateType> The Type of State 
 * @param <ContextType> The type of Context 
 */
public class StateMachine<StateType, ContextType> {
	private static final long WAIT_STEP = 1000; // 1 second
	private final AtomicReference<StateType> mState = new AtomicReference<StateType>(null);
	private final ConcurrentLinkedQueue<IStateGovernor<StateType, ContextType>> mGovernors = new ConcurrentLinkedQueue<IStateGovernor<StateType, ContextType>> ();
	protected LockManager mLockManager;
	protected long lockWaitTime;
	protected String stateUniqueName;

	/**
	 * ctx must not be null because its string form seeds the unique lock name, and lockManager
	 * must not be null.
	 */
	public StateMachine(StateType initialState, ContextType ctx, LockManager lockManager, long wait) {
		mState.set(initialState);
		mLockManager = lockManager;
		lockWaitTime = wait;
		
		// generate unique name for the state machine.
		stateUniqueName = UniqueNameGenerator.createUniqueName(ctx.toString(), "state");
		mLockManager.createLocks(stateUniqueName);
	}

	public final StateType getState() {
		return mState.get();
	}
	
	public void setState(StateType state) {
		acquireLock(stateUniqueName, true, lockWaitTime);
		try {
			mState.set(state);
		}
		finally {
			releaseLock(stateUniqueName, true);
		}
		
		// Waiters in waitForTransition are woken only after the lock is released.
		synchronized (mState) {
			mState.notifyAll();
		}
	}

	// Checks without locking whether all governors allow a transition from the current state.
	public final boolean canTransition(StateType to, ContextType ctx) {
		StateType from = mState.get();
		for (IStateGovernor<StateType, ContextType> governor : mGovernors) {
			if (!governor.canTransition(from, to, ctx)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Performs a classic optimistic lock if governance is allowed.
	 * 
	 * @param to The new state
	 * @param ctx 
	 * @return {@code true} if transition to new state is allowed.
	 * @throws IllegalStateException If the governor allows transition, but atomic transaction
	 * is not successful, an exception is thrown.
	 */
	public final boolean extendedTransition(StateType to, ContextType ctx) {
		boolean bNotify = false;
		// Governors are copied once so that adding or removing one during the transition does not
		// change the set consulted.
		IStateGovernor<StateType, ContextType>[] governors = getGovernors();
		try {				
			acquireLock(stateUniqueName, true, ctx);
			// The following code block runs in exclusive mode
			// The thread calling extendedTransition acquires an exclusive lock on the resource.
			try {
				StateType from = mState.get();
				//Make sure all governors allow transition:
				for (IStateGovernor<StateType, ContextType> governor : governors) {
					if (!governor.canTransition(from, to, ctx)) {
						return false;
					}
				}
				
				for (IStateGovernor<StateType, ContextType> governor : governors) {
					governor.beforeTransition(from, to, ctx);
				}
				
				// The exclusive lock should keep the state unchanged since it was read, so a
				// failed swap is reported as an error rather than retried.
				if (mState.compareAndSet(from, to)) {
					bNotify = true;
					for (IStateGovernor<StateType, ContextType> governor : governors) {
						governor.afterTransition(from, to, ctx);
					}
					return true;
				}
				else {
					for (IStateGovernor<StateType, ContextType> governor : governors) {
						governor.failedTransition(from, to, ctx);
					}
					
					// A null state would raise NullPointerException here instead of the intended
					// message.
					throw new IllegalStateException(String.format("Illegal state transition from \"%s\" to \"%s\"", from.toString(), to.toString()));
				}
			}
			finally {
				releaseLock(stateUniqueName, true);
			}
		}
		finally {
			// Lock is released before calling mState.notifyAll()
			if (bNotify) {
				synchronized(mState) {
					mState.notifyAll();
				}
			}
		}
	}

	/**
	 * Test a set of allowed transition states for current state and execute the operation if the current state is satisfied.
	 * 
	 * @param expected The state the current state must match
	 * @param runnable The runnable to be ran if there is a match
	 * @param ctx 
	 * @return if current state is satisfied or not. {@code true} means the state test was satisfied
	 */
	public final boolean testAndExecuteAtomically(StateType expected, Runnable runnable, ContextType ctx) {
		Set<StateType> set = new HashSet<StateType>();
		set.add(expected);
		
		return testAndExecuteAtomically(set, runnable, ctx);
	}
	
	public final boolean testAndExecuteAtomically(Set<StateType> expected, Runnable runnable, ContextType ctx) {
		
		return testAndExecuteAtomically(expected, runnable, ctx, false);
	}

	public final boolean testAndExecuteAtomically(Set<StateType> expected, Runnable runnable, ContextType ctx, boolean bMode) {
		// Check before locking so that no lock is taken when the state does not match.
		if (!expected.contains(mState.get())) {
			return false;
		}
		
		// bMode true takes the lock exclusively, false in shared mode, so shared callers may run
		// their runnables concurrently.
		acquireLock(stateUniqueName, bMode, ctx);
		// The following block runs holding the state lock (exclusive if bMode is set, shared otherwise).
		try {
			// The state may have changed before the lock was acquired, so check again.
			if (!expected.contains(mState.get())) {
				return false;
			}
			else {
				runnable.run();
			}
		}
		finally {
			releaseLock(stateUniqueName, bMode);
		}
		
		return true;
	}
	
	/**
	 * Supports minimized locking without using extended transition.
	 * 
	 * User should call the following methods to make sure that the lock is released in a finally block in the calling code
	 * 
	 * acquireStateLock(ctx);
	 * try {
	 *   performhighlyconcurrentoperations
	 * }
	 * finally
	 * {
	 *   releaseStateLock()
	 * }
	 * 
	 */
	public final void acquireStateLock(ContextType ctx) {
		acquireLock(stateUniqueName, false, ctx);
	}

	/**
	 * Releasing the lock that has been acquired.
	 */
	public final void releaseStateLock() {
		releaseLock(stateUniqueName, false);
	}

	/**
	 * Wait for the FSM to transition from {@code from} to {@code to}.  Doing this is a bit ugly as we have to poll
	 * periodically in case we miss a transition.  It is possible that we might get an IllegalStateException of the FSM
	 * moves to some other state in the meantime.
	 * 
	 * @param from The state to transition from
	 * @param to The state to transition to
	 * @param timeout how long to wait
	 * @param unit what units to timeout in
	 * @param ctx the context
	 * @return {@code true} if the transition happened.  {@code false} if there was a timeout
	 * @throws InterruptedException if interrupted
	 * @IllegalStateException if the FSM moves to a state other than from or to
	 */
	public boolean waitForTransition (StateType from, StateType to, long timeout, TimeUnit unit, ContextType ctx) throws InterruptedException {
		// Each wait is capped at WAIT_STEP, so a notify sent before this thread starts waiting
		// delays it by at most one second.
		long timeLeft = unit.toNanos(timeout);
		for (;;) {
			StateType currentState = mState.get();
			// States are compared by identity.
			if (currentState == to) {
				return true;
			}
			else if (currentState == from) {
				if (timeLeft <= 0L) {
					return false;
				}
				
				long start = System.nanoTime();
				synchronized (mState) {
					try {
						// guard against a missed signal transition 
						mState.wait(WAIT_STEP);
					}
					catch (InterruptedException e) {
						throw e;
					}
				}
				// Only the real time spent waiting is subtracted, so early wakeups do not shorten
				// the overall timeout.
				timeLeft -= (System.nanoTime() - start);
			}
			else {
				throw new IllegalStateException("Unexpected state: " + currentState);
			}
		}
	}
	
	private IStateGovernor<StateType, ContextType> [] getGovernors() {
		return (IStateGovernor<StateType, ContextType> [])mGovernors.toArray(new IStateGovernor [0]);
	}

	public final void addGovernor(IStateGovernor<StateType, ContextType> governor) {
		mGovernors.add(governor);
	}

	public final void removeGovernor(IStateGovernor<StateType, ContextType> governor) {
		mGovernors.remove(governor);
	}

	/**
	 * After this call mLockManager is null, and any further locking on this machine throws
	 * NullPointerException.
	 */
	public void removeLocks() {
		if (mLockManager != null) {
			mLockManager.removeLocks(stateUniqueName);
			mLockManager = null;
		}
	}
	
	private static <StateType> void throwIllegalStateTransition(IStateGovernor<?, ?> governor, StateType from, StateType to) {
		throw new IllegalStateException(
				String.format(
						"Illegal state transition from \"%s\" to \"%s\" reported by governor %s.",
						from.toString(),
						to.toString(),
						governor.toString()));
	}
	
	/**
	 * ctx is not used; every lock uses the wait time configured in the constructor.
	 */
	protected void acquireLock(String resource, boolean exclusive, ContextType ctx) {
		acquireLock (resource, exclusive, lockWaitTime);
	}	
	
	protected void acquireLock(String resource, boolean exclusive, long waitTime) {
		if (exclusive) {
			mLockManager.acquireLockInExclusiveMode(resource, waitTime);
		}
		else {
			mLockManager.acquireLockInSharedMode(resource, waitTime);
		}
	}
	
	protected void releaseLock(String resource, boolean exclusive) {
		if (exclusive) {
			mLockManager.releaseLockInExclusiveMode(resource);
		}
		else {
			mLockManager.releaseLockInSharedMode(resource);
		}
	}
}
