package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * This class, AddDefaultMemberToGenerateExpressions, crossjoins the first set of a
 * Generate expression with the default members of the hierarchies that the second
 * set needs but the first set does not project.
 * 
 */
public final class AddDefaultMemberToGenerateExpressions extends YukonTransformation
{   
    /**
     * Creates a AddDefaultMemberToGenerateExpressions object.
     * 
     * @pre none
     * @post A AddDefaultMemberToGenerateExpressions object has been created.
     */
	public AddDefaultMemberToGenerateExpressions()
    {
		super();
		
        mName = "Add Multiple Hierarchy Implicit Member To Context.";
		mPassNumbers = new int[] {44};
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_GENERATE}; 
    }
		
    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.ITransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {           
        IXQENodeFactory factory = environment.getNodeFactory();
        
        // create member nodes and add to query
        List<IHierarchy> hierarchies = getRequiredHierarchies(node);
        // The first set is detached before any crossjoin is built so it can be wrapped; it is put
        // back at index 0 afterwards, keeping the second set at index 1.
        AbstractMDXSet newSet = (AbstractMDXSet)node.getChild(0).detach();
        
        // Each required hierarchy wraps the set once more, so with hierarchies A and B the result
        // is Crossjoin(Crossjoin(first, {A default}), {B default}), in list order.
        for (IHierarchy hier : hierarchies)
        {
            newSet = MDXBuilder.buildMDXCrossjoinExpr(factory, newSet,
            MDXBuilder.buildMDXSetExpr(factory, 
            MDXBuilder.buildMDXDefaultMemberExpr(factory, hier)));
        }
        
        // Reinsert at position 0 because getRequiredHierarchies and the Generate shape read child
        // 0 as the first set and child 1 as the second.
        node.addChild(newSet, 0);
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.ITransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        // Only Generate expressions inside a calculated member definition are handled.
        IXQEQueryNode calcDef = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
        if (calcDef == null)
        {
            traceNodeCondition(false, "The node does not have an ancestor MDXCalculatedMemberDefinition node.", trace);
            return false;
        }
        
        // Assumes every node of this type sits under an MDXQuery; a missing ancestor would throw
        // here.
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        Set<IHierarchy> hierarchies = mdxQuery.getReferencedMultipleHierarchies();
        if (hierarchies.size() == 0)
        {
            traceNodeCondition(false, "The ancestor MDXQuery node does not project multiple hierarchies from the same dimension.", trace);
            return false;
        }
        
        // If the second set projects any of the dangling hierarchies, continue.
        if (getRequiredHierarchies(node).isEmpty())
        {
            traceNodeCondition(false, "The second set does not project multiple hierarchies from the same dimension is first set.", trace);
            return false;
        }
        
        traceNodeCondition(true, "MDXDefaultMember nodes must be added to the first set of the MDXGenerate.", trace);
        
        return true;
    }
    
    /**
     * Returns a list of the dangling hierarchies that need to be compensated, which
     * is the MultipleHierarchies and dangling hierarchies in the second set that are
     * not in the first of a Generate expression.
     * 
     * @param   node        tree node.
     * @return  a list of the dangling hierarchies that need to be compensated
     */
    private List<IHierarchy> getRequiredHierarchies(IXQEQueryNode node)
    {
        // An empty list is returned when the query has no multiple hierarchies, which lets apply
        // leave the set unchanged.
        ArrayList<IHierarchy> result = new ArrayList<IHierarchy>();
        
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        Set<IHierarchy> hierarchies = mdxQuery.getReferencedMultipleHierarchies();
        if (hierarchies.size() == 0)
        {
            return result;
        }

        AbstractMDXSet firstSet = (AbstractMDXSet)node.getChild(0);
        AbstractMDXSet secondSet = (AbstractMDXSet)node.getChild(1);
        
        Iterator<IHierarchy> it = hierarchies.iterator();
        MDXHierInfo firstSetHierInfo = firstSet.getHierarchyInfo();
        MDXHierInfo secondSetHierInfo = secondSet.getHierarchyInfo();
        while (it.hasNext())
        {
            IHierarchy hierarchy = it.next();

            // Only hierarchies the second set depends on through context can leave a sibling
            // hierarchy dangling.
            if (!secondSet.isContextDependent(hierarchy))
            {
                continue;
            }
                        
            // collect the other hierarchies of the same dimension that the second set
            // projects and the first set does not
            Iterator<IHierarchy> itSecond = secondSetHierInfo.getProjectedHierarchies().iterator();
            while (itSecond.hasNext())
            {
                IHierarchy nextHier = itSecond.next();
                // A hierarchy is skipped when it is the context hierarchy itself, belongs to
                // another dimension, is already projected by the first set, or was already
                // collected; the list therefore holds no duplicates.
                if (!nextHier.equals(hierarchy) &&
                    nextHier.getDimension().equals(hierarchy.getDimension()) && 
                    !firstSetHierInfo.projectsHierarchy(nextHier) &&
                    !result.contains(nextHier))
                {
                    result.add(nextHier);
                }
            }
        }
        
        return result;
    }
}
