package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.fsm.IStateGovernor;

import java.util.Set;

/**
 * State governor keeping  state transition restrictions for virtual cubes
 *
 */
public class ROLAPVirtualCubeGovernor implements IStateGovernor<ROLAPCubeStateEnum, ROLAPCubeStateContext>
{
	private static final String DIVIDER = ", ";

	@Override
	public boolean canTransition(ROLAPCubeStateEnum pFromState,
			ROLAPCubeStateEnum pToState, ROLAPCubeStateContext pContext)
	{
		// This governor never vetoes; it objects only by throwing in beforeTransition.
		return true;
	}

	@Override
	public void beforeTransition(ROLAPCubeStateEnum pFromState,
			ROLAPCubeStateEnum pToState, ROLAPCubeStateContext pContext)
	{
		String cubeNames = "";
		
		// Running, pausing or paused to stopping, or running to pausing, should verify that no dependent cubes are still active
		if(
				(
				(pFromState == ROLAPCubeStateEnum.RUNNING || pFromState == ROLAPCubeStateEnum.PAUSING || pFromState == ROLAPCubeStateEnum.PAUSED) 
				&&
				pToState == ROLAPCubeStateEnum.STOPPING
				) 
				||
				(
				pFromState == ROLAPCubeStateEnum.RUNNING 
				&&
				pToState == ROLAPCubeStateEnum.PAUSING
				)
		  )
		{
			// Dependent cubes are not checked if the main cube is deleted.
			if (pContext.getCube().isDeleted())
			{
				// A deleted cube may be stopped even while dependents are active.
				return;
			}
			// If there are still active dependent cubes, we do not want to proceed. We must throw an exception with the list of dependencies.
			Set<ROLAPCube> dependentCubes = pContext.getCube().getDependentCubes();
			for (ROLAPCube dependentCube : dependentCubes)
			{
				// Collect each enabled dependent cube that is neither stopped nor paused
				if (!dependentCube.isStopped() && !dependentCube.isPaused() && dependentCube.isEnabled() )
				{
					if (cubeNames.length() != 0)
					{
						cubeNames = cubeNames + DIVIDER;
					}
					cubeNames = cubeNames + dependentCube.getName();
				}
			}
			if (cubeNames.length() != 0)
			{
				// Lists every blocking dependent at once, comma separated, e.g. "A, B".
				throw new XQERuntimeException(XQEMessageKeys.ROL_StopDependentCubes, pContext.getCube().getName(), cubeNames);
			}
		}
	}

	@Override
	public void afterTransition(ROLAPCubeStateEnum pFromState,
			ROLAPCubeStateEnum pToState, ROLAPCubeStateContext pContext)
	{
	}

	@Override
	public void failedTransition(ROLAPCubeStateEnum pFromState,
			ROLAPCubeStateEnum pToState, ROLAPCubeStateContext pContext)
	{
	}

}
