/*
 * Rewrites the YTD, QTD and MTD set functions over an OLAP source into an MDX PeriodsToDate node,
 * during a top-down walk in pass 2. apply takes the function's first parameter, which must be an
 * attribute selection, and asks a DateHierarchyHelper built from that attribute's node for the
 * year, quarter or month level identifier. That level must have OLAP level physical metadata. Its
 * unique name becomes a BaseLevel, and the first context member's unique name becomes a
 * BaseMember. The selection is replaced only after all of these lookups succeed, and then the
 * level and member nodes are added as children.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalMetadata;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IAttributeSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IExpression;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.DateHierarchyHelper;
import com.ibm.cognos.aurora.qls.model.physical.olap.OlapLevel;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseLevel;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseMember;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXPeriodsToDate;
import com.ibm.cognos.aurora.qls.query.queryspec.SetFunction;

public class ConvertSetFunctionToPeriodsToDateMDXFunction extends OLAPQueryRule
{

    public ConvertSetFunctionToPeriodsToDateMDXFunction()
    {
        this.mName = "Convert time periods related functions to the MDX PeriodsToDate function";
        this.mPassNumbers = new int[] { 2 };
        this.mTypes = new int[] { QueryNodeTypeEnum.SET_FUNCTION };
        this.mMode = AbstractRule.Mode.TOP_DOWN;
     }

    public boolean passesNodeCondition(IXQEQueryNode query, PlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();
        
        if (!hasOLAPDataSource(query)){
            traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
            return false;
        }
        // The cast relies on the rule being applied only to SET_FUNCTION nodes, as listed in
        // mTypes.
        SetFunction setFunctionNode = (SetFunction)query;
        ESetFunction function = setFunctionNode.getFunctionType();
        // Only these three to-date functions are accepted. Every other set function type is traced
        // as not a relative time and left for other rules.
        if (function == ESetFunction.QTD || 
            function == ESetFunction.YTD || 
            function == ESetFunction.MTD )
        {
            traceNodeCondition(true, "The relative time functions need to be converted to the MDX PeriodsToDate", trace);
            return true;
        }else
        {
            traceNodeCondition(false, "The node is not a relative time.", trace);
            return false;            
        }
    }

    public void apply(IXQEQueryNode query, PlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        SetFunction setFunctionNode = (SetFunction) query;
        MDXPeriodsToDate newNode = (MDXPeriodsToDate) nodeFactory.createNode(QueryNodeTypeEnum.MDX_PERIODSTODATE);
        
        // Only the first parameter is inspected; any further parameters are ignored by this rule.
        IExpression param = (setFunctionNode.getParameters())[0];
        if (! (param instanceof IAttributeSelection))
        {
            //the parameter of the setFunctionNode has to be an attribute selection
            throw new UnsupportedOperationException();
        }
        IAttributeSelection attributeSelection = (IAttributeSelection) param;
        IAttribute attribute = attributeSelection.getIAttribute();
        // The helper is resolved from the model node behind the temporal attribute. That node's
        // date hierarchy supplies the level for each period kind.
        DateHierarchyHelper dateHelper = DateHierarchyHelper.forTemporalAttribute(attribute.getNode());
        INode levelAttribute = null;
        
        // The period kind picks the level the running total restarts at: YTD maps to the year
        // identifier, QTD to the quarter identifier and MTD to the month identifier. The default
        // branch cannot be reached for nodes that passed passesNodeCondition.
        switch (setFunctionNode.getFunctionType())
        {
            case YTD:
                levelAttribute = dateHelper.getYearIdentifier();
                break;
            case QTD:
                levelAttribute = dateHelper.getQuarterIdentifier();
                break;
            case MTD:
                levelAttribute = dateHelper.getMonthIdentifier();
                break;
            default:
                throw new UnsupportedOperationException();
        }

        // A null identifier means the date hierarchy has no level of the requested kind, for
        // example a QTD over a hierarchy with no quarter. That case is rejected before the tree is
        // touched.
        if (levelAttribute == null)
        {
            throw new IllegalStateException();
        }

        IDataItem dataItem = levelAttribute.getDataItem();
        IPhysicalMetadata metadata = dataItem.getPhysicalMetadata();
        String lun = null;
        // Only OLAP_LEVEL metadata can yield a level unique name. Any other physical type throws
        // before the tree is changed.
        switch (metadata.getType())
        {
            case OLAP_LEVEL:
            {
                OlapLevel level = (OlapLevel)metadata;
                lun = level.getUniqueName();
                
                // Only the first context member is read. It becomes the member the period-to-date
                // range runs up to.
                IMember member = setFunctionNode.getContext()[0];
                String mun = member.getUniqueName();
                BaseMember memberNode = (BaseMember) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER);
                memberNode.setMemberUniqueName(mun);
                BaseLevel levelNode = (BaseLevel) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_LEVEL);
                levelNode.setLevelUniqueName(lun);
                // Marks the level node as having its members projected. The property is stored on
                // the node for later stages to read.
                levelNode.setPropertyValue("membersProjected", Boolean.TRUE);
                
                //Replace query with newNode
                replaceCurrentSelection(query, newNode, nodeFactory);
                //add levelNode and memberNode to the children of the newNode
                newNode.addChild(levelNode);
                // The level is added before the member, so YTD with year level L and context
                // member M gives PeriodsToDate(L, M). Every exception above is thrown before the
                // query node is replaced.
                newNode.addChild(memberNode);
            }
            break;            
        default:    
            throw new UnsupportedOperationException();
        }
    }
}
