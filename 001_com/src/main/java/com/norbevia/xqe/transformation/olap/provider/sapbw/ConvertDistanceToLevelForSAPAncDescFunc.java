/*
 * Rewrites the numeric distance argument of MDX Ancestor and Descendants nodes into a hierarchy
 * level, the form SAP BW expects. passesNodeCondition admits a node only when the capability is
 * enabled, the first argument is a member and the second is a numeric constant rather than a
 * level. It also checks that the target level index stays inside the hierarchy. apply recomputes
 * the same index from the member's first projected level and swaps the constant for a bound base
 * level node. When the member projects other than one level, apply turns an Ancestor call into a
 * chain of Parent nodes instead, one per unit of distance.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * SAP BW use Level instead of distance to describe the relative hierarchy,
 * this transformation does this conversion for MDX target.
 * For example:
 *           Ancestors([a].[b],3)
 * will be converted into
 *           Ancestors([a].[b],[level])
 * Here Parameter distance will be found in levels referenced in a hierarchy's
 * levels. Otherwise this transformation will do nothing.
 */
public class ConvertDistanceToLevelForSAPAncDescFunc extends SAPBWTransformation {

    /**
     * Registers the rule for passes 31 and 46 and restricts it to Ancestor and Descendants nodes.
     */
    public ConvertDistanceToLevelForSAPAncDescFunc () {
        mName = "Convert the distance to level in ancestor or descendants function.";
        mPassNumbers = new int[] {31, 46};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_ANCESTOR, OLAPNodeTypeEnum.MDX_DESCENDANTS};
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment) {

        // The base SAP BW check runs first; when it rejects the node nothing else is inspected.
        if (!super.passesNodeCondition(node, environment)) {
            return false;
        }

        XQETrace trace = environment.getTrace();
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();

        // Without the convertIndexToLevelInAncDescFunc capability the distance argument is left
        // untouched.
        if (!capabilities.isSupported("convertIndexToLevelInAncDescFunc")) {
            traceNodeCondition(false, "The capabilities file doesn't allow to convert an index to a level.", trace);
            return false;
        }

        if (!node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
            traceNodeCondition(false, "The first argument of the ancestor or descendants function is not a member.", trace);
            return false;
        }

        // A second argument that already is a level needs no rewrite, which also stops the rule
        // from firing again on a node that apply has already converted.
        IXQEQueryNode numericalExpr = node.getChild(1);
        if (numericalExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)) {
            traceNodeCondition(false, "The second argument of the ancestor or descendants function is a level. " +
                    "No transformation is required.", trace);
            return false;
        }

        AbstractMDXMember member = (AbstractMDXMember)node.getChild(0);
        IHierarchy hierarchy = member.getHierarchy();
        // Descendants needs exactly one projected level to anchor the offset; Ancestor has no such
        // check and, with a count other than one, takes the Parent chain branch in apply.
        if (node.getType() == OLAPNodeTypeEnum.MDX_DESCENDANTS) {
            if (member.getLevelInfo().getNumProjectedLevels(hierarchy) != 1) {
                traceNodeCondition(false, "Within the descendants function, there are more than one levels. " +
                        "Can't convert the distance to a specific level.",  trace);
                return false;
            }
        }

        // A second argument that is neither a level nor a numeric constant cannot be mapped to a
        // fixed level, so the query is rejected with an exception instead of a false result.
        if (!numericalExpr.isOfCategory(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT)) {
            throw new XQEOlapUnsupportedQueryException(
                    XQEMessageKeys.PLN_NumericalExpressionINAncDecFuncUnsupported,
                    numericalExpr.getNodeTypeName(),
                    node.getNodeTypeName());
        }

        // Projected level 0 supplies the starting index that the distance is added to or
        // subtracted from.
        ILevel mdxLevel = member.getLevelInfo().getProjectedLevel(hierarchy, 0);
        MDXNumericConstant mdxConstant = (MDXNumericConstant)node.getChild(1);

        int levelIndex = mdxLevel.getIndex();
        // The constant is narrowed with intValue, so a distance of 2.7 becomes 2.
        Number temp = (Number)mdxConstant.getConstantValue();
        int distance = temp.intValue();
        // Example: a member at level index 1 with distance 2 gives descendant index 3, which is
        // accepted only when the hierarchy has at least 4 levels.
        int descendantsLevelIndex = distance + levelIndex;
        if (node.getType() == OLAPNodeTypeEnum.MDX_DESCENDANTS) {
            if (distance < 0 || hierarchy.getLevelCount() <= descendantsLevelIndex) {
                traceNodeCondition(false, "Cannot convert the distance parameter in Descendants function to a level." , trace);
                return false;
            }
        } else {
            // The Ancestor target is levelIndex - distance: a member at level 3 with distance 2
            // gives level 1, while distance 4 would give -1 and is refused; a negative distance is
            // refused for both functions.
            if (distance < 0 || levelIndex - distance < 0) {
                traceNodeCondition(false, "Cannot convert the distance parameter in Ancestor function to a level." , trace);
                return false;
            }
        }
        traceNodeCondition(true, "The Ancestor or descendants function has valid number of arguments, expression type and referenced hierarchy.", trace);
        return true;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        AbstractMDXMember member = (AbstractMDXMember)node.getChild(0);
        IHierarchy hierarchy = member.getHierarchy();
        MDXLevelInfo levelInfo = member.getLevelInfo();
        // These values are recomputed exactly as in passesNodeCondition, and apply does no range
        // check of its own, so the level index used below is valid only because the condition
        // passed first.
        ILevel mdxLevel = levelInfo.getProjectedLevel(hierarchy, 0);

        int levelIndex = mdxLevel.getIndex();
        MDXNumericConstant mdxConstant = (MDXNumericConstant)node.getChild(1);
        int distance = ((Number)mdxConstant.getConstantValue()).intValue();

        // With a single projected level the distance maps to one hierarchy level: index plus
        // distance for Descendants, index minus distance for Ancestor.
        if (levelInfo.getNumProjectedLevels(hierarchy) == 1) {

            IXQEQueryNode parentLevel = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_LEVEL);

            if (node.getType() == OLAPNodeTypeEnum.MDX_DESCENDANTS) {
                ((BaseLevel)parentLevel).bind(hierarchy.getLevel(levelIndex + distance));
            } else {
                ((BaseLevel)parentLevel).bind(hierarchy.getLevel(levelIndex - distance));
            }

            // The numeric constant is replaced by the bound level node, and the member stays as
            // the first argument.
            node.exchangeChildNode(node.getChild(1), parentLevel);
        } else {
            // if there are more than one levels referenced, the scope of the member
            // should be flatten. Otherwise, we are loosing the scope information in a MDX
            // literal translation
            // For example: Ancestors([a].[b], 2) is translated into [a].[b].Parent.Parent
            if (node.getType() == OLAPNodeTypeEnum.MDX_ANCESTOR) {
                // The member is detached and put in the place of the Ancestor node itself, so the
                // function call is dropped and only the member remains in the tree.
                member.detach();
                node.exchange(member, false);
                // Each iteration inserts one Parent node directly above the member, so distance 2
                // gives two nested Parent nodes and distance 0 leaves the bare member.
                while (distance > 0) {
                    member.insertParent(nodeFactory.createNode(OLAPNodeTypeEnum.MDX_PARENT));
                    distance--;
                }
            }
        }
    }

}
