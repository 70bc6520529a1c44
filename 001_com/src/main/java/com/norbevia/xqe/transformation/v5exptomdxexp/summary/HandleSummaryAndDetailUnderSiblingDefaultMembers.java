package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

/**
 * Handles a report summary value set located under a default member whose normalization value set
 * has a sibling set based on the same data members:
 * the detail child of that sibling and the summary value set are moved under a new MDXSet,
 * which is added to the sibling, and the normalization value set is removed.
 */
public class HandleSummaryAndDetailUnderSiblingDefaultMembers extends Transformation
{
    /**
     * Runs in pass 3 on value set nodes that are report summaries inside an MDXQuery.
     */
    public HandleSummaryAndDetailUnderSiblingDefaultMembers()
    {
        mName = "Handle a Summary and its Detail When They are Located Under Sibling DefaultMember Nodes.";
        mPassNumbers = new int[] {3};
        mTypes = new int[] {V5NodeTypeEnum.VALUESET};
    }

    public void apply(final IXQEQueryNode node,
                      final PlanningEnvironment env)
    {
        // passesNodeCondition ensures the grandparent is the value set that carries the
        // normalization hierarchy, with a default member in between.
        IXQEQueryNode normalizationDMValueSet = node.getParent().getParent(); // V5ValueSet for normalizationHiearchy DM
        IXQEQueryNode normalizationDMValueSetParent = normalizationDMValueSet.getParent();

        // Find the sibling MDXSet node containing a detail MDXSet for this normalzationHierarchy:
        IXQEQueryNode[] normalizationDMValueSetSiblings = normalizationDMValueSetParent.getChildren();
        for (int i = 0; i < normalizationDMValueSetSiblings.length; i++) {
            // If a sibling MDXSet is not a detail set or if the detail set does not contain only the this detail MDXSet,
            // then try the next sibling:
            IXQEQueryNode sibling = normalizationDMValueSetSiblings[i];
            // This uses the same sibling test as passesNodeCondition, so it finds the sibling that
            // the condition accepted.
            if (!sibling.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) ||
                sibling.getNumberChildren() != 2        ||
                !sibling.getChild(0).isSameExpression(normalizationDMValueSet.getChild(0), false))
            {
                continue;
            }
            MDXHierInfo siblingHierInfo = ((AbstractMDXSet)sibling).getHierarchyInfo();
            IHierarchy normalizationDMHiearchy =
                (IHierarchy)normalizationDMValueSet.getPropertyValue("normalizationHierarchy");
            V5ValueSet valueSet = (V5ValueSet)node;
            if (!(siblingHierInfo.getNumProjectedHierarchies() > 1 &&
                  siblingHierInfo.projectsHierarchy(normalizationDMHiearchy)) ||
                V5ToCogMDXUtilities.getReferencedSiblingOfType(
                    OLAPNodeTypeEnum.COGMDX_GROUP,
                    sibling,
                    valueSet.isReportSummary(),
                    (String)valueSet.getPropertyValue("refDataItem"),
                    false) == null)
            {
                continue;
            }

            // If the above test passes, then:
            // 1. Move the detail MDXSet under new MDXSet expression:
            // 2. Attach the sibling and the detail MDXSet expression under:
            IXQENodeFactory factory = env.getNodeFactory();
            IXQEQueryNode mdxSet = factory.createNode(OLAPNodeTypeEnum.MDX_SET);

            // detach the detail set expression from the sibling
            mdxSet.addChild(sibling.detachChild(1));

            // add node (the summary set) and add as right child
            mdxSet.addChild(node.getParent().detachChild(node));

            // add mdxSet as the right child of the detail set
            sibling.addChild(mdxSet);

            // We also need to remove the Normalization DM, so that it doesn't get seen again.
            OLAPHierarchyDecoration hierNormalizationDeco = 
                ((V5ValueSet)normalizationDMValueSet).getOLAPHierarchyDecorationProperty();
            // Both the hierarchy decoration and the normalization value set are removed so that
            // this node is not matched again in later passes.
            hierNormalizationDeco.extract();
            
            normalizationDMValueSet.detach();
            // Only the first matching sibling is rewritten.
            return;
        }
    }

    public boolean passesQueryCondition(final IXQEQueryNode node,
                                           final PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        V5ValueSet valueSet = (V5ValueSet) node;
        if (valueSet.isReportSummary() == null)
        {
            traceQueryCondition(false, "The V5ValueSet node is not a report summary.", trace);
            return false;
        }
        // Should have an MDXQuery as an ancestor
        if (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) == null)
        {
            traceQueryCondition(false, "The V5ValueSet node is a not a descendant of an MDXQuery node.", trace);
            return false;
        }

        traceQueryCondition(true, "The V5ValueSet node is a descendant of an MDXQuery node.", trace);
        return true;
    }

    public boolean passesNodeCondition(final IXQEQueryNode node,
                                          final PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        // If it is a child of CogMDXDefaultMember under a value set with a normalization hierarchy,
        // then need to check whether it has a sibling summary expression using the same
        // normalization data members value set:
        if (node.getParent().getType() == V5NodeTypeEnum.EDGEGROUP &&
            node.getParent().getParent().getType() == V5NodeTypeEnum.VALUESET  &&
            node.getParent().getParent().getPropertyValue(
                    "normalizationHierarchy") != null)
        {
            IHierarchy normalizationDMHiearchy = (IHierarchy)node.getParent().getParent()
            	               .getPropertyValue("normalizationHierarchy");

            // Get the sibling V5ValueSet for the CogMDXDefaultMember node that has a data members value set:
            // which has a child node defined by the MDXSet expression under this V5ValueSet:
            IXQEQueryNode normalizationDMValueSet = node.getParent().getParent(); // V5ValueSet for normalizationHiearchy DM
            // The normalization value set must have two children, and its first child must be an
            // MDXSet holding exactly one 1077-type node. These are the data members that siblings
            // are compared against.
            if ( !(normalizationDMValueSet.getNumberChildren() == 2              &&
                   normalizationDMValueSet.getChild(0) != null                   &&
                   normalizationDMValueSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_SET &&
                   normalizationDMValueSet.getChild(0).getNumberChildren() == 1  &&
                   normalizationDMValueSet.getChild(0).getChild(0) != null       &&
                   normalizationDMValueSet.getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) )
            {
                traceQueryCondition(false, "The V5ValueSet node does not need this transformation.", trace);
                return false;
            }
            IXQEQueryNode normalizationDMValueSetParent = normalizationDMValueSet.getParent();

            // Look through all sibling expressions until find a sibling MDXSet expression based on the same data members as this one.
            // This sibling MDXSet expression is the summary expression for this nomalization hierarchy.
            IXQEQueryNode[] normalizationDMValueSetSiblings = normalizationDMValueSetParent.getChildren();
            for (int i = 0; i < normalizationDMValueSetSiblings.length; i++) {
                IXQEQueryNode sibling = normalizationDMValueSetSiblings[i];
                if (!sibling.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) ||
                    sibling.getNumberChildren() != 2 ||
                    !sibling.getChild(0).isSameExpression(normalizationDMValueSet.getChild(0), false)) {
                    continue;
                }

                // If the sibling is an MDXSet and it projects the same normalization hierarchy then look for
                // a matching group expression:
                MDXHierInfo siblingHierInfo = ((AbstractMDXSet)sibling).getHierarchyInfo();
                // The sibling must project more than one hierarchy, including the normalization
                // hierarchy, before a matching group is looked for.
                if (siblingHierInfo.getNumProjectedHierarchies() > 1 &&
                    siblingHierInfo.projectsHierarchy(normalizationDMHiearchy)) {
                    // If the sibling MDXSet has a sibling group expression with the same
                    // refDataItem as the reportSummary of 'node', then return true:
                    V5ValueSet valueSet = (V5ValueSet)node;
                    String refDataItemName = valueSet.isReportSummary();
                    // The summary is handled only if the sibling has a group sibling that refers
                    // to the same report summary data item.
                    CogMDXGroup matchingGroup =
                        (CogMDXGroup)V5ToCogMDXUtilities.getReferencedSiblingOfType(
                            OLAPNodeTypeEnum.COGMDX_GROUP,
                            sibling,
                            refDataItemName,
                            (String)valueSet.getPropertyValue("refDataItem"),
                            false);
                    if (matchingGroup != null)
                    {
                        traceQueryCondition(true, "The V5ValueSet node does need this transformation.", trace);
                        return true;
                    }
                }
            }
        }

        traceQueryCondition(false, "The V5ValueSet node does not need this transformation.", trace);
        return false;
    }
}
