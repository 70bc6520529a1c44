/*
 * Base for run-tree nodes that decorate one edge (axis) of the cube result made by their single
 * child: executeImpl runs child 0, passes its ICubeResultSet to the subclass's two-argument
 * executeImpl, and wraps the returned DecorationResultSet in a CubeHybridResultSet with the
 * subclass's cache hints. The edge ordinal, tuple position and child nodes are read from a plan
 * element in capture. The persist and restore methods write and read back the ordinal, name,
 * position, rules and tuple count under the attribute names declared here. The ordinal must be set
 * before dumping, checksumming, persisting or looking up tuple counts, because getEdgeOrdinal
 * throws while it is still -1. An iterator reports how many source tuples it read through
 * setSourceTupleCount, and getSourceTupleCount looks that count up through a chain of stacked
 * decoration nodes.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.localprocessing.OLAPGroupBodyMeasureDecoration;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.CubeHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeFactory;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings.OLAPDecorationException;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

public abstract class XOLAPEdgeDecoration extends XNode {
	private static final long serialVersionUID = 1L;
	private static final String STRING_EDGE_ORDINAL = "edgeOrdinal";
	private static final String STRING_EDGE_NAME = "edgeName";
	private static final String STRING_TUPLE_POSITION = "tuplePosition";
	private static final String STRING_DECORATION_RULES = "decorationRules";
	private static final String STRING_ROWSET_DECORATION_RULES = "rowsetDecorationRules";
	
	private static final String STRING_AXIS_TUPLE_COUNT = "axisTupleCount";

    /**
     * -1 is the unset marker; getEdgeOrdinal refuses to return it.
     */
    private int mEdgeOrdinal = -1;

	private String edgeName = null;
	
	/**
	 * Stays -1 until set; setTuplePosition rejects negatives, so once set it is zero or more.
	 */
	private int mTuplePosition = -1;
	
    /**
     * Order is kept as added or inserted; restore replaces the whole list with the persisted one.
     */
    private List<AbstractOLAPDecorationRules> mDecorationRules;
    
    /**
     * Persisted and restored alongside the plain rule list, keyed by Integer.
     */
    private HashMap<Integer, List<AbstractOLAPDecorationRules>> mRowsetDecorationRules;

    /**
     * The group body measure decorations passed on from the plan decoration this node was built
     * from; GenerateXOLAPGroupBodyMeasureDecorationNode builds their rules and clears the list.
     */
    private List<OLAPGroupBodyMeasureDecoration> mGroupBodyMeasureDecorations = new ArrayList<OLAPGroupBodyMeasureDecoration>();

    public List<OLAPGroupBodyMeasureDecoration> getGroupBodyMeasureDecorations() {
        return mGroupBodyMeasureDecorations;
    }

    /**
     * Duplicates are dropped by an equals-based contains check, so adding the same decoration
     * twice keeps one entry.
     */
    public void addGroupBodyMeasureDecoration(OLAPGroupBodyMeasureDecoration deco) {
        if (!mGroupBodyMeasureDecorations.contains(deco))
            mGroupBodyMeasureDecorations.add(deco);
    }
    
    /**
     * Number of source tuples read on the decorated edge, stored by an iterator once its source is
     * exhausted; -1 means not yet known. It is persisted and restored with the other attributes.
     */
    private long axisTupleCount = -1;


    public XOLAPEdgeDecoration() {
        mDecorationRules = new ArrayList<AbstractOLAPDecorationRules>();
        mRowsetDecorationRules = new HashMap<Integer, List<AbstractOLAPDecorationRules>>();
    }

	public void setEdgeOrdinal(int edgeOrdinal) {
		this.mEdgeOrdinal = edgeOrdinal;
	}

    public int getEdgeOrdinal() {
        // Reading before setEdgeOrdinal or capture has run fails fast with IllegalStateException
        // instead of returning the -1 marker.
        if (this.mEdgeOrdinal == -1) {
            throw new IllegalStateException();
        }
        
		return this.mEdgeOrdinal;
	}

	public void setEdgeName(String anEdgeName) {
		this.edgeName = anEdgeName;
	}

	public String getEdgeName() {
		return this.edgeName;
	}

	public void setTuplePosition(int tuplePosition) {
		// A negative position raises OLAPDecorationException with DEC_InvalidTupleArgument, and
		// the field keeps its old value.
		if (tuplePosition < 0) {
			throw new OLAPDecorationException(XQEMessageKeys.DEC_InvalidTupleArgument);
		}
		else {
			this.mTuplePosition = tuplePosition;
		}
	}

	public int getTuplePosition() {
		return this.mTuplePosition;
	}

    public void addDecorationRules(AbstractOLAPDecorationRules rules) {
        this.mDecorationRules.add(rules);
	}

	/**
	 * Later rules shift up by one; List.add throws IndexOutOfBoundsException when pos is below
	 * zero or above the list size.
	 */
	public void insertDecorationRules(int pos, AbstractOLAPDecorationRules rules)
	{
		this.mDecorationRules.add(pos, rules);
	}

    public List<AbstractOLAPDecorationRules> getDecorationRules() {
        return this.mDecorationRules;
    }
    
	/**
	 * The edgeOrdinal and tuplePosition attributes are dereferenced without a null check, so both
	 * must be present, and a non-numeric value fails with NumberFormatException; the id attribute
	 * is optional.
	 */
	public void capture(PlanningEnvironment env, Element inputNode) {
	    Attribute attribute = inputNode.attribute("edgeOrdinal");

        Integer edgeOrdinal = new Integer(attribute.getStringValue());

        this.setEdgeOrdinal(edgeOrdinal);
        attribute = inputNode.attribute("tuplePosition");

        Integer tuplePosition = new Integer(attribute.getStringValue());

        this.setTuplePosition(tuplePosition);

        Attribute nodeIdAttribute = inputNode.attribute("id");
        if (nodeIdAttribute != null) {
            setNodeId(XQEIntegerPool.getInteger(Integer.parseInt(nodeIdAttribute.getValue())));
        }

		List<org.dom4j.Element> childList = inputNode.elements();

		ListIterator<org.dom4j.Element> listIterator = childList.listIterator();

		// Each child element is offered to the node factory by element name. Names for which it
		// returns null are skipped here; a subclass capture may still read them, as
		// XOLAPEmptyRowDecoration does for its rule elements.
		XNodeFactory nodeFactory = (XNodeFactory) env.getNodeFactory();

		while (listIterator.hasNext()) {
			org.dom4j.Element anElement = listIterator.next();

		    XNode xNode = (XNode) nodeFactory.createNodeByName(anElement.getName());
		    
            if (xNode != null) {
                xNode.capture(env, anElement);
                addChild(xNode);
            }
        }
    }
	
	public void dump(XQETrace trace, boolean includeRuntimeSpecifics) {
        // The node id is written only when runtime specifics are requested; otherwise -1 is
        // written in its place.
        Integer nodeID = -1;
        if (includeRuntimeSpecifics)
        {
            nodeID = getId();
        }
        trace.beginElement(getNodeTypeName(), nodeID);
		dumpExtraInfo(trace, includeRuntimeSpecifics);

		for (int i = 0; i < getNumberChildren(); i++) {
			getChild(i).dump(trace, includeRuntimeSpecifics);
		}

		trace.endElement();
	}
	
	protected void dumpDecorationRules(XQETrace trace) {
	    Iterator<AbstractOLAPDecorationRules> it = getDecorationRules().iterator();
	    while (it.hasNext()) {
	        AbstractOLAPDecorationRules rules = it.next();
	        rules.dump(trace);
	    }
	}

	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);

		trace.attribute("edgeOrdinal", getEdgeOrdinal());
		
		// Edge-mapping nodes carry no tuple position, so it is left out here and out of the
		// persisted attributes as well.
		if (getType() != XNodeTypeEnum.XOLAPEDGEMAPPING) {
		    trace.attribute("tuplePosition", getTuplePosition());
		}
		
		dumpDecorationRules(trace);
    }

    /**
     * Final, so subclasses supply only the two-argument executeImpl. Child 0 must yield an
     * ICubeResultSet or the cast fails.
     */
    protected final IValue executeImpl(XDataContext context) {
        XNode childNode = (XNode)getChild(0);
        
        ICubeResultSet cubeResult = (ICubeResultSet) childNode.execute(context);
        
        CubeHybridResultSet resultSet =
        	new CubeHybridResultSet(
        			context,
        			executeImpl(context, cubeResult),
        			getId(),
        			getCacheHints());

        return resultSet;
    }

    protected abstract CacheHints getCacheHints();

	protected abstract DecorationResultSet executeImpl(XDataContext context, ICubeResultSet cubeResult);
	
	protected void setSourceTupleCount(long tupleCount) {
	    this.axisTupleCount = tupleCount;
	}
	
	/**
	 * Searches down the chain of decoration children first, and a count found lower down wins.
	 * Otherwise this node answers only for its own edge, and still returns -1 if its iterator has
	 * not finished. Example: A over B, both on edge 1, with B's iterator exhausted after 10
	 * tuples; asking A for edge 1 returns 10, which comes from B.
	 */
	protected long getSourceTupleCount(int edgeOrdinal) {
	    IXQEQueryNode childNode = getChild(0);
        
        if (childNode instanceof XOLAPEdgeDecoration) {
            XOLAPEdgeDecoration decorationNode = (XOLAPEdgeDecoration)childNode;
            long tupleCount = decorationNode.getSourceTupleCount(edgeOrdinal);
            if (tupleCount != -1) {
                return tupleCount;
            }
        }
        
        if (edgeOrdinal == getEdgeOrdinal()) {
            return this.axisTupleCount;
        }
        else {
            return (long)-1;
        }
	}
	
	public boolean isDecorationNode() {
		return true;
	}
	
	public void release() {
	}
	
	/**
	 * Both values enter the checksum map as strings. getEdgeOrdinal throws if the ordinal was
	 * never set, while an unset tuple position shows up as -1.
	 */
	public SortedMap<String, String> getCheckSumPropertiesMap() {
		SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();
		propertiesMap.put(STRING_EDGE_ORDINAL, XQEIntegerPool.getInteger(getEdgeOrdinal()).toString());
		propertiesMap.put(STRING_TUPLE_POSITION, XQEIntegerPool.getInteger(getTuplePosition()).toString());
		return propertiesMap;
	}
	
	/**
	 * Only empty-value-set decorations contribute their rules as nestables; every other type
	 * returns an empty list.
	 */
	public List<INestable> getNestablesForCheckSum() {
		List<INestable> nestables = new ArrayList<INestable>();
		if (getType() == XNodeTypeEnum.XOLAPEMPTYVALUESETDECORATION) {
			XOLAPEmptyValueSetDecoration emptyValueSet = (XOLAPEmptyValueSetDecoration) this;
			nestables.addAll(emptyValueSet.getDecorationRules());
		}
		return nestables;
	}
    
    /**
     * Written under the same names that restoreAttributeProperty matches when reading back.
     */
    protected void persistAttributeProperties(XQEPersistContext ctx) {
        super.persistAttributeProperties(ctx);
        
        ctx.property(STRING_EDGE_ORDINAL, getEdgeOrdinal());
        ctx.property(STRING_EDGE_NAME, this.edgeName);
		
		if (getType() != XNodeTypeEnum.XOLAPEDGEMAPPING) {
			ctx.property(STRING_TUPLE_POSITION, getTuplePosition());
		}
		
		ctx.property(STRING_AXIS_TUPLE_COUNT, this.axisTupleCount);
    }

    protected void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
        ctx.elementProperty(STRING_DECORATION_RULES, getDecorationRules());
        ctx.elementProperty(STRING_ROWSET_DECORATION_RULES, mRowsetDecorationRules);
    }

    /**
     * Unknown names fall through to the superclass. Values are cast to Integer for ordinal and
     * position and to Long for the tuple count, so a value of another type raises
     * ClassCastException; a restored negative position is rejected by setTuplePosition.
     */
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        String attname = att.getName();

        if (attname.equals(STRING_EDGE_ORDINAL)) {
            Object value = ctx.attributeValue(att);
            setEdgeOrdinal(((Integer)value).intValue());
        }
        else if (attname.equals(STRING_TUPLE_POSITION)) {
            Object value = ctx.attributeValue(att);
            setTuplePosition(((Integer)value).intValue());
        }
		else if (attname.equals(STRING_EDGE_NAME)) {						
			Object value = ctx.attributeValue(att);			
			this.edgeName = (String) value;			
		}
		else if (attname.equals(STRING_AXIS_TUPLE_COUNT)) {
			Object value = ctx.attributeValue(att);		
			this.axisTupleCount = ((Long)value).longValue();			
		}
        else {
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }

    /**
     * Child elements are matched by their pname attribute. The restored object replaces the rule
     * list or rowset rule map outright rather than being merged into it.
     */
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
        String pname = node.attributeValue("pname");
        if (pname.equals(STRING_DECORATION_RULES)) {
            Object value = ctx.elementValue(node);
            this.mDecorationRules = (List<AbstractOLAPDecorationRules>) value;
        }
        else if (pname.equals(STRING_ROWSET_DECORATION_RULES)) {
            Object value = ctx.elementValue(node);
            this.mRowsetDecorationRules = (HashMap<Integer, List<AbstractOLAPDecorationRules>>) value;
        }
        else {
            super.restoreElementProperty(ctx, node, inputNode);
        }
    }

	/**
	 * XOLAPEmptyRowDecoration overrides this with its XNodeTypeEnum constant; the type drives the
	 * branches in dumpExtraInfo, persistAttributeProperties and getNestablesForCheckSum.
	 */
	public int getType() {
		return 0;
	}
}
