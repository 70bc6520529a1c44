package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundValueUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.util.V5MunUtil;
import com.norbevia.xqe.ast.v5Exp_new2.binding.V5NameBinding;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItemOfQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 *
 * Transform an V5MemberUniqueName into an V5BoundValueUniqueName.<br>
 * <br>
 * Example: <br>
 * <br>
 * V5MemberUniqueName([crsa_prod].[V_CMT].[Customers].[Country].[USA])<br>
 * ...becomes<br>
 * [USA]
 *
 */
public final class BindV5ValueUniqueName extends Transformation
{
	public BindV5ValueUniqueName(int[] passNumbers)
	{
        super();

        mName = "Bind V5 Member Unique Name Identifier.";
        mPassNumbers = passNumbers;
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME };
	}

	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		// The cast is only valid because mTypes restricts this transformation to node type 201028.
		V5MemberUniqueName memberDetails = (V5MemberUniqueName) node;
        V5BoundValueUniqueName newNode = convertV5MemberUniqueNameToV5BoundValueUniqueName(memberDetails, env);
        if (newNode != null)
        {
        	RequestEnvironment reqEnv = env.getRequestEnvironment();
        	
			// Alias the MUN by the name of its data item. If there is no
			// data item, alias it by its context instead: detail filter,
			// summary filter or slicer.
        	IXQEQueryNode dataItem = memberDetails.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
			// Without a data item or a recognised context, no alias is recorded and the MUN is not
			// registered with the request environment, but the node is still exchanged.
			if (dataItem != null)
			{
				memberDetails.setPropertyValue("dataItemName", (String)dataItem.getPropertyValue("name"));
				reqEnv.addMun(memberDetails, memberDetails.getNativeName());
			}
			else
			{
				String contextName = null;
				// The checks run in this order, so a MUN nested under both a detail filter and a
				// slicer is aliased as "detailFilter".
				if (memberDetails.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER) != null)
				{
					contextName = "detailFilter";
				}
				else if (memberDetails.getAncestorOfType(V5NodeTypeEnum.SUMMARYFILTER) != null)
				{
					contextName = "summaryFilter";
				}
				else if (memberDetails.getAncestorOfType(V5NodeTypeEnum.V5_SLICER) != null)
				{
					contextName = "slicer";
				}
				if (contextName != null)
				{
					memberDetails.setPropertyValue("dataItemName", contextName);
					reqEnv.addMun(memberDetails, memberDetails.getNativeName());
				}
			}
			// The exchange happens last because the ancestor lookups above need the original node
			// still attached to the tree.
			node.exchange(newNode, false);
        }
	}
	/**
	 * Creates a bound value unique name node for a V5MemberUniqueName,
	 * binding its model first if it has no metadata yet.
	 * 
	 * @param v5MUN the member unique name to convert
	 * @param env the planning environment
	 * @return the bound node, or null if the model could not be bound
	 */
	public static V5BoundValueUniqueName convertV5MemberUniqueNameToV5BoundValueUniqueName(
			V5MemberUniqueName v5MUN, PlanningEnvironment env)
	{
		String model = v5MUN.getModel();
		IMetadata munMetadata = v5MUN.getMetadata();
		// bind the model here if it has not been bound yet
		if (munMetadata == null)
		{
			V5NameBinding nb = new V5NameBinding (env);
			munMetadata = nb.bindModelIdentifier (model, false);
			// Marking the binding as failed makes passesNodeCondition reject this node on later
			// passes instead of retrying the bind.
			if (munMetadata == null)
			    V5MunUtil.setPropertyMUNBinding(v5MUN, false);
		}
		// A null metadata yields a null result, which apply treats as "leave the node unchanged".
		return createBoundMUNFromV5MUNAndMetadata (v5MUN, env, munMetadata);
		
	}
    
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();

		V5MemberUniqueName memberDetails = (V5MemberUniqueName) node;
		
		if(V5MunUtil.isMunBindingFailed(memberDetails))
		{
	    	traceNodeCondition(false, "The V5MemberUniqueName node binding failed.", trace);
	    	return false;
		}
		
		boolean dataItemValid = false;
		IMetadata dataItemIdentifier = memberDetails.getMetadata();

		// Only metadata that is a query item of a query subject qualifies; null metadata or any
		// other binding leaves the node for BindV5MemberUniqueName.
		if(dataItemIdentifier instanceof IQueryItemOfQuerySubject)
		{
	    	traceNodeCondition(true, "The node is a valid V5MemberUniqueName node that can be converted to V5BoundValueUniqueName.", trace);
	    	dataItemValid = true;
		}
		else
		{
	    	traceNodeCondition(false, "BindV5MemberUniqueName should be applied.", trace);
	    	dataItemValid = false;
		}

		return dataItemValid;
	}
	
    /**
     * Creates a BoundMUN node from V5MUN and metadata 
     * 
     * @param v5MUN the member unique name
     * @param env the planning environment
     * @param metadata the bound metadata
     * @return the bound node, or null if metadata is null
     */
    private static V5BoundValueUniqueName createBoundMUNFromV5MUNAndMetadata(
    		V5MemberUniqueName v5MUN, PlanningEnvironment env, IMetadata metadata) 
    {
    	if (metadata == null) {
    		return null;
    	}
    	XQENodeFactory nf = env.getNodeFactory(); 
    	// The cast relies on the factory returning a V5BoundValueUniqueName for node type 201118.
    	V5BoundValueUniqueName v5BoundValueUniqueName = (V5BoundValueUniqueName) nf.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME);
    	// The external MUN is taken from the original node before it is exchanged, so it must be
    	// computed here rather than later.
    	String externalMUN = V5MunUtil.getExternalMemberUniqueName(v5MUN, false);
    	v5BoundValueUniqueName.setExternalMemberUniqueName(externalMUN);
    	v5BoundValueUniqueName.setMetadata(metadata);
    	v5BoundValueUniqueName.setNativeName(v5MUN.getNativeName());
    	// The logical value is copied only when present, so a null never overwrites whatever
    	// default the new node has.
    	if (v5MUN.getLogical() != null) {
    		v5BoundValueUniqueName.setLogical(v5MUN.getLogical());
    	}
    	return v5BoundValueUniqueName;
    }
}
