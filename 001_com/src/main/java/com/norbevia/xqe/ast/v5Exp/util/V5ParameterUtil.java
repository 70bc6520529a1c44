package com.norbevia.xqe.ast.v5Exp.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for resolving hierarchy and level information of prompt nodes, from their
 * metadata or from neighbouring nodes in the expression tree.
 */
public abstract class V5ParameterUtil {

    public final static String PROP_STRING_DATATYPE = "datatype";
    public final static String PROP_STRING_MODEL_IDENTIFIER = "modelIdentifier";
 	public final static String PROP_STRING_VALUE_EXPRESSION = "valueExpression";
 	public final static String PROP_STRING_IS_MEMBER_PARAMETER = "isMemberParameter";
 	public static final String PROP_BOOLEAN_ISLITERAL = "isLiteral";
	public static final String MASTER_DETAIL_LINK_NAMES = "masterDetailLinkNames"; //$NON-NLS-1$

    private V5ParameterUtil(){
        //utilty class, never instantiate.
    }
    
	/**
	 * Parent node types whose other operand is used to infer the hierarchy or levels of a prompt
	 * without metadata.
	 */
	public final static int [] PARENT_EXPRESSION_TYPES = new int [] {V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP, V5ExpNodeTypeEnum.V5_EXP_IN_EXP, V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP, V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP, V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP};
   	/**
	 * This will get the hierarchy of a prompt node either by looking up metadata if defined or looking at the
     * sibling member if the metadata is not defined. 
	 * @return hierarchy, or null if it cannot be determined
	 */
	public static IHierarchy getHierarchy(final V5BoundToMetadata parameter) {
        
		IHierarchy hierarchy = null; 
		final IMetadata metadataObj = parameter.getMetadata();
        
        // is metadata exists, then get the hierarchy using the metadata        
        if(metadataObj != null){
            // Only hierarchical object types give a hierarchy; a dimension gives one only when it
            // is the measures dimension, and other types leave null.
            switch (metadataObj.getObjectType())
            {
                case HIERARCHY:
                    hierarchy = (IHierarchy) metadataObj;
                    break;
                case LEVEL:
                    hierarchy = ((ILevel) metadataObj).getHierarchy();
                    break;
                case MEMBER:
                    hierarchy = ((IMember) metadataObj).getLevel().getHierarchy();
                    break;
                case DIMENSION:
                    if (((IDimension) metadataObj).isMeasuresDimension()) 
                    {
                        hierarchy = ((IDimension) metadataObj).getDefaultHierarchy();
                    }
                    break;
                case CALCULATION:
                    // A calculation is cast to INamedSet only when its calc type is "namedSet".
                    if (((ICalculation) metadataObj).getCalcType().equals("namedSet")) 
                    {
                        hierarchy = ((INamedSet) metadataObj).getHierarchy();
                    }
                    break;
                
                case QUERY_ITEM:             	 
                    hierarchy = ((IQueryItem)metadataObj).getHierarchy();
                    break;
                default:
                    break;
            }            
        }
        
        // if metadata does not exists, then get the hieararchy using sibling member
        else{ 
            IXQEQueryNode parent= parameter.getParent(); // get the parent of parameter
            IXQEQueryNode promptChild = parameter;
            // A prefix symbol wraps the prompt, so the real operator is one level higher.
            if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN) // if parent is prefix symbol, get the ancestor of it
            {
                promptChild = parent;
                parent = parent.getParent();
            }
            if (parent.isOfTypes(PARENT_EXPRESSION_TYPES)) 
            {
            	// get all the children of parent
            	IXQEQueryNode[] siblings = parent.getChildren();
            	IXQEQueryNode lhs = null;
            	// find the sibling of parameter which is not itself
                for (int i = 0; i < siblings.length; i++) 
                {
                    if (siblings[i] != promptChild) 
                    {
                    	// The first child that is not this parameter is taken as the other
                    	// operand; later siblings are ignored.
                    	lhs = siblings[i];
                    	break;
                    }
                }
                if(lhs == null)
                	return null;
            	// Wrapper nodes of type 101003 are unwrapped down to their first child.
            	while (lhs.getType() == V5NodeTypeEnum.DATAITEM) 
                {
                	lhs = lhs.getChild(0);
                }

            	// if sibling is a projection, resolve projections expression
                if (lhs.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) 
                {
                   	
                    // A projection reference is replaced by the expression of the referenced data
                    // item.
                    RQPDataItem proj = ((RQPDataItemRef) lhs).getReferencedItem();
                    lhs = proj.getExpression();
                }

                // if sibling is a prompt, check if we have resolved it.
                if (lhs.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER || lhs.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER) {
                    // A sibling prompt without resolved metadata cannot give a hierarchy yet, so
                    // null is returned.
                    V5BoundToMetadata promptNode = ((V5BoundToMetadata)lhs);
                    
                    // prompt : this prompt has not been resolved yet
                    if(promptNode.getMetadata() == null)
                    	return null;                    	
                }
                
            	MDXHierInfo hierarchyInfo = null;
            
            	// get hierarchy Info of sibling
            	if (lhs.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
            		hierarchyInfo = ((AbstractMDXNode) lhs).getHierarchyInfo();
            	}
                else if(lhs.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
            	{
            		hierarchyInfo = ((V5SimpleNode) lhs).getHierarchyInfo();
            	}
                else 
                {
                    // Siblings of any other category give no hierarchy information; hierarchy is
                    // still null here.
                    return hierarchy;
                }          	
                                
                // we only return the first hierarchy in projects list
                if(!hierarchyInfo.getProjectedHierarchies().isEmpty()){
                    hierarchy = hierarchyInfo.getProjectedHierarchy(0);
                }
            }
        }
        return hierarchy;
	}
	
	
	/**
	 * Return the level info for parameter which is on this hierarchy. It returns all the levels that this parameter is compatible for the given hierarchy.
     * This will get the level of a prompt node either by looking up metadata if defined or looking at the
     * sibling of the prompt node if the metadata is not defined. 
	 * @param parameter the prompt node
	 * @param forHierarchy level info whose first projected hierarchy is compared with the hierarchy of the parameter
	 * @param fncs unused
	 * @return the level requested levels
	 */
	public static MDXLevelInfo getHierarchyLevelInfo(final V5BoundToMetadata parameter, final MDXLevelInfo forHierarchy, final List<V5SimpleNode> fncs) {
		// Stays empty when the parameter hierarchy differs from the first projected hierarchy of
		// forHierarchy.
		MDXLevelInfo levelInfo = new MDXLevelInfo();
		IHierarchy hierarchy = getHierarchy(parameter);
		
		// getHierarchy may return null, which leaves the level info empty.
		if(hierarchy != null && hierarchy.equals(forHierarchy.getHierarchyInfo().getProjectedHierarchy(0))){
			// An empty level list means the prompt is compatible with the whole hierarchy.
			List<ILevel> levels = getLevels(parameter);                         
			if(levels.size() > 0){
				// there are levels, get the levels out by getting the metadata
                levelInfo.addProjectedLevels(getLevels(parameter));
			}
			else{
                // no levels specified for prompt, compatible with entire hierarchy
                levelInfo.addProjectedHierarchyNoLevels(getHierarchy(parameter));
			}
		}	
		return levelInfo;
	}
	
