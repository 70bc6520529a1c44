/*
 * Presents the rows of a single tabular result as a one-axis hybrid result set, so code that
 * expects a multidimensional result can read it. All row access goes through getTabularIterator,
 * which hands out a fresh iterator on the wrapped table on each call, vectorized when a vector
 * context was given. Axis iterators, V5 edge iterators, axis sizes and the XML dump each build on
 * that iterator and release it when done. The cell, value and slicer accessors return null, and
 * releaseImpl releases the wrapped table.
 */
package com.norbevia.xqe.resultsets.tabular;

import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.SetBase;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.ScrollableIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XIteratorAdaptor;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.runtree.XScrollableIteratorAdaptor;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.v5.V5OnHybridEdgeIterator;
import com.norbevia.xqe.util.LinkedStack;
import com.norbevia.xqe.util.xml.XMLWriter;

/** 
* This represents results of a table function in an MSE query.
* 
* It is designed to back an IHybridResultSet interface so to be used like a md object.
*/

public class TabularHybridResultSet extends XResultSetBase implements IHybridResultSet
{

	static final long serialVersionUID = 1L;

	public TabularHybridResultSet(XDataContext context, ITabularResultSet 	theTable)
	{
		// The node id defaults to the one held by the data context.
		this (context,theTable,context.getNodeId());
	}
	public TabularHybridResultSet(XDataContext context, ITabularResultSet 	theTable ,Integer theNodeId)
	{
		this (context,null,theTable,theNodeId);
	}
	public TabularHybridResultSet(XDataContext context, XVectorContext vectorContext, ITabularResultSet 	theTable , Integer theNodeId)
	{
		super(context,theNodeId);
		table=theTable;
		vContext= vectorContext;

		
		
		// If fetching the rowset info fails, the object is released before the exception leaves.
		// RuntimeExceptions are rethrown as they are, and any other Throwable is wrapped in an
		// XQERuntimeException.
		try
		{
			rowsetInfo = table.getTabularRowsetInfo();
		}
		catch (RuntimeException ex)
		{
			release();
			throw ex;
		}
		catch (Throwable ex)
		{
			release(); 
			throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, ex);
		}
		

		
	}

	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.resultset.interfaces.IHybridResultSet#getCellIterator()
	 */
	public XCellIterator getCellIterator() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.resultset.interfaces.IHybridResultSet#getScrollableCellIterator()
	 */
	public XScrollableCellIterator getScrollableCellIterator() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.resultset.interfaces.IHybridResultSet#getValueIterator()
	 */
	public IIterator	 getValueIterator() {
		return null;
	
	}

	public ITabularIterator getTabularIterator() {
		// Precondition: when a vector context was supplied, the table must be an XResultSetBase,
		// or the cast throws ClassCastException.
		if (vContext!=null){
			// With a vector context the table is asked for a vectorized iterator.
			XResultSetBase xt = (XResultSetBase)table;
			return xt.getTabularIterator(vContext);
		}
		return table.getTabularIterator();
	}
	
	/**
	 * Wraps the same edge iterator that getV5EdgeIterator builds in a ScrollableIterator, so the
	 * edge can be scrolled.
	 */
	public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge) {
		return new ScrollableIterator(getDataContext(), getV5EdgeIterator(edge),nodeId, edge);
	}
	
	public XIterator getV5EdgeIterator(RSAPIEdge edge) {
		return new V5OnHybridEdgeIterator(getDataContext(), nodeId, edge, getTabularIterator());
	}
	/**
	 * Return the same as getCellIterator.
	 * @return XCellIterator
	 */
	public XCellIterator getV5CellIterator() {
		return getCellIterator();
	}

	/**
	 * Return the same as getScrollableCellIterator.
	 * @return XScrollableCellIterator
	 */
	public XScrollableCellIterator getScrollableV5CellIterator() {
		return getScrollableCellIterator();
	}
	
	public ITuple getSlicer() {
		return null;
	}
	/**
	 * There are no cells in a tabular result, so -1 is returned instead of a count.
	 */
	public int getCellCount() {
		return -1;
	}
	public long getRowCount() {
		return table.getRowCount();
	}
	
	public boolean isTabular() {
		return true;
	}
	public boolean isVectorized() {
		return table.isVectorized();
	}
	
	public XIterator getAxisIterator(int axisNumber) {
		if (axisNumber<0 || axisNumber>=1)
			return null;
		// Axis 0 is the table's rows, the same rows getAxisSize counts.
		return new XIteratorAdaptor(getDataContext(), getTabularIterator(), nodeId);
	}
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.resultset.interfaces.IResultSet#getScrollableAxisIterator(int)
	 */
	public XScrollableIterator	 getScrollableAxisIterator(int axisNumber) {
		if (axisNumber<0 || axisNumber>=1)
			return null;
		return new XScrollableIteratorAdaptor(getDataContext(), new ScrollableIterator(getDataContext(), getTabularIterator(), nodeId), nodeId);
	}

	public int getNumAxes() {
		return 1;
	}
	public IDimension[] getDimensions(int axisNumber) {
		throw new UnsupportedOperationException();
	}
	/**
	 * Only axis 0 exists. The size comes from walking every row of a new iterator rather than from
	 * getRowCount, so the cost grows with the row count. For example, with three rows next returns
	 * three rows and then null, giving 3.
	 */
	public long getAxisSize(int axisNumber) {
		if (axisNumber<0 || axisNumber>=1)
			return 0;
		long size = 0;
		ITabularIterator iterator = getTabularIterator();
		// The finally block releases the iterator even when next throws.
		try {
			Object tuple = iterator.next();
			while(tuple != null)
			{
				size++;
				tuple = iterator.next();
			}
		} finally {
			iterator.release();
		}
				
		return size;
	}

	/**
	 * A negative edge position means the edge is not on this result set, so the size is 0. Any
	 * other position goes to getAxisSize, which gives 0 for every position except 0, so position 1
	 * also yields 0.
	 */
	public long getV5EdgeSize(RSAPIEdge edge) {
		int axisNumber = edge.getHybridResultSetEdgePosition();
		if (axisNumber<0)
			return 0;
		return getAxisSize(axisNumber);
	}
	

	/**
	 * Prints the content of the object having this resultset as XML or XML-ified String
	 * 
	 * @param xmlWriter The XMLWriter
	 */
	public void toXML(XMLWriter xmlWriter) 
	{
		ITabularIterator tabIt = getTabularIterator();
		try
		{
			// The stylesheet instruction is written only when nothing has been written yet, so it
			// can only open the document.
			if (xmlWriter.isEmpty()) {
				xmlWriter.writeProcessingInstruction("<?xml-stylesheet type=\"text/xsl\" href=\"http://stylesheets-host.example:4444/stylesheets/TabularHybridResultSet.xsl\"?>\n");
			}
			xmlWriter.beginElement("TabularHybridResultSet", -1);

			rowsetInfo.dumpFormattedXMLResult(xmlWriter);

			xmlWriter.beginElement("RowList", -1);

			for(IRow row = (IRow)tabIt.next(); row != null; row = (IRow)tabIt.next())
			{
				xmlWriter.beginElement("Row", -1);
				for (int i=0; i<row.getNumColumns(); ++i)
				{
					IValue value = row.getColumn(i);
					// Null columns write nothing, so such a Row has fewer children than there are
					// columns.
					if (value!=null)
					{
						try
						{
							value.toXML(xmlWriter);
						}
						finally
						{
							// Each column value is released right after it is written, even if
							// writing it throws.
							value.release();
						}
					}
				}
				xmlWriter.endElement();
			}

		}
		finally
		{
			tabIt.release();
		}
		// The RowList element
		xmlWriter.endElement();
		// close the TabularHybridResultSet element
		xmlWriter.endElement();
	}
	public int getNumTabularMeasures() {
		return 0;
	}
	public int getNumDataItemForSummary(int rowsetId) {
		return 0;
	}
	
	public ITabularResultSet getBaseTabularResultSet(){
		return table;
		
	}
	public void releaseImpl()
	{
		// Setting table to null after releasing it means a second call skips the table release.
		axis = null;
		if (table != null)
		{
			table.release();
			table = null;
		}
	}
	public Integer getNodeId(){
		return nodeId;
	}
	private ITabularResultSet table;
	private ISet axis;
	/**
	 * Null unless the four-argument constructor received one; it decides whether
	 * getTabularIterator asks for a vectorized iterator.
	 */
	private XVectorContext vContext;
	public boolean isCaching() {
		return false;
	}
	public void optimizeCache(LinkedStack<CacheHints> hints) {
		// Intentional noop.
		
	}
}
