package com.norbevia.xqe.util.fsm;

import java.util.HashMap;
import java.util.Map;

/**
 * Concrete implementation of IStateGovernor, that grants the transition if it's
 * specificed in the mAllowedTransitions map (transition that is allowed for governor 
 * canTransition returns true)
 *
 * @param <StateType> The Type of State 
 * @param <ContextType> The type of Context that is passed into GrantingStateGovernor 
 */
public class GrantingStateGovernor <StateType, ContextType> implements IStateGovernor<StateType, ContextType> {
	/**
	 * Maps a source state to the only target states it may move to; a later call for the same
	 * source replaces the earlier array.
	 */
	private final Map<StateType, StateType[]> mAllowedTransitions = new HashMap<StateType, StateType[]>();

	public final void allowTransitions(StateType from, StateType [] to) {
		mAllowedTransitions.put(from, to);
	}

	@Override
	public final boolean canTransition(StateType from, StateType to, ContextType ctx) {
		// A source state with no entry grants nothing, so every transition from it is refused.
		StateType [] allowed = mAllowedTransitions.get(from);
		if (null == allowed) {
			return false;
		} else {
			for (int i = 0; i < allowed.length; i++) {
				// States are compared by identity, not equals(), so targets must be the same
				// instances (for example enum constants).
				if (allowed[i] == to) {
					return true;
				}
			}
			return false;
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
