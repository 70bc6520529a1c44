package com.norbevia.xqe.transformation.olap.list.context;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXNest;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.List;

/**
 * SetCogMDXNestContextUsingSetAlias
 *
 *Transformation to add a set alias to restrict
 * the context of the first operand of a CogMDXNest node.  The first operand is replaced
 * by a set alias reference, and the alias definition, an MDXHeadExpr of that operand,
 * is added to the parent of the outermost CogMDXNest node, just before it.
 */
public final class SetCogMDXNestContextUsingSetAlias extends Transformation {
	public SetCogMDXNestContextUsingSetAlias(){
		mName = "Create Set Aliases For CogMDXNest Operands.";
		mPassNumbers = new int[] {11};
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_NEST };
    }  

    /**
     * Returns the level info of the first child of the nearest CogMDXGroup ancestor, or null when
     * the node has no such ancestor.
     */
    protected static MDXLevelInfo getLevelInfoOfOuterCogMDXGroupNode(CogMDXNest node) {
		CogMDXGroup cogMDXGroup = (CogMDXGroup) node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
		if (cogMDXGroup != null) {
			MDXLevelInfo levelInfo = ((AbstractMDXSet)cogMDXGroup.getChild(0)).getLevelInfo();
			return levelInfo;
		}
		return null;
	}
	
	//
	// Special rule that is more relaxed regarding context dependency, since it considers levels instead
	// of being context dependent with respect to a specific set of projected entities
	//
	/**
	 * Finds the lowest projected level in the outer CogMDXNest nodes
	 * of the hierarchy projected by the first operand
	 * of the target node
	 */
	protected ILevel getLowestProjectedLevelOfOuterCogMDXNestNodes(CogMDXNest node) {
		ILevel result = null;
		AbstractMDXSet set = (AbstractMDXSet)node.getChild(0);
		MDXHierInfo setHierInfo = set.getHierarchyInfo();
		IHierarchy hierarchy = setHierInfo.getProjectedHierarchy(0);
		IXQEQueryNode[] ancestorCogMDXNestNodes = node.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_NEST); // No need to include self
		for (int i=0; i < ancestorCogMDXNestNodes.length; i++) {
			AbstractMDXSet ancestorMDXNest = (AbstractMDXSet)ancestorCogMDXNestNodes[i].getChild(0);
			MDXLevelInfo levelInfo = ancestorMDXNest.getLevelInfo();
			ILevel ancestorLevel = levelInfo.getLowestProjectedLevel(hierarchy);
			if (ancestorLevel != null) {
				// A larger level index means a lower level, so this keeps the deepest level found
				// across all ancestor nests. Ancestors that do not project the hierarchy are
				// skipped.
				if ((result == null) || (ancestorLevel.getIndex() > result.getIndex())) {
					result = ancestorLevel;
				}
			}
		}
		return result;
	}

	/**
	 * This mirrors the lowest-level search, but keeps the smallest index, which is the highest
	 * level projected by any ancestor nest for the first operand's hierarchy. It returns null when
	 * no ancestor projects that hierarchy.
	 */
	protected ILevel getHighestProjectedLevelOfOuterCogMDXNestNodes(CogMDXNest node) {
		ILevel result = null;
		AbstractMDXSet set = (AbstractMDXSet)node.getChild(0);
		MDXHierInfo setHierInfo = set.getHierarchyInfo();
		IHierarchy hierarchy = setHierInfo.getProjectedHierarchy(0);
		IXQEQueryNode[] ancestorCogMDXNestNodes = node.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_NEST); // No need to include self
		for (int i=0; i < ancestorCogMDXNestNodes.length; i++) {
			AbstractMDXSet ancestorMDXNest = (AbstractMDXSet)ancestorCogMDXNestNodes[i].getChild(0);
			MDXLevelInfo levelInfo = ancestorMDXNest.getLevelInfo();
			ILevel ancestorLevel = levelInfo.getHighestProjectedLevel(hierarchy);
			if (ancestorLevel != null) {
				if ((result == null) || (ancestorLevel.getIndex() < result.getIndex())) {
					result = ancestorLevel;
				}
			}
		}
		return result;
	}

    
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
    {

    	IXQENodeFactory nodeFactory = environment.getNodeFactory();
    	
    	MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery != null && (mdxQuery.setAliasSupported() || mdxQuery.useLocalProcessForSetAlias()))
    	{
	
    	        IXQEQueryNode[] ancestorCogMDXNestNodes;
	    		CogMDXNest outermostCogMDXNestNode = (CogMDXNest)node;
	    		ancestorCogMDXNestNodes = node.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_NEST);
	    		if (ancestorCogMDXNestNodes.length > 0) {
	    			// getAncestorsOfType lists nearest first, so the last entry is the outermost
	    			// CogMDXNest; with no nest ancestors the target itself is the outermost.
	    			outermostCogMDXNestNode = (CogMDXNest)ancestorCogMDXNestNodes[ancestorCogMDXNestNodes.length-1];
	    		}

	    		IXQEQueryNode aliasDefParent = outermostCogMDXNestNode.getParent();
	    		
	    		// Reuses an existing set container (type 1039) when the outermost nest already
	    		// sits in one, so later applications add their definitions to the same parent
	    		// instead of stacking new containers.
	    		if ( aliasDefParent.getType() != OLAPNodeTypeEnum.MDX_SET)
	    		{
				    aliasDefParent = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
				    outermostCogMDXNestNode.insertParent(aliasDefParent);
	    		}
	    		
	    		// get second set operand if it exists.
	    		AbstractMDXSet nested = null;
	    		if (node.getNumberChildren() > 1)
	    		{
	    			nested = (AbstractMDXSet) node.getChild(1);
	    		}
	    		
                MDXSetAliasReference aliasRef = 
                  MDXBuilder.buildMDXSetAlias(nodeFactory, mdxQuery, (AbstractMDXSet)node.getChild(0));
                aliasRef.setRequired();

			    // The original first operand is captured before the exchange and then serves as
			    // the head expression's operand, so it moves into the alias definition rather than
			    // being copied.
			    IXQEQueryNode aliasDef = node.getChild(0);
			    node.exchangeChildNode(aliasDef, aliasRef, false);

			    AbstractMDXSet mdxHead = MDXBuilder.buildMDXHeadExpr(nodeFactory,(AbstractMDXSet)aliasDef,
			    							MDXBuilder.buildMDXNumericConstant(nodeFactory, 0));
			    // Handle case where nested operand is projecting a different hierarchy.
			    // We will crossjoin the Head expression with a tuple to get it to be in the nested hierarchy
			    if (nested != null)
			    {
		    	    MDXHierInfo nestedHierInfo = nested.getHierarchyInfo();
		    	    // Assuming that the head expression contains only one hierarchy.
		    	    if (!nestedHierInfo.equals(mdxHead.getHierarchyInfo()))
		    	    {
		    	    	// crossjoin the head with a tuple of defaultMember expressions for all hierarchies of the nested set that
		    	    	// aren't projected by the head expression.
		    	    	AbstractMDXSet set = (AbstractMDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
		    	    	IXQEQueryNode tuple = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
		    	    	set.addChild(tuple);
		    	    	// Only hierarchies the head does not already project get a default member,
		    	    	// so the crossjoin never projects one hierarchy twice. For example, if the
		    	    	// nested set projects A and B and the head projects A, the tuple holds
		    	    	// only B's default member.
		    	    	for (int i=0; i<nestedHierInfo.getNumProjectedHierarchies(); i++)
		    	    	{
		    	    		IHierarchy currHierarchy = nestedHierInfo.getProjectedHierarchy(i);
		    	    		if (!mdxHead.getHierarchyInfo().projectsHierarchy(currHierarchy))
		    	    		{
		    	    			tuple.addChild(MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory, currHierarchy));
		    	    		}
		    	    	}
		    	    	AbstractMDXSet[] abstractMDXSets = {mdxHead, set};
		    	    	mdxHead = MDXBuilder.buildMDXCrossjoinExpr(nodeFactory, abstractMDXSets);

		    	    }
			    }

	            // The position is read after any insertParent call, so it indexes into the
	            // container that now holds the outermost nest; inserting at that index puts the
	            // definition just before the nest.
	            int outermostCogMDXNestNodePos = aliasDefParent.getPositionOfChild(outermostCogMDXNestNode);
			    aliasDefParent.addChild(mdxHead, outermostCogMDXNestNodePos);
			    
	            // Marks the inserted head expression as an alias definition, as opposed to an
	            // ordinary set member of the container.
	            mdxHead.setPropertyValue("isSetAliasDefinition", true);
    	}
    	else 
    	{
    	    // Runs when the node has no MDXQuery ancestor, or when the query supports neither set
    	    // aliases nor local processing for them.
    	    throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_SetCogMDXNestContextUsingSetAliasUnsupported);
    	}

    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	// object to trace the transformation
    	XQETrace trace = environment.getTrace();
    	
    	// Find other CogMDXNest nodes between the target CogMDXNest node and its outer CogMDXGroup node
    	List<IHierarchy> outerNestHierarchies = SetCogMDXNestContextUsingNamedSet.getHierarchyiesOfOuterCogMDXNestNodes((CogMDXNest)node);
    	
    	// If there are no outer CogMDXNest nodes to this CogMDXNest, we have the first case.
    	if (outerNestHierarchies.size()== 0) {
    		traceNodeCondition(false, "The target CogMDXNest node is the outermost CogMDXNest node.", trace);    		
    		return false;
    	}
    	
    	// Find the outer CogMDXGroup node for this CogMDXNest
    	IHierarchy outerGroupHierarchy = SetCogMDXNestContextUsingNamedSet.getHierarchyOfOuterCogMDXGroupNode((CogMDXNest)node);
    	
    	// If there is no outer cogMDXGroup node, SetCogMDXNestContextUsingNamedSet applies instead.
    	if (outerGroupHierarchy == null) {
    		traceNodeCondition(false, "This transformation is not applicable to CogMDXNest nodes that are not" +
    		    	"a descendant of a CogMDXGroup node.  SetCogMDXNestContextUsingNamedSet should be applied" +
    		    	"instead.", trace);    		
			return false;
    	}
    	
    	AbstractMDXSet set = (AbstractMDXSet)node.getChild(0);
    	// If the child is already a Set Alias reference, then return false, because the transformation
    	// has already been applied.
    	if (set.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE)
    	{
    		traceNodeCondition(false, "The target CogMDXNest is projecting a Set Alias already.", trace);
    		return false;
    	}
    	MDXHierInfo setHierInfo = set.getHierarchyInfo();
    	// Only the first projected hierarchy of the first operand is considered here.
    	IHierarchy hierarchy = setHierInfo.getProjectedHierarchy(0);
    	// Check whether inlining of outer filter operands is necessary based
    	// on the hierarchies of nodes
    	// Check if hierarchy of set is one of the outer hierarchies.
    	if (outerNestHierarchies.contains(hierarchy)) {
    		//  If the set is context dependent on this hierarchy, we're good
			if (set.isContextDependent(hierarchy) || SetCogMDXNestContextUsingNamedSet.containsFilteredContextDependentExpr(set)) 
			{
				traceNodeCondition(true, "The first set operand of the CogMDXNest node is "
				    + "context dependent on the hierarchy that it projects, and the node is nested under another CogMDXNest node " 
				    + "that projects a set from the same hierarchy.", trace);
				return true;
			}
		}


    	// Second case is where the target CogMDXNest node is nested under a CogMDXNest 
    	// that projects a set from the same hierarchy as the CogMDXGroup node, and the target
    	// CogMDXNest node is context dependent on that hierarchy.
    	// We're checking for exact equality of hierarchies, not just ancestors.
    	for (int i=0; i<outerNestHierarchies.size(); i++) {
    		IHierarchy outerNestHierarchy = outerNestHierarchies.get(i);
        	if (outerGroupHierarchy.equals(outerNestHierarchy))
        	{
        		if (set.isContextDependent(outerNestHierarchy)) {
            		traceNodeCondition(true, "The target CogMDXNest node is nested under a CogMDXNest node that " +
            			"projects a set from the same hierarchy as the outer CogMDXGroup node, and the first " +
            			"operand of the target CogMDXNest node is context dependent on that hierarchy.", trace);
        			return true;
        		}
        	}
    	}
    	
    	// Third case is for when the target CogMDXNest set operands projects the same hierarchy
    	// as the outer CogMDXGroup node, and the levels of the set operand are not higher than that
    	// of the CogMDXGroup node.
    	// To determine context dependency, we'll compare the level of the set with the level of the group
    	// and that of an other cogmdxnest node if it exists.
    	if (outerGroupHierarchy == hierarchy) {
    		// If the level is not higher than that of the outer group hierarchy, then check if
    		// there's an other outer nest node that can provide enough context.
    		MDXLevelInfo outerGroupLevelInfo = getLevelInfoOfOuterCogMDXGroupNode((CogMDXNest)node);
    		// getLevelInfoOfOuterCogMDXGroupNode cannot return null here, because the outer group
    		// was already found above.
    		ILevel outerGroupLowestLevel = outerGroupLevelInfo.getLowestProjectedLevel(hierarchy);
    		MDXLevelInfo setLevelInfo = set.getLevelInfo();
    		ILevel setLowestLevel = setLevelInfo.getLowestProjectedLevel(hierarchy);
    		// Reaching this point means the set is not above the group's lowest level. The
    		// condition then needs an ancestor nest whose deepest level on this hierarchy lies
    		// strictly above the group's lowest level.
    		if (setLowestLevel.getIndex() >= outerGroupLowestLevel.getIndex())
	    	{
	    		// Then check if there's an outer CogMDXNest node that projects the same hierarchy
    			// at a level above that of the group.
	    		ILevel lowestLevelOfOuterCogMDXNestNodes = getLowestProjectedLevelOfOuterCogMDXNestNodes(
	    			(CogMDXNest)node);
	    		if ((lowestLevelOfOuterCogMDXNestNodes != null) &&
	    		    (lowestLevelOfOuterCogMDXNestNodes.getIndex() < outerGroupLowestLevel.getIndex())) {
	    			traceNodeCondition(true, "The target CogMDXNest node is nested under a CogMDXNest node that " +
	    				 " projects a set from the same hierarchy as the outer CogMDXGroup node.", trace);
	    			return true;
	    		}
    		}
    	}
    	
		traceNodeCondition(false, "The first operand of the target CogMDXNest node is " +
			"either not context dependent, or" +
			"the context can be restricted using SetCogMDXNestContextUsingDefaultMember.", trace);
		return false;
	}
}
