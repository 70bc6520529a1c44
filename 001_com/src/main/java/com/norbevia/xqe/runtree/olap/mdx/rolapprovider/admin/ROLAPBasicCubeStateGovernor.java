/*
 * Decides whether a ROLAP cube may move from one state to another, using a fixed table that maps
 * every from/to pair of ROLAPCubeStateEnum to an action. The constructor fills the table and
 * rejects it unless it is complete. canTransition looks up the pair and returns true to allow the
 * move, false to skip it, or throws an XQERuntimeException naming the cube. CUSTOM pairs are
 * settled from the context's force-stop flag. The before, after and failed hooks do nothing.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.fsm.IStateGovernor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ROLAPBasicCubeStateGovernor implements IStateGovernor<ROLAPCubeStateEnum, ROLAPCubeStateContext>
{
	/**
	 * Kinds of table entry as canTransition treats them: ALLOW returns true, IGNORE returns false,
	 * FAIL throws with the entry's own message key, and CUSTOM is decided per pair. INVALID has no
	 * case of its own, so it reaches the default branch and throws ROL_InvalidCubeTransition.
	 */
	private enum ActionsEnum
	{
		ALLOW,
		IGNORE,
		INVALID,
		FAIL,
		CUSTOM
	}

	/**
	 * Table entry pairing an action kind with the message key that a FAIL entry reports; entries
	 * of other kinds leave the key unset.
	 */
	private class Action
	{
		private ActionsEnum action;
		private IMessageKey.Param1 key;

		Action(ActionsEnum act)
		{
			// FAIL entries must come from the key constructor, so the table never holds a FAIL
			// entry that was built without a message key.
			if (act == ActionsEnum.FAIL)
				throw new IllegalArgumentException("Please use another constructor for FAIL actions");
			action = act;
		}

		Action(IMessageKey.Param1 k)
		{
			action = ActionsEnum.FAIL;
			key = k;
		}

		public ActionsEnum getAction()
		{
			return action;
		}

		public IMessageKey.Param1 getError()
		{
			return key;
		}
	}

	/**
	 * Outer map keyed by the current state, inner map keyed by the requested state.
	 */
	private final Map <ROLAPCubeStateEnum, Map <ROLAPCubeStateEnum, Action>> mTransitions = 
			new HashMap <ROLAPCubeStateEnum, Map <ROLAPCubeStateEnum, Action>>();

	public ROLAPBasicCubeStateGovernor()
	{
		// One block per source state, each listing every target including itself, so each pair has
		// exactly one action.
		add(ROLAPCubeStateEnum.DISABLED, ROLAPCubeStateEnum.DISABLED, new Action(ActionsEnum.IGNORE));
		add(ROLAPCubeStateEnum.DISABLED, ROLAPCubeStateEnum.STOPPED, new Action(ActionsEnum.ALLOW));
		add(ROLAPCubeStateEnum.DISABLED, ROLAPCubeStateEnum.STARTING, new Action(XQEMessageKeys.ROL_CubeDisabled));
		add(ROLAPCubeStateEnum.DISABLED, ROLAPCubeStateEnum.RUNNING, new Action(XQEMessageKeys.ROL_CubeDisabled));
		add(ROLAPCubeStateEnum.DISABLED, ROLAPCubeStateEnum.STOPPING, new Action(ActionsEnum.IGNORE));
		add(ROLAPCubeStateEnum.DISABLED, ROLAPCubeStateEnum.PAUSED, new Action(XQEMessageKeys.ROL_CubeDisabled));
		add(ROLAPCubeStateEnum.DISABLED, ROLAPCubeStateEnum.PAUSING, new Action(XQEMessageKeys.ROL_CubeDisabled));

		add(ROLAPCubeStateEnum.STOPPED, ROLAPCubeStateEnum.DISABLED, new Action(ActionsEnum.ALLOW));
		add(ROLAPCubeStateEnum.STOPPED, ROLAPCubeStateEnum.STOPPED, new Action(ActionsEnum.IGNORE));
		add(ROLAPCubeStateEnum.STOPPED, ROLAPCubeStateEnum.STARTING, new Action(ActionsEnum.ALLOW));
		add(ROLAPCubeStateEnum.STOPPED, ROLAPCubeStateEnum.RUNNING, new Action(ActionsEnum.INVALID));
		add(ROLAPCubeStateEnum.STOPPED, ROLAPCubeStateEnum.STOPPING, new Action(ActionsEnum.IGNORE));
		add(ROLAPCubeStateEnum.STOPPED, ROLAPCubeStateEnum.PAUSED, new Action(ActionsEnum.INVALID));
		add(ROLAPCubeStateEnum.STOPPED, ROLAPCubeStateEnum.PAUSING, new Action(ActionsEnum.INVALID));

		add(ROLAPCubeStateEnum.STARTING, ROLAPCubeStateEnum.DISABLED, new Action(XQEMessageKeys.ROL_CannotDisableCube));
		add(ROLAPCubeStateEnum.STARTING, ROLAPCubeStateEnum.STOPPED, new Action(ActionsEnum.INVALID));
		add(ROLAPCubeStateEnum.STARTING, ROLAPCubeStateEnum.STARTING, new Action(ActionsEnum.IGNORE));
		add(ROLAPCubeStateEnum.STARTING, ROLAPCubeStateEnum.RUNNING, new Action(ActionsEnum.ALLOW));
		add(ROLAPCubeStateEnum.STARTING, ROLAPCubeStateEnum.STOPPING, new Action(ActionsEnum.CUSTOM));
		add(ROLAPCubeStateEnum.STARTING, ROLAPCubeStateEnum.PAUSED, new Action(ActionsEnum.INVALID));
		add(ROLAPCubeStateEnum.STARTING, ROLAPCubeStateEnum.PAUSING, new Action(ActionsEnum.INVALID));

		add(ROLAPCubeStateEnum.RUNNING, ROLAPCubeStateEnum.DISABLED, new Action(XQEMessageKeys.ROL_CannotDisableCube));
		add(ROLAPCubeStateEnum.RUNNING, ROLAPCubeStateEnum.STOPPED, new Action(ActionsEnum.INVALID));
		add(ROLAPCubeStateEnum.RUNNING, ROLAPCubeStateEnum.STARTING, new Action(ActionsEnum.IGNORE));
		add(ROLAPCubeStateEnum.RUNNING, ROLAPCubeStateEnum.RUNNING, new Action(ActionsEnum.IGNORE));
		add(ROLAPCubeStateEnum.RUNNING, ROLAPCubeStateEnum.STOPPING, new Action(ActionsEnum.ALLOW));
		add(ROLAPCubeStateEnum.RUNNING, ROLAPCubeStateEnum.PAUSED, new Action(ActionsEnum.INVALID));
		add(ROLAPCubeStateEnum.RUNNING, ROLAPCubeStateEnum.PAUSING, new Action(ActionsEnum.ALLOW));

		add(ROLAPCubeStateEnum.STOPPING, ROLAPCubeStateEnum.DISABLED, new Action(XQEMessageKeys.ROL_CannotDisableCube));
		add(ROLAPCubeStateEnum.STOPPING, ROLAPCubeStateEnum.STOPPED, new Action(ActionsEnum.ALLOW));
		add(ROLAPCubeStateEnum.STOPPING, ROLAPCubeStateEnum.STARTING, new Action(XQEMessageKeys.ROL_CannotUseStoppingCube));
		add(ROLAPCubeStateEnum.STOPPING, ROLAPCubeStateEnum.RUNNING, new Action(XQEMessageKeys.ROL_CannotUseStoppingCube));
		add(ROLAPCubeStateEnum.STOPPING, ROLAPCubeStateEnum.STOPPING, new Action(ActionsEnum.CUSTOM));
		add(ROLAPCubeStateEnum.STOPPING, ROLAPCubeStateEnum.PAUSED, new Action(XQEMessageKeys.ROL_CannotUseStoppingCube));
		add(ROLAPCubeStateEnum.STOPPING, ROLAPCubeStateEnum.PAUSING, new Action(XQEMessageKeys.ROL_CannotUseStoppingCube));

		add(ROLAPCubeStateEnum.PAUSED, ROLAPCubeStateEnum.DISABLED, new Action(ActionsEnum.INVALID));
		add(ROLAPCubeStateEnum.PAUSED, ROLAPCubeStateEnum.STOPPED, new Action(ActionsEnum.INVALID));
		add(ROLAPCubeStateEnum.PAUSED, ROLAPCubeStateEnum.STARTING, new Action(ActionsEnum.INVALID));
		add(ROLAPCubeStateEnum.PAUSED, ROLAPCubeStateEnum.RUNNING, new Action(ActionsEnum.ALLOW));
		add(ROLAPCubeStateEnum.PAUSED, ROLAPCubeStateEnum.STOPPING, new Action(ActionsEnum.ALLOW));
		add(ROLAPCubeStateEnum.PAUSED, ROLAPCubeStateEnum.PAUSED, new Action(ActionsEnum.IGNORE));
		add(ROLAPCubeStateEnum.PAUSED, ROLAPCubeStateEnum.PAUSING, new Action(ActionsEnum.IGNORE));

		add(ROLAPCubeStateEnum.PAUSING, ROLAPCubeStateEnum.DISABLED, new Action(ActionsEnum.INVALID));
		add(ROLAPCubeStateEnum.PAUSING, ROLAPCubeStateEnum.STOPPED, new Action(ActionsEnum.INVALID));
		add(ROLAPCubeStateEnum.PAUSING, ROLAPCubeStateEnum.STARTING, new Action(ActionsEnum.INVALID));
		add(ROLAPCubeStateEnum.PAUSING, ROLAPCubeStateEnum.RUNNING, new Action(ActionsEnum.ALLOW));
		add(ROLAPCubeStateEnum.PAUSING, ROLAPCubeStateEnum.STOPPING, new Action(ActionsEnum.ALLOW));
		add(ROLAPCubeStateEnum.PAUSING, ROLAPCubeStateEnum.PAUSED, new Action(ActionsEnum.ALLOW));
		add(ROLAPCubeStateEnum.PAUSING, ROLAPCubeStateEnum.PAUSING, new Action(ActionsEnum.IGNORE));

		// Completeness check: the keys are enum constants, so an outer size equal to the enum's
		// value count, with each inner map the same size, means every pair is present. If a state
		// is added to the enum without its row and column, the sizes no longer match and
		// construction throws.
		boolean tableSizeValid = true;
		if (mTransitions.size() == ROLAPCubeStateEnum.values().length)
		{
			for (Map <ROLAPCubeStateEnum, Action> map : mTransitions.values())
				if (map.size() != ROLAPCubeStateEnum.values().length)
				{
					tableSizeValid = false;
					break;
				}
		}
		else
			tableSizeValid = false;

		if (!tableSizeValid)
			throw new UnsupportedOperationException("Invalid state machine table size");
	}

	/**
	 * Creates the inner map the first time a source state is seen; adding the same pair again
	 * overwrites the earlier action.
	 */
	private void add(ROLAPCubeStateEnum from, ROLAPCubeStateEnum to, Action action)
	{
		Map <ROLAPCubeStateEnum, Action> map = mTransitions.get(from);
		if (map == null)
		{
			map = new HashMap <ROLAPCubeStateEnum, Action>();
			mTransitions.put(from, map);
		}
		map.put(to, action);
	}

	@Override
	public boolean canTransition(ROLAPCubeStateEnum from, ROLAPCubeStateEnum to, ROLAPCubeStateContext ctx)
	{
		// Relies on the constructor's completeness check, so both lookups find an entry for any
		// pair of enum constants.
		Map <ROLAPCubeStateEnum, Action> map = mTransitions.get(from);
		Action act = map.get(to);
		switch (act.getAction())
		{
			case IGNORE:
				return false;
			case ALLOW:
				return true;
			case FAIL:
				// The FAIL entry's single message parameter is filled with the cube's name.
				throw new XQERuntimeException(act.getError(), ctx.getCube().getName());
			case CUSTOM:
				// STARTING to STOPPING is allowed only on a forced stop; an unforced request falls
				// to the final else and throws ROL_InvalidCubeTransition.
				if (from == ROLAPCubeStateEnum.STARTING && to == ROLAPCubeStateEnum.STOPPING && ctx.isForceStop())
				{
					return true;
				}
				else if (from == ROLAPCubeStateEnum.STOPPING && to == ROLAPCubeStateEnum.STOPPING)
					return ctx.isForceStop();
				else
					throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidCubeTransition, ctx.getCube().getName(), from.name(), to.name());
			// INVALID entries, and any kind without a case, end here with the cube name and both
			// state names in the message.
			default:
				throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidCubeTransition, ctx.getCube().getName(), from.name(), to.name());
		}
	}

	/**
	 * No work is done around a transition; the interface requires these hooks to be present.
	 */
	@Override
	public void beforeTransition(ROLAPCubeStateEnum from, ROLAPCubeStateEnum to, ROLAPCubeStateContext ctx) {}

	@Override
	public void afterTransition(ROLAPCubeStateEnum from, ROLAPCubeStateEnum to, ROLAPCubeStateContext ctx) {}

	@Override
    public void failedTransition(ROLAPCubeStateEnum from, ROLAPCubeStateEnum to,
                                 ROLAPCubeStateContext ctx) {}

}
