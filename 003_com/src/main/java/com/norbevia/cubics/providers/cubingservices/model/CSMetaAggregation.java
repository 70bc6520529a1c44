/*
 * Holds an aggregation's function and the dimensions it covers, reading both lazily and caching
 * them in fields. captureContents reads the function before clearDOMNode runs. getDimensionsAsList
 * turns each CSMetaDimensionRef child into its dimension once and returns that same list on every
 * later call.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import java.util.ArrayList;
import java.util.Iterator;

public class CSMetaAggregation extends CSMetaObject {
	
	private String aggrFunc = null;
	private ArrayList<CSMetaDimension> metaDimensions = null;
	
	public String getAggrFunction() {
		if(this.aggrFunc == null) {
			// A null result is not remembered, so while the attribute is absent each call reads it
			// again.
			this.aggrFunc = this.captureAttribute("function");			
		}
		return this.aggrFunc;		
	}

	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		this.getAggrFunction();
		clearDOMNode();
	}
	
	public CSMetaDimension[] getDimensions() {
		return getDimensionsAsList().toArray(new CSMetaDimension[0]);
	}
	
	/**
	 * Children of other types are skipped, and with no children the cached list is empty rather
	 * than null. The live list is returned, so changes made by callers or by setDimensions show up
	 * in later calls.
	 */
	public ArrayList<CSMetaDimension> getDimensionsAsList() {		
		if(this.metaDimensions == null) {
			this.metaDimensions = new ArrayList<CSMetaDimension>();
			if(this.children != null) {
				Iterator it = children.iterator();
				while(it.hasNext()) {
					Object obj = it.next();
					if(obj instanceof CSMetaDimensionRef) {
						metaDimensions.add(((CSMetaDimensionRef) obj).getDimension());
					}
				}
			}
		}
		return this.metaDimensions;
	}
	
	public void setDimensions(ArrayList<CSMetaDimension> resultDim){
		if(this.metaDimensions == null) {
			this.metaDimensions = new ArrayList<CSMetaDimension>();
		}		
		metaDimensions = resultDim;
	}
	
}
