/*
 * An ordered list of attribute values held as this node's children; addValue appends one, and
 * getValues copies them into a fresh list in child order.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IValueListNode;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class ValueList extends QuerySpecAbstractNode implements IValueListNode {

	@Override
	public int getType() {
        return QueryNodeTypeEnum.VALUELIST;
    }

    @Override
    public void accept(IQueryNodeVisitor visitor) {
        visitor.visit(this);
    }
        
    public void addValue(IQuerySpecAttributeValue value) {
    	this.addChild((QuerySpecAbstractNode) value);
    }
    
    public List<IQuerySpecAttributeValue> getValues() {
    	IXQEQueryNode[] childNodes = this.getChildren();
    	// The list is presized to the child count. Each child is cast, so one that is not an
    	// IQuerySpecAttributeValue throws ClassCastException, and changing the returned list
    	// leaves the children untouched.
    	List<IQuerySpecAttributeValue> values = new ArrayList<IQuerySpecAttributeValue>(childNodes.length);
    	for (IXQEQueryNode node : childNodes) {
    		values.add((IQuerySpecAttributeValue) node);
    	}
    	return values;
    }
}
