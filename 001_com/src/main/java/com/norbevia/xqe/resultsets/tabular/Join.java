/*
 * Holds a join between a left and a right Relation, plus a flag for not-distinct-from matching.
 * The fields can be filled from a plan element through capture, or written and read back through
 * the persist and restore pair. In that pair the flag is an attribute and each side is a child
 * element named left or right. dumpExtraInfo and toString walk both sides, so they need both
 * relations to be set.
 */
package com.norbevia.xqe.resultsets.tabular;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.io.Serializable;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * <code>Join</code> represents a join between two relations.
 */
public class Join implements Serializable, IXQEPersist {
	
    private static final long serialVersionUID = 1L;

    protected static final String ELEMENT_JOIN = "Join";
    protected static final String ELEMENT_LEFT = "left";
    protected static final String ELEMENT_RIGHT = "right";
	
    protected static final String ATTRIBUTE_ISNOTDISTINCTFROM = "isNotDistinctFrom";
    
    
	private Relation left;
	private Relation right;

	/**
	 * Starts false; capture also resets it to false when the input element lacks the attribute.
	 */
	private boolean isNotDistinctFrom = false;
	
	public Join() {
	}
	
	/**
	 * Construct an instance of <code>Join</code> for the specified left and right hand side relations.
	 * 
	 * @param aLeft the left hand side relation.
	 * @param aRight the right hand side relation.
	 */
	public Join(Relation aLeft, Relation aRight) {
		left = aLeft;
		right = aRight;
	}
	
	public Relation getLeftJoin() {
		return left;
	}
	
	public Relation getRightJoin() {
		return right;
	}

	public boolean isNotDistinctFrom() {
		return isNotDistinctFrom;
	}
	
	public void setIsNotDistinctFrom(boolean use) {
		isNotDistinctFrom = use;
	}
	
	/**
	 * Child order decides the sides: the first child element becomes the left relation and the
	 * second the right, and any further children are ignored. Boolean.valueOf accepts "true" in
	 * any case, so "TRUE" gives true while "yes" gives false. A missing attribute resets the flag
	 * instead of keeping its earlier value.
	 */
	public void capture(PlanningEnvironment env, Element inputNode) {
		List<Element> relations = inputNode.elements();
		
		Attribute distinctAttr = inputNode.attribute(ATTRIBUTE_ISNOTDISTINCTFROM);
		if (distinctAttr != null) {
			isNotDistinctFrom = Boolean.valueOf(distinctAttr.getStringValue());
		}
		else {
			isNotDistinctFrom = false;
		}
			
		// Fresh Relation instances are built on each call, so relations from an earlier capture
		// are replaced, not reused.
		left = new Relation();
		left.capture(env, relations.get(0));
		
		right = new Relation();
		right.capture(env, relations.get(1));
	}
	
	/**
	 * Writes a Join trace element holding the flag, then nests the left side's output before the
	 * right side's, so the trace keeps the same order as toString.
	 */
	public void dumpExtraInfo(XQETrace trace) {
		trace.beginElement(ELEMENT_JOIN, -1);
		
		trace.attribute(ATTRIBUTE_ISNOTDISTINCTFROM, isNotDistinctFrom);
		
		getLeftJoin().dumpExtraInfo(trace);
		getRightJoin().dumpExtraInfo(trace);

		trace.endElement();
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("Join(");
		buffer.append(left.toString());
		buffer.append(", ");
		buffer.append(right.toString());
		buffer.append(")");
		return buffer.toString();
	}
	
	/**
	 * The flag is always written, even when false, so a restore sets it explicitly instead of
	 * relying on the field default.
	 */
	protected void persistAttributeProperties(XQEPersistContext ctx) {
    	ctx.property(ATTRIBUTE_ISNOTDISTINCTFROM, Boolean.valueOf(isNotDistinctFrom));
	}

    /**
     * A null side is skipped, so no child element is written for it, and restore then leaves that
     * field as it was.
     */
    protected void persistElementProperties(XQEPersistContext ctx) {
    	if (left != null) {
    		ctx.elementProperty(ELEMENT_LEFT, left);
    	}
    	if (right != null) {
    		ctx.elementProperty(ELEMENT_RIGHT, right);
    	}
    }

	/**
	 * beginElement decides whether anything is written; when it returns false, no properties and
	 * no end element are emitted.
	 */
	@Override
	public void persist(XQEPersistContext ctx, String optionalName) {
    	if (ctx.beginElement(this, optionalName, -1)) {
    		persistAttributeProperties(ctx);
    		persistElementProperties(ctx);
    		ctx.endElement();
    	}
    }

    @Override
	public void restore(XQERestoreContext ctx, Element node) {
    	restoreAttributes(ctx, node);
    	restoreChildren(ctx, node);
    }
    
    /**
     * Only child elements with a non-empty namespace URI are passed on to restoreElementProperty;
     * children in no namespace are skipped.
     */
    public void restoreChildren(XQERestoreContext ctx, Element node) {
    	List<Element> childList = node.elements();
    	int nChildren = childList.size();
    	for (int i = 0; i < nChildren; ++i) {
    		Element child = childList.get(i);
    		if (!child.getNamespace().getURI().isEmpty()) {
    			restoreElementProperty(ctx, child, node);
    		}
    	}
    }
    
    public void restoreAttributes(XQERestoreContext ctx, Element node) {
        int size = node.attributeCount();
        for (int i = 0; i < size; ++i) {
        	Attribute att = node.attribute(i);
        	restoreAttributeProperty(ctx, att, node);
        }
    }

    /**
     * Only the not-distinct-from attribute is recognised; any other attribute is ignored and
     * leaves the fields unchanged.
     */
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) {
    	String attName = att.getName();
    	if (attName.equals(ATTRIBUTE_ISNOTDISTINCTFROM)) {
    		Object val = ctx.attributeValue(att);
    		isNotDistinctFrom = (Boolean)val;
    	}
    }

    /**
     * The pname attribute of each child says which side it fills, left or right; children with any
     * other pname value are ignored.
     */
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
    	String pname = node.attributeValue("pname");
    	if (pname.equals(ELEMENT_LEFT)) {
    		Object val = ctx.elementValue(node);
    		left = (Relation)val;
    	}
    	else if (pname.equals(ELEMENT_RIGHT)) {
    		Object val = ctx.elementValue(node);
    		right = (Relation)val;
    	}
    }
}
