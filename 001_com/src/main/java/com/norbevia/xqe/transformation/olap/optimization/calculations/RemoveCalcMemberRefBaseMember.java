/*
 * Expands a calculated-member reference in place when its definition, at solve order 0, is just
 * the value of a tuple of members or other calculated-member references. passesNodeCondition
 * checks the definition's shape, hierarchy and measures dimension, a configuration flag for Yukon
 * slicers, projection on an edge, and then two auto-exists contexts: a tuple under an MDXValue or
 * dimension line, or a one-child MDXSet below zero or more crossjoins under a dimension line.
 * apply takes the branch that matches the same context test. It deep-copies the definition's
 * members, so the definition's subtree stays where it is.
 */
package com.norbevia.xqe.transformation.olap.optimization.calculations;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * Remove cm reference where the cm references a simple base member i.e.
 * not involving any set operation.
 */
final public class RemoveCalcMemberRefBaseMember extends Transformation
{
    /**
     * Allow auto exists with calculated member.
     */
    public static final String ALLOW_AUTO_EXISTS_IN_SLICER = "queryPlanning.AllowAutoexistsWithSlicer[@enabled]";
    
    /**
     * The class constructor.
     * 
     * @param sharedPassNumbers The set of shared passes the transformation participates in.
     */
    public RemoveCalcMemberRefBaseMember(final QTESharedPassNumbers sharedPassNumbers)
    {
        super(sharedPassNumbers);
        mName = "Calc. Member referencing based member expanded in place.";
        // Only calculated-member reference nodes are offered, which the casts in both methods rely
        // on.
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment)
    {
        final IXQENodeFactory nodeFactory = environment.getNodeFactory();

        // The definition's first child is the MDXValue checked in passesNodeCondition, and its
        // first child is the member tuple.
        final IXQEQueryNode value = ((MDXCalculatedMemberReference) node).getDefinition().getChildren()[0];
        final IXQEQueryNode parent = node.getParent();

        // This test must match the first context branch in passesNodeCondition; otherwise apply
        // could take a branch the condition never validated.
        if ( parent.getType() == OLAPNodeTypeEnum.MDX_TUPLE 
            && ( parent.getParent().getType() == OLAPNodeTypeEnum.MDX_VALUE 
                || parent.getParent().getType() == OLAPNodeTypeEnum.MDX_DIMENSIONLINE ) )
        {
            // Each member of the definition's tuple is added to the reference's parent tuple.
            // Example: a parent tuple (CMref, M1), with the CM defined as the value of (A, B),
            // gains copies of A and B and loses CMref.
            for (IXQEQueryNode member : value.getChild(0).getChildren())
            {                        
                // The members are copied rather than moved, so the definition keeps its own
                // subtree.
                final IXQEQueryNode newMember = nodeFactory.deepCopyNode(member);                        
                parent.addChild(newMember);
            }

            // The reference is detached only after its replacement members are added.
            node.detach();
        }
        else
        {
            // value.getChild(0).getChild(0) is the first member of the tuple of the mdxvalue            
            final IXQEQueryNode newMember = nodeFactory.deepCopyNode(value.getChild(0).getChild(0));

            // This branch is reached only for the one-child MDXSet case, where the condition
            // required a one-member tuple, so the first member is the whole tuple.
            parent.exchangeChildNode(node, newMember, false);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment)    
    {        
        final XQETrace trace = environment.getTrace();

        // status becomes true only after every check below passes; every early return leaves the
        // reference in place.
        boolean status = false;
        final IXQEQueryNode [] memberDefinitionChildren = ((MDXCalculatedMemberReference)node).getDefinition().getChildren();

        // get the solveorder.
        final int solveOrder = ((MDXCalculatedMemberReference)node).getDefinition().getSolveOrder();

        // Any other solve order or child count skips every check and ends at the generic trace
        // below.
        if(solveOrder == 0 && memberDefinitionChildren.length == 1)
        {      
            final IXQEQueryNode value = memberDefinitionChildren[0];                        
            // check that we are about to get the value of a single member.
            if (value.getType() != OLAPNodeTypeEnum.MDX_VALUE)
            {
                traceNodeCondition(false, "The CM is not about getting the value of a single member.", trace);
                return false;                
            }

            final IXQEQueryNode tuple = value.getChild(0);
            // An empty tuple is rejected because apply copies its members and the set branch reads
            // child 0.
            if(tuple.getType() != OLAPNodeTypeEnum.MDX_TUPLE
                    || tuple.getNumberChildren() == 0 )
            {
                traceNodeCondition(false, "The CM is not about getting the value of a single member tuple.", trace);
                return false;
            }

            // Nested calculated-member references count as members here as well as ordinary
            // members.
            for (IXQEQueryNode member : tuple.getChildren())
            {                        
                if (!member.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) 
                        && member.getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
                {
                    traceNodeCondition(false, "the CM is not refererecing a single member.", trace);
                    return false;
                }
            }

            // make sure the cm and member is from the same hierarchy.
            final IHierarchy cmHierarchy = ((MDXCalculatedMemberReference)node).getHierarchy();
            // The hierarchy test runs only for a one-member tuple; multi-member tuples skip it.
            if(tuple.getNumberChildren() == 1)
            {
                final IHierarchy memberHierarcy = ((AbstractMDXMember)tuple.getChild(0)).getHierarchy();
                if(cmHierarchy != memberHierarcy)
                {
                    traceNodeCondition(false, "The CM and the member are not from the same hierarchy.", trace);
                    return false;
                }
            }

            // check if the CM is over the measure dimension.
            if(cmHierarchy.getDimension().isMeasuresDimension())
            {
                // Calculated members on the measures dimension are always kept.
                traceNodeCondition(false, "The CM is over the measure dimension, we cannot remove it.", trace);
                return false;
            }

            final MDXQuery mdxQuery = (MDXQuery) (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY));
            if (mdxQuery == null)
            {
                // Without an enclosing MDX query, the provider and projection checks below cannot
                // run.
                traceNodeCondition(false, "The query is not an MDX query.", trace);
                return false;
            }

            // Auto exists is not available for Yukon in this case unless it is enabled in the configuration.
            final boolean allowAutoExistsInSlicer = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE).getBooleanProperty(ALLOW_AUTO_EXISTS_IN_SLICER, false);
            // The rejection needs all four conditions: a Yukon provider, the flag off (its default
            // is false), a reference under a dimension line, and the CM's hierarchy among the
            // query's multiply referenced hierarchies.
            if (mdxQuery.isYukonProvider() 
                && !allowAutoExistsInSlicer  
                && node.getAncestorOfType(OLAPNodeTypeEnum.MDX_DIMENSIONLINE) != null
                && mdxQuery.getReferencedMultipleHierarchies().contains(cmHierarchy))
            {
                traceNodeCondition(false, "YK test case. The CM is referenced by the dimension line and there is multiple projected hierarchies from the same dimension.", trace);
                return false;
            }
            
            // A reference projected on an edge is kept, because processing the result needs the
            // CM.
            if (mdxQuery.isProjectedDescendant((MDXCalculatedMemberReference) node))
            {
                traceNodeCondition(false, "The CM is projected on the edge, we need the CM for local processing of the result.", trace);
                return false;
            }            

            // check auto-exist contexts                
            IXQEQueryNode parent = node.getParent();


            // First auto-exists context: the reference sits in a tuple directly under an MDXValue
            // or a dimension line.
            if ( parent.getType() == OLAPNodeTypeEnum.MDX_TUPLE 
                && ( parent.getParent().getType() == OLAPNodeTypeEnum.MDX_VALUE 
                    || parent.getParent().getType() == OLAPNodeTypeEnum.MDX_DIMENSIONLINE ) )
            {

                final MDXHierInfo tupleHierInfo = ((MDXTuple)tuple).getHierarchyInfo();   
                // The CM's own hierarchy is removed from the parent tuple's info first, so the
                // reference is not counted as overlapping itself.
                final MDXHierInfo parentNodeTupleHierInfo = ((MDXTuple)node.getParent()).getHierarchyInfo();

                // remove the CM from the list
                parentNodeTupleHierInfo.removeProjectedHierarchy(cmHierarchy);

                if(parentNodeTupleHierInfo.projectedHierarchiesOverlap(tupleHierInfo))
                {	
                    // Overlapping projected hierarchies reject the reference with no trace
                    // message.
                    return false;
                }	                    
            }
            else if( parent.getType() == OLAPNodeTypeEnum.MDX_SET 
                && parent.getNumberChildren() == 1
                && tuple.getNumberChildren() == 1)
            {
                // Second context: the one-child set is climbed past to reach the node that holds
                // it.
                parent = parent.getParent();
                // we have to take care of the already handled case
                while (parent.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
                {
                    // Any chain of crossjoins is skipped, so a set nested inside crossjoins can
                    // still reach its dimension line.
                    parent = parent.getParent();
                }

                // the other node is a dimension line.
                if (parent.getType() == OLAPNodeTypeEnum.MDX_DIMENSIONLINE)
                {
                    final MDXHierInfo tupleHierInfo = ((MDXTuple) tuple).getHierarchyInfo();
                    final MDXHierInfo parentNodeTupleHierInfo = ((MDXDimensionLine) parent).getHierarchyInfo();

                    parentNodeTupleHierInfo.removeProjectedHierarchy(cmHierarchy);

                    // As in the tuple case, overlap with the dimension line's remaining projected
                    // hierarchies rejects the reference.
                    if (parentNodeTupleHierInfo.projectedHierarchiesOverlap(tupleHierInfo))
                    {
                        return false;
                    }

                } 
                else
                {
                    // A set whose ancestor above the crossjoins is not a dimension line is
                    // rejected.
                    return false;
                }
            }
            else
            {
                // Every other parent shape is rejected, so apply only ever sees the two contexts
                // above.
                return false;
            }

            status = true;            
            traceNodeCondition(status, "Reference calc. member defined by a simple base member.", trace);
        }     

        if(status == false)
        {
            // This trace is reached only when the solve-order or child-count test failed, since
            // every other failure has already returned.
            traceNodeCondition(status, "Calc. member reference an expression.", trace);
        }

        return status;              
    }
}
