package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.EDataSourceType;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.planner.BoundPhysicalModel;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * Base class for the SQL rules that only apply to nodes bound to a relational physical model.
 */
public abstract class SQLQueryRule extends AbstractRule
{
    /**
     * Returns the physical model over which the supplied query node
     * (or one of its children or properties) is to be executed.
     */
    public static IPhysicalModel getPhysicalModel(IXQEQueryNode node)
    {        
        BoundPhysicalModel boundModelNode;
        // view spec or SQL select nodes carry the bound physical model as a child
        if (node.isOfTypes(new int[] {QueryNodeTypeEnum.VIEWSPEC, QueryNodeTypeEnum.SQLSELECT}))
        	boundModelNode = (BoundPhysicalModel)node.getFirstChildByType(QueryNodeTypeEnum.BOUND_PHYSICAL_MODEL);
        else {
        	IXQEQueryNode[] commonAncestors = node.getAncestorsOfTypes(new int[]{QueryNodeTypeEnum.VIEWSPEC, QueryNodeTypeEnum.SQLSELECT});
	        if (commonAncestors.length == 0) {
	            throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam, "Cannot find ancestors of type type QueryNodeTypeEnum.VIEWSPEC or QueryNodeTypeEnum.SQLSELECT.");
		    }
		    boundModelNode = (BoundPhysicalModel)commonAncestors[0].getFirstChildByType(QueryNodeTypeEnum.BOUND_PHYSICAL_MODEL);
        }   
        // Both lookup paths end here, so a view spec or select without a bound model child always
        // raises an error.
        if (null == boundModelNode)
        {
            throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam, "Cannot find node of type QueryNodeTypeEnum.BOUND_PHYSICAL_MODEL.");
        }
        
        return boundModelNode.getPhysicalModel();
    }

    /**
     * Returns true if the physical model that the node (or one of its children)
     * operates against is a relational physical model.
     */
    public static boolean hasRelationalDataSource(IXQEQueryNode node)
    {
    	// This lookup can throw, so every rule that calls it in passesNodeCondition fails on nodes
    	// with no view spec or select.
    	return (EDataSourceType.RELATIONAL == getPhysicalModel(node).getDataSource().getType());
    }
}
