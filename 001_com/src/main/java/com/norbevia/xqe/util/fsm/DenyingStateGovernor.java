package com.norbevia.xqe.util.fsm;

import java.util.HashMap;
import java.util.Map;

/**
 * Concrete implementation of IStateGovernor, that denies the transition if it's
 * specificed in the mDisallowedTransitions map (for any other transition
 * canTransition returns true)
 *
 * @param <StateType> The Type of State 
 * @param <ContextType> The type of Context 
 */
public class DenyingStateGovernor<StateType, ContextType> implements IStateGovernor<StateType, ContextType> {
	/**
	 * Maps a source state to the target states it may not move to; a later call for the same
	 * source replaces the earlier array.
	 */
	private final Map<StateType, StateType[]> mDisallowedTransitions = new HashMap<StateType, StateType[]>();

	public final void disallowTransitions(StateType from, StateType [] to) {
		mDisallowedTransitions.put(from, to);
	}

	@Override
	public final boolean canTransition(StateType from, StateType to, ContextType ctx) {
		// A source state with no entry denies nothing, so every transition from it is allowed.
		StateType [] disallowed = mDisallowedTransitions.get(from);
		if (null == disallowed) {
			return true;
		} else {
			for (int i = 0; i < disallowed.length; i++) {
				// States are compared by identity, not equals(), so targets must be the same
				// instances (for example enum constants).
				if (disallowed[i] == to) {
					return false;
				}
			}
			return true;
		}
	}
	
	@Override
	public void beforeTransition(StateType from, StateType to, ContextType ctx) {
	}


	@Override
	public void afterTransition(StateType from, StateType to, ContextType ctx) {
	}

	@Override
	public void failedTransition(StateType from, StateType to, ContextType ctx) {
	}
}
