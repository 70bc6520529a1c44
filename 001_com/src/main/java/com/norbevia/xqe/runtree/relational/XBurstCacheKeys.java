/*
 * Passes the rows of its only child through unchanged while collecting the distinct string forms
 * of values from one chosen edge, rowset and data item. These go into a queue shared under the
 * prefetch ID. The edge number, rowset id, data item index and prefetch ID come from setProperites
 * or from restored attributes, and all four are persisted. The collected keys are persisted as an
 * element property and listed in the trace. executeImpl wraps the child's result set, and each
 * iterator handed out looks up or registers the shared queue and checks every non-null column of
 * each row it returns.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Marker operator that passes the rows of its child through unchanged and records the
 * burst key values found in the configured edge, rowset and data item into the key queue
 * shared through the Prefetch Manager under the prefetch ID.
 */
public class XBurstCacheKeys extends XNode {

	//-----------------------CONSTANTS--------------
	private static final String ATTRIBUTE_PREFETCH_ID = "prefetchID";
	private static final String ATTRIBUTE_EDGE_NUM = "edgeNum";
	private static final String ATTRIBUTE_ROWSET_ID = "rowsetId";
	private static final String ATTRIBUTE_DATAITEM_INDEX = "dataItemIndex";

	/**
	 * The prefetch ID is the key for looking up and registering the burst key queue; the three
	 * numbers below select which column values count as burst keys.
	 */
	private String prefetchID;
	private int mEdgeNum;
	private int mRowsetId;
	private int mDataItemIndex;

	private static final String ATTRIBUTE_BURST_KEYS = "burstKeys";
	private static final String COMMA = ","; 

	//The queue that contains the burst keys
	private ConcurrentLinkedQueue<String> mKeys = null;

	private static final long serialVersionUID = 1L;

	@Override
	public int getType() {
		return XNodeTypeEnum.XBURSTCACHEKEYS;
	}

	/**
	 * These values must be set before execution, since the iterator compares every column against
	 * them and registers its queue under the prefetch ID.
	 */
	public void setProperites(int edgeNumber, int rowSetID, int dataItemIndex,
			String thePrefetchID) {
		mEdgeNum = edgeNumber;
		mRowsetId = rowSetID;
		mDataItemIndex = dataItemIndex;
		prefetchID = thePrefetchID;
	}

