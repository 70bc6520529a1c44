package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.data.providers.ProviderResultSetBase;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.essbase.api.dataquery.IEssMdAxis;
import com.essbase.api.dataquery.IEssMdDataSet;
import com.essbase.api.dataquery.IEssMdMember;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Essbase's implementation of a resultset for OLAP query execution.
 * <p>
 * A query can have 0-N axis and a slicer.
 * There can be only 1 datacell set per query.
 * </p>
 * 
 */

public class EssbaseResultSet extends ProviderResultSetBase implements ICubeResultSet {

	private static final long serialVersionUID = 1L;

	static final String STR_GET_ALL_AXES = "getAllAxes"; //$NON-NLS-1$

	// Array of axes
	// 1) slicer is the 0index axis ONLY if defined for the query
	// 2) row,column, page axis thereafter
	private final IEssMdAxis[] essmdAxes;

	// Hold the dimension information for all essmdaxes
	private final IDimension[][] dimensions;

	// Runtime dependencies
	private final ICube iCube;
	private final IEssMdDataSet essmddata;
	private final Map<EssbaseMemberCacheKey,Member> resultMemberCache = 
		new HashMap<EssbaseMemberCacheKey,Member>();

	/**
	 * Set to null on release so the pooled connection is returned only once.
	 */
	private IPooledConnection xqeConnection = null;

	// Connection dependencies
	private final EssbaseConnection essConnection;
	private final EssbaseWrappers essbaseAPI;

	private String aliasTableName = null;

	final EssbaseFormatter formatHelper;

	public EssbaseResultSet(EssbaseDataProvider provider, IPooledConnection theConnection,
		XDataContext xDataContext, MDXQueryArguments theQueryArguments, IEssMdDataSet inmddata) {
		super(provider, xDataContext, theQueryArguments.getRunLocale());

		// Initialize context
		essmddata = inmddata;
		essConnection = (EssbaseConnection) theConnection.getConnection();
		essbaseAPI = essConnection.getEssAPI();
		MDXQuery mdxQuery = theQueryArguments.getMDXQuery();
		iCube = mdxQuery.getReferencedCube();
		
		List<IAliasEntry> aliasTable = mdxQuery.getAliasTable();
		if ((aliasTable != null) && (!aliasTable.isEmpty())) {
			// Only the first alias table of the query is used.
			aliasTableName = aliasTable.get(0).getValue();
		}

		// Get number of axes. If we have a slicer, it will be the 0index axis.
		essmdAxes = essbaseAPI.getAllAxes(inmddata);
		// The formatter receives the same axis array as this result set, so both use the same
		// indexes, slicer included.
		formatHelper = new EssbaseFormatter(essConnection, theQueryArguments.getRunLocale(), essmdAxes);

		// Initialize metadata collections
		dimensions = new IDimension[essmdAxes.length][];
		xqeConnection = theConnection;
	}

	@Override
	public int getNumAxes() {
		// Get number of axes. If we have a slicer, it will be the 0index axis.
		int numAxes = 0;
		// Callers number axes without the slicer: with a slicer and 3 axes in total, callers see
		// 2.
		if (isAxisSlicer(0)) {
			numAxes = essmdAxes.length - 1;
		} else {
			numAxes = essmdAxes.length;
		}
		return numAxes;
	}

	@Override
	public XIterator getAxisIterator(int axisNumber) {
		// Maps the caller's axis number to the internal index by skipping the slicer at index 0.
		if (isAxisSlicer(0)) {
			axisNumber++;
		}
		return new EssbaseAxisIterator(this, getDataContext(), iCube, axisNumber, nodeId);
	}

	@Override
	public ITuple getSlicer() {
		ITuple result = null;
		int allAxes = essmdAxes.length;
		// Only the last slicer axis found is returned; null when none is found.
		for (int i = 0; i < allAxes; i++) {
			if (isAxisSlicer(i)) {
				XIterator it = new EssbaseAxisIterator(this, getDataContext(), iCube, i, nodeId);
				// The iterator is released even when reading the tuple fails.
				try {
					result = (ITuple)it.nextImpl();
				}
				finally {
					it.release();
				}
			}
		}
		return result;
	}

