/*
 * Wraps a base V5 result set and presents it through this object's own edge and cell coordinates.
 * Edge sizes and the edge and cell iterators are delegated to the base. mapV5EdgeOrdinal,
 * processV5Cell and processV5Row are identity hooks that a subclass can override to renumber or
 * alter rows and cells. mapV5CellOrdinal combines the per-edge mapping into one flat cell ordinal,
 * and the mapped cell iterator uses it to find base cells. toXML writes every edge, then the
 * cells, then the dimensions seen in the edge rows. releaseImpl releases the base exactly once.
 */
package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICellIterator;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class V5ResultSet extends XResultSetBase implements IV5ResultSet
{
	/**
	 * Element and attribute names used by toXML; Metadata, Dimension, Hierarchy and Level describe
	 * the dimensions collected from the edge rows.
	 */
	public static final String ELEMENT_METADATA = "Metadata";
	public static final String ELEMENT_DIMENSION = "Dimension";
	public static final String ELEMENT_HIERARCHY = "Hierarchy";
	public static final String ELEMENT_LEVEL = "Level";
	public static final String ATTRIBUTE_UNIQUENAME = "uniqueName";

	public static final String ELEMENT_EDGEINFO = "EdgeInfo";
	public static final String ELEMENT_CELLINFO = "CellInfo";

	public static final String ELEMENT_EDGES = "Edges";
	public static final String ELEMENT_EDGE = "Edge";
	public static final String ELEMENT_V5ROWS = "V5Rows";
	public static final String ELEMENT_V5ROW = "V5Row";
	public static final String ELEMENT_CELLDATA = "CellData";
	public static final String ATTRIBUTE_NAME = "name";
	/**
	 * Owned by this object: releaseImpl releases it and sets it to null, after which
	 * getBaseResultSet returns null and the delegating methods cannot be used.
	 */
	protected IV5ResultSet mBaseV5ResultSet;
	/**
	 * Always this; calls made through it still dispatch to a subclass's overrides of getV5EdgeSize
	 * and mapV5EdgeOrdinal.
	 */
	protected V5ResultSet mThisV5ResultSet;
	/**
	 * Edges of the enclosing dataset; stays null when the node has no dataset ancestor.
	 */
	protected RSAPIEdge[] mEdges;
	/**
	 * Cached cell count; -1 means getNumCells has not computed it yet.
	 */
	private long mNumCells = -1;
	protected XNode mNode;
	/**
	 * When true, mapV5CellOrdinal skips an empty edge instead of reporting the cell as absent.
	 */
	protected boolean mHasMeasureRowset = false;

	public V5ResultSet(XDataContext theDataContext, XNode node,
			IV5ResultSet v5ResultSet)
	{
		super(theDataContext, node.getId());
		// If any step throws, release() runs so that a base result set already assigned here is
		// released before the exception propagates.
		try
		{
			mThisV5ResultSet = this;
			mNode = node;

			mBaseV5ResultSet = v5ResultSet;
			// 401005: node type of the enclosing RSAPI dataset
			RSAPIDataset rsapiDataset = (RSAPIDataset) mNode
					.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
			if (rsapiDataset != null)
			{
				mEdges = rsapiDataset.getEdges();
				mHasMeasureRowset = (rsapiDataset.getCellRowset() != null);
			}
		}
		catch (RuntimeException e)
		{
			release();
			throw e;
		}
	}

	public IV5ResultSet getBaseResultSet()
	{
		return mBaseV5ResultSet;
	}

	/**
	 * getNumCells
	 */
	public long getNumCells()
	{
		// Computed once and cached; later calls return the stored value.
		if (mNumCells < 0)
		{
			// Only a cross-tab report has cells; otherwise, or with no edges at all, the count is
			// 0.
			if (mEdges.length != 0
					&& mEdges[0].getDataset().isCrossTabReport())
			{
				// if no edge has a hybrid result set position then mNumCells = 0
				mNumCells = 1;
				// Counts the edges left out of the product; for example, edges of sizes 3 and 4
				// that both have positions of 0 or more give 12 cells, while an edge with a
				// negative position is simply not multiplied in.
				long numEmptyEdges = 0;
				for (int edgeNum = 0; edgeNum < mEdges.length; edgeNum++)
				{
					// edge is not part of the hybrid result set, don't count it
					if (mEdges[edgeNum].getHybridResultSetEdgePosition() < 0)
					{
						numEmptyEdges++;
					}
					else
					{
						long numRows = getV5EdgeSize(mEdges[edgeNum]);
						mNumCells = mNumCells * numRows;
					}
				}
				// When every edge is skipped there are no cells, which overrides the starting
				// product of 1.
				if (numEmptyEdges == mEdges.length)
				{
					mNumCells = 0;
				}
			}
			else
			{
				mNumCells = 0;
			}
		}
		return mNumCells;
	}

	/**
	 * Decomposes this result set's flat ordinal digit by digit, with edge 0 varying fastest, maps
	 * each edge's digit with mapV5EdgeOrdinal and recombines the digits using the base edge sizes
	 * as radices. Example: this side has sizes 3 and 4, the base has sizes 5 and 4, the edge
	 * mapping is the identity and the ordinal is 7. Edge 0 gives digit 1, so the base ordinal is 1
	 * and the radix becomes 5. Edge 1 gives digit 2, so the base ordinal is 1 + 2*5 = 11.
	 */
	public long mapV5CellOrdinal(long thisOrdinal)
	{
		long baseOrdinal = 0;
		long baseSize = 1;

		for (int edgeNum = 0; edgeNum < mEdges.length; edgeNum++)
		{
			RSAPIEdge edge = mEdges[edgeNum];

			long thisEdgeSize = mThisV5ResultSet.getV5EdgeSize(edge);
			long baseEdgeSize = getBaseResultSet().getV5EdgeSize(edge);

			if (thisEdgeSize > 0)
			{
				long thisEdgeOrdinal = thisOrdinal % thisEdgeSize;
				thisOrdinal = thisOrdinal / thisEdgeSize;

				// get the ordinal from the base edge
				long baseEdgeOrdinal = mThisV5ResultSet.mapV5EdgeOrdinal(edge,
						thisEdgeOrdinal);

				// baseSize is the product of the base sizes of the edges already used, so it is
				// this edge's place value in the base ordinal.
				baseOrdinal += baseEdgeOrdinal * baseSize;

				baseSize = baseSize * baseEdgeSize;
			}
			// empty edge without a measure rowset: there is no such cell
			else if (!mHasMeasureRowset)
			{
				return -1;
			}
		}
		// check for leftover ordinals. A bit funky since don't always know if
		// last edge was actually used
		if (thisOrdinal != 0)
		{
			// A nonzero remainder means the ordinal lay beyond this result set's cells, so the
			// result is the total base size, one past the last base ordinal.
			return baseSize;
		}
		else
		{
			return baseOrdinal;
		}
	}

	/**
	 * Hook applied to every cell the mapped cell iterator returns; here the cell passes through
	 * unchanged.
	 */
	public ICell processV5Cell(ICell cell)
	{
		return cell;
	}

	/**
	 * Hook applied to each row the mapped edge iterator returns, given the row's index in this
	 * result set; here the row passes through unchanged.
	 */
	public RowValue processV5Row(RSAPIEdge edge, long iRow, RowValue rowValue)
	{
		return rowValue;
	}

	/**
	 * getV5EdgeSize
	 * @param edge 
	 * @return size of the specified edge
	 */
	@Override
	public long getV5EdgeSize(RSAPIEdge edge)
	{
		return getBaseResultSet().getV5EdgeSize(edge);
	}

	/**
	 * Maps a row index on this edge to the base edge's index; it is the identity here, so together
	 * with the inherited getV5EdgeSize this result set matches the base one to one.
	 */
	public long mapV5EdgeOrdinal(RSAPIEdge edge, long oldOrdinal)
	{
		return oldOrdinal;
	}

	/** return an Iterator over the specified edge
	 * @param edge
	 * @return XIterator
	 */
	@Override
	public XIterator getV5EdgeIterator(RSAPIEdge edge)
	{
		return getBaseResultSet().getV5EdgeIterator(edge);
	}

	@Override
	public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge)
	{
		return getBaseResultSet().getScrollableV5EdgeIterator(edge);
	}

	@Override
	public XCellIterator getV5CellIterator()
	{
		return getBaseResultSet().getV5CellIterator();
	}

	@Override
	public XScrollableCellIterator getScrollableV5CellIterator()
	{
		return getBaseResultSet().getScrollableV5CellIterator();
	}

	@Override
	public void toXML(XMLWriter xmlWriter)
	{
		Set<IDimension> dimensionSet = new HashSet<IDimension>();
		// The stylesheet instruction is written only when the writer holds nothing yet, so it can
		// only appear at the start of the output.
		if (xmlWriter.isEmpty())
		{
			xmlWriter
					.writeProcessingInstruction("<?xml-stylesheet type=\"text/xsl\" href=\"http://stylesheets.example:4444/stylesheets/CubeHybridResultSet.xsl\"?>\n");
		}
		xmlWriter.beginElement("V5ResultSet", -1);

		xmlWriter.beginElement(ELEMENT_EDGES, -1);
		// Each edge becomes an Edge element named Edge0, Edge1 and so on, holding one V5Row per
		// row until the iterator returns null; the rows also fill dimensionSet for the metadata
		// section.
		for (int i = 0; i < mEdges.length; i++)
		{

			IIterator edgeIterator = getV5EdgeIterator(mEdges[i]);
			try
			{
				xmlWriter.beginElement(ELEMENT_EDGE, -1);
				xmlWriter.attribute(ATTRIBUTE_NAME, "Edge" + i);

				xmlWriter.beginElement(ELEMENT_V5ROWS, -1);
				RowValue v5Row = (RowValue) edgeIterator.next();
				while (v5Row != null)
				{
					toXML(xmlWriter, v5Row, dimensionSet);
					v5Row = (RowValue) edgeIterator.next();
				}
			}
			finally
			{
				// Runs even if writing a row throws; the V5Rows and Edge elements are closed only
				// on the normal path.
				edgeIterator.release();
				edgeIterator = null;
			}
			xmlWriter.endElement(); // ELEMENT_V5ROWS
			xmlWriter.endElement(); // ELEMENT_EDGE
		}
		xmlWriter.endElement(); // ELEMENT_EDGES

		xmlWriter.beginElement(ELEMENT_CELLDATA, -1);
		ICellIterator cellIterator = getV5CellIterator();
		try
		{
			// Null cell values are skipped, so CellData can hold fewer entries than there are
			// cells.
			while (cellIterator.hasNext())
			{
				IValue value = cellIterator.next();
				if (value != null)
					value.toXML(xmlWriter);
			}
		}
		finally
		{
			cellIterator.release();
			cellIterator = null;
		}
		xmlWriter.endElement(); // ELEMENT_CELLDATA

		xmlWriter.beginElement(ELEMENT_METADATA, -1);
		// Dimensions are sorted by unique name so that the metadata order does not depend on
		// HashSet iteration order.
		IDimension[] dimArray = new IDimension[dimensionSet.size()];
		dimensionSet.toArray(dimArray);
		Arrays.sort(dimArray, new Comparator<Object>()
		{
			@Override
			public int compare(Object first, Object second)
			{
				IDimension left = (IDimension) first;
				IDimension right = (IDimension) second;
				return left.getUniqueName().compareTo(right.getUniqueName());
			}
		});
		for (int iDim = 0; iDim < dimArray.length; iDim++)
		{
			IDimension dimension = dimArray[iDim];
			xmlWriter.beginElement(ELEMENT_DIMENSION, -1);
			xmlWriter.attribute(ATTRIBUTE_NAME, dimension.getName());
			xmlWriter
					.attribute(ATTRIBUTE_UNIQUENAME, dimension.getUniqueName());

			List<IHierarchy> hierarchies = dimension.getHierarchies();
			for (int iHier = 0; iHier < hierarchies.size(); iHier++)
			{
				IHierarchy hierarchy = hierarchies.get(iHier);
				xmlWriter.beginElement(ELEMENT_HIERARCHY, -1);
				xmlWriter.attribute(ATTRIBUTE_NAME, hierarchy.getName());
				xmlWriter.attribute(ATTRIBUTE_UNIQUENAME, hierarchy
						.getUniqueName());

				List<ILevel> levels = hierarchy.getLevels();
				for (int iLevel = 0; iLevel < levels.size(); iLevel++)
				{
					ILevel level = levels.get(iLevel);
					xmlWriter.beginElement(ELEMENT_LEVEL, -1);
					xmlWriter.attribute(ATTRIBUTE_NAME, level.getName());
					xmlWriter.attribute(ATTRIBUTE_UNIQUENAME, level
							.getUniqueName());
					xmlWriter.endElement(); // ELEMENT_LEVEL
				}
				xmlWriter.endElement(); // ELEMENT_HIERARCHY
			}
			xmlWriter.endElement(); // ELEMENT_DIMENSION
		}
		xmlWriter.endElement(); // ELEMENT_METADATA

		xmlWriter.endElement(); // V5ResultSet
	}

	/**
	 * Writes one row's columns. For each column it follows the chain of contexts through
	 * getContextMember until null and records the dimension of every member context it meets.
	 */
	private void toXML(XMLWriter xmlWriter, RowValue v5Row,
			Set<IDimension> dimensionSet)
	{
		xmlWriter.beginElement(ELEMENT_V5ROW, -1);
		for (int idx = 0; idx < v5Row.getNumColumns(); idx++)
		{
			ContextBase base = (ContextBase) v5Row.getColumn(idx);
			base.toXML(xmlWriter);

			while (base != null)
			{
				if (base.contextIsAMember())
				{
					IMember member = ((ContextMember) base).getMember();
					IDimension dimension = member.getDimension();
					if (!dimensionSet.contains(dimension))
						dimensionSet.add(dimension);
				}
				base = base.getContextMember();
			}
		}
		xmlWriter.endElement(); // ELEMENT_V5ROW
	}

	@Override
	public void releaseImpl()
	{
		// The null check plus clearing the field makes a second call a no-op instead of releasing
		// the base twice.
		if (mBaseV5ResultSet != null)
		{
			mBaseV5ResultSet.release();
			mBaseV5ResultSet = null;
		}
	}
}
