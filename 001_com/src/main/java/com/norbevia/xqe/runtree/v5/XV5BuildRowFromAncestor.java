/*
 * Rewrites the rows of a V5 result set so that a column from one rowset takes the member of a
 * column from an ancestor rowset that appears earlier in the same row. executeImpl runs the first
 * child, wraps its result set in an inner result set, and wraps that in a V5HybridResultSet. The
 * inner result set returns a row-rewriting edge iterator only for edges whose ordinal is named by
 * a spec. A null edge or any other edge goes straight to the child's result set. Each rewriting
 * iterator pulls rows from the child and passes them to processV5Row, which applies every spec for
 * that edge in list order. Specs come from capture or addXV5Spec and are written and read back
 * through the persist and restore methods.
 */
package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQEPersistCreate;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.v5.V5HybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.runtree.ScrollableIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XV5BuildRowFromAncestor extends XNode
{
	
	/**
	 * Factory passed to the restore context. An element named XV5BuildRowFromAncestorSpec becomes
	 * a spec restored from that element, and any other element name is built by the base factory.
	 */
	private class XV5BuildRowFromAncestorCreator extends XQEPersistCreate
	{
		@Override
		public IXQEPersist create(XQERestoreContext ctx, Element inputNode)
		{
			IXQEPersist result = null;
			String name = inputNode.getName();

			if (name.equals("XV5BuildRowFromAncestorSpec")) {
				result = new XV5BuildRowFromAncestorSpec();
				result.restore(ctx, inputNode);
			}
			else
			{
				result = super.create(ctx, inputNode);
			}
			return result;
		}
	}


	/**
	 * Shared ERROR-level logger for exceptions that traceRow and release catch and log instead of
	 * throwing.
	 */
	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	/**
	 * Wraps the child's result set. mNode is this node, so its specs decide which edges are
	 * rewritten and how.
	 */
	private final class XV5BuildRowFromAncestorResultSet extends V5ResultSet
	{
		
		XV5BuildRowFromAncestorResultSet(XDataContext theDataContext,
									 XNode node,
									 IV5ResultSet v5ResultSet)
		{
			super(theDataContext, node, v5ResultSet);
		}
		
		@Override
		public XIterator getV5EdgeIterator(RSAPIEdge edge)
		{

		    // An edge with no matching spec keeps the child's own iterator, so its rows are never
		    // rewritten.
		    if ( (edge == null) ||
		         (!((XV5BuildRowFromAncestor)mNode).isApplicableEdge(edge.getOrdinal())) )
		    {
		        return mBaseV5ResultSet.getV5EdgeIterator(edge);
		    }

		    return new V5BuildRowFromAncestorEdgeIterator(getDataContext(),
		                                      (XV5BuildRowFromAncestor)mNode,
		                                      this,
		                                      edge);		    
		}

		@Override
		public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge)
		{

		    if ((edge == null) ||
		        (!((XV5BuildRowFromAncestor)mNode).isApplicableEdge(edge.getOrdinal())) )
		    {
		        // By default, call base result set	        
		        return getBaseResultSet().getScrollableV5EdgeIterator(edge);
		    }

		    // For a rewritten edge, the scrollable iterator is built over the rewriting forward
		    // iterator, so scrolled rows carry the same changes.
		    return new ScrollableIterator(getDataContext(), getV5EdgeIterator(edge), nodeId, edge);		    
		}

		/**
		 * Forward iterator over one edge that rewrites each row it pulls from the child. The
		 * constructor opens its source iterator.
		 */
		public class V5BuildRowFromAncestorEdgeIterator extends XIterator 
		{
			private XV5BuildRowFromAncestor parentXNode;   
		    private IIterator mIterator;
		    private RSAPIEdge mEdge;
		    /**
		     * Writes a "row" element holding each column's XML to the iterator trace. It does
		     * nothing when tracing is off, and any failure is logged so tracing never stops row
		     * delivery.
		     */
		    protected void traceRow(IRow aRow)
		    {
		    	if (iteratorTrace == null) return;

		        try
		        {
		        	iteratorTrace.beginElement("row", -1);
		            if(aRow != null)
		            {
		                for(int j = 0; j < aRow.getNumColumns(); j++)
		                    if(aRow.getColumn(j) instanceof ContextMember)
		                    {
		                        ((ContextMember)aRow.getColumn(j)).toXML(iteratorTrace);
		                    } else
		                    if(aRow.getColumn(j) instanceof ContextBase)
		                    {
		                        ((ContextBase)aRow.getColumn(j)).toXML(iteratorTrace);
		                    } else
		                    {
		                    	aRow.getColumn(j).toXML(iteratorTrace);
		                    }

		            }
		            iteratorTrace.endElement();
		            iteratorTrace.flush();
		        }
		        catch(Throwable t)
		        {
		          mErrorLogger.log(t);
		        }
		    }
		    V5BuildRowFromAncestorEdgeIterator(
		     XDataContext theContext,
		     XV5BuildRowFromAncestor theXNode,
		     V5ResultSet theResultSet,
		     RSAPIEdge edge
		    )
		    {
		        super(theContext, theXNode.getId());
		        mEdge = edge;
		        // The source comes from the base result set, not from this wrapper, so each row is
		        // rewritten once instead of recursing into another rewriting iterator.
		        mIterator = theResultSet.getBaseResultSet().getV5EdgeIterator(mEdge);
		        parentXNode = theXNode;
		    }

		    @Override
		    public void release()
		    {
		        // The finally clause clears the iterator even when its release throws, so a second
		        // call does nothing.
		        if(mIterator != null)
		            try {
		                mIterator.release();
		            }
		            catch(Exception ex)
		            {
		                mErrorLogger.log(ex);
		            }
		            finally
		            {
		                mIterator = null;
		            }
		    }

		    @Override
		    public Object nextImpl()
		    {
		        IRow outRow;
		        openIteratorTrace(parentXNode, mEdge.getOrdinal(), mEdge.getName(), true); // same as start of edge

		        // Each call gets the next call number. At end of data both traces are closed;
		        // otherwise only the nextImpl trace is closed.
		        openNextImplTrace(++callId);
		        IRow srcRow = (IRow)mIterator.next();
		        // A null row from the child marks the end of the edge and is returned as null
		        // without calling processV5Row.
		        if(srcRow == null) 
		        {
		        	closeNextImplTrace();
		        	closeIteratorTrace();
		        	return null;
		        }
		        outRow = parentXNode.processV5Row(mEdge.getOrdinal(), srcRow);
		        traceRow(outRow);
		        closeNextImplTrace();
		        return outRow;
		    }

		}

	}

	private static final long serialVersionUID = 0;
	
    /**
     * Specs in the order they were added. Several specs may name the same edge ordinal, and all of
     * them are then applied in this order.
     */
    private  List<XV5BuildRowFromAncestorSpec> mSpecs = new ArrayList<XV5BuildRowFromAncestorSpec>();
    
	/**
	 * One rewrite rule: an edge ordinal, an ancestor rowset id, a target rowset id and a list of
	 * data item indexes. A value of -1 marks an id that has not been set.
	 */
	private final class XV5BuildRowFromAncestorSpec implements IXQEPersist {
		private static final String XV5COPY_ANCESTOR_ROW_SPEC   = "XV5BuildRowFromAncestorSpec";
		private static final String EDGEORDINAL = "edgeOrdinal";
	    private static final String ROWSETID = "rowsetId";
	    private static final String ANCESTOR_ROWSETID = "ancestorRowsetId";
	    private static final String DATAITEM = "dataItem";
	    private static final String INDEX = "index";
	    private int mEdgeOrdinal ;
	    private int mAncestorRowsetId ;
	    private int mRowsetId ;
	    private List<Integer> mDataItemIndex ;
		
	    /**
	     * Used before capture or restore fills the fields. Until then the index list is null, and
	     * dump would fail on it.
	     */
	    XV5BuildRowFromAncestorSpec() 
	    {
	        mEdgeOrdinal = -1;
	        mAncestorRowsetId = -1;
	        mRowsetId  = -1;
	        mDataItemIndex = null;
	    }
	    
		/**
		 * The index list is kept by reference, so later changes to the caller's list appear in the
		 * spec.
		 */
		XV5BuildRowFromAncestorSpec(int theEdgeOrdinal, int theAncestorRowsetId, int theRowsetId, List<Integer> theDataItemIndex) { 
			mEdgeOrdinal = theEdgeOrdinal; 
			mAncestorRowsetId = theAncestorRowsetId;
			mRowsetId = theRowsetId; 
			mDataItemIndex = theDataItemIndex; 
		} 
		
		public int getEdgeOrdinal() {
			return mEdgeOrdinal ;
		}
		
		public int getAncestorRowsetId() {
			return mAncestorRowsetId ;
		}
		
		public int getRowsetId() {
			return mRowsetId ;
		}
		
		public List<Integer> getDataItemIndex() {
			return mDataItemIndex ;
		}
		
		public void dump(XQETrace trace) {
			
			trace.beginElement(XV5COPY_ANCESTOR_ROW_SPEC, -1);
			trace.attribute(EDGEORDINAL, Integer.toString(mEdgeOrdinal));
			trace.attribute(ANCESTOR_ROWSETID, Integer.toString(mAncestorRowsetId));
			trace.attribute(ROWSETID, Integer.toString(mRowsetId));
			for (int i = 0; i < mDataItemIndex.size(); i++) {
				trace.beginElement(DATAITEM, -1);
				trace.attribute(INDEX, Integer.toString(mDataItemIndex.get(i)));
				trace.endElement(-1);
			}
			trace.endElement(-1);
		}
		
		public void capture(PlanningEnvironment env, Element inputNode) {
			
			// A missing or non-numeric attribute makes Integer.parseInt throw
			// NumberFormatException.
			mEdgeOrdinal = Integer.parseInt(inputNode.attributeValue(EDGEORDINAL));
			mAncestorRowsetId = Integer.parseInt(inputNode.attributeValue(ANCESTOR_ROWSETID));
			mRowsetId = Integer.parseInt(inputNode.attributeValue(ROWSETID));

			// extract Data Items
			mDataItemIndex = new ArrayList<Integer>(); 
			// Each dataItem child adds its index attribute in document order and is removed from
			// the returned list after it is read.
			List<Element> dataItemList = inputNode.elements(DATAITEM);
			ListIterator<Element> it = dataItemList.listIterator();
			int i = 0;
			while (it.hasNext()) {
				Element anElement;
				anElement = it.next();
				mDataItemIndex.add(Integer.parseInt(anElement.attributeValue(INDEX)));
				it.remove();
				i++;
				}
		}

		@Override
		public void persist(XQEPersistContext ctx, String optionalName)
		{
			// Properties are written only when the context accepts the element, and attribute
			// properties are written before element properties.
			if (ctx.beginElement(this, optionalName, -1))
			{
				persistAttributeProperties(ctx);
				persistElementProperties(ctx);
				ctx.endElement();
			}
		}

		public void persistAttributeProperties(XQEPersistContext ctx)
		{
			ctx.property(EDGEORDINAL, Integer.valueOf(mEdgeOrdinal));
			ctx.property(ANCESTOR_ROWSETID, Integer.valueOf(mAncestorRowsetId));
			ctx.property(ROWSETID, Integer.valueOf(mRowsetId));

		}

		public void persistElementProperties(XQEPersistContext ctx)
		{
			if (mDataItemIndex != null)
			{
				ctx.elementProperty(DATAITEM, mDataItemIndex);
			}
		}

		@Override
		public void restore(XQERestoreContext ctx, Element node)
		{
			restoreAttributes(ctx, node);
			restoreChildren(ctx, node);
		}

		public void restoreAttributes(XQERestoreContext ctx, Element node)
		{
			// Attributes are visited by position. Names other than the three ids are ignored.
			int size = node.attributeCount();
			int i = 0;
			while (i < size)
			{
				Attribute att = node.attribute(i);
				restoreAttributeProperty(ctx, att, node);
				i++;
			}
		}
		
		protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node)
		{
	        String attName = att.getName();
			
			if (attName.equals(EDGEORDINAL))
			{
				// The cast assumes the context turns the attribute text into an Integer; any other
				// type throws ClassCastException.
				Object val = ctx.attributeValue(att);
				mEdgeOrdinal = (Integer)val;
			}
			else
			if (attName.equals(ANCESTOR_ROWSETID))
			{
				Object val = ctx.attributeValue(att);
				mAncestorRowsetId = (Integer)val;
			}
			else
			if (attName.equals(ROWSETID))
			{
				Object val = ctx.attributeValue(att);
				mRowsetId = (Integer)val;
			}
		}

		protected void restoreChildren(XQERestoreContext ctx, Element node)
		{
			List<Element> childList = node.elements();
			int nChildren = childList.size();
			int i = 0;
			while (i < nChildren)
			{
				Element child = childList.get(i);
				// skip text elements from being accepted as child properties
                if (!child.getNamespace().getURI().isEmpty())
				{
					restoreElementProperty(ctx, child, node);
				}
				i++;
			}
		}

		protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
		{
			// Only a child whose pname is dataItem is read, and its value replaces the whole index
			// list.
			String pname = node.attributeValue("pname");
			if (pname.equals(DATAITEM))
			{
				Object val = ctx.elementValue(node, new XV5BuildRowFromAncestorCreator());
				mDataItemIndex = (List<Integer>)val;				
			}
		}
	}

	/**
	 * Appends without checking for an existing spec on the same edge, so a repeated call adds
	 * another rewrite that runs after the earlier ones.
	 */
	public void addXV5Spec(int mEdgeOrdinal, int theAncestorRowsetId, int theRowsetId, List<Integer> theDataItemIndex)
	{
	    
		XV5BuildRowFromAncestorSpec aSpec = new XV5BuildRowFromAncestorSpec(mEdgeOrdinal, theAncestorRowsetId, theRowsetId, theDataItemIndex);
	    mSpecs.add( aSpec);
	}
	
	/**
	 * Linear scan that returns true at the first spec naming the ordinal. An empty spec list gives
	 * false.
	 */
	public boolean isApplicableEdge(int mEdgeOrdinal) {
		Iterator<XV5BuildRowFromAncestorSpec> it = mSpecs.iterator();
		XV5BuildRowFromAncestorSpec aSpec ;
		while (it.hasNext()) { 
			aSpec = it.next();
			if (aSpec.getEdgeOrdinal() == mEdgeOrdinal) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Copies the columns into a list, rewrites the list spec by spec, and returns a new row built
	 * from it. Column objects may still be changed in place. For each spec, ancestorMember starts
	 * as null, so an ancestor column only affects target columns that come after it.
	 */
	public IRow processV5Row(int edgeOrdinal, IRow aV5Row) {
		
		List<IValue> columns = new ArrayList<IValue>();
		for (int j=0; j<aV5Row.getNumColumns(); ++j) {
            columns.add(aV5Row.getColumn(j));
		}
		Iterator<XV5BuildRowFromAncestorSpec> it = mSpecs.iterator();
		XV5BuildRowFromAncestorSpec aSpec ;
		while (it.hasNext()) { 
			aSpec = it.next();
			if (aSpec.getEdgeOrdinal() != edgeOrdinal)
				continue; // process next spec
			// for each column in form of a ContextBase, check rowset
			// if ancestor rowsetId, save the ancestor member.
			// immediately after the last column of that row add duplicate ContextBase.
			ContextMember ancestorMember = null ;
			for (int i = 0; i < columns.size(); ++i) { 
				if (columns.get(i) instanceof ContextBase) {
					ContextBase column = (ContextBase)columns.get(i);
					RSAPIRowset rowset = column.getRowset();
					if (rowset == null) { 
						// Calculations do not have rowsets
                        continue;
					}
					
					// When several ancestor-rowset columns occur, the last one before the target
					// column wins. The cast requires the column to be a ContextMember.
					if (rowset.getRowsetId() == aSpec.getAncestorRowsetId()) {
						ancestorMember = (ContextMember)column;
					}
					
					// Example: columns [A, B], where A has rowset 1 and B has rowset 2 with an
					// index other than -2, and the spec has ancestor 1, rowset 2 and indexes [5,
					// 7]. A becomes ancestorMember. After B, a new ContextMember is inserted with
					// A's member, rowset 2, index 5 and additional indices [5, 7], so the row now
					// has three columns.
					if (rowset.getRowsetId() == aSpec.getRowsetId() &&
							ancestorMember != null) {
						ContextMember newColumn = null;
						// A data item index of -2 marks a column that is updated in place, either
						// the column itself if it is a member or its context member, instead of
						// getting a new column after it.
						if(column.getDataItemIndex() == -2)
						{
							if(column.contextIsAMember())
								newColumn = (ContextMember)column;
							else
								newColumn = column.getContextMember();
						} else {
	            			newColumn = new ContextMember();
	            			// Inserting after the current column and pre-incrementing i makes the
	            			// loop skip the new column.
	            			columns.add(++i, newColumn);
						}
            			newColumn.setMember(ancestorMember.getMember());
            			newColumn.setRowset(rowset);
            			// Only the first index becomes the data item index; the whole list, first
            			// index included, becomes the additional indices. An empty index list
            			// makes get(0) throw.
            			newColumn.setDataItemIndex(aSpec.getDataItemIndex().get(0));
            			// Should either add additional data item indices to the ContextMember column, or replace the id
            			// with the first ordinal and include the rest in the column indices
            			newColumn.setAdditionalDataItemIndices(aSpec.getDataItemIndex());
					}

					// A target-rowset column that appears before any ancestor column is relabelled
					// in place with the spec's indexes and keeps its member. The cast requires the
					// column to be a ContextMember.
					if (rowset.getRowsetId() == aSpec.getRowsetId() &&
						ancestorMember == null) {
						column.setDataItemIndex(aSpec.getDataItemIndex().get(0));
						((ContextMember)column).setAdditionalDataItemIndices(aSpec.getDataItemIndex());
					}
				}	
			}
		}

		RowValue updatedRow = DataValueFactory.createRowValue(columns.toArray(new IValue[columns.size()]));

		return updatedRow;
	}
	
	@Override
	public int getType()
	{
		return XNodeTypeEnum.XV5BUILDROWFROMANCESTOR;
	}
	
	@Override
	protected IValue executeImpl(XDataContext context)
	{
        // The first child must produce an IV5ResultSet. It is wrapped, not copied, so rows are
        // rewritten only as iterators pull them.
        IV5ResultSet sourceResultSet = (IV5ResultSet)((IExecutable)getChild(0)).execute(context);
		V5ResultSet v5Result =  new XV5BuildRowFromAncestorResultSet(context, this, sourceResultSet);
		return new V5HybridResultSet(context, v5Result, getId());
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element inputNode)
	{
			// Specs are read from the child elements named XV5BuildRowFromAncestorSpec and
			// appended to any existing specs before the base class captures the rest of the
			// element. Each is removed from the returned list after capture.
			List<Element> specsList = inputNode.elements(XV5BuildRowFromAncestorSpec.XV5COPY_ANCESTOR_ROW_SPEC);
			ListIterator<Element> it = specsList.listIterator();
			int i = 0;
			while (it.hasNext()) {
				Element anElement;
				anElement = it.next();
				XV5BuildRowFromAncestorSpec aSpec = new XV5BuildRowFromAncestorSpec();
				aSpec.capture(env,anElement);
				mSpecs.add(aSpec);
				it.remove();
				i++;
				}

			super.capture(env, inputNode);
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		 // Dumps the base information first, then one element for each spec in list order.
		 super.dumpExtraInfo(trace, includeRuntimeSpecifics);

		 Iterator<XV5BuildRowFromAncestorSpec> it = mSpecs.iterator();
		 XV5BuildRowFromAncestorSpec aSpec ;
		 while (it.hasNext()) { 

			aSpec = it.next();
			aSpec.dump(trace);
			}
	}
	
	private static final String ELEMENT_SPECS = "specs";
	
	@Override
	protected void persistElementProperties(XQEPersistContext ctx)
	{
		super.persistElementProperties(ctx);
		if (mSpecs != null)
		{
			// The whole spec list is written under the "specs" name, and each spec persists itself
			// through IXQEPersist.
			ctx.elementProperty(ELEMENT_SPECS, mSpecs);
		}
	}

	@Override
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
	{
		String pname = node.attributeValue("pname");
		// Restoring replaces the whole spec list with the one read back, using the factory to
		// rebuild each spec. Any other property goes to the base class.
		if (pname.equals(ELEMENT_SPECS))
		{
			Object val = ctx.elementValue(node, new XV5BuildRowFromAncestorCreator());
			mSpecs = (List<XV5BuildRowFromAncestorSpec>)val;
		}
		else
		{
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}
}
