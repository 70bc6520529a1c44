package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.XIterator;

/**
 * Abstract class for the XIteratator for the ResultSet of XOLAPEdgeDecoration.
 */
public abstract class OLAPDecorationAxisIterator extends XIterator
{
	/*
	 * <code>XOLAPEdgeDecoration</code> that has created this
	 * result set
	 */
	protected XOLAPEdgeDecoration parentXNode;

	protected DecorationResultSet parentResultSet;

	/*
	 * A hashtable that maps Member Ordinal to its position as Prefix/Suffix
	 */
	protected EdgeOrdinalMapping coordinateMap;

	/**
	 * Both coordinates start at -1, which lies outside any real position.
	 */
	protected long oldCoordinate = -1;

	protected long newCoordinate = -1;

	protected long sourceTupleCount = 0;

	//Actual Edge Iterator of which we are a placeholder
	protected XIterator sourceIterator;

	protected OLAPDecorationAxisIterator(int axisOrdinal, XOLAPEdgeDecoration parent, DecorationResultSet resultSet, Integer nodeId)
	{
		super(resultSet.getDataContext(), nodeId);

		parentXNode = parent;
		parentResultSet = resultSet;
		coordinateMap = resultSet.getOrdinalMap();
		// The axis iterator comes from the base result set; this class wraps it, and release()
		// frees it.
		sourceIterator = resultSet.getBaseResultSet().getAxisIterator(axisOrdinal);
		setEdgeNumber(axisOrdinal);
	}

	public DecorationResultSet getDecorationResultSet()
	{
		return parentResultSet;
	}

	/*
	 * If the member has been created from the Context Query Element then
	 * their is a possibility this member is a calculation. For calculations
	 * we should hide their super and descendants members as they do not
	 * reflect how the user see's them.
	 */
	public static int containsCalculation(ITuple aTuple)
	{
		int tupleSize = aTuple.size();
		for (int i = 0; i < tupleSize; i++)
		{
			IMember aMember = aTuple.getMember(i);
			if (aMember.isContextMember())
			{
				ContextMember aContextMember = (ContextMember) aMember;
				if (aContextMember.isQueryCalculation())
				{
					// Returns the index of the first member that is a query calculation, so an
					// earlier calculation in the tuple wins; -1 means no calculation was found,
					// including for an empty tuple.
					return i;
				}
			}
		}
		return -1;
	}

	/*
	 * Release this iterator, and all methods afterwards become invalid,
	 * except tracing method and release
	 */
	public void release()
	{
		if (sourceIterator != null)
		{
			try
			{
				sourceIterator.release();
			}
			catch (Exception ex)
			{
				mErrorLogger.log(ex);
			}
			finally
			{
				// Cleared even when release throws, so a second release call skips the source and
				// cannot release it twice.
				sourceIterator = null;
			}
		}
	}
}
