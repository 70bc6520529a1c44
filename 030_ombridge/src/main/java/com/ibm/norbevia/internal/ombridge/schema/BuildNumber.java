package com.ibm.norbevia.internal.ombridge.schema;

/**
 * This class provides a model to compare server builds 
 *  From ex.  build="8.1.0.25" and build="8.1.0.36"
 *    8.1.0.25 is less than build="8.1.0.36"
 */
public class BuildNumber implements Comparable<BuildNumber>
{
	/** The version or build number components */
	private int[] build = new int[4];

	/**
	 * Constructs a new version object with the specified components.
	 * 
	 * @param majVer major version
	 * @param minVer minor version
	 * @param majBld major build
	 * @param minBld minor build
	 */
	public BuildNumber(int majVer, int minVer, int majBld, int minBld)
	{
		build[0] = majVer;
		build[1] = minVer;
		build[2] = majBld;
		build[3] = minBld;
	}

	/**
	 * Constructs a new version object with the value stored in a string.
	 * <p>
	 * The string is read as dot separated numbers <code>n.n.n.n</code>; missing trailing
	 * components are set to 0. If the string cannot be parsed, all components are set to
	 * the maximum integer value.
	 * 
	 * @param value Version string.
	 */
	public BuildNumber(String value)
	{
		// Example: "8.1" gives 8,1,0,0. Text that is not a number, or a null string, makes every
		// part MAX_VALUE, so such a build compares above every real one.
		try
		{
			int len = value.length();
			int start = 0;
			for (int i = 0; i < 4; ++i)
			{
				if (start < len)
				{
					// A trailing dot, as in "8.", leaves the loop past the end, so the remaining
					// parts become 0.
					int end = value.indexOf('.', start);
					if (end == -1)
						end = len;
					String s = value.substring(start, end);
					build[i] = Integer.valueOf(s);
					start = end + 1;
				}
				else
				{
					build[i] = 0;
				}
			}
		}
		catch (Exception e)
		{
			for (int i = 0; i < 4; ++i)
				build[i] = Integer.MAX_VALUE;
		}
	}

	public int compareTo(BuildNumber o)
	{
		for (int i = 0; i < 4; ++i)
		{
			// Plain subtraction can overflow for values far apart, such as MAX_VALUE against a
			// negative part, and then gives the wrong sign.
			int n = build[i] - o.build[i];
			if (n != 0)
				return n;
		}
		return 0;
	}

	/**
	 * equals is overridden but hashCode is not, so equal build numbers can land in different hash
	 * buckets.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof BuildNumber))
			return false;
		return compareTo((BuildNumber) o) == 0;
	}
}
