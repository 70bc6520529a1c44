package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5InExpression;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.wrapper.HierarchyWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5.binding.BindV5MultiPartIdentifierToModel;
import com.norbevia.xqe.transformation.v5tocogmdx.DisableDMRCubeReuseOnMDXQuery;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns DMR slicer member sets into detail filters of the form hierarchy IN set, unless doing so
 * would change the results.
 */
public class ConvertDMRSlicerToDetailFilter extends Transformation
{
    private static final String PROP_STRING_CONVERTDMRSLICERTODETAILFILTER_APPLIED = "ConvertDMRSlicerToDetailFilterApplied";    

	public ConvertDMRSlicerToDetailFilter()
	{
		mName = "ConvertDMRSlicerToDetailFilter."; 
		mPassNumbers = new int[] {9};
		mTypes = new int[]{V5NodeTypeEnum.V5_SLICER};
		// Unlimited iterations are allowed because a slicer that keeps some children is marked
		// applied and is not reconsidered.
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		IXQENodeFactory nodeFactory = env.getNodeFactory();

		V5Query query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
		
		// if this is DMR cube no reuse query
		StringBuilder reason = new StringBuilder();
		// The result is used below: when cube reuse is disabled, slicers are converted even where
		// the hierarchy is unreferenced and no double counting can happen.
		boolean isCubeReuseEnabled = !DisableDMRCubeReuseOnMDXQuery.isDMRCubeReuseDisabled(query, env, reason);		
		
		Set<IHierarchy> refHierarchies = getReferencedHierarchies(query);
		Set<IHierarchy> completeTupleHierarchies = new HashSet<IHierarchy>();
		
		// Collects the hierarchies of members used in complete tuples, since a slicer on one of
		// those hierarchies must stay a slicer.
		for(IXQEQueryNode completeTuple : query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_COMPLETETUPLE_FCN, false))
		{
			for(IXQEQueryNode childNode : completeTuple.getChildren())
			{
				V5SimpleNode currentV5Node = null;
				if(childNode.getType() == V5NodeTypeEnum.DATAITEM)
				{
					// A data item is unwrapped to its first child before checking for a member
					// reference.
					currentV5Node = (V5SimpleNode)childNode.getChild(0);
				}
				else
				{
					currentV5Node = (V5SimpleNode)childNode;
				}
				
				if(currentV5Node.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
				{
					// A data item reference is followed to its target, so members reached
					// indirectly are also counted.
					currentV5Node = ((V5BoundDataItemReference)currentV5Node).getReferencedExpression();
				}
				if(currentV5Node.getType() == V5ExpNodeTypeEnum.V5_EXP_CURRENTMEMBER_FCN)
				{
					completeTupleHierarchies.add(currentV5Node.getHierarchyInfo().getProjectedHierarchy(0));
				}				
			}
		}
		
		for(IXQEQueryNode child : node.getChildren())
		{
			IHierarchy hierarchy = null;			
			// Get the setexpression for the slicer	
			V5SetFunction setExpr = (V5SetFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
			List<IXQEQueryNode> memberRefs = child.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, false);
			// passesNodeCondition has ensured each child holds at least one member reference, so
			// get(0) is non-empty; only the first member decides the hierarchy.
			hierarchy = ((V5BoundMemberUniqueName)memberRefs.get(0)).getHierarchy();
			// the slicer is only converted if it could cause double counting, if the referenced
			// hierarchies are unknown or include the slicer's hierarchy, or if the cube is not reused
			if(!couldCauseDoubleCounting(memberRefs) && refHierarchies != null
					&& !refHierarchies.contains(hierarchy) && isCubeReuseEnabled)
			{
				// don't break it
			}
			// And check if this hierarchy is also on the rows or columns
			else if(completeTupleHierarchies.contains(hierarchy))
			{
				// don't break it
			}
			// if working with AS2000 with the OLAP function getMeasure, we should treat it as measure slicer,
			// otherwise, we'll regress to a much slower implementation.
			else if (processTheSlicerInMDX(env, query, child))
			{
				
			}
			else
			{
				// 	move the slicer MUN or slicer set to the set expression		
				//  TOOD: A possible RT improvement here to add the slicer membership tuple directly as the 
				//  space collection here and not pivot through the setExpression.
				
				for(IXQEQueryNode memberRef : memberRefs)
				{
					// Members are detached in document order, so the IN set keeps the slicer's
					// member order.
					setExpr.addChild(memberRef.detach());
				}
				
				if ( hierarchy != null  )
				{ 
					// Move the hierarchy item
					V5BoundModelIdentifier hierExpr=(V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
					hierExpr.setMetadata(hierarchy);
					hierExpr.setIdentifier(hierarchy.getV5UniqueName());
                    if(hierarchy instanceof HierarchyWrapper) {
                        hierExpr.setPropertyValue("isMetadataWrapped",Boolean.TRUE);
                    }
					V5InExpression  inExpr = (V5InExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);
					inExpr.addChild(hierExpr);
					inExpr.addChild(setExpr);
                    
                    // Add the detail filter to the query
                    V5DetailFilter detailFilter = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
                    String applyTo = (String)node.getPropertyValue("applyToDSQS");
                    //Preserve applyTo property , if any custom SL rule specifies the slicer specific aggregation pushdown location.
                    if (applyTo!=null){
                        detailFilter.setPropertyValue("applyToDSQS", applyTo);
                    }
                    detailFilter.setPostAutoAggregation(false);
                    detailFilter.setPropertyValue("dmrSlicer", Boolean.TRUE);
                    // A deep copy is kept because the original set becomes a child of the IN
                    // expression.
                    detailFilter.setPropertyValue("dmrSlicerSet", nodeFactory.deepCopyNode(setExpr));
					detailFilter.addChild(inExpr);
					query.addChild(detailFilter);
					// Only converted children are detached; children that were kept stay in the
					// slicer.
					child.detach();				
				}
			}
		}
        
        // An emptied slicer is removed; a partly converted one is marked so the rule does not run
        // on it again.
        if(node.getNumberChildren() == 0) {
            //remove the V5Slicer
            node.detach();
        } else {
            //set a property on this node to prevent reapplying the transformation.
            node.setPropertyValue(PROP_STRING_CONVERTDMRSLICERTODETAILFILTER_APPLIED, true);
        }
	}	
	
	/**
	 * Returns null when any bound model item has no hierarchy, meaning the referenced hierarchies
	 * cannot be fully known; callers must handle null.
	 */
	private Set<IHierarchy> getReferencedHierarchies(V5Query query)
	{
		List<IXQEQueryNode> modelItems = query.getV5Selection().getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA, false);
		IXQEQueryNode[]  v5SummaryFilterNodes = query.getV5SummaryFilters();
		for (IXQEQueryNode sf : v5SummaryFilterNodes)
		modelItems.addAll(sf.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA, false));
		IXQEQueryNode[]  v5DetailFilters = query.getV5DetailFilters();
		for (IXQEQueryNode df : v5DetailFilters)
		modelItems.addAll(df.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA, false));
		IXQEQueryNode[]  v5Slicers = query.getV5Slicers();
		for (IXQEQueryNode s : v5Slicers)
		modelItems.addAll(s.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA, false));
		
		Set<IHierarchy> refHierarchies = new HashSet<IHierarchy>();
		for (IXQEQueryNode aModelItem :  modelItems)
		{
			IMetadata metadataObj  = ((V5BoundToMetadata)aModelItem).getMetadata();
			
			if ( metadataObj == null ) // unbound nodes are skipped
				continue;
			
			IHierarchy   hierarchy = MetadataUtil.getHierarchy(metadataObj);			
		
			// A null result makes the first branch in apply fail, so the slicer goes on to the
			// later checks.
			if ( hierarchy == null ) // There must be some directly referenced level or measure which doesn't belong to any hierarchy (data level)
						        	
			    return null; // In this case, we can't find any referenced hierarchy. (otherwise, we may fail)
			    
			refHierarchies.add(hierarchy);
		}		    			
		
		return refHierarchies;
	}
	
	/**
	 * Unlike getReferencedHierarchies, slicers are not scanned and items with no hierarchy are
	 * skipped, so this never returns null.
	 */
	private Set<IHierarchy> getProjectedHierarchies(V5Query query)
	{
		List<IXQEQueryNode> modelItems = query.getV5Selection().getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA, false);
		IXQEQueryNode[]  v5SummaryFilterNodes = query.getV5SummaryFilters();
		for (IXQEQueryNode sf : v5SummaryFilterNodes)
		modelItems.addAll(sf.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA, false));
		IXQEQueryNode[]  v5DetailFilters = query.getV5DetailFilters();
		for (IXQEQueryNode df : v5DetailFilters)
		modelItems.addAll(df.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA, false));
		
		Set<IHierarchy> refHierarchies = new HashSet<IHierarchy>();
		for (IXQEQueryNode aModelItem :  modelItems)
		{
			IMetadata metadataObj  = ((V5BoundToMetadata)aModelItem).getMetadata();
			
			if ( metadataObj == null ) // can't find any referenced hierarchy if there is unbounded node
				continue;
			
			IHierarchy   hierarchy = MetadataUtil.getHierarchy(metadataObj);			
		
			if ( hierarchy == null ) // There must be some directly referenced level or measure which doesn't belong to any hierarchy (data level)
						        
				continue;
			    
			refHierarchies.add(hierarchy);
		}		    			
		
		return refHierarchies;
	}
  // we don't want to convert it when they have a set of member(s) from the same level, but not all the members from the same level.
  //e.g. not b1({2015,2014}), it can cause double counting. 
	private boolean couldCauseDoubleCounting(List<IXQEQueryNode> members)
	{
	  ILevel level = null;
	  for(int i=0; i<members.size(); i++)
	  {
	    V5BoundMemberUniqueName aMember = (V5BoundMemberUniqueName)members.get(i);
	    ILevel memberLevel = aMember.getLevel();
	    if(level == null)
	    {
	      level = memberLevel;
	    }
	    if(level != null && level.equals(memberLevel) == false) // more than one members, but they refer to different levels
	    {
	       return true;
	    }
	    else // same level
	    {
	      for(int j=i+1; j<members.size(); j++)
	      {
	        // The inner scan only starts at i+1 and also runs for the first member, so
	        // each pair is checked once.
	        if(aMember.isSameExpression(members.get(j), false))  // they refer to the same member
	        {
	          return true;
	        }
	      }
	      // members from the same level
	    }
	  }
	  return false;
	}
	
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) 
	{
		XQETrace  trace = env.getTrace();

        if(node.getPropertyValue(PROP_STRING_CONVERTDMRSLICERTODETAILFILTER_APPLIED) != null) 
        {
			traceNodeCondition(false, mName + " has been applied to DMR slicer.", env.getTrace());            
			return false;
		}
		
		V5Query query = DMRUtilities.findQuery(node);
		// Unlike the member sort rule, a null query is not checked here.
		if(!query.isDMR())
		{
			traceNodeCondition(false, "Query is not DMR.", env.getTrace());
			return false;
		}
		
		String suppress = (String)query.getPropertyValue(V5Query.QueryHint.SUPPRESS.getPropertyName());

		if(suppress == null)
		{
			// A missing suppress hint only raises a warning and does not block the conversion.
			env.getExecutionEnvironment().addNag(XQEMessages.getMessage(XQEMessageKeys.WRN_DMRSlicerNoSuppressHint, XQEMessages.getCurrProductLocale()));				
		}

        for(IXQEQueryNode child : node.getChildren()) 
        {
  	  	  IXQEQueryNode[] memberRefs = child.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, false);
	  	  // A child with no member references is rejected, which guarantees the get(0) in apply
	  	  // succeeds.
	  	  if(memberRefs.length == 0)
	  	  {
			  traceNodeCondition(false, "The slicer memberset has no data item or MUN.", env.getTrace());
			  return false;
	  	  }
          
          //make sure this is a simple set of members and there is no measure in the slicer
          for(IXQEQueryNode memberRef : memberRefs) 
          {
    	    // Each member must sit directly under the child, a 201101 set or a 201103 data item,
    	    // with nothing else in between.
    	    if(memberRef.getParent() != child && 
    	    	       memberRef.getParent().getType() != V5ExpNodeTypeEnum.V5_EXP_SET_FCN &&
    	    	       memberRef.getParent().getType() != V5NodeTypeEnum.DATAITEM)
    	    {
    	      traceNodeCondition(false, "This is not a simple set of members.", env.getTrace());
    	      return false;
    	    }
    	    IHierarchy hier = ((V5BoundMemberUniqueName)memberRef).getHierarchy();
            if(hier.getDimension().isMeasuresDimension())
            {
              traceNodeCondition(false, "There is measure in the slicer.", env.getTrace());
    	      return false;
            }
          }
          // not a simple set, there are descendant functions of the set
          int[] types = {V5NodeTypeEnum.DATAITEM, V5ExpNodeTypeEnum.V5_EXP_SET_FCN};
          // The same parent check runs again on data items and sets, so nested functions around
          // them are also rejected.
          memberRefs = child.getDescendantsOfTypes(types, false);
          for(IXQEQueryNode memberRef : memberRefs) 
          {
    	    if(memberRef.getParent() != child && 
    	    	       memberRef.getParent().getType() != V5ExpNodeTypeEnum.V5_EXP_SET_FCN &&
    	    	       memberRef.getParent().getType() != V5NodeTypeEnum.DATAITEM)
    	    {
    	      traceNodeCondition(false, "This is a complex slicer memberset.", env.getTrace());
    	      return false;
    	    }            
          }
        }

		traceNodeCondition(true, "V5Slicer in DMR query will be converted to a V5DetailFilter.", trace);
		return true;
	}
    
    // In one case, a slicer MUN refers to a row or column MUN and in this case we don't convert 
    // it to a filter so we won't break math that is sensitive to the filter
    private boolean slicerRefersToProjectedHierarchy(V5Query v5Query, IXQEQueryNode slicerMemebeSet)
    {
        Set<IHierarchy> projectedHierarchies = getProjectedHierarchies(v5Query);
        List<IXQEQueryNode> memberRefs = slicerMemebeSet.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, false);
        IHierarchy hierarchy = ((V5BoundMemberUniqueName)memberRefs.get(0)).getHierarchy();
        
        if(hierarchy != null && projectedHierarchies != null && projectedHierarchies.contains(hierarchy))
        {
            //means we are projecting something along this hierarchy
            return true;
        }
        return false;
    }
    
    // If we are getting a slicer item in the FULL query and there is a agg() or aggregate() aggregation than we
    // need to KEEP the slicer in the query since it goes to the OLAP as WHERE.
    private boolean processTheSlicerInMDX(PlanningEnvironment env, V5Query v5Query, IXQEQueryNode v5SlicerMemberSet)
    {
        // A slicer on a projected hierarchy is left for the filter conversion.
        if(slicerRefersToProjectedHierarchy(v5Query, v5SlicerMemberSet))
        {
            return false;
        }
        V5Selection selection = v5Query.getV5Selection();
        IXQEQueryNode[] dataItems = selection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        for(IXQEQueryNode dataItem : dataItems)
        {
            V5DataItem di = (V5DataItem)dataItem;
            if(di.isAggregate())
            {
                IXQEQueryNode expression = di.getExpression(true);
                IXQEQueryNode[] allV5BoundNodes = expression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
                for(IXQEQueryNode v5Node : allV5BoundNodes)
                {
                    V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)v5Node;
                    if(v5BoundID.getMetadata() instanceof MeasureWrapper)
                    {
                        IMeasure measure = ((MeasureWrapper)v5BoundID.getMetadata()).getWrapped();
                        String measureExpression = measure.getExpression();
                        IXQEQueryNode binaryExpression = RQPUtilities.createV5ValueExpressionMetadata(measureExpression, env, null, measure);
                        IXQEQueryNode[] allV5NodesToBind = binaryExpression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true);
                        for(IXQEQueryNode nodeToBind : allV5NodesToBind)
                        {
                            V5BoundModelIdentifier boundNode = BindV5MultiPartIdentifierToModel.bindV5MultiPartIdentifierToModel(env, (V5MultiPartIdentifier)nodeToBind);
                            IMetadata boundNodeMetadata = boundNode.getMetadata();
                            if(!(boundNodeMetadata instanceof IQueryItem))
                            {
                                // The slicer stays in MDX when an aggregate measure's expression
                                // binds to metadata that is not a query item.
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
