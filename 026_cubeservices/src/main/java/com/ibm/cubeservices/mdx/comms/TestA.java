package com.ibm.cubeservices.mdx.comms;

/**
 * Just for testing: a comparable value ordered by <code>localValue</code>.
 */
public class TestA implements Comparable
{
	public int localValue = 0;

	/**
	 * Throws ClassCastException for anything other than TestA, and NullPointerException on null.
	 */
	public int compareTo(Object a)
	{

		if (this.localValue < ((TestA) a).localValue)
		{
			return -1;
		}
		else if (((TestA) a).localValue == this.localValue)
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}
}
