/*
 * Values read and written by the ASCII delimiter type accessors of Process.
 */
package com.ibm.norbevia.tm1;

public enum ProcessASCIIDelimiterType
{
	Character,
	FixedWidth
}
