package com.norbevia.xqe.transformation.olap.slicer_detailfilter.validation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
  * This transform checks the following:
  *
  * If a given detail filter node contains a descendant MDX comparison expression
  * that compares properties of different hierarchies, then throw an unsupported query exception, since this is not 
  * supported.
  */
public class ValidateDFsComparingProperties extends Transformation {

    public ValidateDFsComparingProperties() {
        // Pass 9 is the same pass used by the other detail filter validations.
        mName = "Validate DFs With Relative Member Functions.";
        mPassNumbers = new int[] {9};
        // Only the two member detail filter node types are checked for property comparisons.
        mTypes = new int[] {OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY,
                            OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY
        };
    }

    /**
     * This transform does nothing when applied.
     * 
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        
        
        XQETrace trace = environment.getTrace();
        
        if (!node.validateChildCategories()) {
            traceNodeCondition(false, "The target CogMDXDetailFilter node has invalid child nodes.", trace);
            return false;
        }
        
        // Check the filter expression nodes
        IXQEQueryNode[] mdxComparisonOperatorNodes = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR, false);
        for (IXQEQueryNode comparisonOperator : mdxComparisonOperatorNodes) {
            // If both the the left and right hand sides of the comparison expression are properties, make sure 
            // that they are properties of the same hierarchy
            if (comparisonOperator.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_PROPERTIES &&
                comparisonOperator.getChild(1).getType() == OLAPNodeTypeEnum.COGMDX_PROPERTIES) {
                IHierarchy lh = ((CogMDXProperties) comparisonOperator.getChild(0)).getHierarchy();
                IHierarchy rh = ((CogMDXProperties) comparisonOperator.getChild(1)).getHierarchy();
                // lh must not be null here; equals is called on it directly.
                if (!lh.equals(rh)) {
                    traceNodeCondition(true, 
                                       "The target CogMDXDetailFilter compares properties of different hierarchies.", 
                                       trace);
                    
                    XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedDFComparingPropertiesOfDifferentHierarchies, 
                                                          lh.getName(), rh.getName(), node);
                    // The query is rejected at the first mismatch, so only that pair of
                    // hierarchies shows in the message.
                    throw new XQEOlapUnsupportedQueryException(message);
                }
            }            
        }
        traceNodeCondition(false, "The target CogMDXDetailFilter node does not compare properties of different hierarchies.", 
                                  trace);
        // Returns false whenever the check passes, so apply never runs.
        return false;
    }
}