	/**
	 * Returns a list of levels. The list consists of *all* levels represented by this
	 * prompt object. It supports levels, members, hierarchies, named sets and query items.
	 *
	 * @return the levels of the prompt object
	 */
	public static List<ILevel> getLevels(final V5BoundToMetadata parameter){
        List<ILevel> levels = new ArrayList<ILevel>();
		final IMetadata metaData = parameter.getMetadata();
		// Needed only for the master/detail lookup of the hierarchy case.
		PlanningEnvironment planEnv = (PlanningEnvironment)parameter.getPlanningEnvironment();
        
        // if metadata exists, get the levels using metadata
		if (metaData != null) {
			switch (metaData.getObjectType()) {
			case LEVEL:
				levels.add((ILevel) metaData);
				break;
			case MEMBER:
				levels.add(((IMember)metaData).getLevel());
				break;
            
            // if it is Calculation then it could be a named set.. lookup on the hierarchy the levels.
            case CALCULATION:
                if (((ICalculation) metaData).getCalcType().equals("namedSet")) {
                    INamedSet namedSet = (INamedSet) metaData;
                	
                    // master/detail link names stored on the parameter
                    List<String> linkNames = (List<String>) parameter.getPropertyValue(MASTER_DETAIL_LINK_NAMES); 
                    
                    // if there is one or more master/detail links
            		if(linkNames != null && !linkNames.isEmpty()){
                    	MDXLevelInfo masterQueryLevelInfo = null;
                        for (String linkName : linkNames)
                        {
                            masterQueryLevelInfo = getPromptLevelInfoFromMasterDetailLink(parameter, linkName);
                    		// if there are no levels for the prompt in the master query
                        	if(masterQueryLevelInfo == null || masterQueryLevelInfo.isEmpty()){
    	    	                // When the master query gives no levels, all levels of the named
    	    	                // set are added; with several links the same levels can be added
    	    	                // more than once.
    	    	                levels.addAll(namedSet.getLevels());
                        	}
                        	else{
                        		// if the named set and the master prompt are on the same hierarchy then the level in the named set is what we want
                        		if (masterQueryLevelInfo.getHierarchyInfo().projectsHierarchy(namedSet.getHierarchy()))
                        		{
                        			// Levels from a master query on another hierarchy are skipped.
                        			levels.addAll(masterQueryLevelInfo.getProjectedLevels(namedSet.getHierarchy()));
                        		}
                        	}
                        }
                    }
                    else {    	                
                        levels.addAll(namedSet.getLevels());
                	}
                }
                break;
            // query item: add its level
            case QUERY_ITEM:
                levels.add(((IQueryItem)metaData).getLevel());                   	 
                break;
            case HIERARCHY:                        
                IHierarchy hierarchy = (IHierarchy) metaData;
                
                String parameterName = null;
                List<String> mdLinkNames = (List<String>)parameter.getPropertyValue(MASTER_DETAIL_LINK_NAMES);
                // Link names are looked up from the master/detail provider only when none were
                // stored on the parameter and a query name is known.
                Object queryName = parameter.getPropertyValue("queryName");
                
                // if there are no detail/master link names and if there is a queryName... then we need to go and get them.
                if (mdLinkNames == null && queryName != null)
                {                	
                    RequestEnvironment requestEnv = planEnv.getRequestEnvironment();
                    MasterDetailProvider mdProvider = requestEnv.getMasterDetailProvider();
                    
                    switch (parameter.getType())
                    {
                        // Only V5Parameter and V5BoundParameter carry a parameter name; any other
                        // type is an internal error.
                        case V5ExpNodeTypeEnum.V5_EXP_PARAMETER:
                            parameterName = ((V5Parameter)parameter).getParameterName();
                            break;
                        case V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER:
                            parameterName = ((V5BoundParameter)parameter).getParameterName();
                            break;
                        default:
                            parameter.throwInternalError("Unexpected object type: " + parameter.getNodeTypeName() + ", id: " + parameter.getId());                        
                    }
                    mdLinkNames = mdProvider.getMasterDetailLinkNamesForParameter(parameterName, (String)queryName);
                }
                // if there is one or more master/detail links
                if(mdLinkNames != null && !mdLinkNames.isEmpty()){
                	
                	MDXLevelInfo masterQueryLevelInfo = null;
                    // find prompt on master query inside selection
                    for (String aLink : mdLinkNames)
                    {
                        masterQueryLevelInfo = getPromptLevelInfoFromMasterDetailLink(parameter, aLink);
                 	   
                 	// if there are no levels for the prompt in the master query
                        if(masterQueryLevelInfo == null || masterQueryLevelInfo.isEmpty()){
                         levels.addAll(hierarchy.getLevels());
                        }
                        else{
                    			// get the corresponding levels from the hierarchy of the detail prompt.
                    			if (masterQueryLevelInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
                    			{
                    				List<ILevel> masterQueryLevels = masterQueryLevelInfo.getProjectedLevels(hierarchy);
                    				for(ILevel aLevel : masterQueryLevels){
                    					// Master levels are mapped by unique name to levels of
                    					// this hierarchy; names not found here are dropped.
                    					ILevel detailQueryLevel = hierarchy.getLevel(aLevel.getUniqueName());
                    					if(detailQueryLevel != null){
                    						levels.add(detailQueryLevel);
                    					}
                    				}
                    			}
                        }
                    }
                }
                // Whenever no level was found, the prompt falls back to every level of the
                // hierarchy.
                if(levels.size() == 0){
                    levels.addAll(hierarchy.getLevels());
                } 
                break;
			case NAMED_SET:
				levels.addAll(((INamedSet)metaData).getLevels());
				break;					
			default:
				parameter.throwInternalError("The prompt node has invalid metadata.");					
			}
		
		}
        // this parameter has no metadata
        else{
            IXQEQueryNode parent = parameter.getParent(); // get the parent of parameter
            IXQEQueryNode promptChild = parameter;
            if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN) // if parent is prefix symbol, get the ancestor of it
            {
                promptChild = parent;
                parent = parent.getParent();
            }
            if (parent.isOfTypes(PARENT_EXPRESSION_TYPES)) 
            {
                // get all children of parent
            	IXQEQueryNode[] siblings = parent.getChildren();
            	IXQEQueryNode lhs = null;
            	// find the sibling of this parameter which is not itself!
                for (int i = 0; i < siblings.length; i++) 
                {
                    if (siblings[i] != promptChild) 
                    {
                    	lhs = siblings[i];
                    	break;
                    }
                }
				// Unlike getHierarchy, a missing other sibling is not checked here before the
				// sibling lookup.
				MDXLevelInfo levelInfo = getPromptLevelInfoFromSibling(parameter, (XQEQueryNode)lhs, planEnv);
                // Only levels on the first projected hierarchy of the sibling are returned.
                levels = levelInfo.getProjectedLevels(levelInfo.getHierarchyInfo().getProjectedHierarchy(0));
				return levels;
            }
            else
                parent.throwInternalError("Can not resolve metadata for prompt child of this node.");
        }
		return levels;
	}
	
