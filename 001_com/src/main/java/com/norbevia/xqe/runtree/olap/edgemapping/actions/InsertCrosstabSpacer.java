/*
 * Holds an ordered list of CrosstabSpacerDescriptor objects for an edge-mapping action, along with
 * two flags and an optional spacer member. capture does nothing, so the list has to be supplied
 * through setSpacerList before validate, dump, findSpacerForRSAPIRowset or
 * getCheckSumPropertiesMap run, because each of them iterates it directly.
 * findSpacerForRSAPIRowset picks the first descriptor that applies to a rowset. reset clears the
 * applied state of every descriptor, but only when the generated-context flag is set. dump and the
 * checksum map both report each flag only when it is true, and report the member by its unique
 * name only when one is present.
 */
package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingUtils;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Action to insert crosstab spacers, each one described by a <i>CrosstabSpacerDescriptor</i>.
 * 
 */
public class InsertCrosstabSpacer extends AbstractAction {
    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#getName()
     */
    @Override
    public String getName() {
        return "InsertCrosstabSpacer"; //$NON-NLS-1$
    }

    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#getType()
     */
    @Override
    public int getType() {
        return 13;
    }

    /**
     * Starts null and stays so until setSpacerList is called. Order matters, because
     * findSpacerForRSAPIRowset returns the earliest matching descriptor and the checksum
     * concatenates descriptors in this order.
     */
    private List<CrosstabSpacerDescriptor> spacerList = null;
    
    /**
     * Changed only through setMatchedByAGeneratedContextMember. It is reported in dump and in the
     * checksum map under matchedByAGeneratedContextMember, and only when true.
     */
    private boolean matchingGeneratedContextMember = false;
    /**
     * While this is false, reset returns at once and leaves the applied state of the descriptors
     * untouched.
     */
    private boolean generatedContextProvidesSpacerMember = false;
    
    /**
     * Optional. When null it is left out of both the trace and the checksum map; otherwise its
     * unique name is written under spacerMember.
     */
    IMember spacerMember = null;
    
    public boolean isMatchedByAGeneratedContextMember() {
        return matchingGeneratedContextMember;
    }
    
    public void setMatchedByAGeneratedContextMember(boolean value) {
        matchingGeneratedContextMember = value;
    }

    public boolean generatedContextProvidesSpacerMember() {
        return generatedContextProvidesSpacerMember;
    }
    