	/**
	 * A helper function to generate true if the given axis is a slicer.
	 * 
	 * @return boolean true if the axis is a slicer.
	 */
	public boolean isAxisSlicer(int axisno) {
		// Indexes the internal array directly, so the number here includes the slicer.
		return essbaseAPI.isSlicerAxis(essmdAxes[axisno]);
	}

	@Override
	public XCellIterator getCellIterator() {
		return new EssbaseCellIterator(this, getDataContext(), essmddata, formatHelper,
			nodeId);
	}

	@Override
	public XScrollableIterator getScrollableAxisIterator(int axisNumber) {
		throw new UnsupportedOperationException();
	}

	@Override
	public XScrollableCellIterator getScrollableCellIterator() {
		return new EssbaseCellIterator(this, getDataContext(), essmddata, formatHelper,
				nodeId);
	}

	/**
	 * Return list of dimensions on the given axis.
	 * For axis numbers past the actual axis range, throw an exception.
	 * 
	 * @param axisNumber
	 * @return IDimension[]
	 */
	public IDimension[] getDimensions(int axisNumber) {
		// Get number of axes. If we have a slicer, it will be the 0index axis.
		int nAxes = essmdAxes.length;

		if (isAxisSlicer(0)) {
			// Up it by one since client always works from 0 to N-1, and just
			// needs to know if it is a slicer or not..
			axisNumber++;
		}

		// After the shift, any index past the last axis is rejected with an exception, not
		// returned as null.
		if (axisNumber > nAxes - 1) {
			// Invalid axis. Client will have to manage this!
			throw new EssbaseRuntimeException(
				EssbaseMessageKeys.ERR_INVALID_AXIS_NUMBER);
		}

		// If we haven't been here already..
		if (null == dimensions[axisNumber]) {
			IEssMdAxis essAxis = essmdAxes[axisNumber];
			IEssMdMember[] dimensionMembers = essbaseAPI.getAllDimensions(essAxis);
			int count = dimensionMembers.length;
			dimensions[axisNumber] = new IDimension[count];

			// Loop over each dimension and create a IDimension
			for (int ii = 0; ii < count; ii++) {
				IEssMdMember essmember = dimensionMembers[ii];

				Dimension dim = new Dimension(essbaseAPI.getMdMemberName(essmember));
				dimensions[axisNumber][ii] = dim;
			}
		}

		// Return value
		return dimensions[axisNumber];
	}

	@Override
	public long getAxisSize(int axisNumber) {
		// Same shift as getDimensions, but without a range check, so an out-of-range number fails
		// at the array access.
		if (isAxisSlicer(0)) {
			// Up it by one since client always works from 0 to N-1, and just
			// needs to know
			// if it is a slicer or not..
			axisNumber++;
		}
		return essbaseAPI.getTupleCount(essmdAxes[axisNumber]);
	}

	@Override
	public int getNumTabularMeasures() {
		// For now always zero
		return 0;
	}

	@Override
	public int getNumDataItemForSummary(int rowsetId) {
		return 0;
	}

	public final EssbaseWrappers getEssAPI() {
		return essbaseAPI;
	}

	/**
	 * @return the name of the first alias table of the query, or null if there is none
	 */
	public final String getAliasTableName() {
		return aliasTableName;
	}

	public final IEssMdAxis[] getAxis() {
		return essmdAxes;
	}

	public final Map<EssbaseMemberCacheKey, Member> getResultMemberCache() {
		return resultMemberCache;
	}

	public final EssbaseConnection getConnection() {
		return essConnection;
	}

	/**
	 * Returns the pooled connection and clears the member cache.
	 */
	@Override
	public void releaseImpl() {
		try {
			if (null != xqeConnection) {
				// The connection goes back to the pool before the cache is cleared; the base
				// release runs even if either step throws.
				xqeConnection.returnConnection();
				xqeConnection = null;
			}
			if(resultMemberCache != null){
				resultMemberCache.clear();
			}
		} finally {
			super.releaseImpl();
		}
	}
}
