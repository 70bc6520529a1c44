/*
 * Says whether getProgressValue is a percent or a count.
 */
package com.ibm.norbevia.tm1;

public enum ProgressType
{
	Percent,
	Counter
}
