package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.concurrent.locks.LockManager;
import com.norbevia.xqe.util.fsm.StateMachine;

import java.util.concurrent.TimeUnit;

/**
 * The state machine simplifies ROLAPCube state transition by wrapping and synchronizing the work.
 * State machine callbacks (i.e.:{@link IStateGovernor}) can be added here to keep state-specific 
 * synchronization and state transition restrictions together.
 *
 */
public class ROLAPCubeStateMachine extends StateMachine<ROLAPCubeStateEnum, ROLAPCubeStateContext>
{
	/** Interval to wait for during state transition locking, in ms. */
	private static final long START_LOCK_WAIT = 10000;
	
	/**
	 * Create a cube state machine.
	 * @param pState - initial state.
	 * @param pContext - cube context that shall be used for transitions.
	 * @param pLockManager - lock manager
	 * @param pLockScavengerPeriod - the lock scavenger periodicity
	 */
	public ROLAPCubeStateMachine(ROLAPCubeStateEnum pState, ROLAPCubeStateContext pContext, LockManager pLockManager, long pLockScavengerPeriod)
	{
		super(pState, pContext, pLockManager, pLockScavengerPeriod);
		// All three governors are consulted on every transition; any one can refuse or throw.
		addGovernor(new ROLAPBasicCubeStateGovernor()); // Locking for all state + basic state transition restrictions
		addGovernor(new ROLAPCubeReservationGovernor()); // Reservation stopping governor
		addGovernor(new ROLAPVirtualCubeGovernor()); // Virtual Cube governor
	}
	
	/**
	 * Waits for the governed cube to transition between the given states.  
	 * 
	 * @param pFromState State to transition from.
	 * @param pToState State to transition to.
	 * @param pContext Cube context used for the transition.
	 * @param infinitely true to wait without limit, false to wait for the configured admin command timeout (in seconds)
	 * @return Whether the governed cube has changed states.
	 * @throws InterruptedException 
	 */
	public boolean waitForTransition(ROLAPCubeStateEnum pFromState, ROLAPCubeStateEnum pToState, ROLAPCubeStateContext pContext, boolean infinitely) 
			throws InterruptedException
	{
		// Long.MAX_VALUE combined with SECONDS stands in for an unbounded wait.
		long timeout = Long.MAX_VALUE;
		
		if (!infinitely)
		{			
			// The configured admin command timeout is interpreted in seconds, matching the
			// TimeUnit below.
			timeout = ROLAPCubeManager.getInstance().getConfigActualAdminCommandTimeout();
		}
				    
        return waitForTransition(pFromState, pToState, timeout, TimeUnit.SECONDS, pContext);
	}
	
    /**
     * Attempts to transition the cube to the starting state using locking mechanisms that ensure success only if the cube
     * is already stopped, or if the cube state is unchanged with respect to the provided state context. 
     * In the cases where the cube state has changed or otherwise cannot be taken to "starting", a value of false is returned. 
     * @param cubeCtx the cube context before start was invoked
     * @return true if the cube was taken to the starting state, false otherwise
     */
    public boolean transitionToStartingState(ROLAPCubeStateContext cubeCtx)
    { 
        boolean transitionStatus = false;
        
        ROLAPCubeConfiguration config = cubeCtx.getCube().getLatestConfiguration();
        ROLAPCubeStateEnum state = cubeCtx.getCube().getState();
        
        // A stopping cube cannot be started
        if (state == ROLAPCubeStateEnum.STOPPING)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_CannotUseStoppingCube, cubeCtx.getCube().getName());
        }
        // Return false if the cube is already starting
        // Return false if the cube is already running
        else if (!config.isDisabled() &&
            (state == ROLAPCubeStateEnum.STARTING ||
             state == ROLAPCubeStateEnum.RUNNING))
        {
            return transitionStatus;
        }
        
        // Checked before the lock wait of up to START_LOCK_WAIT ms so an interrupted thread does
        // not block.
        cubeCtx.getCube().throwExceptionIfCurrentThreadIsInterrupted();
        // Lock for starting
        acquireLock(stateUniqueName, true, START_LOCK_WAIT);
        try
        {
            // State is read again under the lock because another thread may have started the cube
            // since the first check.
            state = cubeCtx.getCube().getState();
            if (!config.isDisabled() &&
                (state == ROLAPCubeStateEnum.STARTING ||
                state == ROLAPCubeStateEnum.RUNNING))
            {
                return transitionStatus;
            }
            
            // Transition to the initial state
            ROLAPCubeStateEnum initialState = config.getInitialState();

            // The move to the initial state is skipped when the cube is already there; the
            // configuration is applied only once that state is reached and before STARTING.
            if (initialState == state || extendedTransition (initialState, cubeCtx))
            {
                cubeCtx.getCube().setConfiguration(config);

                // Transition to the starting state
                if (extendedTransition (ROLAPCubeStateEnum.STARTING, cubeCtx))
                {
                    transitionStatus = true;
                }
            }
        }
        finally
        {
            // Released in finally so an exception in a transition cannot leave the state lock
            // held.
            releaseLock(stateUniqueName, true);
        }
        return transitionStatus;
    }	
}
