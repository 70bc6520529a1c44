package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Grant rule; its scope defaults to self, unlike ROLAPMetaDeny.
 */
public class ROLAPMetaGrant extends ROLAPMetaObject { 

	private String expressionText = null;
	private String strScope = null;
	private String strAll = null;

	/**
	 * Gets the expression text for this rule.
	 * 
	 * @return The expression text.
	 */
	public String getExpression() {
		return expressionText;
	}

	/**
	 * Captures the contents for the meta object.  We're holding on to this information.
	 */
	@Override
	public void captureContents() { 
		super.captureContents();
		strScope = captureAttribute("scope");
		strAll = captureAttribute("all");
		// The node is not cleared after capture; the lookup-table methods below read this object's
		// children.
		expressionText = getNode().getText();
	}

	/**
	 * Sets the expression text for this rule.
	 *
	 * @param text The expression text.
	 */
	public void setExpressionText(String text) {
		expressionText = text;
	}

	/**
	 * Whether or not everything or every attribute for the object is granted.
	 *
	 * @return Whether or not the object's attributes are all granted access to.
	 */
	public boolean isAllGranted() {
		if (strAll != null) {
			// Boolean.valueOf is true only for a case-insensitive "true"; any other text gives
			// false.
			return Boolean.valueOf(strAll);
		}
		return false;
	}

	/**
	 * The scope of the rule.  Some type checking is done to make sure that in either
	 * case, we always return a value.
	 *
	 * @return The scope of the rule.
	 */
	public ROLAPMetaRule.Scope getScope() {
		if (strScope != null) {
			// valueOf throws IllegalArgumentException unless the text matches a Scope constant
			// exactly, case included.
			return ROLAPMetaRule.Scope.valueOf(strScope);
		}
		return ROLAPMetaRule.Scope.self;
	}

    /**
     * Returns the list of lookup table query items for a rule.
     *
     * @return A List of query item references, null if none was defined.
     */
    public List<ROLAPMetaLookupTableQueryItem> getLookupTableQueryItems() {
        ArrayList<ROLAPMetaObject> children = getChildren();
        // Null means there are no children at all; an empty list means there are children but none
        // is a lookup query item.
        if (children == null || children.size() == 0)
            return null;

        List<ROLAPMetaLookupTableQueryItem> lookupTableQueryItems = new ArrayList<ROLAPMetaLookupTableQueryItem>();
        for (ROLAPMetaObject child : children) {
            if (child instanceof ROLAPMetaLookupTableQueryItem) {
                lookupTableQueryItems.add((ROLAPMetaLookupTableQueryItem)child);
            }
        }
        return lookupTableQueryItems;
    }

    /**
     * Returns the lookup table filter for a rule.
     *
     * @return A string of the specified filter, null if none was defined.
     */
    public String getLookupTableFilter() {
        ArrayList<ROLAPMetaObject> children = getChildren();
        if (children == null || children.size() == 0)
            return null;

        // Only the first ROLAPMetaLookupTableFilter child is used.
        for (ROLAPMetaObject child : children) {
            if (child instanceof ROLAPMetaLookupTableFilter) {
                return ((ROLAPMetaLookupTableFilter)child).getFilterExpression();
            }
        }
        return null;
    }
}
