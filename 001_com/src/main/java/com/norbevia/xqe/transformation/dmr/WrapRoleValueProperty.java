/*
 * Swaps the property metadata of a roleValue function node in a DMR query for the wrapper the cube
 * wrapper supplies, in planning pass 0. passesNodeCondition reads the node's property metadata and
 * applies the same tests as the metadata-object wrapping check, without the wrapped flag and
 * without the measures-dimension hierarchy test, tracing each outcome with its reason. apply asks
 * the cube for a wrapper, throws an internal error if it gets none, and stores the wrapper back on
 * the node.
 */
package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.wrapper.AbstractDimensionWrapper;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.HierarchyWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.metadata.wrapper.QueryItemOfLevelWrapper;
import com.norbevia.xqe.metadata.wrapper.QueryItemOfQuerySubjectToMeasureWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelAttributeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Wrap a property used by a roleValue.
 */
public class WrapRoleValueProperty extends Transformation
{

    public WrapRoleValueProperty()
    {
        super();
        
        mName = "Replaces a property metadata object in a V5RoleValue with a wrapped metadata object.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int []{ V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN };
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        V5Query v5QueryNode = DMRUtilities.findQuery(node);

        if (v5QueryNode == null || (!v5QueryNode.isDMR() && !v5QueryNode.isDMRtoRQP()))
        {
            traceNodeCondition(false, "Query is not DMR.", trace);
            return false;
        }

        V5RoleValueFunction v5Bound = (V5RoleValueFunction) node;
        // The property metadata is a query item, read here through its IMetadata type.
        IMetadata metadata = (IMetadata) v5Bound.getPropertyMetadata();
        if (metadata == null)
        {
            traceNodeCondition(false, "No property metadata object set on the node.", trace);
            return false;
        }

        if (v5QueryNode.isDMRtoRQP())
        {
            // TODO verify if this check is required
            traceNodeCondition(false, "Not DMR metadata object in a not DMR query", trace);
            return false;
        }

        // Already-wrapped property metadata is recognized only by its class, since this
        // transformation keeps no wrapped flag on the node.
        if (metadata instanceof LevelWrapper
            || metadata instanceof AbstractDimensionWrapper
            || metadata instanceof HierarchyWrapper
            || metadata instanceof MeasureWrapper
            || metadata instanceof QueryItemOfLevelWrapper
            || metadata instanceof QueryItemOfQuerySubjectToMeasureWrapper
            || metadata instanceof V5DataItemToMeasureWrapper 
            || metadata instanceof V5DataItemToLevelWrapper
            || metadata instanceof V5DataItemToLevelAttributeWrapper)
        {
            traceNodeCondition(false, "Metadata object has already been wrapped in some way...", trace);
            return false;
        }
        else
        {
            // Only query items get a further test: one whose level is null fails.
            if (metadata.getObjectType() == MetadataType.QUERY_ITEM)
            {
                IQueryItem theQueryItem = (IQueryItem) metadata;
                if (theQueryItem.getLevel() == null)
                {
                    traceNodeCondition(false, "Metadata is a queryItem of a level.", trace);
                    return false;
                }
            }
        }

        traceNodeCondition(true, "Metadata object has not been wrapped.", trace);

        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // obtain the cube wrapper
        CubeWrapper cube = DMRUtilities.findCubeWrapper(node, environment, true);

        V5RoleValueFunction roleValue = (V5RoleValueFunction) node;
        IQueryItem propertyMetadata = roleValue.getPropertyMetadata();
        IMetadata metadataWrapper = null;

        // Unlike wrapDMRObject, no getWrapped test is made; the cube is always asked for a
        // wrapper.
        metadataWrapper = cube.getWrapper(propertyMetadata);

        if (metadataWrapper == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                          "Failed to create property metadata wrapper.");
        }

        // The cast assumes the wrapper returned for a query item is itself a query item.
        roleValue.setPropertyMetadata((IQueryItem)metadataWrapper);
    }

}
