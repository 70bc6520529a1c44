/*
 * Merges the several set operands of a WITHIN SET aggregate clause into one crossjoin child.
 * passesNodeCondition requires the within-set subtype and at least two children. Each child must
 * be an MDX set that projects exactly one hierarchy, and no two children may share a hierarchy. A
 * clause with no operands, or an operand that projects no hierarchy, raises an internal error. An
 * operand that projects several hierarchies raises an unsupported-query exception. apply detaches
 * the operands and adds one crossjoin built from them in their original order.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This transformation will take multiple operands within a WITHIN SET
 * clause and combine them into a single crossjoin.
 * </p>
 */
public final class ConvertMultipleWithinSetOperandsToSingleSet extends Transformation
{
	/**
	 * Runs in pass 3 on aggregate within clause nodes.
	 */
	public ConvertMultipleWithinSetOperandsToSingleSet()
	{
		mName = "Convert multiple 'within set' operands to a single set.";
		mPassNumbers = new int[]{3};
		mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE};
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		IXQENodeFactory nodes = env.getNodeFactory();
		
		// Children are captured before detaching so the same operand nodes become the crossjoin's
		// inputs, keeping their order.
		IXQEQueryNode[] children = node.getChildren();
		node.detachChildren();

		// For example, operands from a product hierarchy and a time hierarchy become a single
		// crossjoin child with both hierarchies.
		MDXCrossjoin ub = MDXBuilder.buildMDXCrossjoinExpr(nodes, children);
		node.addChild(ub);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
    	XQETrace trace = env.getTrace();

    	V5AggregateWithinClause aggWithin = (V5AggregateWithinClause)node;
        if (aggWithin.getWithinClauseType() != V5AggregateWithinClause.SUBTYPE_WITHIN_SET)
        {
        	traceNodeCondition(false, "The V5AggregateWithinClause is not within set.", trace);        	
        	return false;
        }
    	
        // An empty within-set clause is an internal error, while a single operand simply needs no
        // merging.
        if (node.getNumberChildren() == 0) 
    	{
    		// The message is prefixed with "data item = "; a missing refDataItem value is appended
    		// as the text "null" by string concatenation.
    		String param = "data item = ";
    		V5ValueSet vSet = (V5ValueSet)node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
    		if (vSet != null) {
    			param += vSet.getPropertyValue("refDataItem");
    		}
    		node.throwInternalError(param);
        } else if (node.getNumberChildren() == 1)
        {
        	traceNodeCondition(false, "The V5AggregateWithinClause does not have more than 1 child node.", trace);
        	return false;
        }
        
        // Ensure that each operand projects exactly one hierarchy and that the hierarchies are distinct.
        IXQEQueryNode[] children = node.getChildren();
        List<IHierarchy> usedHiers = new ArrayList<IHierarchy>();
        for(int i = 0; i < children.length; i++)
        {
        	IXQEQueryNode child = children[i];
        	if(!child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        	{
            	traceNodeCondition(false, "One of the child nodes cannot be coerced to an AbstractMDXSet node.", trace);        
        		return false;
        	}
        	
        	AbstractMDXNode operand = (AbstractMDXNode)child;
        	MDXHierInfo hierInfo = operand.getHierarchyInfo();
        	// An operand projecting no hierarchy is an internal error, and one projecting several
        	// is reported as an unsupported query.
        	if (hierInfo.getNumProjectedHierarchies() == 0) {
        		String param = getDataItemName(node);
        		node.throwInternalError(param);
        	}
        	if(hierInfo.getNumProjectedHierarchies() != 1)
        	{        		
        		String param = getDataItemName(node);
        		throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedMultiHierSetWithinClause,
                           param);
        	}
        	// A repeated hierarchy rejects the whole clause instead of raising an error.
        	if(usedHiers.contains(hierInfo.getProjectedHierarchy(0)))
        	{
            	traceNodeCondition(false, "The WITHIN SET clause has multiple set operands from the same hierarchy.", trace);
        		return false;
        	}
        	usedHiers.add(hierInfo.getProjectedHierarchy(0));
        }
        traceNodeCondition(true, "The within set summary function can be replaced.", trace);
        return true;
	}
    
    /**
     * Returns the refDataItem property of the nearest value set ancestor, or null when there is
     * none.
     */
    private String getDataItemName(IXQEQueryNode node)
    {
		V5ValueSet vSet = (V5ValueSet)node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
		String param = null;
		if (vSet != null) {
			param = (String)vSet.getPropertyValue("refDataItem");
		}
		return param;
    }
}
