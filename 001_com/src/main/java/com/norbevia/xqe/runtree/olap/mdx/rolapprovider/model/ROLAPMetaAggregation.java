/*
 * Holds an aggregation's function name, read from the function attribute, and the dimensions it
 * spans, resolved from dimension reference children; both are cached on first read.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The Aggregation meta object.  This represents an aggregation operation on
 * one or more dimension attributes for a measure.
 */
public class ROLAPMetaAggregation extends ROLAPMetaObject {
	private String function = null;
	private List<ROLAPMetaDimension> dimensions = null;

	@SuppressWarnings("unused")
	public String getAggrFunction() {
		if (function == null) {
			function = captureAttribute("function"); //$NON-NLS-1$
		}
		return function;
	}

	@SuppressWarnings("unused")
	public ROLAPMetaDimension[] getDimensions() {
		return getDimensionsAsList().toArray(new ROLAPMetaDimension[0]);
	}

	@SuppressWarnings("unused")
	public List<ROLAPMetaDimension> getDimensionsAsList() {
		// A null child list gives an empty list, and a list passed to setDimensions replaces this
		// cache and is returned as given.
		if (dimensions == null) {
			dimensions = new ArrayList<ROLAPMetaDimension>();
			List<ROLAPMetaObject> children = getChildren();
			if (children != null) {
				for (Object obj : children) {
					if (obj instanceof ROLAPMetaDimensionRef) {
						((dimensions)).add(((ROLAPMetaDimensionRef) obj)
								.getDimension());
					}
				}
			}
		}
		return dimensions;
	}

	public void setDimensions(List<ROLAPMetaDimension> dimensionList) {
		this.dimensions = dimensionList;
	}

	@Override
	public void captureContents() {
		super.captureContents();
		// Caches the function before clearDOMNode; the dimension list is built on first use
		// instead.
		getAggrFunction();
		clearDOMNode();
	}

}
