package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>A list of values that signify if another user has reserved or locked a given server object.</summary>
///
//////////////////////////////////////////////////////////////////

public enum ObjectSecurityStatusType
{
	/* Object is available. */
	Available,
	/* Object is reserved by another user. */
	Reserved,
	/* Object is locked by another user. */
	Locked
}
