package com.norbevia.xqe.util.fsm;

/**
 * Generic StateGovernor interface
 * It has 4 different methods
 * 
 *
 * @param <StateType> The Type of State 
 * @param <ContextType> The type of Context 
 */
public interface IStateGovernor<StateType, ContextType> {
	/**
	 * Every governor on a state machine must return true for a transition to go ahead; one refusal
	 * vetoes it.
	 */
	public boolean canTransition(StateType from, StateType to, ContextType ctx); 
	
	/**
	 * Called under the exclusive state lock after all governors agreed, before the state is
	 * swapped.
	 */
	public void beforeTransition(StateType from, StateType to, ContextType ctx);
	
	public void afterTransition(StateType from, StateType to, ContextType ctx);
	
	public void failedTransition(StateType from, StateType to, ContextType ctx);
}
