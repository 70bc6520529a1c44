/*
 * Represents a named sandbox on a Server. The name and the server live in Java fields, while load,
 * activation, publishing, merging, cloning and update retrieval are native calls on the handle.
 * The publish and merge overloads add a ConflictResolutionType and keep-links and keep-sandbox
 * flags, and each returns an int.
 */
package com.ibm.norbevia.tm1;

public class Sandbox extends Peer
{
	// fields
	private Server m_Server;
	private String m_strName;

	// constructors
	protected Sandbox(long nHandle, Server Server, String strName)
	{
		super(nHandle);
		m_Server = Server;
		m_strName = strName;
	}

	// methods
	public Server getServer()
	{
		return m_Server;
	}
	public String getName()
	{
		// Set only in the constructor, so it never reflects renames made through native calls.
		return m_strName;
	}
	public native void load() throws TM1Exception;
	public native void unload() throws TM1Exception;
	public native boolean isActive() throws TM1Exception;
	public native void setActive() throws TM1Exception;
	public native boolean isQueued() throws TM1Exception;
	public native int publish() throws TM1Exception;
	public native int publish(ConflictResolutionType eConflictResolution) throws TM1Exception;
	public native int publish(boolean bKeepLinks) throws TM1Exception;
	public native int publish(ConflictResolutionType eConflictResolution, boolean bKeepLinks) throws TM1Exception;
	public native int publish(ConflictResolutionType eConflictResolution, boolean bKeepLinks, boolean bKeepSandbox) throws TM1Exception;
	/**
	 * Takes another Sandbox as the source argument, and the call runs on this object.
	 */
	public native int merge(Sandbox pSandboxSource) throws TM1Exception;
	public native int merge(Sandbox pSandboxSource, ConflictResolutionType eConflictResolution) throws TM1Exception;
	public native int merge(Sandbox pSandboxSource, boolean bKeepLinks) throws TM1Exception;
	public native int merge(Sandbox pSandboxSource, ConflictResolutionType eConflictResolution, boolean bKeepLinks) throws TM1Exception;
	public native int merge(Sandbox pSandboxSource, ConflictResolutionType eConflictResolution, boolean bKeepLinks, boolean bKeepSandbox) throws TM1Exception;
	public native void discardAllChanges() throws TM1Exception;
	/**
	 * Returns a new Sandbox named strName; this object's stored name stays the same.
	 */
	public native Sandbox clone(String strName) throws TM1Exception;
	public native UpdateDataSet getUpdate() throws TM1Exception;
	/**
	 * This overload adds an array of dimension names to the request.
	 */
	public native UpdateDataSet getUpdate(String[] arrDimensions) throws TM1Exception;
}
