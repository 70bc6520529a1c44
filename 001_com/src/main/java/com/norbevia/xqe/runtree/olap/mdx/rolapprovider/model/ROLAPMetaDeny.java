package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Deny rule; it mirrors ROLAPMetaGrant but its scope defaults to self_and_descendants rather than
 * self.
 */
public class ROLAPMetaDeny extends ROLAPMetaObject { 

	private String expressionText = null;
	private String strScope = null;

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
	 * The scope of the rule.
	 *
	 * @return The scope of the rule.
	 */
	public ROLAPMetaRule.Scope getScope() {
		if (strScope != null) {
			// valueOf throws IllegalArgumentException unless the text matches a Scope constant
			// exactly, case included.
			return ROLAPMetaRule.Scope.valueOf(strScope);
		}
		return ROLAPMetaRule.Scope.self_and_descendants;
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
