package com.ibm.cubeservices.mdx.api;

/**
 * Base of the client objects that belong to a driver: it keeps the driver that created the
 * object, so the object can reach the driver's settings.
 */
public class JadeObject {
	/**
	 * Never reassigned after construction.
	 */
	private MDXDriver owner;

	public JadeObject(MDXDriver owner) {
		this.owner = owner;
	}

	public MDXDriver getOwner() {
		return owner;
	}
}
