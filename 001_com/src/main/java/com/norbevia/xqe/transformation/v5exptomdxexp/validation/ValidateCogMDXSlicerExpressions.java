package com.norbevia.xqe.transformation.v5exptomdxexp.validation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * The purpose of this transformation is to validate the CogMDXSlicer node.
 *
 */
public final class ValidateCogMDXSlicerExpressions extends Transformation
{
    /**
     * Create a transformation
     */
    public ValidateCogMDXSlicerExpressions()
    {
        mName        = "Validate CogMDXSlicer Expressions.";
        mPassNumbers = new int[] { 2 };
        mTypes       = new int[] { OLAPNodeTypeEnum.COGMDX_SLICER };
    }

    /**
     * Apply this transformation.
     *
     * @param startNode  Node to apply transformation on.
     * @param environment Planning environment.
     * @throws XQEOlapUnsupportedQueryException
     */
    public void apply( IXQEQueryNode startNode, PlanningEnvironment environment ) throws XQEOlapUnsupportedQueryException
    {
        // If we are mixing members and values then throw an exception.
        if (!startNode.validateChildCategories())
        {
         throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedValueExpressionInSlicer);
        }

        // Check that we have 1 hierarchy
        MDXHierInfo   myHierInfo = ((AbstractMDXNode)startNode.getChild(0)).getHierarchyInfo();
        if ( myHierInfo.getNumProjectedHierarchies() != 1 )
        {
            throw new XQEOlapUnsupportedQueryException(
                    XQEMessageKeys.PLN_UnsupportedQueryAmbiguousSlicerHierarchy );
        }
        // Check that we do not have a calculated member
        if ((startNode.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)           &&
             ((AbstractMDXSet)startNode.getChild(0)).projectsCalculatedMember()) ||
            (startNode.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)        &&
             ((AbstractMDXMember)startNode.getChild(0)).isCalculatedMember()))
        {
            throw new XQEOlapUnsupportedQueryException(
                    XQEMessageKeys.PLN_UnsupportedQuerySlicerOnCalculation );
        }
        // Check that we do not have a slicer on measures
        IHierarchy sHier = myHierInfo.getProjectedHierarchy(0);
        if ( sHier.getDimension().isMeasuresDimension() )
        {
            throw new XQEOlapUnsupportedQueryException(
                    XQEMessageKeys.PLN_UnsupportedQuerySlicerOnMeasures );
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode currentNode, PlanningEnvironment environment) {
    	XQETrace       trace = environment.getTrace();
        // Wait until a single child has become a query item
        if ( currentNode.getNumberChildren() == 1
             && ! currentNode.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE) )
        {
            traceNodeCondition(
                    false,
                    "The single child of the target CogMDXSlicer is not ready yet.",
                    trace );
            return false;
        }
        // If we are mixing members and values then throw an exception.
        if (!currentNode.validateChildCategories())
        {
            traceNodeCondition(
                    false,
                    "The target CogMDXSlicer node has invalid child nodes.",
                    trace );
            // Returning true sends the node to apply, which throws. True therefore marks an
            // invalid slicer, and the valid case at the end returns false.
            return true;          
        }
        // Check that we have 1 hierarchy
        MDXHierInfo   myHierInfo = ((AbstractMDXNode)currentNode.getChild(0)).getHierarchyInfo();
        if ( myHierInfo.getNumProjectedHierarchies() != 1 )
        {
            traceNodeCondition(
                    true,
                    "The first child of the CogMDXSlicer node does not project a single hierarchy.",
                    trace );
            return true;
        }
        // Check that we do not have a calculated member
        if ((currentNode.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)           &&
             ((AbstractMDXSet)currentNode.getChild(0)).projectsCalculatedMember()) ||
            (currentNode.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)        &&
             ((AbstractMDXMember)currentNode.getChild(0)).isCalculatedMember()))
        {
            traceNodeCondition(
                    true,
                    "Slicers on user defined calculations is not supported.",
                    trace );
            return true;
        }
        // Check that we do not have a slicer on measures
        IHierarchy sHier = myHierInfo.getProjectedHierarchy(0);
        if ( sHier.getDimension().isMeasuresDimension() )
        {
            traceNodeCondition(
                    true,
                    "Slicers in the Measures dimension are not supported.",
                    trace );
            return true;
        }
        traceNodeCondition(
                false,
                "The CogMDXSlicer expression is valid and supported.",
                trace );
        return false;
    }
}
