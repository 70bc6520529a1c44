package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.CubeMessage;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.icu.util.ULocale;

import java.util.Arrays;
import java.util.List;

/**
 * Class used to manage state of a cube
 * 
 * Initial state when object is constructed is <code>DISABLED</code>.  There are
 * three states used for more well defined states - STOPPED, STARTING, RUNNING.
 * The state can then transition from one state to another by following the state diagram:
 * 
 *    STOPPED <-> STARTING <-> RUNNING
 *    <p>
 *   Specifically:
 *    <ul>
       <li>Start: STOPPED -> STARTING
       <li>Start: STARTING -> RUNNING
       <li>Stop: RUNNING -> STOPPING
       <li>Force Stop: RUNNING -> STOPPED 
     </ul>
 * 
 * Methods exist to change the state (i.e. start, stop, force stop...)
 * 
 */
public class CubeState {
	
	/** Message id used when logging a state transition */
	private static final int MSG_ID_STATE_TRANSITION = 2303;
		
	/** Stores value defining current state used by state machine as per it's schematic */
	private int state = DISABLED;
	
	/** Latest state of cube not related to
	  * a state transition. Value used
	  * only as a cache for reverting from 
	  * one of the transition states to an
	  * actual state 
	  */ 
	private int latestNonTransitionState = state;
		
	/** Contains states not involved in state transition */
	private List<Integer> nonTransitionStates 		
		= Arrays.asList(DISABLED, STOPPED, RUNNING);
		
	/** Name of associated cube */
	private String cubeName;
	
    /** Flag indicating disabled state */
	private static final int DISABLED = 0;
	
	/** Flag indicating stopped state */
	private static final int STOPPED = 1;

	/** Flag indicating starting state */	
	private static final int STARTING = 2;

	/** Flag indicating running state */	
	private static final int RUNNING = 3;

	/** Flag indicating stopping state */	
	private static final int STOPPING = 5;
	
	/**
	 * Starts DISABLED, so every transition method except setValue is a no-op until a state is set
	 * directly.
	 */
	public CubeState(String name){
		cubeName = name;
	}

	/**
	 * Obtain the cube's current state as a localized string using
	 * the default locale.
	 * @param state the state to convert using int constants.
	 *        defined in the CubeState class.
	 * @return description of state as a string 
	 */	
	public static String getStateAsString(int state) {
		return getStateAsString(state, null);
	}

	
	/**
	 * Obtain the cube's current state as a localized string.
	 * Translation is performed based on the given ULocale.
	 * @param state the state to retrieve as a localized string. int constants
	 *        used correspond to constants defined in this class.
	 * @return description of state as a string based on the given locale
	 */
	public static String getStateAsString(int state, ULocale ulocale) {
		String stateStr;
		
		switch (state) {
		case STOPPED:
		     stateStr = CubeMessage.getString("CUBE_STOPPED", ulocale);
			break;
		case STARTING:
			stateStr = CubeMessage.getString("CUBE_STARTING", ulocale);
			break;
		case RUNNING:
			stateStr = CubeMessage.getString("CUBE_RUNNING", ulocale);
			break;
		case DISABLED:
			stateStr = CubeMessage.getString("CUBE_DISABLED", ulocale);
			break;
		case STOPPING:
			stateStr = CubeMessage.getString("CUBE_STOPPING", ulocale);
			break;
		default:
			stateStr = "Unknown state " + state;
			break;
		}
		
		return stateStr;
	}

	/**
	 * Force the cube into the stopped state if it is enabled.
	 */
	public synchronized void stateTransitionForceStop(){
		// A DISABLED cube stays disabled; any enabled state, including STARTING or STOPPING, goes
		// straight to STOPPED.
		if (isEnabled()) {
			setValue(STOPPED);			
		}
	}		
	
	/**
	 * Obtain the current state of the cube (as int constant)
	 * @return value defining the current state of the cube
	 */
	public synchronized int getValue() {
		return state;
	}
	
	/**
	 * Set the state of the cube.
	 * @param newState the state to set to the cube
	 */
	public synchronized void setValue(int newState) {
		// The log line is written before the state changes, and for every call, including a call
		// with the current value.
		logStateTransition(newState);

		state = newState;

		// Only DISABLED, STOPPED and RUNNING are remembered as revert targets; STARTING and
		// STOPPING never are.
		if (isNonTransitionState(state)) {
			latestNonTransitionState = state;
		}
	}

