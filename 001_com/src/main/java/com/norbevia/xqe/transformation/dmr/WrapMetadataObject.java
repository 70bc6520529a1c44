/*
 * Rebinds the metadata object on parameter, bound parameter, member-unique-name and
 * model-identifier nodes of a DMR query to a wrapper supplied by the query's cube wrapper.
 * passesNodeCondition delegates to the static checkNodeCondition, which returns its reason text
 * through a one-element array and rejects nodes whose metadata is missing, flagged as wrapped or
 * already of a wrapper class. apply calls wrapMetadataObject, which swaps in the wrapper through
 * wrapDMRObject, may then call refineMeasure to derive a measure's aggregate and data type, and
 * marks the query set non-reusable for context wrappers. The "isMetadataWrapped" property that
 * wrapDMRObject sets is what makes a second check on the same node fail.
 */
package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.LongType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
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
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the metadata object of a bound node in a DMR query
 * with a wrapped metadata object.
 */
public class WrapMetadataObject 
    extends Transformation
{

    public WrapMetadataObject()
    {
        super();
        
        mName       = "Replaces a metadata object in a V5Parameter, V5BoundMemberUniqueName or V5BoundMultipartIdentifier with a wrapped metadata object.";
        mPassNumbers = new int []{0};
        mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_PARAMETER, V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER};
        
     }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The one-element array is an out-parameter: the static check cannot return two values, so
        // it writes its reason here, and every return path in checkNodeCondition overwrites it
        // before the trace call reads it.
        String[] reason = new String[] { "" };
        boolean checked = checkNodeCondition(node, reason);
        XQETrace trace = environment.getTrace();
        traceNodeCondition(checked, reason[0], trace);
        return checked;
    }
    
    /**
     * This check condition is a static method
     * so that it can be used more generally.
     * 
     * @param node
     * @param reason
     * @return
     */
    public static boolean checkNodeCondition(IXQEQueryNode node, String[] reason)
    {
        V5Query v5QueryNode = DMRUtilities.findQuery(node);
        
        // Fails when there is no enclosing query or the query is neither DMR nor DMR-to-RQP;
        // DMR-to-RQP queries get past this test but are turned away further down, after the
        // missing-metadata and wrapped-flag tests.
        if (v5QueryNode == null ||
            (!v5QueryNode.isDMR() && !v5QueryNode.isDMRtoRQP())
            )
        {
            reason[0] = "Query is not DMR.";
            return false;
        }
    	
    	// The cast relies on each node type registered in the constructor implementing
    	// V5BoundToMetadata.
    	V5BoundToMetadata v5Bound = (V5BoundToMetadata)node;
    	IMetadata metadata = v5Bound.getMetadata();
    	if (metadata == null)
    	{
    	    reason[0] = "No metadata object set on the node.";
    	    return false;
    	}
        // The property is absent, so null, on any node that has not been through wrapDMRObject,
        // and null counts as not wrapped.
        Object isMetadataWrapped = (Boolean)v5Bound.getPropertyValue("isMetadataWrapped");
    	if (isMetadataWrapped != null && (Boolean)isMetadataWrapped)
    	{
    	    reason[0] = "Metadata object has already been wrapped.";
    		return false;
    	}
    		
        if (v5QueryNode.isDMRtoRQP())
        {
            // TODO verify if this check is required
            reason[0] = "Not DMR metadata object in a not DMR query";
            return false;
        }

        // Metadata that is already an instance of one of these wrapper classes is left alone,
        // whether or not the node carries the flag.
        if (  metadata instanceof LevelWrapper
           || metadata instanceof AbstractDimensionWrapper 
           || metadata instanceof HierarchyWrapper
           || metadata instanceof MeasureWrapper
           || metadata instanceof QueryItemOfLevelWrapper
           || metadata instanceof QueryItemOfQuerySubjectToMeasureWrapper
           || metadata instanceof V5DataItemToMeasureWrapper
           || metadata instanceof V5DataItemToLevelWrapper
           || metadata instanceof V5DataItemToLevelAttributeWrapper
           )
        {
            reason[0] = "Metadata object has already been wrapped in some way...";
            return false;
        }
        else
        {
            // Only two kinds of unwrapped metadata get extra tests: a query item whose level is
            // null fails, and a hierarchy that belongs to the measures dimension fails; any other
            // unwrapped object passes.
            if (metadata.getObjectType() == MetadataType.QUERY_ITEM)
            {
                IQueryItem theQueryItem = (IQueryItem)metadata;
                if (theQueryItem.getLevel() == null)
                {
                    reason[0] = "Metadata is a queryItem of a level.";
                    return false;
                }
            }
            else if (metadata.getObjectType() == MetadataType.HIERARCHY)
            {
                IHierarchy theHierarchy = (IHierarchy)metadata;
                if (theHierarchy.getDimension().isMeasuresDimension())
                {
                    reason[0] = "Metadata object is the measures dimension.";
                    return false;
                }
            }
        }
        reason[0] = "Metadata object has not been wrapped.";
        return true;
    }
    
 
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	wrapMetadataObject(node, environment);
    }
   
    
    
    /**
     * Order matters: the node is rewrapped first, and both the refinement choice and the
     * context-wrapper test then read the new wrapper, not the original object.
     */
    public static void  wrapMetadataObject(IXQEQueryNode node, PlanningEnvironment environment)
    {

    	// obtain the cube wrapper
        CubeWrapper cube = DMRUtilities.findCubeWrapper(node, environment, true);
        
        V5BoundToMetadata boundToMetadata = (V5BoundToMetadata) node;
        
    	wrapDMRObject(environment, cube, boundToMetadata);

    	// What is refined depends on the request: a validation request refines any measure, a
    	// get-parameters request refines nothing, and any other request refines only measures
    	// whose regular aggregate is null, UNSUPPORTED or UNKNOWN.
    	IRequestEnvironment env = environment.getRequestEnvironment();
		if(env.isValidateRequest())
		{
			IMetadata meta = boundToMetadata.getMetadata();
			if(meta instanceof MeasureWrapper)
			{
				// refine the measure to obtain its data type for validation
				refineMeasure(environment, (MeasureWrapper)meta);
			}
		}
		else if(!env.isGetParametersRequest())
        {
			// have a measure now, check to see if it is
			// an expression
			// if it is, then refine it
			IMetadata meta = boundToMetadata.getMetadata();
			if(meta instanceof MeasureWrapper)
			{
				// only refine measures without a known aggregate, so their data types are preserved
				AggregateTypeEnum aggr = ((MeasureWrapper)meta).getRegularAggregate();
				if(aggr == null ||
						aggr == AggregateTypeEnum.UNSUPPORTED ||
						aggr == AggregateTypeEnum.UNKNOWN)
					refineMeasure(environment, (MeasureWrapper)meta);
			}
		}
		
		// make sure that the V5QuerySet is set to non-reusable if wrapping a context model member
		IMetadata meta = boundToMetadata.getMetadata();
		// Metadata is read again here, so this test sees the wrapper set by wrapDMRObject.
		if (MetadataContext.isMetadataContextWrapper(meta))
		{
			// Only the nearest enclosing query set is flagged; a node outside any query set
			// changes nothing.
			IXQEQueryNode v5qset = node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
			if (v5qset != null)
			{
				((V5QuerySet) v5qset).setNonReusable( true );
			}
		}
		
	}
    
    
    
    /**
     * Wrap the metadata object of a V5BoundToMetadata node.
     * 
     * @param environment
     * @param cube
     * @param boundToMetadata
     */
    public static void wrapDMRObject(PlanningEnvironment environment, CubeWrapper cube, V5BoundToMetadata boundToMetadata)
    {
        // Replaces the node's metadata with its wrapper, adjusts the properties that depend on the
        // node type, and finally sets the wrapped flag.
        IMetadata metadata = boundToMetadata.getMetadata();
        IMetadata metadataWrapper = null;

        // A non-null getWrapped result means the cube already treats this object as a wrapper, so
        // it is kept; otherwise the cube is asked for one, and a null from that path is reported
        // as an internal error.
        if( cube.getWrapped(metadata) != null)
        	metadataWrapper = metadata;
        else
        	metadataWrapper = cube.getWrapper(metadata);
        
        if (metadataWrapper == null)
        {
            throw new XQERuntimeException (XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Failed to create metadata wrapper.");
        }
        
        // The "level" property is removed from member-unique-name nodes before the new metadata is
        // stored.
        if(boundToMetadata.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME)
        {
            boundToMetadata.removeProperty("level");                
        }

        boundToMetadata.setMetadata(metadataWrapper);
        
        // For a bound parameter, the request parameter with the same name has each of its levels
        // replaced in the same way, in the same order, so its levels match the wrapped node's
        // cube.
        if(boundToMetadata.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER)
        {
            V5BoundParameter boundParameter = (V5BoundParameter)boundToMetadata;
            Parameters parameters = environment.getRequestEnvironment().getRequestParameters();
            Parameter parameter = parameters.getParameter(boundParameter.getParameterName());
            List<ILevel> newLevels = new ArrayList<ILevel>();
            for(ILevel level : parameter.getLevels())
            {
                ILevel newLevel = null;
                if( cube.getWrapped(level) != null)
                	newLevel = level;
                else
                	newLevel = (ILevel) cube.getWrapper(level);
                newLevels.add(newLevel);
                
            }
            
            parameter.setLevels(newLevels);
        }
        // qualify the external member unique name with the dimension and hierarchy
        if(boundToMetadata.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME)
        {
            // For member-unique-name nodes the wrapper is treated as a level: the dimension and
            // hierarchy names are each made into unique names and joined, then joined with the
            // external member unique name, and the result is stored as "externalMun".
            String dimUN = ((ILevel)metadataWrapper).getDimension().getName();
            String hierarchyUN = ((ILevel)metadataWrapper).getHierarchy().getName();
            String levelName = ((V5BoundMemberUniqueName)boundToMetadata).getExternalMemberUniqueName();
            String dimHierUN = UniqueNameGenerator.join(UniqueNameGenerator.createUniqueName(dimUN), 
                    UniqueNameGenerator.createUniqueName(hierarchyUN));
            boundToMetadata.setPropertyValue("externalMun", 
                    UniqueNameGenerator.join(dimHierUN, levelName));  
        }
        // This is the flag checkNodeCondition tests, so the node is not offered for wrapping
        // again.
        boundToMetadata.setPropertyValue("isMetadataWrapped", true);


    }
    
    
    
    /**
     * Derives the data type of a measure and, when its aggregate is UNSUPPORTED, UNKNOWN or null,
     * picks an aggregate from the type of its expanded value expression.
     */
    protected static void refineMeasure(PlanningEnvironment environment,
			MeasureWrapper measure)
	{
		// refine a measure only once
    	if(measure.getRefined())
    		return;
    	
    	// The measure is marked before any early return, so one whose type cannot be found is not
    	// tried again.
    	measure.setRefined();
    	
    	AggregateTypeEnum aggr = measure.getRegularAggregate();
    	if(aggr == null)
			aggr = AggregateTypeEnum.UNSUPPORTED;
		
		// Counting aggregates give long values whatever the measure's expression is, so no
		// expansion is needed.
		if(aggr == AggregateTypeEnum.COUNT ||
				aggr == AggregateTypeEnum.COUNT_DISTINCT ||
				aggr ==  AggregateTypeEnum.COUNT_NON_ZERO)
		{
			measure.setDataType(LongType.LONGTYPE);
			return;
		}
		
		
		// attempt to find the IDataType for the measure recursively.
		
        IXQEQueryNode tree = RQPUtilities.getV5ValueExpression(measure.getWrapped(), environment);
		// With no value expression there is nothing to inspect and the data type stays unset.
		if(tree==null)
			return;
		
		tree = RefineAutomaticXtab.bindV5MultiPartIdentifierToModel(environment, tree);

		// this seems a little weird, but easy and concise.
		IXQEQueryNode[] objects = tree.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		// Repeats until a full pass expands nothing: each bound identifier whose metadata has its
		// own value expression is replaced by that expression, then the tree is rescanned.
		// Example: for A = B + 1 with B = C * 2 and C stored, the first pass turns B into C * 2,
		// the second finds nothing to expand and ends.
		boolean bChanged = true;
		while(bChanged)
		{
			bChanged = false;
			for(IXQEQueryNode obj : objects)
			{
				// attempt to expand if dynamic
				IXQEQueryNode exp = RQPUtilities.getV5ValueExpression(((V5BoundModelIdentifier)obj).getMetadata(), environment);
				if(exp!=null)
				{
					bChanged = true;
					exp = RefineAutomaticXtab.bindV5MultiPartIdentifierToModel(environment, exp);
					// The root has no parent to exchange into, so when the matched node is the
					// root the tree reference itself is replaced.
					if(obj==tree)
						tree=exp;
					else
						obj.exchange(exp);
				}
			}
			
			if(bChanged)
			{
			// start over
				objects = tree.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
			}
		}
		
		// Type of the fully expanded root; the cast assumes the root is a V5SimpleNode.
		IDataType dt = ((V5SimpleNode)tree).getDataType();    // try to get the data type
		
		if(dt == null)
			return;		// return if we have no type yet

		// overwrite aggr, only if it is UNSUPPORTED or UNKNOWN.
		if(aggr == AggregateTypeEnum.UNSUPPORTED || 
				aggr == AggregateTypeEnum.UNKNOWN)

		{
			AggregateTypeEnum origAggr = aggr;
			// Numeric and interval types get SUM, date, time and timestamp types get MAX, and all
			// others get COUNT; the change is reported in a planning response message naming the
			// old and new aggregate.
			if(dt.isNumeric() || dt.isInterval())
			{				
				aggr = AggregateTypeEnum.SUM;
			}
			else if(dt.isDate() || dt.isTime() || dt.isTimestamp())
				aggr = AggregateTypeEnum.MAX;
			else
				aggr = AggregateTypeEnum.COUNT;
			
            measure.setResolvedRegularAggregate(aggr);
            measure.setRegularAggregate(aggr);
		
            ResponseMessage responseMsg = new ResponseMessage(1, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                    XQEMessageKeys.PLN_OverrideUnsupportedAggregateForMeasure, measure.getV5UniqueName(),  origAggr.name(), aggr.name());
            environment.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
		}
		
		// COUNT always gives long; any other aggregate gives the type it produces from the
		// expression's type.
		if(aggr==AggregateTypeEnum.COUNT)
			measure.setDataType(LongType.LONGTYPE);
		else
		{
			dt = aggr.getPostAggregationDataType(dt);
			measure.setDataType(dt);
		}
	}
    
}
