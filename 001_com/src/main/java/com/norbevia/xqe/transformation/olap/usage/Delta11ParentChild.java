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
 * Detects a TNodeMDFOnSingleHierarchy node on a parent-child hierarchy whose hierarchy is
 * projected by a set of the enclosing MDX query with levels that overlap the levels of the
 * node's compared set.
 */
public final class Delta11ParentChild extends Transformation
{
    /** Constructor. */
    public Delta11ParentChild()
    {    	
        mName = "Delta 11 Parent Child";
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
        // Only the modified flag is set, and the node is left in place.
        aPlanningEnvironment.setTreeHasBeenModified();
    }


    /** Checks that the node's hierarchy is parent-child and that a set of the enclosing MDX
     * query projects it with levels that overlap the levels of the node's compared set, where
     * at least one of the two sets projects more than one level of that hierarchy.
     * @param aNode The TNodeMDFOnSingleHierarchy node.
     * @param aPlanningEnvironment The planning environment.
     * @return true if found
     */
    public boolean passesNodeCondition(IXQEQueryNode aNode, 
            	                         PlanningEnvironment aPlanningEnvironment)
    {
        XQETrace trace = aPlanningEnvironment.getTrace();
        IXQEQueryNode mdxQuery = null;

        mdxQuery = aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (null == mdxQuery)
        {
            traceNodeCondition(false, "Unable to find ancestor MDXQuery node.", trace);
            return false;
        }
        
	    // set nodes of the query that are compared against this node
	    IXQEQueryNode[] childNodeCollection = mdxQuery.getDescendantsOfTypes(
				new int[]{OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST},false);
	
	    IHierarchy hierarchy = null;
	    // The cast assumes every node matched by mTypes is a TNodeMDFOnSingleHierarchy; any other
	    // type throws ClassCastException.
	    hierarchy = ((TNodeMDFOnSingleHierarchy)aNode).getMDFHierarchy();
	    
		// The hierarchy is checked before the loop, so a non parent-child hierarchy is rejected
		// without examining any set node.
		if( !hierarchy.isParentChild() ) {
			traceNodeCondition( false, "Hierarchy is not parent-child.", trace );
			return false;
		}
		
        for (IXQEQueryNode childNode : childNodeCollection)	
        {
        	// a set node without children has nothing to compare
        	if( childNode.getNumberChildren() ==0 ) {
        		continue;
        	}
        	
        	// Child categories are validated before the first child is cast, so a malformed set
        	// node throws rather than being silently skipped.
        	childNode.throwOnInvalidChildCategories();
            AbstractMDXSet leftChild = (AbstractMDXSet) childNode.getChild(0);

            // Only sets projecting this node's hierarchy are compared, and the search stops at the
            // first one that matches.
            if (leftChild.getHierarchyInfo().projectsHierarchy( hierarchy ))
            {
            	// the set projects our hierarchy: found if either side projects
            	// other than exactly one level and the projected levels overlap.
            	
                aNode.throwOnInvalidChildCategories();
	            // The node's first child must be a CogMDXIn holding the compared set at index 1; a
	            // different shape throws.
	            CogMDXIn cogMDXIn = (CogMDXIn)aNode.getChild(0);
	            AbstractMDXSet leftChildDescendant = (AbstractMDXSet )cogMDXIn.getChild(1);
	            MDXLevelInfo leftChildDescendantLevelInfo = leftChildDescendant.getLevelInfo();
	            
	            MDXLevelInfo leftChildLevelInfo = leftChild.getLevelInfo();
                // Requires overlapping levels and at least one side projecting other than exactly
                // one level; a single level against a single level never matches.
                if ((leftChildDescendantLevelInfo.getNumProjectedLevels(hierarchy)!= 1 || 
                       leftChildLevelInfo.getNumProjectedLevels(hierarchy) != 1)	&&
                	leftChildDescendantLevelInfo.projectedLevelsOverlap(leftChildLevelInfo) 
                )
                {
                	traceNodeCondition(true, "Delta 11 found.", trace);
                	return true;
                }
            }
          
        }

        // Covers both a query with no matching sets and one whose sets all fail the level test.
        traceNodeCondition(false, "Delta 11 not found.", trace);
        return false;
    }

}
