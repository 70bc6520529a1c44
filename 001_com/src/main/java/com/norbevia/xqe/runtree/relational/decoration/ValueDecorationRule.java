package com.norbevia.xqe.runtree.relational.decoration;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIDatasetContext;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This class will decorate  IValue with rowset context information.
 * 
 * ie. we need to keep track of 
 *    -) the rowset and data item index of the value.
 *    -) item that have had the dataitem decorated can find the Dataitem they are derived from.
 */
public class ValueDecorationRule implements IXQEPersist {

	private static final String ATTRIBUTE_ROWSET_ID = "rowsetId";

	private static final String ATTRIBUTE_EDGE_ORDINAL = "edgeOrdinal";

	private static final String ATTRIBUTE_COLUMNNO = "columnNo";

	private static final String ATTRIBUTE_DATAITEMINDEX = "dataItemIndex";

	public static final String PROPERTY_DATAITEM_REF = "dataItemRef";


	private RSAPIRowset rowset;
	
	/**
	 * -1 marks a column number that was never set; dump and persistAttributeProperties then leave
	 * the columnNo attribute out.
	 */
	private int columnNo = -1;
	
	/**
	 * -1 until set; unlike columnNo it is always written by dump and persist, so -1 can reach the
	 * output.
	 */
	private int dataItemIndex = -1;
	
	public ValueDecorationRule() {
		super();
	}


	/**
	 * return the rowset
	 * @return RSAPIRowset
	 */
	public RSAPIRowset getRowset() {
		return rowset;
	}


    /**
     * set the rowset
     * @param theRowset the theRowset to set
     */
    public void setRowset(RSAPIRowset theRowset) {
        this.rowset = theRowset;
    }
    
    /**
     * set the rowset and columnNo
     * @param theRowset the rowset to use
     * @param dataItem the data item from that rowset - used to get column no.
     */
    public void setRowset(RSAPIRowset theRowset, RSAPIDataItem dataItem) {
        this.rowset = theRowset;
        // The column number is the item's ordinal within this rowset, so the rowset must be set
        // first; a null rowset throws here.
        columnNo = rowset.getDataItemOrdinal(dataItem);
    }
    
    /**
     * set the columnNo
     * @param theColumnNo the theColumnNo to set
     */
    public void setColumnNo(int theColumnNo) {
        this.columnNo = theColumnNo;
    }

    /**
     * set the dataItemIndex
     * @param theDataItemIndex the theDataItemIndex to set
     */
    public void setDataItemIndex(int theDataItemIndex) {
        this.dataItemIndex = theDataItemIndex;
    }


	/**
	 * return the columnNo
	 * @return int 
	 */
	public int getColumnNo() {
		return columnNo;
	}


	/**
	 * return the dataItemIndex
	 * @return int 
	 */
	public int getDataItemIndex() {
		return dataItemIndex;
	}


	/**
	 * Called during XQE ast generation to Capture as much of the rule state as possible.
	 * 
	 * @param env the planning environment
	 * @param inputNode the XML capture node
	 * @param edgeOrdinal the ordinal of the edge holding the rowset
	 */
    public void capture(PlanningEnvironment env, Element inputNode, int edgeOrdinal) {
		Attribute attribute;

		attribute = inputNode.attribute(ATTRIBUTE_ROWSET_ID);
	    if (attribute != null) {
	    	// The rowset is resolved against the edge at edgeOrdinal, so the same id on another
	    	// edge gives another rowset.
	    	RSAPIRowset aRowset = getRowset(attribute.getStringValue(),edgeOrdinal);
	        setRowset(aRowset);
	    }
	    
		attribute = inputNode.attribute(ATTRIBUTE_COLUMNNO);
		if (attribute != null) {
			// Integer.parseInt throws NumberFormatException on a non-numeric attribute; a missing
			// attribute keeps the current value.
			setColumnNo(Integer.parseInt(attribute.getValue()));
		}
		
		attribute = inputNode.attribute(ATTRIBUTE_DATAITEMINDEX);
		if (attribute != null) {
			setDataItemIndex(Integer.parseInt(attribute.getValue()));
		}
		
	}
	
	protected static RSAPIRowset getRowset(String rowsetId, int edgeOrdinal) {
    	// A non-numeric id throws NumberFormatException before any lookup.
    	Integer rowsetIdAsInteger = new Integer(rowsetId);
    	RSAPIRowset aRowset;
    	RSAPIDataset dataset = RSAPIDatasetContext.getDataset();
    	// With no dataset bound to the current context, a detached edge rowset carrying only the
    	// id is built so the id survives until it can be resolved.
    	if (dataset == null) {
	    	aRowset = new RSAPIEdgeRowset();
	    	aRowset.setRowsetId(rowsetIdAsInteger);
    	} else {
    		RSAPIEdge edge = dataset.getEdge(edgeOrdinal);
    		aRowset = edge.getRowset(rowsetIdAsInteger);
    	}
    	return aRowset;
	}
	
	
	protected String getName() {
		String name = getClass().getName();
		// Keeps the simple class name, e.g. "ValueDecorationRule", so subclasses dump under their
		// own element name.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public void dump(XQETrace trace) {
		trace.beginElement(getName(), -1);
		// Assumes a rowset is set; dump with a null rowset throws.
		trace.attribute(ATTRIBUTE_ROWSET_ID, getRowset().getRowsetId());
		if (getColumnNo() != -1) {
			trace.attribute(ATTRIBUTE_COLUMNNO, getColumnNo());
		}
		trace.attribute(ATTRIBUTE_DATAITEMINDEX, getDataItemIndex());
		trace.endElement();
	}

