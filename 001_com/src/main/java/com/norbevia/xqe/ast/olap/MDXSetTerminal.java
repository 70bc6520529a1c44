/*
 * Lets an already planned set specification stand in the tree as a childless leaf.
 * setPropertyValues records the specification node, its level info, a named set name, an MDX query
 * node and a planning environment, and every other method reads these properties back, so it has
 * to run before any of them. Emptiness, duplicates, hierarchization and single-tuple checks are
 * forwarded to the stored specification. Hierarchy and level answers come instead from the level
 * info captured when setPropertyValues ran. The node counts as valid only at the root or directly
 * under a named set definition.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

// A terminal style set node. It holds a set specification node, the level info of that node,
// a named set name, an MDX query node and a planning environment as properties. Most set
// queries are delegated to the set specification node; the level and hierarchy info come
// from the stored level info property.
	
public class MDXSetTerminal  extends AbstractMDXSet
{
    /**
     * Property keys under which the stored values live; the getters below cast the values read
     * under these keys to fixed types.
     */
    public static final String PROP_SET_SPECIFICATION   = "setSpecificationNode";
    
	public static final String PROP_LEVEL_INFO          = "levelInfo";
	public static final String PROP_NAMED_SET_NAME      = "namedSetName";
	public static final String PROP_MDX_QUERY           = "mdxQueryNode";
    public static final String PROP_PLANNING_ENVIRONMENT         = "runtreeEnvironment";

    @Override
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_SET_TERMINAL;
    }

    @Override
    public boolean isOfCategory(int nodeCategory)
    {
        return (nodeCategory == OLAPNodeTypeEnum.MDX_SET_TERMINAL) ? true : super.isOfCategory(nodeCategory);
    }

    public void setPropertyValues(AbstractMDXNode setSpecificationNode, String namedSetName, XMdx mdxQueryNode, PlanningEnvironment environment)
    {
        // The level info is taken from the specification once, here, and later hierarchy and level
        // queries read this stored value rather than asking the specification again.
        setPropertyValue(PROP_LEVEL_INFO, setSpecificationNode.getLevelInfo());
        setPropertyValue(PROP_NAMED_SET_NAME, namedSetName);
        setPropertyValue(PROP_MDX_QUERY, mdxQueryNode);
        setPropertyValue(PROP_PLANNING_ENVIRONMENT, environment);
        setPropertyValue(PROP_SET_SPECIFICATION, setSpecificationNode);
    }

    public XMdx getMdxQueryNode()
    {
        return (XMdx)getPropertyValue(PROP_MDX_QUERY);
    }

    public String getName()
    {
        return (String)getPropertyValue(PROP_NAMED_SET_NAME);
    }

    public AbstractMDXNode getSetSpecNode()
    {
        return (AbstractMDXNode)getPropertyValue(PROP_SET_SPECIFICATION);
    }
    
    public PlanningEnvironment getRuntreeEnvironment()
    {
    	return (PlanningEnvironment)getPropertyValue(PROP_PLANNING_ENVIRONMENT);
    }


    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        // Works on a duplicate of the stored level info and returns that duplicate's hierarchy
        // info.
        return ((MDXLevelInfo)getPropertyValue(PROP_LEVEL_INFO)).duplicate().getHierarchyInfo();
    }

    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        // The stored level info is duplicated before reduceToProjectedHierarchy runs on it; a null
        // hierarchy returns the full duplicate with every projected hierarchy.
        MDXLevelInfo levelInfo = ((MDXLevelInfo)getPropertyValue(PROP_LEVEL_INFO)).duplicate();
        if (hierarchy != null)
        {
            int index = levelInfo.getHierarchyInfo().getProjectedHierarchyIndex(hierarchy);
            levelInfo.reduceToProjectedHierarchy(index);
        }
        return levelInfo;
    }
    
    @Override
	public boolean projectsDuplicates() 
    {
        // Unlike the delegating methods below, this one forwards without calling
        // throwOnInvalidChildCategories first.
        return ((AbstractMDXSet)getSetSpecNode()).projectsDuplicates();
	}

    @Override
    public boolean isHierarchized()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getSetSpecNode()).isHierarchized();
    }
    
    @Override
    public boolean projectsAtMostOneTuple()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getSetSpecNode()).projectsAtMostOneTuple();
    }
    
    @Override
    public int getMinimumNumberChildren()
    {
        return 0;
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int idx)
    {
        return new int[] {};
    }

    @Override
    public boolean couldResolveToEmptySet(boolean includeTagEvaluations,boolean ignoreHierarchyReaggeingEmptryness,boolean ignoreNonEmpty)
    {
        throwOnInvalidChildCategories();
    	return ((AbstractMDXSet)getSetSpecNode()).couldResolveToEmptySet(includeTagEvaluations, ignoreHierarchyReaggeingEmptryness, ignoreNonEmpty);
    }

    @Override
    public void getReferencedHierarchies(Set<IHierarchy> result, Set<AbstractMDXNode> visitedNamedSetTerminalNodes)
    {
		// A terminal that is already in the visited set returns at once, so a walk that reaches
		// the same named set again adds nothing more.
		if (!visitedNamedSetTerminalNodes.add(this))
			return;
    	super.getReferencedHierarchies(result, visitedNamedSetTerminalNodes);
    }

    @Override
    public boolean isEmpty()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getSetSpecNode()).isEmpty();
    }

    @Override
    public boolean areIntersectingProjDescendants(AbstractMDXNode lastSubtree, AbstractMDXNode subtree)
    {
        return ((AbstractMDXSet)getSetSpecNode()).areIntersectingProjDescendantsOfFirstChild(lastSubtree,subtree);
    }

    @Override
    public boolean validateChildCategories()
    {
    	// Valid only when the base check passes and the node is either the root or the direct
    	// child of a named set definition.
    	if ( (super.validateChildCategories()) &&
    		 ( (getParent() == null) || (getParent().getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION) ) )
    			return true;
        return false;
    }

    @Override
    public int isValidPlannedQuery()
    {
        int id = getId();
        // Returns -1 when validateChildCategories passes, and otherwise this node's own id.
        if(this.validateChildCategories())
			id = -1;
		return id;
    }

    @Override
    public boolean isSameExpression(IXQEQueryNode other, boolean ignoreCalculatedMemberDefinitions)
    {
        // Only identity counts as the same expression, so two terminals built from equal
        // specifications still compare as different.
        boolean same = false;
        if(this == other)
        	same = true;
		return same;
    }

	@Override
	public void writeFormattedText(StringBuilder strBuilder) 
	{
		// Both renderings print the specification node, not the named set name.
		getSetSpecNode().writeFormattedText(strBuilder);
	}

    @Override
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
    	getSetSpecNode().dumpFormattedXMLQuery(trace);
    }
    
    @Override
    public boolean isRaggedUnbalancedCompensationApplicable() 
    {
        throwInternalError("Unexpected use of this method.");
        return false;
    }
}
