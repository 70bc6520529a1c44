package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.Iterator;

/**
 * Utility methods used by the transformations that handle Yukon multiple hierarchies.
 */
public final class MultiHierUtil
{
    /**
     * No instantiation of this class allowed directly.
     */
    private MultiHierUtil()
    {
    }


    /**
     * Adds a member as a filter above the first child of the given node when the node projects a different,
     * non-root hierarchy of the same dimension as the given hierarchy and that hierarchy is not already in
     * the node's context.
     *
     * @param ofNode                                The node that has a level/hierarchy in it that has to be checked.
     * @param nodeFactory                           The factory to create a new node if need.
     * @param hierarchy                             The hierarchy to filter out the result, if any.
     * @param onMember                              The member that might be going to added if the conditions satisfy.
     * @param replaceUnresolvedCurrentMemberRefs    Not used.
     * @param contextBoundary                       The boundary used when computing the context hierarchies of the node.
     *
     */
    public static void addMemberToContext(AbstractMDXNode ofNode,
                                    IXQENodeFactory nodeFactory,
                                    IHierarchy hierarchy,
                                    AbstractMDXMember onMember,
                                    boolean replaceUnresolvedCurrentMemberRefs,
                                    AbstractMDXNode contextBoundary)
    {
        // The node has to be one of these types.
        int[] impXFilter = new int[]{OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION, OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION, OLAPNodeTypeEnum.MDX_FILTER, OLAPNodeTypeEnum.MDX_ORDER, OLAPNodeTypeEnum.TNODE_SORT};
        // The second test keeps the rewrite from running again when a child of the same types
        // already exists below this node.
        if(ofNode.isOfTypes(impXFilter)
            // make sure that those match won't need to redo it
            && ofNode.getNumberChildrenOfTypes(impXFilter) <= 0)
        {

            // nothing to add when the member's lowest projected level is the root level
            if( onMember.getLevelInfo().getLowestProjectedLevel(hierarchy).isRootLevel())
            {
                // A root-level member restricts nothing, so adding it as a filter would not change
                // the result.
                return;
            }
        }
        else
        {
            // if not our business to go there
            return;
        }


        // Only go inside Yukon Query for the re-write yukon.
        MDXQuery mdxQuery = (MDXQuery) ofNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Only queries sent to the Yukon provider are rewritten; a child of category 101064 on the
        // query also stops the rewrite.
        if(mdxQuery == null || !mdxQuery.isYukonProvider()
            || mdxQuery.getChildrenOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE).length > 0)
        {
            return;
        }

        MDXHierInfo nodeHier = ofNode.getHierarchyInfo();
        // The node must project a hierarchy of the same dimension as the given hierarchy, but a
        // different one, for a filter to matter.
        if(!nodeHier.projectsSameDimensionDiffHierarchy(hierarchy))
        {
            return;  // it is not dealing with the right hierarchy
        }

        // The hierarchy is already in the context, nothing to add.
        MDXHierInfo contextHierInfo = ofNode.getContextHierarchyInfo( contextBoundary);
        // When the context already projects this hierarchy, the member is already applied and
        // adding it again would filter twice.
        if( contextHierInfo.projectsHierarchy( hierarchy))
        {
            return;
        }

        // Logic wanted here: it is telling whether the current set actually projecting a diff hierarchy from the new
        // hierarchy, if it is the same hierarchy then we don't have to add them in.
        MDXLevelInfo nodeLevels = ofNode.getLevelInfo();
        boolean needHierFilter = false;

        // Looks for a projected hierarchy of the same dimension that is not the given one and not
        // at its root level; the first such hierarchy is enough.
        for( Iterator hiers = nodeLevels.getHierarchyInfo().getProjectedHierarchies().iterator(); hiers.hasNext();)
        {
            IHierarchy projHier = (IHierarchy)hiers.next();
            // if the current hierarchy is from the same dimension
            if(projHier.getDimension() == hierarchy.getDimension()
                // And is not the same hierarchy, it has to be projecting different hierarchy.
                && !projHier.equals(hierarchy))
            {
                // make sure the projecting hierarchy is not root
                if( nodeLevels.getLowestProjectedLevel( projHier).isRootLevel())
                {
                    // A sibling hierarchy projected only at its root level does not restrict the
                    // data, so it does not call for a filter.
                    continue;
                }

                needHierFilter = true;
                break;
            }
        }
        if(!needHierFilter)
        {
            return;
        }


        // Wrap the first child of the target node with a filter on a set holding a copy of the member.
        IXQEQueryNode tFilter = nodeFactory.createNode( OLAPNodeTypeEnum.MDX_EXISTS);
        IXQEQueryNode copiedSet = nodeFactory.createNode( OLAPNodeTypeEnum.MDX_SET);
        // A deep copy is used so that the filter does not share the member node with its original
        // place in the tree.
        copiedSet.addChild( nodeFactory.deepCopyNode( onMember));
        // The parent is inserted before the set is added, so the filter ends up with the former
        // first child followed by the member copy as its children.
        ofNode.getChild(0).insertParent(tFilter);
        tFilter.addChild( copiedSet);

    }

}