    /**
     * apply the rule to the target value
     * @param aValue the IValue
     * @return the decorated item
     */
    protected IValue apply(IValue aValue) {
        // A bare member is first wrapped in a ContextMember with no parent context, so it falls
        // into the ContextBase branch below.
        if (aValue instanceof IMember) {
            ContextMember cxtMember = new ContextMember();
            cxtMember.setMember((IMember) aValue);
            cxtMember.setContextMember(null);
            aValue = cxtMember;
        }
		// Values that already carry context are decorated in place and returned as the same
		// object; other values are wrapped in a new ContextValue.
		if (aValue instanceof ContextBase) {
			((ContextBase)aValue).setRowset(getRowset());
			((ContextBase)aValue).setDataItemIndex(getDataItemIndex());
			return aValue;
		}
		ContextValue aContextValue = new ContextValue(aValue);
		aContextValue.setRowset(getRowset());
		aContextValue.setDataItemIndex(getDataItemIndex());
		return aContextValue;
	}

	/**
	 * persist this ValueDecorationRule
	 * @param ctx the XQEPersistContext
	 * @param optionalName the optional name for the xml element
	 */
	@Override
	public void persist(XQEPersistContext ctx, String optionalName) {
		if (ctx.beginElement(this, optionalName, -1)) {
			persistAttributeProperties(ctx);
			ctx.endElement();
		}
		
	}

	/**
	 * persist the columnNo, dataItemIndex, rowsetId & edgeOrdinal attributes.
	 * @param ctx the XQEPersistContext.
	 */
	public void persistAttributeProperties(XQEPersistContext ctx) {
		if (getRowset() != null) {
			// The rowset is written by id and edge ordinal rather than as an object; restore
			// rebuilds it by looking the id up on that edge.
			ctx.property(ATTRIBUTE_ROWSET_ID,Integer.valueOf(getRowset().getRowsetId()));
			if (getRowset().getEdge() != null) {
				ctx.property(ATTRIBUTE_EDGE_ORDINAL,Integer.valueOf(getRowset().getEdge().getOrdinal()));
			}
		}
		if (getColumnNo() != -1) {
			ctx.property(ATTRIBUTE_COLUMNNO,Integer.valueOf(getColumnNo()));
		}
		// dataItemIndex is written even when it is -1, while columnNo is skipped at -1.
		ctx.property(ATTRIBUTE_DATAITEMINDEX,Integer.valueOf(getDataItemIndex()));
	}

    /**
     * restore this value decoration rule
     * @param ctx the XQERestoreContext
     * @param node the dom4j Element to restore from
     */
    @Override
    public void restore(XQERestoreContext ctx, Element node) {
    	restoreAttributes(ctx, node);
	}

    
    public void restoreAttributes(XQERestoreContext ctx, Element node) {

    	Attribute att;
    	int size;
	    
	    size = node.attributeCount();
	    for (int i = 0; i < size; ++i) {
	        att = node.attribute(i);

	        // Attributes are handled one at a time in document order; unknown names are ignored.
	        restoreAttributeProperty(ctx, att, node);
	    }
	}
    
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) {

		String attName;
		
		attName = att.getName();
		if (attName.equals(ATTRIBUTE_ROWSET_ID)) {
	        Object val = ctx.attributeValue(att);
	        if (val != null) {
	        	int rowsetId = ((Integer) val).intValue();
	        	// Edge 0 is used when no edgeOrdinal was persisted, which is the case whenever the
	        	// rowset had no edge.
	        	int edgeOrdinal = 0;
	        	Attribute edgeOrdinalAttr = node.attribute(ATTRIBUTE_EDGE_ORDINAL);
	        	if (edgeOrdinalAttr != null) {
	        		edgeOrdinal = ((Integer) ctx.attributeValue(edgeOrdinalAttr)).intValue();
	        	}
				RSAPIDataset dataset = ctx.getDataset();
				// With no dataset or no edge at that ordinal, the rowset field stays unchanged, so
				// it may remain null.
				if (dataset != null) {
					RSAPIEdge edge = dataset.getEdge(edgeOrdinal);
					if (edge != null) {
						this.rowset = edge.getRowset(rowsetId);
					}
				}
	        }
		} else if (attName.equals(ATTRIBUTE_COLUMNNO)) {
			Object val = ctx.attributeValue(att);
			// The restore context must yield an Integer here; another type throws
			// ClassCastException, and null throws NullPointerException.
			setColumnNo(((Integer)val).intValue());
		} else if (attName.equals(ATTRIBUTE_DATAITEMINDEX)) {
			Object val = ctx.attributeValue(att);
			setDataItemIndex(((Integer)val).intValue());
		}
	}
}