	/**
	 * Returns the ancestor for the node, skipping the wrapper nodes between them.
	 * @param node the node whose ancestor is looked up
	 * @return the ancestor, or null if it is not an expression node
	 */
	public static V5SimpleNode getAncestorInfoNode(final V5BoundToMetadata node){
        IXQEQueryNode ancestor = node.getParent();
		
		// skip wrapper nodes
        if (ancestor.getType() == V5NodeTypeEnum.EXPRESSION)
        {
        	ancestor = ancestor.getParent();
        }

        if (ancestor.getType() == V5NodeTypeEnum.DATAITEM) 
        {
        	ancestor = ancestor.getParent();
        }
            
            // skip prefixed symbol
        if (ancestor.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN) 
        {
        	ancestor = ancestor.getParent();
        }
		
		if(ancestor.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)){
			return (V5SimpleNode)ancestor;
		}
		return null;
	}
	
	/**
	 * If the node's metadata cannot be resolved, it can be based upon its sibling's metadata.
	 * Use this method under these conditions, otherwise, use the getLevels() or getHierarchy().
	 * @param parameter the prompt node
	 * @param sibling the sibling whose level info is used
	 * @param environment unused
	 * @return the level info of the sibling
	 */
	public static MDXLevelInfo getPromptLevelInfoFromSibling(final V5BoundToMetadata parameter, final XQEQueryNode sibling, final PlanningEnvironment environment){
		IXQEQueryNode parent = sibling.getParent();
		// The position is taken before detaching so the sibling can be put back in the same place.
		int childIndex = parent.getPositionOfChild(sibling);
		
		// The sibling is detached while its level info is computed and reattached at the same
		// index afterwards; an internal error thrown in between leaves it detached.
		sibling.detach();
		MDXLevelInfo level = null;
		
		// if sibling is MDX function we use its level info
		if (sibling.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
		{
			level = ((AbstractMDXNode)sibling).getLevelInfo();
		}
		// if sibling MDX Expression
		else if(sibling.isOfCategories(new int [] {V5ExpNodeTypeEnum.V5_SIMPLE_NODE, V5NodeTypeEnum.DATAITEM}))
		{
			MDXLevelInfo contextLevel = new MDXLevelInfo();

			// we get the hierarchy first..
			IHierarchy hierarchy = ((V5QueryNode)sibling).getHierarchyInfo().getProjectedHierarchy(0);
			
			// then we get the level using this default member
			contextLevel.addProjectedHierarchy(hierarchy.getDefaultMember().getLevel());
			
			ArrayList<V5SimpleNode> fncs = new ArrayList<V5SimpleNode>();
			// then we get the level info by using level info with default member that we get in lines above this
			level = ((V5QueryNode)sibling).getHierarchyLevelInfo(contextLevel, fncs);
		}
		else
		{
			sibling.throwInternalError("Unknown node type.");				
		}
		parent.addChild(sibling, childIndex);
		
		return level;
	}

	public static MDXLevelInfo getPromptLevelInfoFromMasterDetailLink(final V5BoundToMetadata parameter, final String mdLinkName){
		PlanningEnvironment environment = (PlanningEnvironment)parameter.getPlanningEnvironment();
		// Master and detail queries are looked up in the enclosing query set of the parameter.
		V5QuerySet querySet = (V5QuerySet) parameter.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        MasterDetailProvider mdProvider = environment.getRequestEnvironment().getMasterDetailProvider();
        MasterDetailLink link = mdProvider.getLink(mdLinkName);

    	V5Query masterQuery = null;
        if(link != null)
        {
        	masterQuery = querySet.getV5Query(link.getMasterQueryName());
        	V5Query detailQuery = querySet.getV5Query(link.getDetailQueryName());

            // for a single query master/detail the detail query is used as the master query
            if (masterQuery == null && detailQuery != null && detailQuery.isSingleQueryMasterDetail())
            {
            	// For a single query master/detail the detail query also plays the master role.
            	masterQuery = querySet.getV5Query(link.getDetailQueryName());
            }
        }
    		
    	if(masterQuery == null)
    		return new MDXLevelInfo();
        
    	V5Selection masterSelection = masterQuery.getV5Selection();

    	MDXLevelInfo level = null;
    	// Reached only with a non-null link, since masterQuery stays null otherwise.
    	String masterRefDataItem = link.getMasterRefDataItem();
    	V5DataItem linkItem = masterSelection.getDataItemByRefName(masterRefDataItem);
    
    	if(linkItem != null){
			XQEQueryNode masterDataItem = (XQEQueryNode)linkItem.getChild(0);
			// if the expression is a MDXAFN, call it's getLevelInfo.
			if (masterDataItem.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
			{
				level = ((AbstractMDXNode)masterDataItem).getLevelInfo();
			}
			// if the expression is a complex expression over an hierarchical object get the level info using this default member of this
			// hierarchy.
            else if(masterDataItem.isOfCategories(new int [] {V5ExpNodeTypeEnum.V5_SIMPLE_NODE, V5NodeTypeEnum.DATAITEM}))
			{
				MDXLevelInfo contextLevel = new MDXLevelInfo();

				// we need to make sure that we do not return this level as the level that we are looking for is
                // this expression of the master expression that the MUN belongs to.
                IXQEQueryNode [] parametersInMasterDataItem = masterDataItem.getDescendantsOfTypes(new int [] {V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, V5ExpNodeTypeEnum.V5_EXP_PARAMETER}, true);
                
               	// The prompt must not take its level from an expression that contains the prompt
               	// itself, which would be circular.
               	boolean isSameParameter = false;
               	for (IXQEQueryNode masterParameter : parametersInMasterDataItem)
                {
					if(masterParameter == parameter)
					{
						isSameParameter = true;
						break;
					}
                }

               	// if it is the same parameter then we do not care about the level, we are looking for the level for comparisson purporses.
				if (isSameParameter || ((V5QueryNode)masterDataItem).getHierarchyInfo().getProjectedHierarchies().size() == 0)
				{
					// An empty level info is returned for a self reference or an expression with
					// no projected hierarchy.
					return contextLevel;

				}
				// we get the hierarchy first..
				IHierarchy hierarchy = ((V5QueryNode)masterDataItem).getHierarchyInfo().getProjectedHierarchy(0);
				
				// we get the level using this default member
				contextLevel.addProjectedHierarchy(hierarchy.getDefaultMember().getLevel());
				
				ArrayList<V5SimpleNode> fncs = new ArrayList<V5SimpleNode>();
				// then we get the level info by using level info with default member
				level = ((V5QueryNode)masterDataItem).getHierarchyLevelInfo(contextLevel, fncs);
			}
            else
            {
                masterDataItem.throwInternalError("Unknown node type in master data item.");				
            }
    	}
		
		if(level == null)
		{
			// Callers test isEmpty, so null is turned into an empty level info.
			return new MDXLevelInfo();
		}
			return level;
    }

    /**
     * Sets the query name, model identifier, value expression and master/detail flag of the parameter
     * @param parameter V5Parameter instance to set properties for
     */
    public static void setV5ParameterProperties(final V5Parameter parameter)
    {
        PlanningEnvironment environment = (PlanningEnvironment)parameter.getPlanningEnvironment();
        V5Query v5Query = parameter.getV5Query();
        // The root query name is used, so the master/detail lookups are done against the root
        // query.
        String queryName = v5Query.getRootQueryName();
        parameter.setQueryName(queryName);
        
        parameter.resolveModelIdentifier();
        parameter.resolveValueExpression();
        MasterDetailProvider mdProvider = environment.getRequestEnvironment().getMasterDetailProvider();
        // Names are trimmed before the master/detail lookups.
        boolean isMasterDetailLinkParameter = mdProvider.isMasterDetailLinkParameter(parameter.getParameterName().trim(), queryName);
        if(!isMasterDetailLinkParameter && mdProvider.isDetailQuery(queryName))
        {
            // we need to check and see if this is a parameter in the master query as well as
            // a parameter in the detail query.
            isMasterDetailLinkParameter = mdProvider.isSameParameterInMasterQuery(parameter.getParameterName().trim(), queryName);
        }

        parameter.setIsMasterDetail(isMasterDetailLinkParameter);
    }

	public static List<IXQEQueryNode> getSiblings(final V5BoundToMetadata node){
		
		V5SimpleNode ancestor = getAncestorInfoNode(node);
		List<IXQEQueryNode> siblings = new ArrayList<IXQEQueryNode>();
		
		// depending on the ancestor, we handle it differently.
		if (ancestor == null || !ancestor.isOfTypes(V5Parameter.MODEL_IDENTIFIER_TYPES))
		{
			return siblings;
		}

		int index = -1;
		// for a model identifier, look at the children of its parent, skipping the child at index 1
		if (ancestor.getType() == V5ExpNodeTypeEnum.V5_EXP_RANGE_SET)
		{
			// For a model identifier the siblings are those of its parent, and only when that
			// parent has type 201011.
			ancestor = (V5SimpleNode)ancestor.getParent();
			if (ancestor.getType() != V5ExpNodeTypeEnum.V5_EXP_IN_EXP)
			{
				return siblings;
			}

			// Index 1 of that parent is excluded, and the node itself is excluded separately in
			// the loop.
			index = 1;
		}
		else
		{
			// Excludes the whole subtree that holds the node.
			index = ancestor.getSubtreeIndexForDescendant(node);				
		}

		if (!ancestor.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_BINARY_OPERATOR))
		{
			return siblings;
		}

		int ancestorIndex;
		for (ancestorIndex = 0; ancestorIndex < ancestor.getNumberChildren(); ++ancestorIndex)
		{
			if (ancestorIndex == index)
			{
				continue;
			}
			IXQEQueryNode child = ancestor.getChild(ancestorIndex);
			if (child == node)
			{
				continue;
			}
			// Each sibling is added as the node returned by skipUnrelatedNodes, not as the raw
			// child.
			siblings.add(V5Parameter.skipUnrelatedNodes(child));
		}
		return siblings;
	}
    
    /**
     * The node passed in is the modelIdentifier of another v5Parameter. Returns the first sibling that is a V5Parameter.
     * @param mpi the model identifier node
     * @return the sibling parameter, or null if there is none
     */
    public static V5Parameter getSiblingV5ParameterOfModelIdentifier(final V5BoundToMetadata mpi)
    {
        V5Parameter parameter = null; 
        List<IXQEQueryNode> siblings = getSiblings(mpi);
        // The loop ends at the first sibling of type 201024.
        for (int i = 0; i < siblings.size() && parameter == null; i++)
        {
            IXQEQueryNode sibling = siblings.get(i);
            if (sibling.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER)
            {
                parameter = (V5Parameter)sibling;
            }
        }
        return parameter;
    }
}
