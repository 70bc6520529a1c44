/*
 * Rewrites a pushdown marker node in an MDX tree into a custom value that points at a pushdown
 * query definition added to the enclosing MDX query. apply first tries the fact-driven path, which
 * only fires under specific DMR provider settings and registers the detached node with the cube as
 * a measure. Otherwise it builds a V5 query set: collectContextInfo fills a shared set of explicit
 * hierarchies, projectLevels projects the other context hierarchies, the generator visits the
 * target and the refiner finishes the query. The marker's first child is then exchanged for the
 * custom value, and named sets that are no longer referenced are dropped.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCustomValue;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXPushdownQueryDefinition;
import com.norbevia.xqe.ast.olap.MDXPushdownQueryReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.dmr.DMRPushdownQueryGenerator;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.pushdownQuery.DMRCustomValueRefiner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PushCalculatedMemberExpressionToDataSourceAsCustomValue extends Transformation
{
	/**
	 * Key under which apply marks the pushdown query set with true.
	 */
	public static final String PROP_CUSTOM_VALUE_PUSHDOWN = "customValuePushDown";
	/**
	 * Key under which apply stores the DMRCustomValueRefiner on the query set.
	 */
	public static final String PROP_CUSTOM_VALUE_REFINER = "customValueRefiner";
	
	/**
	 * Node types treated as constant operands when a filter condition has two operands; the other,
	 * non-constant side is the one inspected for a tuple.
	 */
	private static final int[] CONSTS = { OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT, OLAPNodeTypeEnum.MDX_NULL, OLAPNodeTypeEnum.MDX_STRING_CONSTANT, OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT };
	
    public PushCalculatedMemberExpressionToDataSourceAsCustomValue()
    {
        mName = "Push the summary function over a large member set to underlying data source.";
        // Registers the rule for planning pass 48 and for the pushdown-as-custom-value marker node
        // type.
        mPassNumbers = new int[] {48};
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMVALUE};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment ba)
    {
    	// The fact-driven path takes precedence; when it returns true the node is already detached
    	// and replaced, so the generic rewrite must not run on it.
    	if(generateCustomValueForFactDriven(node, ba))
    	{
    		return;
    	}    	
    	
    	try
    	{    	
	    	XQENodeFactory factory = ba.getNodeFactory();
	        // The enclosing query receives the new pushdown definition and is the scope in which
	        // named sets are pruned.
	        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
	        
	        List<DMRPushdownQueryGenerator.ContextDataItem> contextDataItemNames = new ArrayList<DMRPushdownQueryGenerator.ContextDataItem>();
	        List<DMRPushdownQueryGenerator.ContextDataItem> ancestorDataItemNames = new ArrayList<DMRPushdownQueryGenerator.ContextDataItem>();
	        
	        AbstractMDXNode pushdownTarget = (AbstractMDXNode)node;
	
	        DMRPushdownQueryGenerator generator = new DMRPushdownQueryGenerator(ba, false);
	
	        // create v5 query as pushdown query
	        // initialize query
	        V5QuerySet querySet = generator.buildEmptyQuerySet("PushdownQuery", PushSetEvaluationToDataSourceAsCustomSet.getModelLocale(ba, pushdownTarget.getLevelInfo()));
	        querySet.setPropertyValue(PROP_CUSTOM_VALUE_PUSHDOWN, true);
	        {
	        	DMRCustomValueRefiner cvRefiner = new DMRCustomValueRefiner(querySet, ba, false);
	        	querySet.setPropertyValue(PROP_CUSTOM_VALUE_REFINER, cvRefiner);
	        }
	        HashSet<IHierarchy> explicitHier = new HashSet<IHierarchy>();
	        // Must run before projectLevels, because the hierarchies it adds to explicitHier are
	        // skipped during projection.
	        String contextInfo = collectContextInfo(pushdownTarget, explicitHier);
	                		        
	        // project the context level info
	
	        MDXLevelInfo contextLevelInfo = pushdownTarget.getContextLevelInfo();

	        // Passes null for outputLevels, so no levels are collected, and true to add the levels
	        // in the query.
	        projectLevels(ba, querySet, contextLevelInfo, contextDataItemNames, null, explicitHier, true); // include context

	        StringBuilder buffer = new StringBuilder();
	
	        generator.visit(pushdownTarget, querySet, contextDataItemNames, ancestorDataItemNames, buffer);
	        
	        // final refine
	        
	        DMRCustomValueRefiner refiner = DMRPushdownQueryGenerator.getCustomValueRefiner(querySet);
	        // Refining happens after visit, once the query set holds every data item from both
	        // context and target.
	        refiner.refine();
	        
	        // replace context reference with custom value definition

	        // create new pushdown query node
	        MDXPushdownQueryDefinition pushdownQuery = (MDXPushdownQueryDefinition)factory.createNode(OLAPNodeTypeEnum.MDX_PUSHDOWN_QUERY_DEFINITION);
	        mdxQuery.addChild(pushdownQuery);
	        pushdownQuery.setPushdownQuery(querySet);
	        // The query's counter keeps each definition name distinct within one query, e.g.
	        // XQE_PUSHDOWNQUERY followed by the next id.
	        pushdownQuery.setUniqueName("XQE_PUSHDOWNQUERY" + mdxQuery.getNextPushdownQueryId());

	        // replace context reference with pushdown query reference
		        MDXPushdownQueryReference pushdownQueryRef = (MDXPushdownQueryReference) factory.createNode(OLAPNodeTypeEnum.MDX_PUSHDOWN_QUERY_REFERENCE);
		        pushdownQueryRef.bind(pushdownQuery);
		        
		        MDXStringConstant contextIndependentFlag = (MDXStringConstant)factory.createNode(OLAPNodeTypeEnum.MDX_STRING_CONSTANT);
		        contextIndependentFlag.setConstantValue(contextInfo);
		        
		        MDXCustomValue customValue = (MDXCustomValue)factory.createNode(OLAPNodeTypeEnum.MDX_CUSTOM_VALUE);
		        
		        // The custom value keeps the reference as its first child and the context string
		        // as its second, the same shape the fact-driven path builds.
		        customValue.addChild(pushdownQueryRef);		 
		        customValue.addChild(contextIndependentFlag);
		        
		        // Only the marker's first child is replaced by the custom value; the marker itself
		        // is then extracted.
		        node.getChild(0).exchange(customValue);
	        
	        	node.extract();
	
	        // remove named set definitions that are no longer referenced

	        IXQEQueryNode[] namedSet = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION);
        
	        // Named sets used only inside the rewritten expression are no longer referenced once
	        // it is replaced, so they are detached here.
	        for(IXQEQueryNode aNamedSet: namedSet)
	        {
	        	if(!mdxQuery.isSetSpecificationReferenced((MDXNamedSetDefinition)aNamedSet))
	        	{
	        		aNamedSet.detach();
	        	}
	        }
    	}
    	catch (Exception e)
    	{
    		// Any failure during generation marks the parent with local_process_only and extracts
    		// the marker, leaving the query without this pushdown.
    		node.getParent().setPropertyValue("local_process_only", Boolean.TRUE);
    		node.extract();
    	}
    }

    /**
     * Builds the context descriptor from the single-tuple member set of the target and
     * collects the non-measure hierarchies named there explicitly.
     */
    private String collectContextInfo(AbstractMDXNode pushdownTarget, HashSet<IHierarchy> hierarchies)
	{    	
    	StringBuilder sb = new StringBuilder();
    	// The result has the form <c v='true'> followed by one hierarchy element per qualifying
    	// member and then </c>; with no qualifying member it is just the two tags.
    	sb.append("<c v='true'>");
    	
    	// Selects which child holds the value tuple: 1 by default, 2 for a top/bottom function and
    	// 0 for the marker node itself.
    	int tuplePos = 1;
    	if (pushdownTarget.getType() == OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION) 
    	{
    		tuplePos = 2;
    	}
    	else if   (pushdownTarget.getType() == OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMVALUE)
    	{
    		tuplePos = 0;
    	}
    	
    	IXQEQueryNode v = pushdownTarget.getChild(tuplePos);
    	
    	// For a filter the chosen child is a condition: one operand is used as is; of two
    	// operands, the non-constant one is used; two constants, two non-constants or any other
    	// count leave v null and yield the empty descriptor.
    	if (pushdownTarget.getType() == OLAPNodeTypeEnum.MDX_FILTER)
    	{
    		IXQEQueryNode[] children = v.getChildren();
    		
    		v = null;
    		
    		if (children.length == 1)
    		{
    			v = children[0];
    		}
    		else if (children.length == 2)
    		{
    			if(children[1].isOfTypes(CONSTS))
    			{
    				v = children[0];
    			}
    			else if(children[0].isOfTypes(CONSTS))
    			{
    				v = children[1];
    			}
    		}
    	}
    	
    	// Only a value node wrapping exactly one tuple contributes hierarchies; anything else
    	// leaves the descriptor empty.
    	if (v != null && v.getType() == OLAPNodeTypeEnum.MDX_VALUE)
    	{
    		if (v.getNumberChildren() == 1)
    		{
    			IXQEQueryNode tp = v.getChild(0);
    			
    			if (tp.getType() == OLAPNodeTypeEnum.MDX_TUPLE)
    			{
    				IXQEQueryNode[] members = tp.getChildren();
    				
    				for (IXQEQueryNode mb : members)
    				{
    					IHierarchy h = null;
    					
    					int type = mb.getType();
    					
    					// A base member counts only when it sits on the root level of a
    					// non-measures hierarchy; a default member counts for any non-measures
    					// hierarchy.
    					if ( type == OLAPNodeTypeEnum.MDX_BASE_MEMBER)
    					{
    						BaseMember aMb = (BaseMember)mb;
    						IHierarchy tmp = aMb.getHierarchy();
    						if (!tmp.getDimension().isMeasuresDimension() && aMb.getLevel().isRootLevel())
    						{
    							h = tmp;
    						}
    					}
    					else if (type == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER)
    					{
    						MDXDefaultMember aDefaultMb = (MDXDefaultMember)mb;
    						IHierarchy tmp = aDefaultMb.getHierarchy();
    						if (!tmp.getDimension().isMeasuresDimension())
    						{
    							h = tmp;
    						}
    					}
    					
    					if (h != null)
    					{
    						// A hierarchy named by two members is stored once in the set but
    						// appended twice to the descriptor.
    						hierarchies.add(h);
    						sb.append("<hierarchy name='").append(h.getUniqueName()).append("' />");
    					}
    				}
    			}
    		}
    	}
    	
    	sb.append("</c>");
    	
    	return sb.toString();
    }

	@Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment ctx)
    {
        // Accepts every node; which nodes reach apply is governed by the registered pass and type.
        return true;
    }
    
    private static boolean isDummyDimension(IDimension dim)
    {
    	String dimName = dim.getName();
    	
    	// Exact, case-sensitive name match against the three listed dimension names.
    	if ( dimName.equals("dummy") || dimName.equals("secondDummy") || dimName.equals("tagDimension") )
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Adds to the query set, for each projected non-measures, non-dummy hierarchy not named
     * explicitly, every non-root level from the top down to its lowest projected level, appending
     * the resulting data items to resultDataItemList.
     */
    private void projectLevels(PlanningEnvironment ba, V5QuerySet querySet, MDXLevelInfo projectedLevelInfo, List<DMRPushdownQueryGenerator.ContextDataItem> resultDataItemList, List<ILevel> outputLevels, HashSet<IHierarchy> explicitHier, boolean addInQRD)
	{
    	DMRPushdownQueryGenerator generator = new DMRPushdownQueryGenerator(ba, false);

        // process context
        for(IHierarchy hierarchy: projectedLevelInfo.getHierarchyInfo().getProjectedHierarchies())
        {
            if (!hierarchy.getDimension().isMeasuresDimension() && !isDummyDimension(hierarchy.getDimension()))
            {
            	if(projectedLevelInfo.getProjectedLevels(hierarchy).isEmpty())
            	{
            		continue;
            	}
            	else if( explicitHier.contains(hierarchy) )
            	{
            		continue;
            	}

                // The returned level is assumed to be an MDXLevelInfo.LevelInfo; the cast unwraps
                // the underlying level.
                ILevel level = projectedLevelInfo.getLowestProjectedLevelsSkipCalculation(hierarchy);
                
                level = ((MDXLevelInfo.LevelInfo)level).getLevel();
                
                // When outputLevels is supplied, only LevelWrapper instances are collected into
                // it.
                if(outputLevels != null && level instanceof LevelWrapper)
                {
                	outputLevels.add(level);
                }

                List<ILevel> ancestorLevels = new ArrayList<ILevel>();
                // Inserting at index 0 while walking up orders the list from top to bottom and
                // excludes the root, e.g. Month under Year under root gives [Year, Month].
                while(!level.isRootLevel())
                {
                	ancestorLevels.add(0,level);
                	level = level.getPreviousLevel();
                }
                
                for(ILevel aLevel: ancestorLevels)
                {
                	// Each level is cast to LevelWrapper, and the data items are appended in that
                	// top-down order.
                	resultDataItemList.add(generator.addLevelToV5QuerySet((LevelWrapper)aLevel, addInQRD, querySet));
                }
            }
        }
	}
    
	/**
	 * Replaces a marker that sits directly under a measures calculated member with a named custom
	 * value and hands the detached expression to the cube as a measure; returns false without
	 * changing the tree when any precondition fails.
	 */
	private boolean generateCustomValueForFactDriven(IXQEQueryNode node,
			PlanningEnvironment ba)
	{
		IDataSourceCapabilities providerCapabilities  = ProviderCapabilites.getInstance().getOrAddProviderCapabilities("DMR");
		// Without DMR capabilities the fact-driven path is skipped.
		if (providerCapabilities == null)
		{
			return false;
		}
		
		// only applies when single sub-query preloading is 'auto'
		// AND 'CellFetchingAfterPreloading' = NoLoad
		
		String singleLoading = providerCapabilities.getStringValue("enablePreLoadCubeWithSingleSubQuery", "true");
		String cellFetch = providerCapabilities.getStringValue("CellFetchingAfterPreloading", "PreciseLoad");
		// With the defaults "true" and "PreciseLoad", the path stays off unless both settings are
		// configured to exactly these values.
		if ("auto".equals(singleLoading) && "NoLoad".equals(cellFetch))
		{		
			IXQEQueryNode parent = node.getParent();
			// The parent must be a calculated member definition on the measures dimension.
			if(parent.getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION)
			{
				return false;
			}
			MDXCalculatedMemberDefinition mdxCalc = (MDXCalculatedMemberDefinition)parent;
			IHierarchy hier = mdxCalc.getHierarchy();
			if (hier == null || !hier.getDimension().isMeasuresDimension())
				return false;
			MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
			ICube cube = mdxQuery.getReferencedCube();
			if (!(cube instanceof CubeWrapper))
			{
				return false;
			}
			CubeWrapper  cubeWrapper = (CubeWrapper)cube;
			String[] parts = UniqueNameParser.parseNoThrow(mdxCalc.getUniqueName());
			if(parts == null)
			{
				return false;
			}			
			
			// Skipped when the cube's governors suppress nothing or when DMR cube reuse is enabled
			// for the query.
			if (cubeWrapper.getGovernors().getSuppress() == Governors.Suppress.NONE)
			{
				return false;
			}
			
			if(mdxQuery.isDMRCubeReuseEnabled())
			{
				return false;
			}
			int last = parts.length -1 ;
			// Suffixes the last name part, e.g. Profit becomes Profit_FactDrivenMDXCustomValue;
			// that value names the definition, forms the constant and keys the cube measure.
			parts[last] = parts[last] + "_FactDrivenMDXCustomValue";
			// The detached expression is kept so it can be passed to the cube below.
			IXQEQueryNode tnode =  node.detach();// registered with the cube as the custom value measure below
			XQENodeFactory factory = ba.getNodeFactory();
	        // create new pushdown query node
	        MDXPushdownQueryDefinition pushdownQuery = (MDXPushdownQueryDefinition)factory.createNode(OLAPNodeTypeEnum.MDX_PUSHDOWN_QUERY_DEFINITION);
	        // Unlike the generic path, no query set is attached to this definition here.
	        mdxQuery.addChild(pushdownQuery);
	        pushdownQuery.setUniqueName(UniqueNameGenerator.createUniqueName(parts));
	        
	        MDXPushdownQueryReference pushdownQueryRef = (MDXPushdownQueryReference) factory.createNode(OLAPNodeTypeEnum.MDX_PUSHDOWN_QUERY_REFERENCE);
	        pushdownQueryRef.bind(pushdownQuery);
	        MDXCustomValue customValue = (MDXCustomValue)factory.createNode(OLAPNodeTypeEnum.MDX_CUSTOM_VALUE);
	        customValue.addChild(pushdownQueryRef);
	        MDXStringConstant contextIndependentFlag = (MDXStringConstant)factory.createNode(OLAPNodeTypeEnum.MDX_STRING_CONSTANT);
	        contextIndependentFlag.setConstantValue(parts[last]);	        
	        customValue.addChild(contextIndependentFlag);
	        // The custom value is appended to the calculated member in place of the detached
	        // marker.
	        parent.addChild(customValue);
	        cubeWrapper.addMeasureForCustomValue(parts[last], tnode);
	        return true;			
		}
	    return false;
	}//generateCustomValueForFactDriven
}