	//This is the result set that is returned.
	//Its iterator wraps an iterator from the given result set and passes every row through,
	//recording the burst keys it sees on the way.
	private final class PrefetchMasterQueryResultSet extends TabularHybridResultSet
	implements IHybridResultSet, ICancelable {

		/**
		 * wrappedIterator belongs to the result set, not to the iterator, so creating an iterator
		 * replaces whatever iterator was stored there before.
		 */
		private ITabularResultSet tabularResultSet;
		private ITabularIterator wrappedIterator;
		PrefetchMasterQueryResultSet(XDataContext context,
				ITabularResultSet sourceResult) {
			super(context, sourceResult);
			tabularResultSet = sourceResult;
		}
		
		public ITabularIterator getTabularIterator() 
		{
			return new PrefetchMasterQueryIterator(getDataContext());
		}

		public final class PrefetchMasterQueryIterator extends XTabularIterator {
			PrefetchMasterQueryIterator(XDataContext xContext) {
				super(xContext, xContext.getNodeId());
				wrappedIterator = tabularResultSet.getTabularIterator();

				// The queue is looked up by prefetch ID each time an iterator is created; if none
				// is registered a new one is created and registered, so iterators with the same
				// prefetch ID add to one queue.
				mKeys = XBurstPrefetch.PrefetchManager.getInstance().getBurstKeys(prefetchID);
				if(mKeys == null)
				{
					mKeys = new ConcurrentLinkedQueue<String>();
					XBurstPrefetch.PrefetchManager.getInstance().addBurstKeys(prefetchID, mKeys);
				}
			
			}
			
						
			
			public Object nextImpl() 
			{		
				IRow currentRow = (IRow)wrappedIterator.next();
				if(currentRow != null)
				{
					// A column value counts as a key only if it is a ContextValue whose rowset has
					// the configured rowset id and edge ordinal and whose data item index matches;
					// every non-null column must be a ContextBase, or the cast fails.
					for(int col = 0; col <  currentRow.getNumColumns(); col++)
					{
						if(currentRow.getColumn(col) != null)
						{
							ContextBase columnValue = (ContextBase)currentRow.getColumn(col);
							RSAPIRowset rowset = columnValue.getRowset();
							if(rowset != null && rowset.getRowsetId() == mRowsetId && rowset.getEdge().getOrdinal() == mEdgeNum &&
									columnValue.getDataItemIndex() == mDataItemIndex) 
							{
								if(columnValue instanceof ContextValue)
								{
									IValue value = ((ContextValue)columnValue).getValue();
									String key = null;
									if(value instanceof Value)
									{
										// Numeric values are converted to an int using the type's
										// precision and scale and written in decimal, so a value
										// that converts to 42 gives key "42"; other Value types
										// use their string form.
										if(value instanceof NumericValue)
										{
											IDataType dataType = ((Value)value).getDataType();
											int intKey = ((NumericValue)value).getInteger(dataType.getPrecision(), dataType.getScale());
											key = String.valueOf(intKey);
										}
										else
										{
											key = ((Value)value).getString();
										}
										// Keeps each key once, so a key seen in many rows is
										// stored a single time.
										if(!mKeys.contains(key))
										{
											mKeys.add(key);
										}
									}
								}
							}
						}
					}
				}
				
				// The row is returned as read, including null at end of data, so downstream sees
				// exactly the child's rows.
				return currentRow;
			}

			/**
			 * The wrapped iterator is released and then set to null, so a second call does not
			 * release it again.
			 */
			public void release() {
				if(wrappedIterator != null)
					wrappedIterator.release();
				wrappedIterator = null;
				super.release();
			}
		}

		@Override
		public void releaseImpl() {
			//Release the source result set
			if(tabularResultSet != null){
				tabularResultSet.release();
				tabularResultSet = null;
			}
			//Drop the burst keys collected so far
			if(mKeys != null){
				mKeys.clear();
				mKeys = null;
			}
		}
		
		
		@Override
		public void toXML(XMLWriter xmlWriter) 
		{
			// A fresh iterator is used, so writing the XML also records burst keys; each column
			// value is released after it is written, and the iterator is released in finally even
			// if writing fails.
			ITabularIterator tabIt = getTabularIterator();
			try 
			{
				if (xmlWriter.isEmpty()) 
				{
					xmlWriter.writeProcessingInstruction("<?xml-stylesheet type=\"text/xsl\" href=\"http://stylesheets.example:4444/stylesheets/TabularHybridResultSet.xsl\"?>\n");
				}

				xmlWriter.beginElement("TabularHybridResultSet", -1);
				
				rowsetInfo.dumpFormattedXMLResult(xmlWriter);

				xmlWriter.beginElement("RowList", -1);

				IRow row;
				while ((row = (IRow) tabIt.next()) != null) 
				{
					xmlWriter.beginElement("Row", -1);
					for (int i = 0; i < row.getNumColumns(); i++) 
					{
						IValue value = row.getColumn(i);
						if (value != null) {
							try {
								value.toXML(xmlWriter);
							} finally {
								value.release();
							}
						}
					}
					xmlWriter.endElement();
				}

			} finally {
				tabIt.release();
			}

			xmlWriter.endElement(); // RowList
			xmlWriter.endElement();
		}

		/**
		 * cancel without a source forwards to the source result set, which must implement
		 * ICancelable; the variant with a source always throws CancelUnsuccessfulException.
		 */
		public void cancel() throws CancelUnsuccessfulException 
		{
			((ICancelable)tabularResultSet).cancel();
		}
		public synchronized void cancel(CancelRequestSourceEnum cancelSource)
		throws CancelUnsuccessfulException
		{
			throw new CancelUnsuccessfulException();
		}
	}

