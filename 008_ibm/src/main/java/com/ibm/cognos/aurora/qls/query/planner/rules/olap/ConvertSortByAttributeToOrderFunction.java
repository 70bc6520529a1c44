/*
 * Turns a SortByAttribute selection action over an OLAP source into an MDX Order node, during a
 * top-down walk in pass 2. passesNodeCondition accepts any OLAP-backed node of that type. apply
 * looks up the enclosing SelectionSpecification, wraps the current selection in a new MDXOrder,
 * and adds a properties node as the sort key. That key reads the MEMBER_CAPTION of the current
 * member of the specification's hierarchy. The sort direction and keep-hierarchy flag are then
 * folded into the order node's ordering type.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.ESortDirection;
import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.query.provider.dim.EPropertyRole;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.model.physical.olap.OlapLevel;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseHierarchy;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseProperty;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCurrentMember;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXOrder;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXProperties;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionSpecification;
import com.ibm.cognos.aurora.qls.query.queryspec.SortByAttribute;

public class ConvertSortByAttributeToOrderFunction extends OLAPQueryRule
{

    public ConvertSortByAttributeToOrderFunction()
    {
        this.mName = "Convert a SortByAttribute selection action to an MDXOrder.";
        this.mPassNumbers = new int[] { 2 };
        this.mTypes = new int[] { QueryNodeTypeEnum.SORT_BY_ATTRIBUTE };
        this.mMode = AbstractRule.Mode.TOP_DOWN;
     }

    public boolean passesNodeCondition(IXQEQueryNode query, PlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();
        
        // Once the node is OLAP-backed, no further property of the sort action is checked, so
        // every such SortByAttribute passes.
        if (!hasOLAPDataSource(query)){
            traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
            return false;
        }
        
        traceNodeCondition(true, "SortByAttribute needs to be converted to an Order function.", trace);
        return true;
    }

    public void apply(IXQEQueryNode query, PlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        // The nearest SELECTIONSPEC ancestor supplies the hierarchy whose unique name is used for
        // the caption sort key below.
        SelectionSpecification specNode = 
            (SelectionSpecification)query.getAncestorOfType(QueryNodeTypeEnum.SELECTIONSPEC);       
        
        MDXOrder newNode = (MDXOrder)nodeFactory.createNode(QueryNodeTypeEnum.MDX_ORDER);
        // Wrapping happens before any child is added, so the selection sits inside the new order
        // node before the properties node joins it.
        wrapCurrentSelection(query, newNode, nodeFactory);       
                
        SortByAttribute sortNode = (SortByAttribute)query;    
        
        //Add attribute properties node with a currentMember child to the order newNode
        MDXProperties propertiesNode = constructProperties("MEMBER_CAPTION", specNode.getHierarchy().getUniqueName(), nodeFactory);
        // The properties node gives the order its sort key, which is the caption of each member of
        // the specification's hierarchy.
        newNode.addChild(propertiesNode);
        
        // Any direction other than Ascending is treated as descending.
        boolean isAsc = (ESortDirection.Ascending == sortNode.getSortDirection());
        boolean isKeepHierarchy = sortNode.isKeepHierarchy();
        // MDXOrder.determineSortType combines the direction and keep-hierarchy flags into a single
        // ordering-type code, which the next line stores on the order node.
        int sortingType = MDXOrder.determineSortType(isAsc, isKeepHierarchy);
        newNode.setOrderingProperty(sortingType);
    }
    
    
    //Not needed at this point    
    private MDXProperties constructProperties(IAttribute attribute, XQENodeFactory nodeFactory)
    {
        IDataItem dataItem = attribute.getNode().getDataItem();
        OlapLevel memberProperty = (OlapLevel)dataItem.getPhysicalMetadata();
        MDXProperties newNode = constructProperties(memberProperty.getName(), memberProperty.getHierarchy().getUniqueName(), nodeFactory);
        return newNode;
    }

    /**
     * Builds MDXProperties(BaseProperty, CurrentMember(BaseHierarchy)). For example, with
     * propertyName "MEMBER_CAPTION" and hierarchy unique name H, the result is the MEMBER_CAPTION
     * property of H's current member.
     */
    private MDXProperties constructProperties(String propertyName, String hierarchyUniqueName, XQENodeFactory nodeFactory)
    {
        //constructs an MDXProperties node with a member caption propertyName and a Current member for a Content Expression.
        MDXProperties newNode = (MDXProperties)nodeFactory.createNode(QueryNodeTypeEnum.MDX_PROPERTIES);
        BaseProperty propertyNode = (BaseProperty)nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_PROPERTY);
        // The property is registered under the MEMBER_CAPTION role, whatever name is passed in.
        propertyNode.setMemberPropertyName(EPropertyRole.MEMBER_CAPTION, propertyName);
        newNode.addChild(propertyNode);

        MDXCurrentMember hierarchyNode = (MDXCurrentMember)nodeFactory.createNode(QueryNodeTypeEnum.MDX_CURRENTMEMBER);
        newNode.addChild(hierarchyNode);
        BaseHierarchy baseHierarchyNode = (BaseHierarchy)nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_HIERARCHY);
        baseHierarchyNode.setHierarchyUniqueName(hierarchyUniqueName);
        // The hierarchy node is flagged as membersProjected, just as the level node is in the
        // PeriodsToDate rule.
        baseHierarchyNode.setPropertyValue("membersProjected", Boolean.TRUE);
        hierarchyNode.addChild(baseHierarchyNode);
        
        return newNode;
    }

}
