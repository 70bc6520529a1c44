package com.norbevia.xqe.runtree.olap.mdx.interpreter;

/**
 * The factory provides a random access result set, materializing a copy
 * (secured if security is enabled) when needed.
 */
public class ResultSetFactory 
{
	/**
	 * A result set that already supports random access is returned as is; otherwise it must be an
	 * AbstractResultSet or the cast fails.
	 */
	public static IResultSet ensureInstanceSupportsRandomAccess(IResultSet rs)
	{
		if (rs.supportsRandomAccess() == false)
		{
			rs = createMaterializedCopy((AbstractResultSet) rs);
		}
		return rs;
	}
	
	protected static IResultSet createMaterializedCopy(AbstractResultSet rs)
	{
		if (rs.isSecurityEnabled())
		{
			return new SecuredResultSet(rs);
		}
		else 
		{
			return new ResultSet(rs);
		}
	}
}