	@Override
	protected IValue executeImpl(XDataContext xContext) {
		// The child's result must be a TabularHybridResultSet; it is wrapped rather than read up
		// front, so rows are pulled from it only as the wrapper's iterator advances.
		TabularHybridResultSet result = (TabularHybridResultSet)((IExecutable)getChild(0)).execute(xContext);
		return new PrefetchMasterQueryResultSet(xContext,result);
	}
	
	@Override
	public void dumpExtraInfo(XQETrace trace,
			boolean includeRuntimeSpecifics) {
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
		StringBuilder sb = new StringBuilder();
		// Keys are joined in queue order, so keys "7" and "9" give "7,9"; with no keys the
		// attribute is an empty string.
		if(mKeys != null)
		{
			for(String key : mKeys)
			{	
				sb.append(key);
				sb.append(COMMA);
			}
		}
		//Drop the trailing comma
		if(sb.length() > 0)
			sb.setLength(sb.length() - 1);
		trace.attribute(ATTRIBUTE_BURST_KEYS, sb.toString() );
		
	}

	
	protected void persistAttributeProperties(XQEPersistContext ctx) {
		
		super.persistAttributeProperties(ctx);
		ctx.property(ATTRIBUTE_PREFETCH_ID,prefetchID);
		ctx.property(ATTRIBUTE_EDGE_NUM,mEdgeNum);
		ctx.property(ATTRIBUTE_ROWSET_ID,mRowsetId);
		ctx.property(ATTRIBUTE_DATAITEM_INDEX,mDataItemIndex);
	}
	
	@Override
	protected void persistElementProperties(XQEPersistContext ctx) {
	
		super.persistElementProperties(ctx);
		// The keys element is written only when a queue exists, so a node whose iterator never ran
		// persists no burst keys.
		if(mKeys != null)
			ctx.elementProperty(ATTRIBUTE_BURST_KEYS,mKeys);
		
	}

	protected void restoreAttributeProperty(XQERestoreContext ctx,
			Attribute att, Element inputNode) {
			
			String attname = att.getName();
			Object val=null;
			
			// Each attribute is read back as the type persistAttributeProperties wrote: a String
			// for the prefetch ID and an Integer for each of the three numbers, which is then
			// unboxed; any other attribute goes to the superclass.
			if(attname.equals(ATTRIBUTE_PREFETCH_ID)){
				val = ctx.attributeValue(att);
				prefetchID = (String)val;
			} else if(attname.equals(ATTRIBUTE_EDGE_NUM)){
				val = ctx.attributeValue(att);
				mEdgeNum = ((Integer)val);
			}else if(attname.equals(ATTRIBUTE_ROWSET_ID)){
				val = ctx.attributeValue(att);
				mRowsetId = ((Integer)val);
			} else if(attname.equals(ATTRIBUTE_DATAITEM_INDEX)){
				val = ctx.attributeValue(att);
				mDataItemIndex = ((Integer)val);
			}else
				super.restoreAttributeProperty(ctx, att, inputNode);
		}

@Override
	protected void restoreElementProperty(XQERestoreContext ctx, Element node,
			Element inputNode) {
		
		String pname = node.attributeValue("pname");
		Object val=null;
		// The restored value is cast to ConcurrentLinkedQueue without a check and is not
		// registered under the prefetch ID; the next iterator created replaces mKeys with the
		// registered queue or a new one.
		if(pname.equals(ATTRIBUTE_BURST_KEYS)){
			val = ctx.elementValue(node);
			mKeys = (ConcurrentLinkedQueue<String>)val;
		}else
			super.restoreElementProperty(ctx, node, inputNode);
	}
	

}
