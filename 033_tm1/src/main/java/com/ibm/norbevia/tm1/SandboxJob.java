/*
 * A view of a native job record with no setters: id, user, sandbox name, submission and completion
 * Dates, JobStatus and process status text, each fetched by a native call.
 */
package com.ibm.norbevia.tm1;

import java.util.Date;

public class SandboxJob extends Peer
{
	// constructors
	protected SandboxJob(long nHandle)
	{
		super(nHandle);
	}

	// methods
	public native int getJobId();
	public native String getUser();
	public native String getSandboxName();
	public native Date getSubmissionTime();
	public native Date getCompletionTime();
	public native JobStatus getStatus();
	public native String getTIProcessStatus();
}
