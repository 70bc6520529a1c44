package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>Describes possible statuses for an asynchronous job.</summary>
///
//////////////////////////////////////////////////////////////////

public enum JobStatus
{
	/**
	 * Succeeded and Completed are separate states, and Error is separate from Cancelled, so code
	 * that waits for a final state must check every terminal value.
	 */
	Error,
	Succeeded,
	Cancelled,
	Pending,
	InProgress,
	Completed,
	Recovering,
	Unknown
}
