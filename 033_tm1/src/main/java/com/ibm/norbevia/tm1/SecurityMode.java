/*
 * Five security mode constants: Basic, Mixed, WIA, CAM and Distributed.
 */
package com.ibm.norbevia.tm1;

public enum SecurityMode
{
	Basic,
	Mixed,
	WIA,
	CAM,
	Distributed
}
