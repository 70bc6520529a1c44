/*
 * Removes the tuples of tag calculated members from the single set under a TNODE_REMOVE_TAG_TUPLES
 * marker node, then extracts the marker. apply collects the distinct tag references below the set
 * and chooses a rewrite by the set's projected hierarchy count: for one hierarchy, an Except
 * against a set of copies of the tags; for more than one, a Filter whose negated condition ORs a
 * CurrentMember IS test for each tag. passesNodeCondition allows apply only once the child set is
 * fully planned.
 */
package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXExcept;
import com.norbevia.xqe.ast.olap.MDXIs;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class for removing tag tuples from a set.
 */
public final class RemoveTagTuplesFromSet extends Transformation
{
    
    /**
     * Constructor.
     */
    public RemoveTagTuplesFromSet()
  {
      mName = "Remove Tag Tuples.";
      mPassNumbers = new int[] {39};
      // Binds this transformation to the TNODE_REMOVE_TAG_TUPLES marker node. Its pass number is
      // fixed here rather than taken from shared pass numbers.
      mTypes = new int[] {OLAPNodeTypeEnum.TNODE_REMOVE_TAG_TUPLES};
  }
    
    /**
     * Executes the transformation.
     * @param node The target node.
     * @param environment The current planning environment.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        AbstractMDXSet targetSet = (AbstractMDXSet)node.getChild(0); 
        IXQEQueryNode[] cmRefs = targetSet.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
        List<IXQEQueryNode> tags = new ArrayList<IXQEQueryNode>();
        
        for (int i=0; i < cmRefs.length; i++)
        {
            if (((MDXCalculatedMemberReference)cmRefs[i]).isTag())
            {
                // Duplicates are found with isSameExpression by scanning the tags already kept, so
                // only the first occurrence of each expression is retained.
                boolean duplicate = false;
                Iterator<IXQEQueryNode> it = tags.iterator();
                while (it.hasNext())
                {
                    if (((MDXCalculatedMemberReference)it.next()).isSameExpression(cmRefs[i], false))
                    {                        
                      duplicate = true;
                      break;
                    }
                }
                if (!duplicate)
                {
                    tags.add(cmRefs[i]);
                }
            }
        }
        
        // With no tags, the set is left unchanged and only the marker is removed.
        if (tags.size() > 0)
        {
            XQENodeFactory factory = environment.getNodeFactory();
             
            // If there is a single projected hierarchy, wrap the source set in an EXCEPT.
            MDXHierInfo hierInfo = targetSet.getHierarchyInfo();
            if (hierInfo.getNumProjectedHierarchies() == 1)
            {
                MDXExcept mdxExcept = (MDXExcept)factory.createNode(OLAPNodeTypeEnum.MDX_EXCEPT);
                // The Except takes the source set's place, with the source set as its first
                // operand and the new set of tags as its second.
                targetSet.insertParent(mdxExcept);
                MDXSet mdxSet = (MDXSet)factory.createNode(OLAPNodeTypeEnum.MDX_SET);
                mdxExcept.addChild(mdxSet);
                Iterator<IXQEQueryNode> it = tags.iterator();
                while (it.hasNext())
                {
                    // Deep copies are used because the original references stay inside the source
                    // set.
                    mdxSet.addChild(factory.deepCopyNode((MDXCalculatedMemberReference)it.next()));
                }
            }
            else
            // If there are multiple projected hierarchies, wrap the source set in an FILTER.
            {
                AbstractMDXBooleanExpression filterCondition = null;
                Iterator<IXQEQueryNode> it = tags.iterator();
                while (it.hasNext())
                {
                    MDXCalculatedMemberReference cmRef = (MDXCalculatedMemberReference)it.next();
                    // Each tag is tested against its own first projected hierarchy, so tags on
                    // different hierarchies produce separate IS tests.
                    IHierarchy hierarchy =  cmRef.getHierarchyInfo().getProjectedHierarchy(0);
                    MDXCurrentMember mdxCurrentMember = 
                        MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy);
                    MDXIs mdxIs = MDXBuilder.buildMDXIsExpr(factory, mdxCurrentMember, 
                                                            (MDXCalculatedMemberReference)factory.deepCopyNode(cmRef));
                    
                    // The OR chain nests to the left: tags t1, t2 and t3 give OR(OR(IS1, IS2),
                    // IS3).
                    if (filterCondition == null)
                    {
                        filterCondition = mdxIs;
                    }
                    else
                    {
                        MDXOr mdxOr = (MDXOr)factory.createNode(OLAPNodeTypeEnum.MDX_OR);
                        mdxOr.addChild(filterCondition);
                        mdxOr.addChild(mdxIs);
                        filterCondition = mdxOr;
                    }
                }
                MDXBuilder.buildMDXFilterExpr(factory, targetSet, filterCondition);
                
                // Insert a new parent node above the filter condition.
                filterCondition.insertParent(factory.createNode(OLAPNodeTypeEnum.MDX_NOT));
            }
        }
        // Removes the marker node and leaves the rewritten set in its place.
        node.extract();
    }

    /**
     * Tests transformation node conditions.
     * @param node The target node.
     * @param environment The current planning environment.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        // -1 means the child is fully planned.
        if (node.getNumberChildren() == 1 
             && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)
             && node.getChild(0).isValidPlannedQuery() == -1)
        {
            traceNodeCondition(true,
                               "The node has a single fully planned AbstractMDXSet child node.",
                               trace);
            
            return true;
        }
        else
        {
            traceNodeCondition(false,
                               "The node either does not have a single child node, "
                               + "the child node is not an AbstractMDXSet instance, or it is not fully planned.",
                               trace);
            return false;
        }
    }

}
