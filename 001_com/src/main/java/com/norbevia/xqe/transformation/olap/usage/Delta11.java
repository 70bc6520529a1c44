package com.norbevia.xqe.transformation.olap.usage;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Detects a TNodeMDFOnSingleHierarchy node whose hierarchy is projected by a set of the
 * enclosing MDX query with levels that overlap the levels of the node's compared set.
 */
public final class Delta11 extends Transformation
{
    /** Constructor. */
    public Delta11()
    {    	
        mName = "Delta 11";
        mPassNumbers = new int[] {
            9
        };
        mTypes = new int[] {
            OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY
        };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }


    /** Marks the tree as modified.
     * 
     * @param aNode The target node.
     * @param aPlanningEnvironment The planning environment.
     */
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
    { 	
        // The tree is only flagged as modified, so the node itself is left unchanged by this
        // transformation.
        aPlanningEnvironment.setTreeHasBeenModified();
    }


    /** Checks whether a set of the enclosing MDX query projects the node's hierarchy with levels
     * that overlap the levels of the node's compared set, where at least one of the two sets
     * projects more than one level of that hierarchy.
     * @param aNode The TNodeMDFOnSingleHierarchy node.
     * @param aPlanningEnvironment The planning environment.
     * @return true if found
     */
    public boolean passesNodeCondition(IXQEQueryNode aNode, 
            	                         PlanningEnvironment aPlanningEnvironment)
    {
        XQETrace trace = aPlanningEnvironment.getTrace();
        IXQEQueryNode mdxQuery = null;
        MDXLevelInfo leftChildLevelInfo;
        MDXLevelInfo leftChildDescendantLevelInfo;
        AbstractMDXSet leftChild;
        AbstractMDXSet leftChildDescendant;
       
        // The compared sets are searched for across the whole enclosing MDX query, so a node
        // outside any such query can never match.
        mdxQuery = aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (null == mdxQuery)
        {
            traceNodeCondition(false, "Unable to find ancestor MDXQuery nod.", trace);
            return false;
        }
        
        // set nodes of the query that are compared against this node
        IXQEQueryNode[] childNodeCollection = mdxQuery.getDescendantsOfTypes(
				new int[]{OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST}, false);

        IHierarchy hierarchy = null;

        // The cast assumes the node matched by mTypes is always a TNodeMDFOnSingleHierarchy;
        // another node type would throw here.
        hierarchy = ((TNodeMDFOnSingleHierarchy)aNode).getMDFHierarchy();
       
        for (IXQEQueryNode childNode : childNodeCollection)	

        {
        	// a set node without children has nothing to compare
        	if( childNode.getNumberChildren() ==0 ) {
        		continue;
        	}
        	// Child categories are checked before getChild(0) is cast, so a malformed set node
        	// throws instead of being skipped.
        	childNode.throwOnInvalidChildCategories();
            leftChild = (AbstractMDXSet)childNode.getChild(0);

            // Sets that do not project the node's hierarchy are ignored; the first set that
            // satisfies the level test ends the search.
            if (leftChild.getHierarchyInfo().projectsHierarchy( hierarchy ))
            {
            	// the set projects our hierarchy: found if either side projects
            	// other than exactly one level and the projected levels overlap.
                aNode.throwOnInvalidChildCategories();
	            // The node's first child must be a CogMDXIn whose second child is the compared
	            // set; a different shape throws here.
	            CogMDXIn cogMDXIn = (CogMDXIn)aNode.getChild(0);
	            leftChildDescendant  = (AbstractMDXSet )cogMDXIn.getChild(1);
	            leftChildDescendantLevelInfo = leftChildDescendant.getLevelInfo();
	            
	            // This is the node's compared set, so it does not depend on the loop; it is
	            // re-read for each matching set but never changes.
	            leftChildLevelInfo = leftChild.getLevelInfo();
                // A match needs overlapping levels plus more than one side-level count other than
                // one; two sets each projecting exactly one level never match, even when those
                // levels overlap.
                if ((leftChildDescendantLevelInfo.getNumProjectedLevels(hierarchy)!= 1 || 
                       leftChildLevelInfo.getNumProjectedLevels(hierarchy) != 1)	&&
                	leftChildDescendantLevelInfo.projectedLevelsOverlap(leftChildLevelInfo) 
                	){
                	traceNodeCondition(true, "Delta 11 found.", trace);
                	return true;
                }
            }
          
        }

        // Reached when no set of the query projects the hierarchy with an overlapping level,
        // including the case where the query has no such sets at all.
        traceNodeCondition(false, "Delta 11 not found.", trace);
        return false;
    }

}
