/*
 * Records a list of integer target ids, read from the input action's to attribute in capture, plus
 * an optional target class name. validate requires a non-empty list. dump writes the ids back
 * under to through EdgeMappingUtils.integerListToString, and getCheckSumPropertiesMap uses the
 * same conversion. For persistence, the class name is stored as an attribute property and the ids
 * as an element property. The restore methods match those same names and hand every other property
 * to the superclass.
 */
package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingUtils;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Action representing the suppression of the results of the edge elements whose ids are
 * listed in the <i>to</i> attribute.
 */
public class LinkSuppression extends AbstractAction {

    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#getName()
     */
    @Override
    public String getName() {
        return "LinkSuppression"; //$NON-NLS-1$
    }

    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#getType()
     */
    @Override
    public int getType() {
        return 3;
    }
    
    private static final String ELEMENT_TARGET_IDS = "targetIds"; //$NON-NLS-1$
    private static final String ATTRIBUTE_TARGET_CLASS_NAME = "targetClassName"; //$NON-NLS-1$
    
    /**
     * Starts as an empty list, so validate reports an error until ids are captured, set or added.
     * setTargetIds can replace it with null, which validate also rejects and
     * persistElementProperties skips.
     */
    private List<Integer> /* of ids */ targetIds = new ArrayList<Integer>();
    private String targetClassName = null;


    public List<Integer> getTargetIds() {
        return targetIds;
    }
    
    public void setTargetIds(List<Integer> ids) {
        targetIds = ids;
    }
    
    /**
     * Inserts at the front, so ids added one after another end up in reverse order: adding 4 and
     * then 9 to an empty list gives [9, 4].
     */
    public void addTargetId(Integer aTargetId) {
        targetIds.add(0, aTargetId);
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
        // A missing to attribute, or one without a value, stops capture with IllegalStateException
        // before the current ids are touched.
        Attribute attribute = inputAction.attribute("to"); //$NON-NLS-1$
        if (attribute == null) {
            throw new IllegalStateException();
        }
        String rowIdList = attribute.getValue();
        if (rowIdList == null) {
            throw new IllegalStateException();
        }
        // Replaces any earlier list instead of appending to it.
        setTargetIds(EdgeMappingUtils.stringToIntegerList(rowIdList));
    }

    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#dump(com.norbevia.xqe.trace.XQETrace)
     */
    @Override
    public void dump(XQETrace trace) {
        // Validation runs before any trace element is begun.
        validate();
        trace.beginElement(getName(), -1);
        trace.attribute("to", getTargetIdsAsString()); //$NON-NLS-1$
        trace.endElement();
    }

    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#validate()
     */
    @Override
    public void validate() {
        if (getTargetIds() == null || getTargetIds().isEmpty()) {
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
        LinkSuppression newAction = (LinkSuppression) super.copy(edgeElementFactory);
        newAction.setTargetClassName(getTargetClassName());
        newAction.setTargetIds(getTargetIds());
        return newAction;
    }   
    
    @Override
    public IEdgeElementMappingAction exactCopy(EdgeElementFactory edgeElementFactory) {
        // For this action, exactCopy gives the same result as copy.
        return copy(edgeElementFactory);
    }    

    public String getTargetIdsAsString() {
        List<Integer> ids = getTargetIds();
        return EdgeMappingUtils.integerListToString(ids);
    }
    
    @Override
    public SortedMap<String, String> getCheckSumPropertiesMap() {
        SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();
        
        // Only the ids feed the checksum; the class name does not.
        propertiesMap.put("to", getTargetIdsAsString()); //$NON-NLS-1$

        return propertiesMap;
    }
    
    @Override
    public void persistAttributeProperties(XQEPersistContext ctx) {
        super.persistAttributeProperties(ctx);
        // Written even when null. restoreAttributeProperty reads it back under the same name.
        ctx.property(ATTRIBUTE_TARGET_CLASS_NAME, targetClassName);
    }
    
    
    @Override
    public void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
        // When the list is null, no targetIds element is persisted, so restore finds nothing to
        // read for it.
        if (targetIds != null) { 
            ctx.elementProperty(ELEMENT_TARGET_IDS, targetIds);
        }
    }
    
    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) {
        String attName = att.getName();
        
        // Matching by name lets the superclass handle every attribute this class does not define
        // itself.
        if (attName.equals(ATTRIBUTE_TARGET_CLASS_NAME)) {
            Object val = ctx.attributeValue(att);
            targetClassName = (String)val;
        } else {
            super.restoreAttributeProperty(ctx, att, node);
        }
    }
    
    
    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
        String pname = node.attributeValue("pname"); //$NON-NLS-1$
        
        // pname names the stored property. The value is cast back to a list of integers, matching
        // what persistElementProperties wrote.
        if (pname.equals(ELEMENT_TARGET_IDS)) {
            Object val = ctx.elementValue(node);
            targetIds = (List<Integer>)val;
        } else {
            super.restoreElementProperty(ctx, node, inputNode);
        }
    }
}
