/*
 * relmd() returns a new RelmdToolkits on each call, so nothing is cached or shared.
 */
package com.ibm.cognos.relmd;

import com.ibm.cognos.internal.relmd.RelmdToolkits;

public final class RelmdGateway {

	public static Relmd relmd()
	{
		Relmd relmd = new RelmdToolkits();
		return relmd;
	}

}