    public void setGeneratedContextProvidesSpacerMember(boolean value) {
        generatedContextProvidesSpacerMember = value;
    }
    
    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#capture(com.norbevia.xqe.query.engine.PlanningEnvironment, org.dom4j.Element)
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputAction,
            int edgeOrdinal) {
    }

    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#dump(com.norbevia.xqe.trace.XQETrace)
     */
    @Override
    public void dump(XQETrace trace) {
        // Validating first means a failing descriptor is handed to actionValidationError before
        // any trace element is begun.
        validate();
        trace.beginElement(getName(), -1);
        if (generatedContextProvidesSpacerMember()) {
            trace.attribute("generatedContextProvidesSpacerMember", Boolean.TRUE); //$NON-NLS-1$
        }
        if (isMatchedByAGeneratedContextMember()) {
            trace.attribute("matchedByAGeneratedContextMember", Boolean.TRUE); //$NON-NLS-1$
        }
        if (getSpacerMember() != null) {
            trace.attribute("spacerMember", getSpacerMember().getUniqueName()); //$NON-NLS-1$
        }
        // Each descriptor writes its own trace content, in list order, nested inside this action's
        // element.
        for (CrosstabSpacerDescriptor spacer : spacerList) {
            spacer.dump(trace);
        }
        trace.endElement();
        
    }

    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#validate()
     */
    @Override
    public void validate() {
        for (CrosstabSpacerDescriptor spacer : spacerList) {
            // The descriptors are checked in list order, and each false result is passed to
            // actionValidationError with this action.
            if (!spacer.validate()) {
                EdgeMappingUtils.actionValidationError(this);
            }
        }
    }

    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#getPrecedence()
     */
    @Override
    public int getPrecedence() {
        return 100;
    }

    public List <CrosstabSpacerDescriptor> getSpacerList() {
        return spacerList;
    }

    public void setSpacerList(List <CrosstabSpacerDescriptor> anSpacerList) {
        this.spacerList = anSpacerList;
    }

    /**
     * Scans in list order and returns the first descriptor whose applies accepts the rowset, or
     * null when the list is empty or none applies. The flag is passed unchanged to applies.
     * Example: with descriptors A, B, C where B and C apply, B is returned and C's applies is
     * never called.
     */
    public CrosstabSpacerDescriptor findSpacerForRSAPIRowset(RSAPIEdgeRowset rowset, boolean setIndexOfApplicableRowset) {
        CrosstabSpacerDescriptor result = null;
        
        for (CrosstabSpacerDescriptor spacer : spacerList) {
        	if (spacer.applies(rowset, setIndexOfApplicableRowset)) {                
        		result = spacer;
        		break;
        	}
        }
        return result;
    }


    /* (not Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#copy(com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory)
     */
    @Override
    public IEdgeElementMappingAction copy(EdgeElementFactory edgeElementFactory) {
        InsertCrosstabSpacer newAction = (InsertCrosstabSpacer) super.copy(edgeElementFactory);
        // Each descriptor is duplicated through its own copy method into a new list, so the new
        // action does not hold this action's list object. Setting the list before filling it works
        // because the same reference is filled afterwards.
        List<CrosstabSpacerDescriptor> newSpacerList = new ArrayList<CrosstabSpacerDescriptor>();
        newAction.setSpacerList(newSpacerList);
        for (CrosstabSpacerDescriptor spacer : getSpacerList()) {
            newSpacerList.add(spacer.copy());
        }
        newAction.setGeneratedContextProvidesSpacerMember(generatedContextProvidesSpacerMember());
        return newAction;
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction#reset()
     */
    @Override
    public void reset() {
        // Without the generated-context flag, the applied state of the descriptors is kept across
        // resets; with it, every descriptor is marked as not applied.
        if (!generatedContextProvidesSpacerMember()) {
            return;
        }
        
        resetCrosstabSpacerDescriptors();
    }


    /**
     * Unlike reset, this clears the applied state whatever the flag says.
     */
    public void resetCrosstabSpacerDescriptors() {
        for (CrosstabSpacerDescriptor spacer : getSpacerList()) {
            spacer.setApplied(false);
        }
    }
   
    public IMember getSpacerMember() {
        return spacerMember;
    }
    
    public void setSpacerMember(IMember aMember) {
        spacerMember = aMember;
    }
    
    @Override
    public SortedMap<String, String> getCheckSumPropertiesMap() {
        SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();
        StringBuilder sb = new StringBuilder();
        
        if (generatedContextProvidesSpacerMember()) {
            // Flag entries are added only when true, so a false flag and an absent entry yield the
            // same map.
            propertiesMap.put("generatedContextProvidesSpacerMember", Boolean.TRUE.toString()); //$NON-NLS-1$ 
        }
        if (isMatchedByAGeneratedContextMember()) {
            propertiesMap.put("matchedByAGeneratedContextMember", Boolean.TRUE.toString()); //$NON-NLS-1$ 
        }
        if (getSpacerMember() != null) {
            propertiesMap.put("spacerMember", getSpacerMember().getUniqueName()); //$NON-NLS-1$ 
        }
        
        // Descriptor toString values are joined in list order into one memberDescriptors entry, so
        // reordering the list changes the checksum. An empty list gives an empty string value.
        for (CrosstabSpacerDescriptor spacerDescriptor : spacerList) {
            sb.append(spacerDescriptor.toString());
        }
        propertiesMap.put("memberDescriptors", sb.toString()); //$NON-NLS-1$ 
        
        return propertiesMap;
    }


    @Override
    public void persistAttributeProperties(XQEPersistContext ctx) {
        super.persistAttributeProperties(ctx);
    }
    
    @Override
    public void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
    }
    
    @SuppressWarnings("unused") //$NON-NLS-1$
    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) {
        String attName = att.getName();
        
    }
    
    @SuppressWarnings("unused") //$NON-NLS-1$
    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
        String pname = node.attributeValue("pname"); //$NON-NLS-1$
       
    }

    
}