	/**
	 * Method writes to log the state transition of associated cube.
	 * @param newState the state the cube will transition to
	 */
	private void logStateTransition(int newState){
		long sessionID = -1;
		Session session = Common.getLocal();
		if (session != null) {
			sessionID = session.getId();
		}
		LogCommon.printASCII(MSG_ID_STATE_TRANSITION, cubeName,
				getStateAsString(newState), sessionID);
	}
	
	/**
	 * Convenience method used to determine if this state machine is enabled
	 * @return true if the state machine is enabled
	 */
	public synchronized boolean isEnabled() {
		// Compares with the private equals(int), not Object.equals.
		return !equals(DISABLED);
	}
	
	/**
	 * Revert to the previous non-transitional state from the current state.  This method
	 * will do nothing if the current state is not a transitional state.
	 */
	private void revertTransitionState() {
		// Restores the last stable state without logging, unlike setValue.
		if (isTransitionState(state)) {
			state = latestNonTransitionState;
		}		
	}
	
	/**
	 * Convenience method to determine if a given value matches that of cube's state value.
	 * @param otherValue value to check against the state value of cube
	 * @return true if the given value matches that of the cube's state.
	 */
	private boolean equals(int otherValue) {
		return state == otherValue;
	}
	
	/**
	 * Convenience method to determine if a given value matches a non-transitional state
	 * @param stateValue the state value to test
	 * @return true if the state is one that is non-transitional.
	 */
	private boolean isNonTransitionState(int stateValue){
		// The int is autoboxed to Integer for the list lookup.
		return nonTransitionStates.contains(stateValue);
	}
	
	/**
	 * Convenience method to determine if a given value matches a state transition
	 * @param stateValue the state value to test
	 * @return true if the state is a transition state (opp of request).
	 */
	private boolean isTransitionState(int stateValue){
		// Any value not in the list, including unknown codes, counts as transitional.
		return !isNonTransitionState(stateValue);
	}
	
	/**
	 * Start state transition where cube is stopped
	 * @return true if state transision was initiated
	 */
	public synchronized boolean stateTransitionBeginStart(){
		if (equals(STOPPED)) {
			setValue(STARTING);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Completes state transition started by calling <code>beginStart</code>.
	 * @param startSuccessful true if <code>beginStarting</code> was
	 *  successful.
	 */
	public synchronized void stateTransitionCompleteStart(boolean startSuccessful){
		// Also runs when the current state is STOPPING, not only STARTING.
		if (isEnabled() && isTransitionState(state)) {
			// Move to running on success, otherwise revert state machine to
			// the previous (non-transitional) state.
			int fromState = state;
			if (startSuccessful) {
				setValue(RUNNING);
			}
			else {
				revertTransitionState();				
			}
			// Update the state
			if (isTransitionState(fromState) && fromState != STARTING) {
				setValue(fromState);
			}
			
		}
	}

	/**
	 * Begin state transition where cube is running
	 * @return true if state transition was initiated or false otherwise
	 */
	public synchronized boolean stateTransitionBeginStop(){
		// A stop may begin while a start is still in progress.
		if (equals(RUNNING) || equals(STARTING)) {
			setValue(STOPPING);
			return true;
		}
		else {
			return false;
		}		
	}	

	/**
	 * Completes state transition started by calling <code>beginStop</code>.
	 * @param stopSuccessful true if <code>beginStop</code> was
	 *  successful.
	 */
	public synchronized void stateTransitionCompleteStop(boolean stopSuccessful){
		if (isEnabled() && equals(STOPPING)) {
			// Move to stopped on success, otherwise revert state machine to
			// the previous (non-transitional) state.
			if (stopSuccessful) {
				setValue(STOPPED);
			}
			else {
				// A failed stop goes back to RUNNING, or to STOPPED when the cube was never
				// running.
				revertTransitionState();				
			}
		}		
	}
	
	/**
	 * Convenience method for determining if CubeState is in a running state
	 * @return true if in running state
	 */
	public synchronized boolean isRunning(){
		return equals(RUNNING);
	}


	/**
	 * Convenience method for determining if CubeState is in a starting state.  I.e. state at which
	 * cube has begun startup.
	 * @return true if in state that applies to where cube has begun startup
	 */
	public synchronized boolean isStarting() {
		return equals(STARTING);
	}
	
	public synchronized boolean isStopped(){
		// DISABLED counts as stopped.
		return equals(STOPPED) || equals(DISABLED);
	}	
	
	
}
