package com.norbevia.xqe.runtree.olap.mdx.functions.other;

/**
 * The Sqr is an alternate name for the Sqrt function
 */
public class Sqr extends Sqrt
{
	private static final String SQR_FUNCTION_NAME = "Sqr";

	/**
	 * Sqr only changes the reported name and keeps all of Sqrt's behaviour.
	 */
	@Override
	public String getName()
	{
		return SQR_FUNCTION_NAME;
	}
}
