package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXTuple;
import com.norbevia.xqe.ast.olap.CogMDXCompleteTuple;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.MDXValue;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeGroupBodyMeasureTuple;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

import java.util.ArrayList;
import java.util.List;

/**
*  If a non detail groupbody has value expressions in it, transform each
*  v5DataItemRef that references a measure for the non-detail groupby into an
*  MDX group that defines a calculated measure for the measure, and collect
*  these groups, together with the non-detail groupbody tag groups, into a
*  single MDX set that is added to the value set.
*  The referenced data items are marked as groupbody measures and have their
*  usage set to FACT.
*/
    
public class TransformNonDetailGroupBodyValue extends AbstractV5ToCogMDXTransformation
{
    public TransformNonDetailGroupBodyValue ()
    {
        mName = "Transform groupbody measures - non-detail groupBody data item referencing a value.";
        mPassNumbers = new int[]
            {
                3
            };
        mTypes = new int[]
            {
                V5NodeTypeEnum.GROUPBODY,
            };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
          
        // Get the query
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
           
        V5ValueSet v5ValueSet = (V5ValueSet)node.getParent();
        RSAPIEdgeRowset rowset = v5ValueSet.getRSAPIEdgeRowset();

        // The first set child of the value set is the edge's projected set.
        IXQEQueryNode[] childrenSet =v5ValueSet.getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET);
        AbstractMDXSet projSet = (AbstractMDXSet)childrenSet[0];
        MDXHierInfo projHierInfo = projSet.getHierarchyInfo();

        MDXHierInfo groupBodyMeasureHierInfo = projHierInfo;
        AbstractMDXSet nestedSet = null;
        // The calcs are nested level calcs unless the nested set's hierarchies
        // differ from the edge's projected hierarchies.
        boolean isNestedLevelCalc = true; 
        // If this groupByBody has a nested set then use that to project against.
        if(childrenSet.length > 1)
        {
            // Only the second set child is used as the nested set; any further set children are
            // ignored here.
            nestedSet = (AbstractMDXSet)childrenSet[1];
            groupBodyMeasureHierInfo = nestedSet.getHierarchyInfo();
            // When the nested set projects other hierarchies than the edge, the hierarchy info is
            // merged and the calcs are not treated as nested level calcs.
            if (!groupBodyMeasureHierInfo.compareProjectedHierarchies(projHierInfo))
            {
                // Extract the hierarchy info of the projected set against the groupBody's set.
                groupBodyMeasureHierInfo.extractHierInfo(projHierInfo);
                isNestedLevelCalc = false;
            }
        } 

