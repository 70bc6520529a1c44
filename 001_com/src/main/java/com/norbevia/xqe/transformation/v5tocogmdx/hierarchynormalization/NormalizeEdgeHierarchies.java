/*
 * Normalizes the edge-group trees of a V5 edge so that every nesting path projects the hierarchies
 * of the edge's pattern hierarchy info in the same order. passesNodeCondition lets the rule run at
 * most once per edge, and only after the pattern info exists and every within-detail clause
 * carries the error-cell decoration. It also requires that the edge-group hierarchies be found
 * abnormal. apply walks each top-level edge group depth-first: it inserts defaultMember edge
 * groups above or below a group for pattern positions it lacks, recurses into the nested groups,
 * then inserts currentMember edge groups where sibling paths repeat the parent's hierarchy. Each
 * inserted edge group also adds a matching data item to the selection of the referenced V5 query.
 * The static comparison helpers let a shell hierarchy stand in for a real one when hierarchy infos
 * are matched.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5DefaultMemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NormalizeEdgeHierarchies extends AbstractV5ToCogMDXTransformation {

    /**
     * Set to "true" on the edge by apply; passesNodeCondition refuses any edge that carries it, so
     * an edge is normalized at most once.
     */
    protected static final String HIERARCHY_NORMALIZATION_DONE = "hierarchyNormalizationDone";

    private static final String APOSTROPHE = "'";

    private static final String PERIOD = ".";

    private static final String COMMA = ",";

    public static final String UNDERSCORE = "_";

    /**
     * Placement codes for insertNormalizationEdgeGroup: INSERT_ABOVE wraps the given edge group in
     * the new one, INSERT_BELOW appends the new group under the deepest nested groups of its path.
     */
    public static final int INSERT_ABOVE = 1;

    public static final int INSERT_BELOW = 2;

    /**
     * Registers the rule for pass 10 and for EDGE nodes only; mName, mPassNumbers and mTypes are
     * fields of the base transformation.
     */
    public NormalizeEdgeHierarchies()
    {
        mName = "Normalize edge hierarchies.";
        int[] mapass = { 10 };
        mPassNumbers = mapass;
        int[] mapType = { V5NodeTypeEnum.EDGE };
        mTypes = mapType;
    }

    /**
     * Walks the pattern's projected hierarchies from the position after the parent edge group's
     * hierarchy and, for each one the group does not cover, inserts a defaultMember edge group
     * above or below it. Worked case with no parent and no nested groups: pattern [A, B, M] and a
     * group on B start at position 0; A sits at 0 < 1 so defaultMember(A) goes above, B matches at
     * 1 so only a current-member check runs, and M at 2 > 1 puts defaultMember(M) below.
     */
    private static void appendDefaultMemberNode(V5EdgeGroup v5EdgeGroup, MDXHierInfo patternHierInfo, PlanningEnvironment environment)
    {
        V5EdgeGroup topV5EdgeGroup = v5EdgeGroup;

        V5EdgeGroup parentV5EdgeGroup = (V5EdgeGroup) topV5EdgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);

        IXQEQueryNode[] v5EdgeGroups = topV5EdgeGroup.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);

        IHierarchy topV5EdgeGroupHierarchy = topV5EdgeGroup.getPropertyHierarchy();

        // A group that continues its parent edge group's hierarchy while still having nested edge
        // groups receives no default-member groups at all.
        if (parentV5EdgeGroup != null && topV5EdgeGroupHierarchy != null && parentV5EdgeGroup.getPropertyHierarchy() != null && topV5EdgeGroupHierarchy.equals(parentV5EdgeGroup.getPropertyHierarchy()) && v5EdgeGroups.length > 0)
        {
            return;
        }

        // Start position in the pattern: 0 for a top-level group, else one past the parent's
        // position, where a shell parent's position is its stored depth minus one and a real
        // parent's is its pattern index. A shell parent at depth 3 gives start 3; a real parent at
        // pattern index 1 gives start 2.
        int patternHierId = 0;

        if (parentV5EdgeGroup != null)
        {
            IHierarchy parentV5EdgeHierarchy = parentV5EdgeGroup.getPropertyHierarchy();

            if (parentV5EdgeHierarchy.isShell())
            {
                patternHierId = parentV5EdgeGroup.getPropertyHierarchyDepth().intValue() - 1;
            } else
            {
                patternHierId = patternHierInfo.getProjectedHierarchyIndex(parentV5EdgeHierarchy);
            }

            patternHierId++;
        }

        // A shell-hierarchy group with exactly one child gets no default members.
        if (topV5EdgeGroupHierarchy != null && topV5EdgeGroupHierarchy.isShell() && topV5EdgeGroup.getNumberChildren() == 1)
        {
            return;
        }

        IXQEQueryNode[] edgeGroupArray = { v5EdgeGroup };

        // Whether this list is empty decides if below-insertion is allowed; several cases below
        // return or keep the above placement when it is not empty.
        List<V5EdgeGroup> nestedEdgeGroups = V5Edge.getDiffHierarchyNestedEdgeGroups(edgeGroupArray);

        // patternHierId runs from the start position to the end of the pattern; continue skips one
        // position, return stops all further insertions for this group.
        for (; patternHierId < patternHierInfo.getNumProjectedHierarchies(); patternHierId++)
        {
            IHierarchy patternHierarchy = patternHierInfo.getProjectedHierarchy(patternHierId);

            IHierarchy v5EdgeGroupHierarchy = v5EdgeGroup.getPropertyHierarchy();

            int whereToAppend = INSERT_ABOVE;

            int patternHierPos = patternHierInfo.getProjectedHierarchyIndex(patternHierarchy);

            // Groups without a hierarchy, or on a shell the pattern does not project, have no
            // pattern index, so their position is derived from the tree by
            // recomputeHierarchyDepth.
            if (v5EdgeGroupHierarchy == null || (v5EdgeGroupHierarchy.isShell() && !patternHierInfo.projectsHierarchy(v5EdgeGroupHierarchy)))
            {
                int recomputedDepth = recomputeHierarchyDepth(v5EdgeGroup, patternHierInfo);

                // Equal positions need nothing; a pattern position before the derived depth keeps
                // the INSERT_ABOVE default, one after it goes below.
                if (patternHierPos == recomputedDepth)
                {
                    continue;
                }
                if (patternHierPos > recomputedDepth)
                {
                    // if edge group has nested edge groups under it there is
                    // nothing we can do
                    if (!nestedEdgeGroups.isEmpty())
                    {
                        return;
                    }
                    whereToAppend = INSERT_BELOW;
                }

            } else
            {
                // For a projected hierarchy the group's own pattern index is compared with the
                // pattern position: earlier positions go above, the same position only checks for
                // a needed currentMember, and later positions go below when the group has no
                // nested groups of a different hierarchy.
                int v5EdgeGroupHierPos = patternHierInfo.getProjectedHierarchyIndex(v5EdgeGroupHierarchy);

                if (patternHierPos < v5EdgeGroupHierPos)
                {
                    whereToAppend = INSERT_ABOVE;
                } else
                {
                    // Reached only when patternHierPos equals the group's index; if nested groups
                    // exist the loop stops here and the remaining positions are not handled for
                    // this group.
                    if (patternHierPos <= v5EdgeGroupHierPos)
                    {
                        insertCurrentMemberAboveIfRequired(v5EdgeGroup, topV5EdgeGroup, patternHierInfo, environment);
                        if (nestedEdgeGroups.isEmpty())
                        {
                            continue;
                        }
                        return;
                    } else if (nestedEdgeGroups.isEmpty())
                    {
                        whereToAppend = INSERT_BELOW;
                    }
                }
            }

            // The new group carries patternHierarchy at position patternHierPos, which becomes its
            // hierarchy depth and part of its data item name.
            insertNormalizationEdgeGroup(V5ExpNodeTypeEnum.V5_EXP_DEFAULTMEMBER_FCN, v5EdgeGroup, whereToAppend, patternHierarchy, patternHierPos, environment);
        }
    }

    /**
     * Derives a depth for a group with no usable pattern index: the count of distinct non-null
     * hierarchies on its edge-group ancestors, or, for a group with no nested edge groups, the
     * position of the first real measures hierarchy found after that depth. Example: ancestors on
     * A and A give depth 1; with pattern [A, X, Y, Measures] the scan starts at 2 and finds
     * Measures at 3, so a leaf group gets 3 while a group with nested groups keeps 1.
     */
    private static int recomputeHierarchyDepth(V5EdgeGroup v5EdgeGroup, MDXHierInfo patternHierInfo)
    {
        IXQEQueryNode[] ancestors = v5EdgeGroup.getAncestorsOfType(v5EdgeGroup.getType());

        Set<IHierarchy> hierarchySet = new HashSet<IHierarchy>();

        int i = 0;

        for (i = 0; i < ancestors.length; i++)
        {
            IHierarchy edgeGroupHierarchy = ((V5EdgeGroup) ancestors[i]).getPropertyHierarchy();

            if (edgeGroupHierarchy != null)
            {
                hierarchySet.add(edgeGroupHierarchy);
            }
        }

        int depth = hierarchySet.size();

        int measurePos = -1;

        // The scan starts at depth + 1, so the position equal to depth itself is never taken as
        // the measures position.
        for (i = depth + 1; i < patternHierInfo.getNumProjectedHierarchies(); i++)
        {
            IHierarchy patternHierarchy = patternHierInfo.getProjectedHierarchy(i);

            if (!patternHierarchy.isShell() && patternHierarchy.getDimension().isMeasuresDimension())
            {
                measurePos = i;
                break;
            }
        }

        if (measurePos != -1)
        {
            IXQEQueryNode[] nodes = v5EdgeGroup.getDescendantsOfType(v5EdgeGroup.getType(), false);

            if (nodes.length == 0)
            {
                depth = measurePos;
            }
        }

        return depth;
    }

    /**
     * Inserts a currentMember edge group for the parent edge group's hierarchy above v5EdgeGroup
     * when the parent has a nested edge group on its own hierarchy. Returns false when there is no
     * parent or the group repeats the parent's hierarchy; returns true otherwise, whether or not
     * anything was inserted.
     */
    private static boolean insertCurrentMemberAboveIfRequired(V5EdgeGroup v5EdgeGroup, V5EdgeGroup topV5EdgeGroup, MDXHierInfo patternHierInfo, PlanningEnvironment environment)
    {
        V5EdgeGroup parentV5EdgeGroup = (V5EdgeGroup) v5EdgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);

        if (parentV5EdgeGroup == null)
        {
            return false;
        }

        IHierarchy parentV5EdgeHierarchy = parentV5EdgeGroup.getPropertyHierarchy();

        if (v5EdgeGroup.getPropertyHierarchy().equals(parentV5EdgeHierarchy))
        {
            return false;
        }

        IXQEQueryNode[] v5EdgeGroups = parentV5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP);

        int i;

        // find the first sibling edge group with the parent's hierarchy
        for (i = 0; i < v5EdgeGroups.length && !parentV5EdgeHierarchy.equals(((V5EdgeGroup) v5EdgeGroups[i]).getPropertyHierarchy()); i++)
            ;

        // No sibling on the parent's hierarchy: nothing is inserted, yet true is returned, which
        // insertCurrentMemeberOrThrowError treats as success.
        if (i == v5EdgeGroups.length)
        {
            return true;
        }

        int whereToAppend = INSERT_ABOVE;

        int patternHierPos = 0;

        // A parent hierarchy the pattern does not project gets depth 0.
        if (patternHierInfo.projectsHierarchy(parentV5EdgeHierarchy))
        {
            patternHierPos = patternHierInfo.getProjectedHierarchyIndex(parentV5EdgeHierarchy);
        }

        insertNormalizationEdgeGroup(V5ExpNodeTypeEnum.V5_EXP_CURRENTMEMBER_FCN, v5EdgeGroup, whereToAppend, parentV5EdgeHierarchy, patternHierPos, environment);

        return true;
    }

    /**
     * Builds an edge group holding a value set set(fcn(hierarchy)), places it above or below
     * v5EdgeGroup, and adds a data item with the same set to the selection of the V5 query that
     * the enclosing MDX query references. Requires both a QUERYSET and an MDX_QUERY ancestor. fcn
     * selects defaultMember for V5_EXP_DEFAULTMEMBER_FCN and currentMember for any other value.
     */
    public static void insertNormalizationEdgeGroup(int fcn, V5EdgeGroup v5EdgeGroup, int whereToAppend,
            IHierarchy patternHierarchy, int patternHierPos, PlanningEnvironment environment)

    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        IXQEQueryNode v5QuerySet = v5EdgeGroup.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        IXQEQueryNode mdxQuery = v5EdgeGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        String refV5Query = ((MDXQuery) mdxQuery).getRefQueryProperty();
        V5Query v5Query = ((V5QuerySet) v5QuerySet).getV5Query(refV5Query);
        IXQEQueryNode v5Selection = v5Query.getV5Selection();
        IXQEQueryNode v5DataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);

        // The pooled Integer serves both as the new group's hierarchy depth and as the name
        // suffix.
        Integer iDepth = XQEIntegerPool.getInteger(patternHierPos);

        String fcnName;

        if (fcn == V5ExpNodeTypeEnum.V5_EXP_DEFAULTMEMBER_FCN)
        {
            fcnName = "defaultMember";
        } else
        {
            fcnName = "currentMember";
        }
        // Name and label read function_uniqueName_edgeGroupId_depth, for example
        // defaultMember_U_17_2 for unique name U, group 17 and depth 2; the value set refers to
        // the data item by this same string.
        StringBuilder propertyValue = new StringBuilder(fcnName);
        propertyValue.append(UNDERSCORE);
        propertyValue.append(patternHierarchy.getUniqueName());
        propertyValue.append(UNDERSCORE);
        propertyValue.append(v5EdgeGroup.getId().toString());
        propertyValue.append(UNDERSCORE);
        propertyValue.append(iDepth.toString());

        v5DataItem.setPropertyValue("name", propertyValue.toString());
        v5DataItem.setPropertyValue("label", propertyValue.toString());
        v5Selection.addChild(v5DataItem);

        IXQEQueryNode v5Set = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
        IXQEQueryNode v5DefMember = nodeFactory.createNode(fcn);

        // Only defaultMember nodes are flagged isNoMember; currentMember nodes get no such flag.
        if (fcn == V5ExpNodeTypeEnum.V5_EXP_DEFAULTMEMBER_FCN)
        {
            ((V5DefaultMemberFunction) v5DefMember).setPropertyIsNoMember(true);
        }

        v5Set.addChild(v5DefMember);

        IXQEQueryNode v5Hierarchy = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        ((V5BoundModelIdentifier) v5Hierarchy).setMetadata(patternHierarchy);
        v5DefMember.addChild(v5Hierarchy);

        V5ValueSet v5ValueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
        v5ValueSet.addChild(v5Set);

        v5ValueSet.setRefDataItemProperty(propertyValue.toString());

        // Above-insertions always mark the new value set with normalizationHierarchy;
        // below-insertions decide from the group's existing value set.
        boolean setNormalizationHierarchy = whereToAppend == INSERT_ABOVE;

        if (whereToAppend == INSERT_BELOW)
        {
            V5ValueSet originalValueSet = null;

            // Follows first children down to the group's original value set; this relies on one
            // existing along the first-child chain.
            IXQEQueryNode edgeGroupChild = v5EdgeGroup.getChild(0);

            while (edgeGroupChild.getType() != V5NodeTypeEnum.VALUESET)
            {
                edgeGroupChild = edgeGroupChild.getChild(0);
            }

            originalValueSet = (V5ValueSet) edgeGroupChild;

            // If the original value set is already marked, the new one is marked too; otherwise
            // the original expression decides.
            setNormalizationHierarchy = originalValueSet.getPropertyValue("normalizationHierarchy") != null;

            if (!setNormalizationHierarchy)
            {
                IXQEQueryNode childExpr = originalValueSet.getChild(0);

                // Descends first children to the first simple node, then steps past any set
                // function via getChildOverSet; a calculation or a member function counts as a
                // value expression and leaves the new value set unmarked.
                while (!childExpr.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
                {
                    childExpr = childExpr.getChild(0);
                }

                childExpr = V5ToCogMDXUtilities.getChildOverSet(childExpr, V5ExpNodeTypeEnum.V5_EXP_SET_FCN);

                boolean isValueExpression = (childExpr.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION) || childExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);

                setNormalizationHierarchy = !isValueExpression;
            }
        }

        if (setNormalizationHierarchy)
        {
            v5ValueSet.setPropertyValue("normalizationHierarchy", patternHierarchy);
        }

        V5EdgeGroup dmV5EdgeGroup = (V5EdgeGroup) nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);

        dmV5EdgeGroup.setPropertyHierarchyDepth(iDepth);
        dmV5EdgeGroup.addChild(v5ValueSet);

        // The set node already sits under the value set, so the data item gets a deep copy instead
        // of the same node.
        v5Set = nodeFactory.deepCopyNode(v5Set);

        v5DataItem.addChild(v5Set);

        // The hierarchy property comes from getEdgeGroupHierarchy, called after the value set is
        // attached.
        dmV5EdgeGroup.setPropertyHierarchy(dmV5EdgeGroup.getEdgeGroupHierarchy());

        IXQEQueryNode v5EdgeGroupParent = v5EdgeGroup.getParent();

        // Above: the new group takes v5EdgeGroup's place under the old parent, then adopts
        // v5EdgeGroup as its child; the exchange comes first, while v5EdgeGroup is still under
        // that parent.
        if (whereToAppend == INSERT_ABOVE)
        {
            v5EdgeGroupParent.exchangeChildNode(v5EdgeGroup, dmV5EdgeGroup);
            dmV5EdgeGroup.addChild(v5EdgeGroup);
        } else if (whereToAppend == INSERT_BELOW)
        {
            // Below: descends level by level through nested edge groups until a level has none,
            // leaving pathEdgeGroups as the deepest level. A group with leaf children c1 and c2
            // ends with {c1, c2}; a leaf group ends with itself.
            IXQEQueryNode pathEdgeGroups[] = { v5EdgeGroup };

            List<V5EdgeGroup> nestedPathEdgeGroups = V5Edge.getNextedEdgeGroups(pathEdgeGroups);

            IXQEQueryNode tmpArray[] = pathEdgeGroups;

            while (!nestedPathEdgeGroups.isEmpty())
            {
                pathEdgeGroups = tmpArray;
                nestedPathEdgeGroups = V5Edge.getNextedEdgeGroups(pathEdgeGroups);
                tmpArray = new IXQEQueryNode[nestedPathEdgeGroups.size()];

                tmpArray = nestedPathEdgeGroups.toArray(tmpArray);
            }

            // The first deepest group receives the built group itself and each further one a deep
            // copy, so every leaf path gets the new level while the data item is added once.
            for (int i = 0; i < pathEdgeGroups.length; i++)
            {
                IXQEQueryNode dmV5EdgeGroupCpy = null;

                if (i == 0)
                {
                    dmV5EdgeGroupCpy = dmV5EdgeGroup;
                } else
                {
                    dmV5EdgeGroupCpy = nodeFactory.deepCopyNode(dmV5EdgeGroup);
                }
                pathEdgeGroups[i].addChild(dmV5EdgeGroupCpy);
            }
        }
    }

    /**
     * Order per group: default members for this group, then each nested group recursively, then
     * current-member checks across its nested groups. The nested list is captured before
     * appendDefaultMemberNode runs, so groups it inserts below this one are not visited by the
     * recursion.
     */
    private void normalizeHierarchyForV5EdgeGroup(V5EdgeGroup v5EdgeGroup, MDXHierInfo patternHierInfo, PlanningEnvironment environment)
    {
        IXQEQueryNode[] nestedV5EdgeGroups = v5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP);

        appendDefaultMemberNode(v5EdgeGroup, patternHierInfo, environment);

        for (IXQEQueryNode nestedV5EdgeGroup : nestedV5EdgeGroups)
        {
            normalizeHierarchyForV5EdgeGroup((V5EdgeGroup) nestedV5EdgeGroup, patternHierInfo, environment);
        }

        // Reads the nested groups again, after the recursion has reshaped them.
        insertCurrentMemberNodes(v5EdgeGroup, patternHierInfo, environment);
    }

    /**
     * Applies only to a group with two or more nested edge groups. When any nested group's first
     * value-set hierarchy equals this group's, every nested group is checked by
     * insertCurrentMemeberOrThrowError; a null hierarchy on this group means no check.
     */
    private void insertCurrentMemberNodes(V5EdgeGroup v5EdgeGroup, MDXHierInfo patternHierInfo, PlanningEnvironment environment)
    {
        IXQEQueryNode[] nestedV5EdgeGroups = v5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP);

        if (nestedV5EdgeGroups.length <= 1)
        {
            return;
        }

        IHierarchy v5EdgeGroupHierarchy = getV5EdgeGroupFirstHierarchy(v5EdgeGroup);

        boolean currentMemberRequired = false;

        if (v5EdgeGroupHierarchy != null)
        {
            for (IXQEQueryNode nestedV5EdgeGroup : nestedV5EdgeGroups)
            {
                IHierarchy nestedV5EdgeGroupHierarchy = getV5EdgeGroupFirstHierarchy((V5EdgeGroup) nestedV5EdgeGroup);

                currentMemberRequired = (nestedV5EdgeGroupHierarchy != null && nestedV5EdgeGroupHierarchy.equals(v5EdgeGroupHierarchy));
                if (currentMemberRequired)
                {
                    break;
                }
            }
        }

        if (currentMemberRequired)
        {
            for (IXQEQueryNode nestedV5EdgeGroup : nestedV5EdgeGroups)
            {
                insertCurrentMemeberOrThrowError((V5EdgeGroup) nestedV5EdgeGroup, v5EdgeGroup, patternHierInfo, environment);
            }
        }
    }

    /**
     * Makes sure a nested path can show the parent group's first hierarchy, or raises an internal
     * error on that path. valueSetHier is non-null here because insertCurrentMemberNodes calls
     * this only after matching it. A path starting on a real hierarchy tries a currentMember
     * insertion; a shell parent hierarchy is accepted as is; a path starting on a shell tries an
     * insertion only when the pattern projects the parent hierarchy before its last position.
     */
    private void insertCurrentMemeberOrThrowError(V5EdgeGroup currentNestedPath, V5EdgeGroup v5EdgeGroup, MDXHierInfo patternHierInfo, PlanningEnvironment environment)
    {
        MDXHierInfo currHierInfo = currentNestedPath.getHierarchyInfo();

        IHierarchy valueSetHier = getV5EdgeGroupFirstHierarchy(v5EdgeGroup);

        if (currHierInfo.projectsHierarchy(valueSetHier))
        {
            return;
        }

        // Starts true, so any case not handled below raises the error, as does an insertion
        // attempt that returns false.
        boolean foundIssue = true;

        if (!currHierInfo.getProjectedHierarchy(0).isShell())
        {
            foundIssue = !insertCurrentMemberAboveIfRequired(currentNestedPath, v5EdgeGroup, patternHierInfo, environment);
        } else if (valueSetHier.isShell())
        {
            foundIssue = false;
        } else if (patternHierInfo.projectsHierarchy(valueSetHier) && patternHierInfo.getProjectedHierarchyIndex(valueSetHier) < patternHierInfo.getNumProjectedHierarchies() - 1)
        {
            foundIssue = !insertCurrentMemberAboveIfRequired(currentNestedPath, v5EdgeGroup, patternHierInfo, environment);
        }

        if (foundIssue)
        {
            currentNestedPath.throwInternalError("!previousHierInfo.equals(currentHierInfo)");
        }
    }

    /**
     * Returns the first projected hierarchy of the first VALUESET child's hierarchy info, or null
     * when there is no value set or its info is missing or empty.
     */
    private IHierarchy getV5EdgeGroupFirstHierarchy(V5EdgeGroup v5EdgeGroup)
    {
        IHierarchy valueSetHier = null;

        IXQEQueryNode[] valueSets = v5EdgeGroup.getChildrenOfType(V5NodeTypeEnum.VALUESET);

        if (valueSets.length > 0)
        {
            V5ValueSet valueSet = (V5ValueSet) valueSets[0];

            MDXHierInfo valueSetHierInfo = valueSet.getHierarchyInfo();

            if (valueSetHierInfo != null && valueSetHierInfo.getNumProjectedHierarchies() > 0)
            {
                valueSetHier = valueSetHierInfo.getProjectedHierarchy(0);
            }
        }
        return valueSetHier;
    }

    /**
     * Normalizes each top-level edge group in order against the edge's pattern info, then sets the
     * done marker so passesNodeCondition rejects this edge afterwards.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        MDXHierInfo patternHierInfo = ((V5Edge) node).getPropertyPatternHierInfo();

        IXQEQueryNode[] v5EdgeGroups = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP);

        for (IXQEQueryNode v5EdgeGroup : v5EdgeGroups)
        {
            normalizeHierarchyForV5EdgeGroup((V5EdgeGroup) v5EdgeGroup, patternHierInfo, environment);
        }

        node.setPropertyValue(HIERARCHY_NORMALIZATION_DONE, "true");
    }

    /**
     * Decides whether two hierarchy infos match with shells treated as wildcards. Equal lengths
     * are compared position by position, a position matching if the hierarchies are equal or
     * exactly one is a shell. With tolerateShellLeaf, different lengths also match when the
     * shorter ends in a shell and agrees exactly before it. Otherwise different lengths match only
     * when a shell exists, neither info ends in one, and the shell-stripped infos agree: [A, S, M]
     * against [A, M] becomes [A, M] against [A, M] and matches.
     */
    public static boolean compareHierInfoWithDummyHierarchies(MDXHierInfo mdxHierInfo1, MDXHierInfo mdxHierInfo2, boolean tolerateShellLeaf)
    {
        MDXHierInfo newHierInfo1,newHierInfo2;
        newHierInfo1 = mdxHierInfo1;
        newHierInfo2 = mdxHierInfo2;
        boolean result = newHierInfo1.getNumProjectedHierarchies() == newHierInfo2.getNumProjectedHierarchies();
        if (!result)
        {
            if (tolerateShellLeaf)
            {
                if (hierarchiesMatchUpToPositionOfLeafShellInFirst(newHierInfo1, newHierInfo2))
                {
                    return true;
                }

                if (hierarchiesMatchUpToPositionOfLeafShellInFirst(newHierInfo2, newHierInfo1))
                {
                    return true;
                }
            }

            // True when either info projects a shell and neither info ends in one, so the shell
            // lies before the last position.
            boolean hasShellInMiddel = newHierInfo1.projectsShellHierarchy() || newHierInfo2.projectsShellHierarchy();

            if (hasShellInMiddel)
            {
                hasShellInMiddel = (!newHierInfo1.getProjectedHierarchy(newHierInfo1.getNumProjectedHierarchies() - 1).isShell() && !newHierInfo2.getProjectedHierarchy(newHierInfo2.getNumProjectedHierarchies() - 1).isShell());
            }

            if (hasShellInMiddel)
            {
                // Shells are removed from new MDXHierInfo objects filled from the arguments, not
                // from the arguments themselves.
                newHierInfo1 = new MDXHierInfo();
                newHierInfo1.appendProjectedHierarchies(mdxHierInfo1);
                newHierInfo2 = new MDXHierInfo();
                newHierInfo2.appendProjectedHierarchies(mdxHierInfo2);
                // Each pass removes the first shell found and breaks out of the for-each, so the
                // list is not iterated after a removal; the while repeats until no shell remains.
                while (newHierInfo1.projectsShellHierarchy())
                {
                    for (IHierarchy hier1 : newHierInfo1.getProjectedHierarchies())
                    {
                        if (hier1.isShell())
                        {
                        	newHierInfo1.removeProjectedHierarchy(hier1);
                        	break;
                        }
                    }
                }

                while (newHierInfo2.projectsShellHierarchy())
                {
                    for (IHierarchy hier2 : newHierInfo2.getProjectedHierarchies())
                    {
                        if (hier2.isShell())
                        {
                        	newHierInfo2.removeProjectedHierarchy(hier2);
                        	break;
                        }
                    }
                }
                result = newHierInfo1.getNumProjectedHierarchies() == newHierInfo2.getNumProjectedHierarchies();
            }

            if (!result)
            {
                return result;
            }
        }

        int i = 0;

        for (i = 0; i < newHierInfo1.getNumProjectedHierarchies(); i++)
        {
            IHierarchy hierarchy1 = newHierInfo1.getProjectedHierarchy(i);
            IHierarchy hierarchy2 = newHierInfo2.getProjectedHierarchy(i);

            // Two different real hierarchies, or two different shells, end the scan; result is
            // true only if every position was passed.
            if (hierarchy1.equals(hierarchy2) || hierarchy1.isShell() && !hierarchy2.isShell() || !hierarchy1.isShell() && hierarchy2.isShell())
            {
                continue;
            } else
            {
                break;
            }
        }
        result = i == newHierInfo1.getNumProjectedHierarchies();
        return result;
    }

    /**
     * True when the first info ends in a shell, is shorter than the second, and equals the second
     * at every position before its last. [A, S] against [A, B, C] matches; [A, S] against [B, C,
     * D] does not.
     */
    private static boolean hierarchiesMatchUpToPositionOfLeafShellInFirst(MDXHierInfo newHierInfo1, MDXHierInfo newHierInfo2)
    {
        if (newHierInfo1.projectsShellHierarchy() && newHierInfo1.getProjectedHierarchy(newHierInfo1.getNumProjectedHierarchies() - 1).isShell() && newHierInfo1.getNumProjectedHierarchies() < newHierInfo2.getNumProjectedHierarchies())
        {
            for (int i = 0; i < newHierInfo1.getNumProjectedHierarchies() - 1; i++)
            {
                if (!newHierInfo1.getProjectedHierarchy(i).equals(newHierInfo2.getProjectedHierarchy(i)))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when every top-level edge group passes its own checkHierarchies and every later
     * group has a hierarchy depth and a hierarchy info matching the first group's, directly or by
     * compareHierInfoWithDummyHierarchies. On the first failure it appends one explanation to
     * reason, when reason is given, and returns false. It reads group 0 once all groups pass, so
     * the edge must have at least one edge group, as passesNodeCondition ensures.
     */
    private boolean checkHierarchyNormalization(IXQEQueryNode node, StringBuilder reason, boolean tolerateShellLeaf)
    {
        boolean normal = true;

        IXQEQueryNode[] v5EdgeGroups = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP);
        // After the loop i points at the first group failing checkHierarchies, or equals the
        // length when all pass.
        int i = 0;
        for (i = 0; i < v5EdgeGroups.length && ((V5EdgeGroup) v5EdgeGroups[i]).checkHierarchies(tolerateShellLeaf); i++)
            ;

        if (i < v5EdgeGroups.length)
        {
            if (reason != null)
            {
                reason.append("Found abnormal hierarchies under V5EdgeGroup ");
                reason.append(APOSTROPHE);
                reason.append(v5EdgeGroups[i].getId().toString());
                reason.append(APOSTROPHE);
                reason.append(PERIOD);
            }
            normal = false;
        } else
        {
            MDXHierInfo hierInfo = ((V5EdgeGroup) v5EdgeGroups[0]).getHierarchyInfo();

            for (i = 1; i < v5EdgeGroups.length; i++)
            {
                Integer hierarchyDepth = ((V5EdgeGroup) v5EdgeGroups[i]).getPropertyHierarchyDepth();

                // A missing depth on any group after the first fails the check at once.
                if (hierarchyDepth == null)
                {
                    if (reason != null)
                    {
                        reason.append("Found an internal error. The hierarchyDepth property of V5EdgeGroup ");
                        reason.append(APOSTROPHE);
                        reason.append(v5EdgeGroups[i].getId().toString());
                        reason.append(APOSTROPHE);
                        reason.append(" is missing");
                        reason.append(PERIOD);
                    }
                    normal = false;
                    return normal;
                }

                MDXHierInfo currentHierInfo = ((V5EdgeGroup) v5EdgeGroups[i]).getHierarchyInfo();

                // Compare the hierInfos, tolerating shell hierarchies
                // that exist in only one of them.
                if (!hierInfo.equals(currentHierInfo) && !compareHierInfoWithDummyHierarchies(hierInfo, currentHierInfo, tolerateShellLeaf))
                {
                    if (reason != null)
                    {
                        reason.append("Found two V5EdgeGroups (");
                        reason.append(APOSTROPHE);
                        reason.append(v5EdgeGroups[0].getId().toString());
                        reason.append(APOSTROPHE);
                        reason.append(COMMA);
                        reason.append(APOSTROPHE);
                        reason.append(v5EdgeGroups[i].getId().toString());
                        reason.append(APOSTROPHE);
                        reason.append(") with different hierarchy infos");
                        reason.append(PERIOD);
                    }
                    normal = false;
                    return normal;
                }
            }
        }
        return normal;
    }

    /**
     * Returns true only when this edge needs normalization, tracing the reason for each outcome.
     * Edges are refused once marked done, before the pattern info exists, or while any
     * within-detail aggregate clause lacks errorCellUpdateDecoApplied set to true.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // check if hierarchy normalization is done
        if (((V5Edge) node).getPropertyValue(HIERARCHY_NORMALIZATION_DONE) != null)
        {
            traceNodeCondition(false, "Hierarchy normalization is done.", trace);
            return false;
        }

        // compute return boolean value
        boolean status = false;

        // check if MDXHierInfo is already computed
        MDXHierInfo patternHierInfo = ((V5Edge) node).getPropertyPatternHierInfo();
        status = (patternHierInfo != null);

        if (!status)
        {
            traceNodeCondition(status, "The V5Edge patternHierInfo property has not been created yet for this node", trace);
            return status;
        }

        // check that error cell update has been applied to aggregate within
        // none functions
        IXQEQueryNode[] withindetails = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE, false);

        // Every descendant within clause is checked, starting at index 0.
        for (int i = 0; i < withindetails.length; i++)
        {
            V5AggregateWithinClause withinClause = (V5AggregateWithinClause) withindetails[i];

            if (withinClause.getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL)
            {
                boolean isApplied = false;

                // A missing property counts as not applied.
                Boolean propValue = (Boolean) withinClause.getPropertyValue("errorCellUpdateDecoApplied");

                if (propValue != null)
                {
                    isApplied = propValue;
                }
                if (!isApplied)
                {
                    traceNodeCondition(false, "InsertErrorCellUpdateDecorationForNoneRollup has not been applied.", trace);
                    return false;
                }
            }
        }

        // check if some V5EdgeGroups nodes exist with a grouping property
        int types[] = { V5NodeTypeEnum.GROUPBODY, V5NodeTypeEnum.GROUPFOOTER, V5NodeTypeEnum.GROUPHEADER };
        IXQEQueryNode[] v5ListGroupingNodes = node.getDescendantsOfTypes(types, false);

        status = (v5ListGroupingNodes.length == 0);

        // in the case of list reports we do not normalize hierarchies
        MDXQuery mdQuerySpec = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        String msgStr = null;

        // Goes on when there are no grouping nodes or the query is not a list report; through the
        // short-circuit, mdQuerySpec is read only when grouping nodes exist.
        if (status || !mdQuerySpec.isListReport())
        {
            // normalization is considered only if at least
            // one V5EdgeGroup exists
            IXQEQueryNode v5EdgeGroups[] = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP);
            // An edge without edge groups needs no normalization; this also keeps
            // checkHierarchyNormalization from reading group 0 of an empty array.
            status = (v5EdgeGroups.length > 0);
            if (!status)
            {
                msgStr = " The V5Edge contains none V5EdgeGroup.";
            } else
            {
                // The buffer exists only at a non-zero trace level; otherwise msgStr stays null
                // and checkHierarchyNormalization writes no explanation.
                StringBuilder buffer = null;

                // check if we are in trace mode
                if (trace.getTraceLevel() != 0)
                {
                    buffer = new StringBuilder();
                    buffer.append(" The V5Edge contains at least one V5EdgeGroup. ");
                }

                // determine the need for normalization
                if (!checkHierarchyNormalization(node, buffer, false))
                {
                    // The result is inverted: abnormal hierarchies mean the rule must run.
                    status = true;
                } else
                {
                    status = false;
                    if (buffer != null)
                    {
                        buffer.append("Nested V5EdgeGroups individualy have normal hierarchies. The hierarchy info is identical in all the V5Edge branches.");
                    }
                }
                if (buffer != null)
                {
                    msgStr = buffer.toString();
                }
            }
        } else
        {
            msgStr = "List reports do not requiere edge hierarchy normalization.";
        }
        traceNodeCondition(status, msgStr, trace);

        return status;
    }

}
