/*
 * Holds a single target node, as a class name and an integer id, which capture parses from the
 * input action's of attribute. The id starts at the pooled value -1, which validate treats as
 * unset; a null class name also fails validation. dump validates first and then writes the pair
 * back under of through EdgeMappingUtils.createNodeIdString. Both fields are persisted as
 * attribute properties and restored by matching their names, with every other attribute handed to
 * the superclass.
 */
package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingUtils;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.SortedMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Action representing the fact that any child edge element result corresponding to the context
 * column will be suppressed.
 */
public class LockContextColumn extends AbstractAction {

    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#getName()
     */
    @Override
    public String getName() {
        return "LockContextColumn"; //$NON-NLS-1$
    }

    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#getType()
     */
    @Override
    public int getType() {
        return 5;
    }
    
    private static final String ATTRIBUTE_TARGET_ID = "targetId"; //$NON-NLS-1$
    private static final String ATTRIBUTE_TARGET_CLASS_NAME = "targetClassName"; //$NON-NLS-1$
    
    /**
     * -1 marks an id that has not been set. validate compares against the pooled -1 with equals,
     * so any Integer whose value is -1 counts as unset.
     */
    private Integer targetId = XQEIntegerPool.getInteger(-1);
    private String targetClassName = null;

    public Integer getTargetId() {
        return targetId;
    }
    
    public void setTargetId(Integer aTargetId) {
        targetId = aTargetId;
    }
    
    public String getTargetClassName() {
        return targetClassName;
    }
    
    public void setTargetClassName(String aTargetClassName) {
        targetClassName = aTargetClassName;
    }

    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#capture(com.norbevia.xqe.query.engine.PlanningEnvironment, org.dom4j.Element)
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputAction,  
            int edgeOrdinal) {
        Attribute attribute = inputAction.attribute("of"); //$NON-NLS-1$
        // The of attribute must be present on the input action.
        String attributeOf = attribute.getStringValue();
        int beginIndex = 0;
        // Parses a value shaped like Name(key=7). The class name is everything before the first
        // '(' (here Name), and the id is the text between the first '=' and the first ')' (here
        // 7).
        int endIndex = attributeOf.indexOf("("); //$NON-NLS-1$
        setTargetClassName(attributeOf.substring(beginIndex, endIndex));
        beginIndex = attributeOf.indexOf("=") + 1; //$NON-NLS-1$
        endIndex = attributeOf.indexOf(")"); //$NON-NLS-1$
        // A value lacking '(' or ')' makes substring throw StringIndexOutOfBoundsException, and id
        // text that is not a number makes the Integer constructor throw NumberFormatException.
        Integer aTargetId = new Integer(attributeOf.substring(beginIndex, endIndex));
        setTargetId(aTargetId);
    }

    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#dump(com.norbevia.xqe.trace.XQETrace)
     */
    @Override
    public void dump(XQETrace trace) {
        validate();
        trace.beginElement(getName(), -1);
        StringBuilder buffer = EdgeMappingUtils.createNodeIdString(getTargetClassName(), targetId);
        trace.attribute("of", buffer.toString()); //$NON-NLS-1$
        
        trace.endElement();
    }

    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#validate()
     */
    @Override
    public void validate() {
        // Either an unset id or a missing class name counts as an error.
        if (targetId.equals(XQEIntegerPool.getInteger(-1))
                || getTargetClassName() == null) {
            EdgeMappingUtils.actionValidationError(this);
        }
    }

    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#getPrecedence()
     */
    @Override
    public int getPrecedence() {
        return 3;
    }

    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#copy(com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory)
     */
    @Override
    public IEdgeElementMappingAction copy(EdgeElementFactory edgeElementFactory) {
        LockContextColumn newAction = (LockContextColumn) super.copy(edgeElementFactory);
        newAction.setTargetClassName(getTargetClassName());
        newAction.setTargetId(getTargetId());
        return newAction;
    }

    @Override
    public IEdgeElementMappingAction exactCopy(EdgeElementFactory edgeElementFactory) {
        // For this action, exactCopy gives the same result as copy.
        return copy(edgeElementFactory);
    }
    
    @Override
    public SortedMap<String, String> getCheckSumPropertiesMap() {
        SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();
        
        // Only the id goes into the checksum entry; the class name is not included.
        propertiesMap.put("of", getTargetId().toString()); //$NON-NLS-1$

        return propertiesMap;
    }
    
    @Override
    public void persistAttributeProperties(XQEPersistContext ctx) {
        super.persistAttributeProperties(ctx);
        // Both fields are written as attribute properties. This class persists no element
        // property, so element restore is left entirely to the superclass.
        ctx.property(ATTRIBUTE_TARGET_ID, targetId);
        ctx.property(ATTRIBUTE_TARGET_CLASS_NAME, targetClassName);
    }
   
    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) {
        String attName = att.getName();
        
        // Values come back through ctx.attributeValue and are cast to the types that
        // persistAttributeProperties wrote.
        if (attName.equals(ATTRIBUTE_TARGET_ID)) {
            Object val = ctx.attributeValue(att);
            targetId = (Integer)val;
        } else if (attName.equals(ATTRIBUTE_TARGET_CLASS_NAME)) {
            Object val = ctx.attributeValue(att);
            targetClassName = (String)val;
        } else {
            super.restoreAttributeProperty(ctx, att, node);
        }
    }
}
