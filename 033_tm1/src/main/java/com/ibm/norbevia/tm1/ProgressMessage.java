/*
 * The phase of a progress report, carried in ProgressMessageArgs: Opening, Running or Closing.
 */
package com.ibm.norbevia.tm1;

public enum ProgressMessage
{
	Opening,
	Running,
	Closing
}
