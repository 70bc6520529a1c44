package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.xqe.util.fsm.IStateGovernor;

/**
 * Cube reservation-specific cube state machine state governor. This governor makes sure cubes at "stopped"
 * aren't stopped prematurely (while there are reservations held), and that deleted cubes can be cleaned out
 * to the "stopped" state and no further.
 *
 */
public class ROLAPCubeReservationGovernor implements IStateGovernor<ROLAPCubeStateEnum, ROLAPCubeStateContext>
{
	/**
	 * Governs transitions by the target state only; the source state is not consulted here.
	 */
	@Override
	public boolean canTransition(ROLAPCubeStateEnum pFromState, ROLAPCubeStateEnum pToState, ROLAPCubeStateContext pContext)
	{
		// Cube which has been lazily deleted can be moved to a stopped, stopping or disabled state only
		if (pContext.getCube().isDeleted() &&
			ROLAPCubeStateEnum.STOPPED != pToState &&
			ROLAPCubeStateEnum.STOPPING != pToState &&
			ROLAPCubeStateEnum.DISABLED != pToState)
		{
			// A deleted cube may only wind down: any target other than STOPPED, STOPPING or
			// DISABLED is refused.
			return false;
		}
		
		// Cube can be moved to "stopped" state only if there are no more reservations to put back
		if (ROLAPCubeStateEnum.STOPPED == pToState)
		{
			// A forced stop skips the reservation check; otherwise, for example, a count of 2
			// outstanding reservations blocks STOPPED until both are returned.
			return (pContext.isForceStop() || 0 == pContext.getCube().getReservationCount());
		}
		
		return true;
	}

	@Override
	public void beforeTransition(ROLAPCubeStateEnum pFromState, ROLAPCubeStateEnum pToState, ROLAPCubeStateContext pContext)
	{
		// Cube can be moved to "stopped" state only if there are no more reservations to put back
		if ((ROLAPCubeStateEnum.STOPPED == pToState) && (!pContext.isForceStop()) && (pContext.getCube().getReservationCount() != 0))
		{
			// Rechecked just before the transition because the count can change after
			// canTransition was consulted.
			throwBadReservationCount(pContext.getCube());
		}
	}

	@Override
	public void afterTransition(ROLAPCubeStateEnum pFromState, ROLAPCubeStateEnum pToState, ROLAPCubeStateContext pContext)
	{
		// Cube can be moved to "stopped" state only if there are no more reservations to put back
		if ((ROLAPCubeStateEnum.STOPPED == pToState) && (!pContext.isForceStop()) && (pContext.getCube().getReservationCount() != 0))
		{
			// Checked again afterwards so a reservation taken during the transition still surfaces
			// as an error.
			throwBadReservationCount(pContext.getCube());
		}
	}

	@Override
	public void failedTransition(ROLAPCubeStateEnum pFromState, ROLAPCubeStateEnum pToState, ROLAPCubeStateContext pContext)
	{
		// Nothing to do on failure
		return;
	}

	private void throwBadReservationCount(ROLAPCube rolapCube)
	{
		throw new IllegalStateException("Reservation count was non-zero for ROLAP cube " + rolapCube.toString());
	}
}