       // Pull out the v5DataItemRefs, one child at a time.
       AbstractMDXSet finalGroupBodyMeasureSet = null;       
       V5DataItemRef v5DataItemRef;
       IXQEQueryNode groupBodyMeasureOutputSet;
       AbstractMDXMember groupBodyMeasureMember;
       AbstractMDXTuple groupBodyMeasureCalcTuple;
       CogMDXGroup groupBodyMeasureOutputGroup;
       MDXCalculatedMemberReference groupBodyMeasureCalcRef;
       // numChild is captured before the loop because each pass detaches child 0 and may append it
       // back; counting on the live size would never end. Each original child is visited exactly
       // once, and kept value expressions end up in their original relative order.
       int numChild = node.getNumberChildren();
       for (int i=0; i < numChild; i++)
       {
            // Always taking index 0 works because every handled child is either removed or
            // re-added at the end, so the next unvisited child moves to the front.
            v5DataItemRef = (V5DataItemRef)node.detachChild(0);
            if(v5DataItemRef.getChild(0).getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)
                // Leave value expressions in place on the node.
                node.addChild(v5DataItemRef);
            else {
                // Retrieve the RAP that was attached to data item.
                RSAPIDataItem rsapiRefDataItem = (RSAPIDataItem)v5DataItemRef.getPropertyValue("RSAPIRefDataItem");
                // Mark the RAP as a groupbody measure to flag for later processing.
                rsapiRefDataItem.setIsGroupbodyMeasure(true);
                RSAPIUsage usage = rsapiRefDataItem.getUsage();
                // Any non-FACT usage is forced to FACT, so later stages see every groupbody
                // measure as a fact.
                if(usage != RSAPIUsage.FACT)
                    rsapiRefDataItem.setUsage(RSAPIUsage.FACT);  
                // The output set is created lazily here, or after the loop when every child is a
                // value expression.
                if(finalGroupBodyMeasureSet == null)
                {
                     finalGroupBodyMeasureSet = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
                     // Mark this set as being a output group for a nonDetailGroupBodyValue
                     // only need to do it once.
                     finalGroupBodyMeasureSet.setPropertyValue("nonDetailGroupBodyValue", true);
                }                   
                // Retrieve the result expression used for measure.
                groupBodyMeasureOutputSet = V5ToCogMDXUtilities.getChildOverSet(v5DataItemRef.getChild(0), OLAPNodeTypeEnum.MDX_SET);
                // We are expecting that the measure will result in a member.
                if(!groupBodyMeasureOutputSet.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
                {
                    List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
                    messageContext.add(v5ValueSet);
                    messageContext.add(v5DataItemRef);
                    XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedGroupBodyExpression, 
                                                        v5ValueSet.getRefDataItemProperty(), v5DataItemRef.getDataItemRefProperty(), messageContext);
                    throw new XQERuntimeException(message);
                }
                
                // The member is moved, not copied, out of the data item's expression into the calc
                // tuple, so the data item ref no longer holds it.
                groupBodyMeasureMember = (AbstractMDXMember)groupBodyMeasureOutputSet.detach();

                // The detached member is used to build the calc.    
                groupBodyMeasureCalcTuple = (CogMDXCompleteTuple)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_COMPLETE_TUPLE);
                groupBodyMeasureCalcTuple.addChild(groupBodyMeasureMember);
                // Create the group body measure and group. 
                groupBodyMeasureOutputGroup = buildGroupBodyMeasureGroup( groupBodyMeasureCalcTuple, 
                        groupBodyMeasureHierInfo, 
                        SolveOrderUtil.getMaxMDXSolveOrder(),
                        mdxQuery,
                        nodeFactory,
                        rowset,
                        rsapiRefDataItem);
                finalGroupBodyMeasureSet.addChild(groupBodyMeasureOutputGroup);
                groupBodyMeasureCalcRef = getGroupBodyMeasureCalcRef(groupBodyMeasureOutputGroup);
                // Set NestedLevelCalc based on relationship between groupBodyMeasureHierInfo
                // and the Edge's projection.
                groupBodyMeasureCalcRef.getDefinition().setIsNestedLevelCalc(isNestedLevelCalc);
            }
        }    
        if(finalGroupBodyMeasureSet == null)
        {
            finalGroupBodyMeasureSet = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
            finalGroupBodyMeasureSet.setPropertyValue("nonDetailGroupBodyValue", true);
        }
        // If there are no dataItemRefs left in the node, remove
        // it from the value set, otherwise, remove its nonDetailGroupBodyValue property. 
        if (node.getNumberChildren()==0)
        {
            v5ValueSet.detachChild(node);
        }
        else
        {
            // remove property
            node.removeProperty("nonDetailGroupBodyValue");
        }
 
        // Build the non-detail groupby's tag group item from the current member
        // of the first projected hierarchy.
        MDXTuple groupBodyMeasureTagCalcTuple = (MDXTuple)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
        // The tag calc is based on the current member of the first projected hierarchy only; the
        // others are recorded as nested hierarchy info by buildGroupBodyMeasureGroup.
        groupBodyMeasureTagCalcTuple.addChild(MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, groupBodyMeasureHierInfo.getProjectedHierarchy(0)));
        CogMDXGroup groupBodyMeasureTagGroup = buildGroupBodyMeasureGroup(
                groupBodyMeasureTagCalcTuple, 
                groupBodyMeasureHierInfo, 
                SolveOrderUtil.getMemberSolveOrder(),
                mdxQuery,
                nodeFactory,
                rowset,
                rowset.getRefDataItem());
        groupBodyMeasureCalcRef = getGroupBodyMeasureCalcRef(groupBodyMeasureTagGroup);
        // Set NestedLevelCalc based on relationship between groupBodyMeasureHierInfo
        // and the Edge's projection.
        groupBodyMeasureCalcRef.getDefinition().setIsNestedLevelCalc(isNestedLevelCalc);
  
          if(nestedSet != null)
           {
            // An ending tag is added only when the nested set is a group with no edge rowset;
            // other nested sets get just the leading tag.
            if(nestedSet.getType()== OLAPNodeTypeEnum.COGMDX_GROUP && ((CogMDXGroup)nestedSet).getRSAPIEdgeRowset()==null)
            {
                // The nested set is a group without an edge rowset: add an ending
                // tag group copied from the tag group.
                IXQEQueryNode groupBodyMeasureEndingTagGroup = nodeFactory.deepCopyNode(groupBodyMeasureTagGroup);
                ((CogMDXGroup)groupBodyMeasureEndingTagGroup).setNonDetailGroupBodyValue(false);
                ((CogMDXGroup)groupBodyMeasureEndingTagGroup).setNonDetailGroupBodyTag(true);
                // This will make it the result at the end of the measures.
                finalGroupBodyMeasureSet.addChild(groupBodyMeasureEndingTagGroup);
             }
            // Add the tag group as the first child.
            finalGroupBodyMeasureSet.addChild(groupBodyMeasureTagGroup, 0);
            // Union the new set with the nested set.
            MDXSet unionSet = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);         
            unionSet.addChild(finalGroupBodyMeasureSet);
            // The nested set is detached from the value set and moved under the union, so it is no
            // longer a direct child of the value set.
            unionSet.addChild(nestedSet.detach());
            v5ValueSet.addChild(unionSet);
         } else { 
             IXQEQueryNode groupBodyMeasureEndingTagGroup = nodeFactory.deepCopyNode(groupBodyMeasureTagGroup);
             ((CogMDXGroup)groupBodyMeasureEndingTagGroup).setNonDetailGroupBodyValue(false);
             ((CogMDXGroup)groupBodyMeasureEndingTagGroup).setNonDetailGroupBodyTag(true);
             // This will make it the result at the end of the measures, they will go in before this one.
             finalGroupBodyMeasureSet.addChild(groupBodyMeasureEndingTagGroup);

            // Add the non-detail groupby tag group item as the first child. 
            finalGroupBodyMeasureSet.addChild(groupBodyMeasureTagGroup, 0);
            v5ValueSet.addChild(finalGroupBodyMeasureSet);
         }   
         // Projected calculated members of the edge's projected set no longer copy their definition.
         IXQEQueryNode[] calcs = projSet.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, true);
         for (IXQEQueryNode projCalc : calcs)
         {
            if (projSet.isProjectedDescendant((MDXCalculatedMemberReference)projCalc))
            {
                ((MDXCalculatedMemberReference)projCalc).setCopyDefinition(false);
            }
         }
         
    }
    
     /**
     * Builds a non-detail groupbody group holding a calculated member defined by the given tuple.
     * 
     * @param definitionTuple
     * @param hierInfo
     * @param solveOrder
     * @param mdxQuery
     * @param nodeFactory
     * @param rowset
     * @param dataItem
     * @return CogMDXGroup()
     */
    private CogMDXGroup buildGroupBodyMeasureGroup(AbstractMDXTuple definitionTuple,
                                                              MDXHierInfo hierInfo,
                                                              int solveOrder,
                                                              MDXQuery mdxQuery,
                                                              IXQENodeFactory nodeFactory,
                                                              RSAPIEdgeRowset rowset,
                                                              RSAPIDataItem dataItem)
    {
        // Create the CALC value.
        MDXValue groupBodyMeasureCalcValue = (MDXValue)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_VALUE);
        groupBodyMeasureCalcValue.addChild(definitionTuple);
        // The calc is created on the first projected hierarchy, so hierInfo must have at least one
        // projected hierarchy.
        IHierarchy hierarchy = hierInfo.getProjectedHierarchy(0);
        MDXCalculatedMemberReference groupBodyMeasureCalc = (MDXBuilder.buildMDXCalculatedMemberReference(
                nodeFactory,
                mdxQuery,
                hierarchy,
                "_CM",
                groupBodyMeasureCalcValue,
                solveOrder));
        TNodeGroupBodyMeasureTuple groupBodyMeasureTuple = (TNodeGroupBodyMeasureTuple)nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_GROUPBODY_MEASURE_TUPLE);
        groupBodyMeasureTuple.addChild(groupBodyMeasureCalc);
        // Hierarchies from index 1 onward are recorded on the tuple; for example, three projected
        // hierarchies store indexes 1 and 2 as nested info.
        if (hierInfo.getNumProjectedHierarchies() > 1)
        {
            // Collect the projected hierarchies after the first one.
            MDXHierInfo nestedHierarchyInfo = new MDXHierInfo();
            for(int i=1; i<hierInfo.getNumProjectedHierarchies();i++)
            {
               nestedHierarchyInfo.appendProjectedHierarchy(hierInfo.getProjectedHierarchy(i));
            }
            groupBodyMeasureTuple.setNestedHierarchyInfo(nestedHierarchyInfo);
        }
        AbstractMDXSet groupBodyMeasureSet = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
        groupBodyMeasureSet.addChild(groupBodyMeasureTuple);
        CogMDXGroup groupBodyMeasureGroup = (CogMDXGroup)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_GROUP);
        // The detail property is stored as the string "false", not a boolean.
        groupBodyMeasureGroup.setPropertyValue("detail","false" );
        groupBodyMeasureGroup.setNonDetailGroupBodyValue(true);
        groupBodyMeasureGroup.setRSAPIDataItem(dataItem);
        groupBodyMeasureGroup.setRSAPIEdgeRowset(rowset);
        groupBodyMeasureGroup.addChild(groupBodyMeasureSet);
        return groupBodyMeasureGroup;
    }
    
    private MDXCalculatedMemberReference getGroupBodyMeasureCalcRef(CogMDXGroup group)
    {    
        IXQEQueryNode[] descendants = group.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_GROUPBODY_MEASURE_TUPLE, false); 
        // Null is returned unless exactly one measure tuple is found; callers dereference the
        // result without a check, so groups from buildGroupBodyMeasureGroup must hold exactly one.
        if (descendants.length != 1) return null;
        TNodeGroupBodyMeasureTuple groupBodyMeasureTuple = (TNodeGroupBodyMeasureTuple)descendants[0];
        return (MDXCalculatedMemberReference)groupBodyMeasureTuple.getChild(0);
    }
    
    @Override
    public boolean passesQueryCondition(IXQEQueryNode queryNode, PlanningEnvironment planningEnvironment)
    {
        if(!super.passesQueryCondition(queryNode, planningEnvironment))
             return false;
        XQETrace trace = planningEnvironment.getTrace();
        boolean status = false;    
        // Ensure we are within an edge.
        if (queryNode.getAncestorOfType(V5NodeTypeEnum.EDGE) != null)
        {
            status = true;
            traceQueryCondition(status, "The V5GroupBody node is within a V5Edge.", trace);
        } else {
            traceQueryCondition(status, "The V5GroupBody node is not within a V5Edge.", trace);
        }
        return status; 
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode sourceNode, PlanningEnvironment planningEnvironment)
    {
         XQETrace trace = planningEnvironment.getTrace();
         boolean status = false; 
         
         // Only the presence of the property is checked, so a stored false still matches.
         if(sourceNode.getBooleanPropertyValue("nonDetailGroupBodyValue")!=null)
         {
             status = true;
             traceQueryCondition(true, " The V5GroupBody is a non detail groupbody and has value expressions.", trace);
         } else {
             traceQueryCondition(false, " The V5GroupBody node is not an non detail groupbody that has value expressions.", trace);
         }
         return status; 
    }
}
