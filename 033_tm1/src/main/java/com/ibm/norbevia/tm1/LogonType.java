package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>Provides the types of login authentication methods accepted by TM1.</summary>
///
//////////////////////////////////////////////////////////////////

public enum LogonType
{
	/**
	 * A constant's position in this list may be relied on elsewhere, so new logon types should be
	 * appended.
	 */
	Basic,		// regular TM1 Username/Password authentication.
	WIA,		// Windows Integrated Authentication.
	CAM,		// IBM Norbevia Analytics-Integrated Authentication.
	Distributed,// TM1 Distributed Authorization
	TOP,		// Tokens of Passage.
}
