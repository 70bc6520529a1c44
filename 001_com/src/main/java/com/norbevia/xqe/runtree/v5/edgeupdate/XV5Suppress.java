/*
 * Runtree node that applies value-based suppression to a V5 result set. capture reads the
 * checkForSpacers flag and one spec per SuppressSpec child (an edge number plus nulls, divByZero,
 * zero and overflow flags). executeImpl wraps child 0's output in an XV5SuppressResultSet
 * configured with those specs, then in a V5HybridResultSet. dumpExtraInfo and
 * getCheckSumPropertiesMap write the same flag and specs back out, so capture (or addSuppressSpec
 * and setCheckForSpacers) must run before execution or checksumming.
 */
package com.norbevia.xqe.runtree.v5.edgeupdate;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.v5.V5HybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedMap;

import org.dom4j.Element;

public final class XV5Suppress extends AbstractXV5EdgeUpdate {

	private static final long serialVersionUID = 0L;

	static final String SUPPRESS_SPEC = "SuppressSpec";
	static final String ZERO = "zero";
	static final String DIV_BY_ZERO = "divByZero";
	static final String NULLS = "nulls";
	static final String OVERFLOW = "overflow";
	static final String CHECK_FOR_SPACERS = "checkForSpacers";
	/**
	 * Specs are kept in capture or add order, and duplicates are kept; each spec's position
	 * becomes its checksum key suffix.
	 */
	List<XSuppressSpec> mSuppressSpecs = new ArrayList<XSuppressSpec>(); 
	private boolean mCheckForSpacers;

    @Override
    public int getType() {        
        return XNodeTypeEnum.XV5SUPPRESS;
    }

    /**
     * Execute shaper.
     * 
     * @param context the data context
     * @return the hybrid result set
     */
    @Override
	protected IValue executeImpl(XDataContext context) {
	    // The finally block stops the timer even when child execution or result set setup throws,
	    // and it skips a null timer.
	    ZipiTimer zipiTimer = ZipiBridge.startTimer("DQExecuteRuntree", getNodeTypeName(), ZipiContext.getQRDName());
	    try {
	    	// Child 0 must execute to an IV5ResultSet, otherwise this cast throws
	    	// ClassCastException.
	    	final IV5ResultSet sourceResultSet = (IV5ResultSet) ((IExecutable) getChild(0)).execute(context);
			XV5SuppressResultSet v5ResultSet = new XV5SuppressResultSet(context, this, sourceResultSet);
			v5ResultSet.setupValueBasedSuppression(mSuppressSpecs, mCheckForSpacers);
			return new V5HybridResultSet(context, v5ResultSet, getId());  
	    } finally {
			if(zipiTimer!=null)
				zipiTimer.stop();
	    }
   }

   /**
     * Add a suppress spec.
     * 
     * @param theEdgeNum the edge number
     * @param nulls the nulls property
     * @param divByZero the divByZero property
     * @param zero the zero property
     * @param overflow the overflow property
     */
    public void addSuppressSpec(int theEdgeNum, boolean nulls, boolean divByZero, boolean zero, boolean overflow) 
    {
        XSuppressSpec suppressSpec = new XSuppressSpec(theEdgeNum, nulls, divByZero, zero, overflow);
        mSuppressSpecs.add(suppressSpec);
    }

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// A missing attribute, or any text other than "true" in any case, yields false under
		// Boolean.parseBoolean.
		mCheckForSpacers = Boolean.parseBoolean(inputNode.attributeValue(CHECK_FOR_SPACERS));
		
		List<Element> suppressSpecsList = inputNode.elements(SUPPRESS_SPEC);
		ListIterator<Element> it = suppressSpecsList.listIterator();
		int i = 0;
		while (it.hasNext()) {
			final Element anElement = it.next();
			
			// EdgeNum is required, because a missing or non-numeric value makes Integer.parseInt
			// throw NumberFormatException and ends the capture. The four flags default to false
			// when absent.
			final int edgeNum = Integer.parseInt(anElement.attributeValue("EdgeNum"));			 				
			final boolean nulls = Boolean.valueOf(anElement.attributeValue(NULLS));
			final boolean divByZero = Boolean.valueOf(anElement.attributeValue(DIV_BY_ZERO));
			final boolean zero = Boolean.valueOf(anElement.attributeValue(ZERO));
			final boolean overflow = Boolean.valueOf(anElement.attributeValue(OVERFLOW));

			addSuppressSpec(edgeNum, nulls, divByZero, zero, overflow);
			// Each SuppressSpec element is removed through the list's iterator only after its spec
			// has been added.
			it.remove();
			i++;
		}
		
		// The superclass capture runs last, after the flag and all specs have been read.
		super.capture(env, inputNode);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.XNode#dumpExtraInfo(com.norbevia.xqe.trace.XQETrace, boolean)
	 */
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics ) {
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
		trace.attribute(CHECK_FOR_SPACERS, Boolean.toString(mCheckForSpacers));
		// Emits the same element and attribute names that capture reads, with one SuppressSpec
		// element per spec in list order.
		for (Iterator<XSuppressSpec> it = mSuppressSpecs.iterator(); it.hasNext(); ) {
			final XSuppressSpec suppressSpec = it.next();
			trace.beginElement(SUPPRESS_SPEC, -1);
			trace.attribute("EdgeNum", Integer.toString(suppressSpec.getEdgeNum()));
			trace.attribute(NULLS, Boolean.toString(suppressSpec.getNulls()));
			trace.attribute(DIV_BY_ZERO, Boolean.toString(suppressSpec.getDivByZero()));
			trace.attribute(ZERO, Boolean.toString(suppressSpec.getZero()));
			trace.attribute(OVERFLOW, Boolean.toString(suppressSpec.getOverflow()));
			trace.endElement(-1);
		}
	}

	public void setCheckForSpacers(boolean value)
	{
		mCheckForSpacers = value;
	}
	    
	@Override
	public SortedMap<String, String> getCheckSumPropertiesMap(){        
	    SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();
	    // The spacer flag and each suppress spec join the checksum here.
	    propertiesMap.put(CHECK_FOR_SPACERS, Boolean.toString(mCheckForSpacers));
	    // Each key is SUPPRESS_SPEC plus the list index. For example, spec 0 for edge 1 with nulls
	    // and overflow set gives SuppressSpec0 -> 1,true,false,false,true, so reordering the specs
	    // changes the checksum.
	    for (int i = 0; i < mSuppressSpecs.size(); i++) {
	        final XSuppressSpec spec = mSuppressSpecs.get(i);
	        propertiesMap.put(SUPPRESS_SPEC + i, spec.getEdgeNum() + "," + spec.getNulls() + "," + spec.getDivByZero()
	                + "," + spec.getZero() + "," + spec.getOverflow());
	    }
	    return propertiesMap;
	}
}
